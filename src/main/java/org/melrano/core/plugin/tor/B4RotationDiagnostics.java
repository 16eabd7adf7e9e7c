/*
 * Immutable snapshot of an onion rotation's status: a rotation phase, a peer rotation state, an
 * announced flag, a contact-address-pending flag and a long contact retry value, all fixed at
 * construction and returned unchanged by plain getters.
 */
package org.melrano.core.plugin.tor;

public final class B4RotationDiagnostics {

	private final B4OnionRotation.RotationPhase phase;
	private final boolean announced;
	private final B4OnionRotation.PeerRotationState peerState;
	private final boolean contactAddressPending;
	private final long contactRetryAtMs;

	/**
	 * Stores each argument as given with no null or range checks, so phase and peerState may be
	 * null and callers must allow for that.
	 */
	public B4RotationDiagnostics(B4OnionRotation.RotationPhase phase, boolean announced,
	                             B4OnionRotation.PeerRotationState peerState,
	                             boolean contactAddressPending,
	                             long contactRetryAtMs) {
		this.phase = phase;
		this.announced = announced;
		this.peerState = peerState;
		this.contactAddressPending = contactAddressPending;
		this.contactRetryAtMs = contactRetryAtMs;
	}

	public boolean isAnnounced() {
		return announced;
	}

	public B4OnionRotation.PeerRotationState getPeerState() {
		return peerState;
	}

	public B4OnionRotation.RotationPhase getPhase() {
		return phase;
	}

	public boolean isContactAddressPending() {
		return contactAddressPending;
	}

	public long getContactRetryAtMs() {
		return contactRetryAtMs;
	}
}
