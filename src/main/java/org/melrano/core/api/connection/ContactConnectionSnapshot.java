/*
 * Final value class that gathers one contact's connection picture: Tor status, reachability, peer
 * address state, own address rotation, authorization, repair count and two generation counters.
 * Each enum classifies one of these dimensions. All fields are final and set once in the
 * constructor. The getters only read them back, so a snapshot stays fixed after it is built.
 * ContactConnectionDiagnostics produces these snapshots.
 */
package org.melrano.core.api.connection;

public final class ContactConnectionSnapshot {

    public enum Tor {
        CONNECTED, CONNECTING, NO_INTERNET, CLOCK_WRONG,
        ENTRY_RELAY_FAILING, OFF, PAUSED, OFFLINE_MODE;

        /**
         * Treats ENTRY_RELAY_FAILING as up, as well as CONNECTED. Every other state returns false,
         * including CONNECTING, PAUSED and OFFLINE_MODE.
         */
        public boolean isUp() {
            return this == CONNECTED || this == ENTRY_RELAY_FAILING;
        }
    }

    public enum Reach {
        ONLINE, DIALING, RETRY_LATER, RETRY_SOON,
        WAITING_FOR_CONTACT, NO_ADDRESS, NEEDS_TOR
    }

    public enum PeerAddress {
        CURRENT, NEW_ANNOUNCED, NEW_RETRY_LATER
    }

    public enum OwnRotation {
        IDLE, PREPARING, CONTACT_MOVED, CONTACT_NOT_MOVED
    }

    public enum Authorization {
        NOT_SUPPORTED, SETTING_UP, AWAITING_CONFIRMATION, REPAIRING,
        ACTIVE, RENEWING, REACHING, REVOKED
    }

    /**
     * Sentinel for time values that are not known. ContactConnectionDiagnostics also returns it
     * from its default last-connected query, so callers must test for -1 before using a duration.
     */
    public static final long UNKNOWN = -1L;

    private final Tor tor;
    private final Reach reach;
    private final long nextAttemptInMs;
    private final long lastConnectedAgoMs;
    private final PeerAddress peerAddress;
    private final long peerRetryInMs;
    private final OwnRotation ownRotation;
    private final Authorization authorization;
    /**
     * Count of repair attempts; the snapshot only carries it, and any limit on it is applied
     * elsewhere.
     */
    private final int repairAttempts;
    /**
     * The own and contact generation counters are kept separately; comparing them is left to
     * whoever reads the snapshot.
     */
    private final long ownGeneration;
    private final long contactGeneration;

    /**
     * Takes eleven positional arguments, five of them long (nextAttemptInMs, lastConnectedAgoMs,
     * peerRetryInMs, ownGeneration, contactGeneration). Passing two of these in the wrong order
     * still compiles, so keep call sites matched to this order.
     */
    public ContactConnectionSnapshot(Tor tor, Reach reach,
            long nextAttemptInMs, long lastConnectedAgoMs,
            PeerAddress peerAddress, long peerRetryInMs,
            OwnRotation ownRotation, Authorization authorization,
            int repairAttempts, long ownGeneration,
            long contactGeneration) {
        this.tor = tor;
        this.reach = reach;
        this.nextAttemptInMs = nextAttemptInMs;
        this.lastConnectedAgoMs = lastConnectedAgoMs;
        this.peerAddress = peerAddress;
        this.peerRetryInMs = peerRetryInMs;
        this.ownRotation = ownRotation;
        this.authorization = authorization;
        this.repairAttempts = repairAttempts;
        this.ownGeneration = ownGeneration;
        this.contactGeneration = contactGeneration;
    }

    public Tor getTor() {
        return tor;
    }

    public Reach getReach() {
        return reach;
    }

    public long getNextAttemptInMs() {
        return nextAttemptInMs;
    }

    public long getLastConnectedAgoMs() {
        return lastConnectedAgoMs;
    }

    public PeerAddress getPeerAddress() {
        return peerAddress;
    }

    public long getPeerRetryInMs() {
        return peerRetryInMs;
    }

    public OwnRotation getOwnRotation() {
        return ownRotation;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public int getRepairAttempts() {
        return repairAttempts;
    }

    public long getOwnGeneration() {
        return ownGeneration;
    }

    public long getContactGeneration() {
        return contactGeneration;
    }
}
