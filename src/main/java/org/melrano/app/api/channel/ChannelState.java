/*
 * Holds a channel's id, its publisher's two public keys and two lists of delegation certificates,
 * active and retired. The fields are final, but the arrays and lists are stored and returned as
 * passed, so a caller that changes one changes this state too.
 */
package org.melrano.app.api.channel;

import java.util.List;

/**
 * A channel's id, its publisher's keys and its delegations, active and retired (revoked).
 */
public final class ChannelState {
    private final byte[] channelId;
    private final byte[] publisherEd25519PubKey;
    /** Null when the publisher's ML-DSA key is not known. */
    private final byte[] publisherMlDsaPubKey;
    private final List<ChannelDelegationCert> activeDelegations;
    private final List<ChannelDelegationCert> retiredDelegations;

    /**
     * No argument is checked: the ML-DSA key may be null, as its field notes, and either list may
     * be empty.
     */
    public ChannelState(byte[] channelId, byte[] publisherEd25519PubKey,
            byte[] publisherMlDsaPubKey, List<ChannelDelegationCert> activeDelegations,
            List<ChannelDelegationCert> retiredDelegations) {
        this.channelId = channelId;
        this.publisherEd25519PubKey = publisherEd25519PubKey;
        this.publisherMlDsaPubKey = publisherMlDsaPubKey;
        this.activeDelegations = activeDelegations;
        this.retiredDelegations = retiredDelegations;
    }

    public byte[] getChannelId() {
        return channelId;
    }

    public byte[] getPublisherEd25519PubKey() {
        return publisherEd25519PubKey;
    }

    public byte[] getPublisherMlDsaPubKey() {
        return publisherMlDsaPubKey;
    }

    public List<ChannelDelegationCert> getActiveDelegations() {
        return activeDelegations;
    }

    public List<ChannelDelegationCert> getRetiredDelegations() {
        return retiredDelegations;
    }
}
