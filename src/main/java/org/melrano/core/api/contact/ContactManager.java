package org.melrano.core.api.contact;

import java.util.Collection;

import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.NoSuchContactException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.identity.Author;

/**
 * Stores contacts and tells registered hooks within the same transaction.
 */
public interface ContactManager {

    /** Registers a hook to run in the transaction that adds or removes a contact. */
    void registerContactHook(ContactHook hook);

    /** Stores a contact and runs the hooks. */
    ContactId addContact(Transaction txn, Author remote, byte[] mlDsaSigPublicKey)
            throws DbException;

    /**
     * Runs the hooks, removes the contact and broadcasts a ContactRemovedEvent once the
     * transaction commits.
     *
     * @throws NoSuchContactException if there is no such contact
     */
    void removeContact(Transaction txn, ContactId c) throws DbException;

    /** @throws NoSuchContactException if there is no such contact */
    Contact getContact(ContactId c) throws DbException;

    /** @throws NoSuchContactException if there is no such contact */
    Contact getContact(Transaction txn, ContactId c) throws DbException;

    /**
     * All stored contacts, read within the given transaction.
     */
    Collection<Contact> getContacts(Transaction txn) throws DbException;

    /**
     * Hooks get the caller's transaction, so their writes commit or roll back with the contact
     * change.
     */
    interface ContactHook {

        /**
         * Runs after the contact is stored, so it already has its id.
         */
        void addingContact(Transaction txn, Contact c) throws DbException;

        /**
         * Runs before the contact is removed, so its data can still be read.
         */
        void removingContact(Transaction txn, Contact c) throws DbException;
    }
}
