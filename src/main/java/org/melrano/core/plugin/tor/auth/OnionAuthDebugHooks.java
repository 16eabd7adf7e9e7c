package org.melrano.core.plugin.tor.auth;

import org.melrano.core.api.db.Transaction;

/**
 * Debug hooks consulted by the onion auth manager. {@link #NONE} disables
 * every hook.
 */
public interface OnionAuthDebugHooks {

	/**
	 * Returning true holds back auth confirmations for the duration of this transaction.
	 */
	boolean holdsConfirmations(Transaction txn);

	/**
	 * Returning true stops new negotiations from starting in this transaction.
	 */
	boolean skipsNewNegotiations(Transaction txn);

	/**
	 * The default when no debug binding is supplied: both hooks always return false.
	 */
	OnionAuthDebugHooks NONE = new OnionAuthDebugHooks() {
		@Override public boolean holdsConfirmations(Transaction txn) { return false; }
		@Override public boolean skipsNewNegotiations(Transaction txn) { return false; }
	};
}
