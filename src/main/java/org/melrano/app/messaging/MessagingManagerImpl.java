/*
 * Answers which minor version of this messaging client a contact runs by asking the
 * client-versioning manager under the fixed CLIENT_ID and MAJOR_VERSION from the MessagingManager
 * interface. It keeps no state beyond that manager.
 */
package org.melrano.app.messaging;

import javax.inject.Inject;

import org.melrano.app.api.messaging.MessagingManager;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.versioning.ClientVersioningManager;

class MessagingManagerImpl implements MessagingManager {

    private final ClientVersioningManager clientVersioningManager;

    @Inject
    MessagingManagerImpl(ClientVersioningManager clientVersioningManager) {
        this.clientVersioningManager = clientVersioningManager;
    }

    @Override
    public int getContactClientMinorVersion(Transaction txn, ContactId c) throws DbException {
        return clientVersioningManager.getClientMinorVersion(txn, c, CLIENT_ID, MAJOR_VERSION);
    }
}
