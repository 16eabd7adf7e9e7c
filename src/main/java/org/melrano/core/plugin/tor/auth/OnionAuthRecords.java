package org.melrano.core.plugin.tor.auth;

import org.melrano.core.api.sync.ClientId;

/**
 * The records two contacts exchange to set up onion client authorization. A record's body is the
 * BDF list [group id, type, generation, onion, credential]; onion and credential are null except
 * in an {@link #OFFER}. The validator hands the same values on as metadata under the K_ keys.
 */
public final class OnionAuthRecords {

	public static final ClientId CLIENT_ID = new ClientId("org.melrano.core.plugin.tor.auth");

	/** The sender's authorized service (its generation and address) and the recipient's
	 *  credential for it. */
	public static final int OFFER = 0;
	/** The sender has stored the recipient's offer of the given generation. */
	public static final int COMMIT = 1;
	/** The sender no longer authorizes the recipient. */
	public static final int REVOKE = 2;

	/**
	 * These are the metadata keys. Onion and credential are set only for an OFFER.
	 */
	public static final String K_GROUP = "group", K_TYPE = "type", K_GENERATION = "generation",
			K_ONION = "onion", K_CREDENTIAL = "credential";

	/** Length of a group id and of a credential (a Tor x25519 client key). */
	public static final int ID_LENGTH = 32, CREDENTIAL_LENGTH = 32;

	/**
	 * Holds constants only and is never instantiated.
	 */
	private OnionAuthRecords() {
	}
}
