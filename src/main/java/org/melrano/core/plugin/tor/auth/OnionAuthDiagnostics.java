package org.melrano.core.plugin.tor.auth;

import org.melrano.core.api.plugin.OnionClientAuthManager;

/**
 * An immutable snapshot of the auth manager's state.
 */
public final class OnionAuthDiagnostics {

	private final boolean holdsPreviousAddress;
	private final OnionClientAuthManager.State state;
	private final boolean commitSent;
	private final int repairs;
	private final boolean rekeying;
	private final int silenceRepairs;
	private final int openDials;
	private final long ownGeneration;
	private final long contactGeneration;

	public OnionAuthDiagnostics(OnionClientAuthManager.State state, boolean commitSent,
			int repairs, boolean rekeying, int silenceRepairs, int openDials,
			long ownGeneration, long contactGeneration) {
		// Older callers get false for holdsPreviousAddress, so their snapshots never report a held
		// previous address.
		this(state, commitSent, repairs, rekeying, silenceRepairs, openDials,
				ownGeneration, contactGeneration, false);
	}

	public OnionAuthDiagnostics(OnionClientAuthManager.State state, boolean commitSent,
			int repairs, boolean rekeying, int silenceRepairs, int openDials,
			long ownGeneration, long contactGeneration, boolean holdsPreviousAddress) {
		this.holdsPreviousAddress = holdsPreviousAddress;
		this.state = state;
		this.commitSent = commitSent;
		this.repairs = repairs;
		this.rekeying = rekeying;
		this.silenceRepairs = silenceRepairs;
		this.openDials = openDials;
		this.ownGeneration = ownGeneration;
		this.contactGeneration = contactGeneration;
	}

	public OnionClientAuthManager.State getState() { return state; }
	public boolean isCommitSent() { return commitSent; }
	public int getRepairs() { return repairs; }

	/**
	 * Reach repairs: silence repairs plus open dials.
	 */
	public int getReachRepairs() { return silenceRepairs + openDials; }

	/**
	 * Auth required, not re-keying, and at least one reach repair recorded.
	 */
	public boolean isReaching() {
		// This is false while rekeying is true, so isReaching and isRenewing are never both true.
		return state == OnionClientAuthManager.State.AUTH_REQUIRED
				&& !rekeying && getReachRepairs() > 0;
	}

	/**
	 * Auth required while re-keying is in progress.
	 */
	public boolean isRenewing() {
		return state == OnionClientAuthManager.State.AUTH_REQUIRED && rekeying;
	}

	/**
	 * Auth confirmed, a commit has been sent, and the repair count is
	 * between 1 and 9.
	 */
	public boolean isRepairing() {
		// Exactly 10 or more repairs stops counting as repairing. For example, repairs of 9 is
		// repairing but 10 is not.
		return state == OnionClientAuthManager.State.AUTH_CONFIRMED
				&& commitSent && repairs > 0
				&& repairs < OnionClientAuthManagerImpl.MAX_REPAIRS;
	}
	public long getOwnGeneration() { return ownGeneration; }
	public long getContactGeneration() { return contactGeneration; }

	public boolean isHoldingPreviousAddress() { return holdsPreviousAddress; }
}
