package org.melrano.app.api.messaging;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.sync.ClientId;

public interface MessagingManager {

    /**
     * Records for contacts carry this id and major version, and contact group ids are derived from
     * both.
     */
    ClientId CLIENT_ID = new ClientId("org.melrano.app.messaging");
    int MAJOR_VERSION = 0;

    /** The minor version of this client that the contact announced, or -1 if none. */
    int getContactClientMinorVersion(Transaction txn, ContactId c) throws DbException;
}
