/*
 * Keeps contacts as rows in a single settings namespace: three text keys per contact, prefixed
 * with its numeric id, plus a counter key that hands out the ids. Adding and removing run in the
 * caller's transaction and call every registered hook there. Reads rebuild Contact objects from
 * the namespace and pair each one with the local author's public key.
 */
package org.melrano.core.contact;

import static java.util.Arrays.asList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.contact.event.ContactRemovedEvent;
import org.melrano.core.api.crypto.PublicKey;
import org.melrano.core.api.crypto.SignaturePublicKey;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.NoSuchContactException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.identity.Author;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.util.StringUtils;

/**
 * Keeps the contacts in the settings namespace {@link #NAMESPACE}, each under keys that start
 * with its id.
 */
class ContactManagerImpl implements ContactManager {

    static final String NAMESPACE = "contacts";
    /**
     * For contact 3 the keys are "3.name", "3.publicKey" and "3.mlDsaPublicKey"; "nextId" holds
     * the id the next added contact gets.
     */
    private static final String K_NEXT_ID = "nextId", K_NAME = ".name",
            K_PUBLIC = ".publicKey", K_ML_DSA = ".mlDsaPublicKey";

    private final DatabaseComponent db;
    private final SettingsManager settingsManager;
    private final IdentityManager identityManager;
    /**
     * Copy-on-write, so registering a hook while addContact or removeContact iterates does not
     * break that iteration.
     */
    private final List<ContactHook> hooks = new CopyOnWriteArrayList<>();

    @Inject
    ContactManagerImpl(DatabaseComponent db, SettingsManager settingsManager,
            IdentityManager identityManager) {
        this.db = db;
        this.settingsManager = settingsManager;
        this.identityManager = identityManager;
    }

    @Override
    public void registerContactHook(ContactHook hook) {
        hooks.add(hook);
    }

    @Override
    public ContactId addContact(Transaction txn, Author remote, byte[] mlDsaSigPublicKey)
            throws DbException {
        Settings stored = settingsManager.getSettings(txn, NAMESPACE);
        // With no counter stored yet, the first contact gets id 1; the stored long is cast to int
        // for ContactId.
        int id = (int) stored.getLong(K_NEXT_ID, 1);
        Settings s = new Settings();
        // The counter is written in the same merge as the contact's keys, e.g. id 1 stores nextId
        // 2, so both go through the one transaction together.
        s.putInt(K_NEXT_ID, id + 1);
        s.put(id + K_NAME, remote.getName());
        s.put(id + K_PUBLIC, StringUtils.toHexString(remote.getPublicKey().getEncoded()));
        s.put(id + K_ML_DSA, StringUtils.toHexString(mlDsaSigPublicKey));
        settingsManager.mergeSettings(txn, s, NAMESPACE);
        ContactId c = new ContactId(id);
        Contact contact = new Contact(c, remote, mlDsaSigPublicKey,
                identityManager.getLocalAuthor(txn).getPublicKey());
        // Hooks run after the keys are merged, in the same transaction; an exception from a hook
        // leaves this method without returning the id.
        for (ContactHook hook : hooks) hook.addingContact(txn, contact);
        return c;
    }

    @Override
    public void removeContact(Transaction txn, ContactId c) throws DbException {
        // Throws NoSuchContactException before any hook runs if the id has no stored public key;
        // hooks see the contact while its keys still exist.
        Contact contact = getContact(txn, c);
        for (ContactHook hook : hooks) hook.removingContact(txn, contact);
        int id = c.getInt();
        // nextId is left as it is, so addContact does not hand a removed id out again.
        settingsManager.deleteSettings(txn, NAMESPACE,
                asList(id + K_NAME, id + K_PUBLIC, id + K_ML_DSA));
        // Broadcast only once the caller's transaction commits.
        txn.attach(new ContactRemovedEvent(c));
    }

    @Override
    public Contact getContact(ContactId c) throws DbException {
        // Runs the transactional overload in a read-only transaction of its own.
        return db.transactionWithResult(true, txn -> getContact(txn, c));
    }

    @Override
    public Contact getContact(Transaction txn, ContactId c) throws DbException {
        Contact contact = parse(settingsManager.getSettings(txn, NAMESPACE), c.getInt(),
                identityManager.getLocalAuthor(txn).getPublicKey());
        if (contact == null) throw new NoSuchContactException();
        return contact;
    }

    @Override
    public Collection<Contact> getContacts(Transaction txn) throws DbException {
        Settings s = settingsManager.getSettings(txn, NAMESPACE);
        PublicKey local = identityManager.getLocalAuthor(txn).getPublicKey();
        List<Contact> contacts = new ArrayList<>();
        // The public-key entry marks a contact, and parse reads the other keys of its id; Settings
        // is a Hashtable, so contacts come back in no set order.
        for (String key : s.keySet()) {
            if (key.endsWith(K_PUBLIC)) {
                // Strips the suffix: "12.publicKey" gives id 12.
                int id = Integer.parseInt(key.substring(0, key.length() - K_PUBLIC.length()));
                contacts.add(parse(s, id, local));
            }
        }
        return contacts;
    }

    /** The stored contact with the id, or null if none. */
    private static Contact parse(Settings s, int id, PublicKey local) throws DbException {
        String publicKey = s.get(id + K_PUBLIC);
        if (publicKey == null) return null;
        try {
            // A missing name reads as the empty string; only the public key decides whether the
            // contact exists.
            Author author = new Author(s.getOrDefault(id + K_NAME, ""),
                    new SignaturePublicKey(StringUtils.fromHexString(publicKey)));
            return new Contact(new ContactId(id), author,
                    StringUtils.fromHexString(s.get(id + K_ML_DSA)), local);
        } catch (FormatException e) {
            // Bad hex in stored keys surfaces as the unchecked DbException, like other database
            // failures.
            throw new DbException(e);
        }
    }
}
