package org.melrano.core.api.versioning;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.sync.ClientId;

/** The client versions this device supports and those each contact announced. */
public interface ClientVersioningManager {

    /** Registers a client version this device supports, with the hook to tell of contacts'. */
    void registerClient(ClientId clientId, int majorVersion, int minorVersion,
            ClientVersioningHook hook);

    /** Stores the minor version a contact announced for a client's major version. */
    void setContactClientVersion(Transaction txn, ContactId c, ClientId clientId,
            int majorVersion, int minorVersion) throws DbException;

    /** The minor version the contact announced, or -1 if none. */
    int getClientMinorVersion(Transaction txn, ContactId c, ClientId clientId,
            int majorVersion) throws DbException;

    /**
     * Runs inside the transaction that stores the announced version, so throwing also rolls that
     * storage back.
     */
    interface ClientVersioningHook {

        /** Called in the transaction that stores a version a contact announced. */
        void onClientVersionAnnounced(Transaction txn, ContactId c, int minorVersion)
                throws DbException;
    }
}
