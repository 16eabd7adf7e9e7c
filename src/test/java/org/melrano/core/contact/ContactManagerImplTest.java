/*
 * Tests the contact manager as ContactModule builds it, over a real database in a temporary
 * folder, with a shared stream counter and a settings-backed counter store. Adding and removing a
 * contact must each reset that contact's counter and delete its stored high-water mark. setUp
 * opens the database, then registers the event recorder, then builds settings and the identity
 * manager. The identity is created before any contact is added.
 */
package org.melrano.core.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.contact.event.ContactRemovedEvent;
import org.melrano.core.api.crypto.SignaturePublicKey;
import org.melrano.core.api.db.NoSuchContactException;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.identity.Author;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.lifecycle.LifecycleManager.OpenDatabaseHook;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.crypto.CryptoComponentImpl_Factory;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.identity.IdentityManagerImpl_Factory;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;
import org.melrano.crypto.SettingsStreamCounterStore;
import org.melrano.wire.ZwfStreamCounter;

/** Contacts as the ContactModule joins them: stored, hooked and removed. */
public class ContactManagerImplTest {

    /**
     * TemporaryFolder gives each test an empty directory, so the first contact added is always the
     * first row.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final EventBusImpl eventBus = new EventBusImpl();
    /**
     * Filled by the listener registered in setUp, so it holds only events broadcast after the
     * database was opened.
     */
    private final List<Event> events = new ArrayList<>();
    private final ZwfStreamCounter counter = new ZwfStreamCounter();
    private DatabaseComponentImpl db;
    private SettingsManager settings;
    private ContactManager contacts;

    @Before
    public void setUp() {
        db = new DatabaseComponentImpl(folder.getRoot(), eventBus);
        db.open();
        // Registered after open(), so any event broadcast while opening is not recorded.
        eventBus.addListener(events::add);
        settings = SettingsModule_ProvideSettingsManagerFactory.provideSettingsManager(
                new SettingsModule(), db);
        // The manager shares the counter and a store over the same settings that count() and
        // assertReset() touch. Its resets can therefore be read back directly.
        contacts = new ContactModule().provideContactManager(
                new ContactManagerImpl(db, settings, identityManager()), counter,
                new SettingsStreamCounterStore(settings));
    }

    /** The real identity manager with the identity it creates when the database opens. */
    private IdentityManager identityManager() {
        IdentityManager identityManager = IdentityManagerImpl_Factory.newInstance(settings,
                CryptoComponentImpl_Factory.newInstance());
        // No lifecycle manager runs here, so the open hook is called by hand in a write
        // transaction. The local identity then exists before addContact needs it.
        db.transaction(false, txn -> ((OpenDatabaseHook) identityManager).onDatabaseOpened(txn));
        return identityManager;
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** Gives the contact a running counter and a stored high-water mark. */
    private void count(int contactId) {
        // Draws one value so the counter is no longer fresh; a later 0 from next() then shows a
        // reset.
        counter.next(contactId);
        Settings s = new Settings();
        // Stores a high-water mark of 5 under the decimal contact id, the key that assertReset
        // expects to find removed.
        s.putLong(String.valueOf(contactId), 5);
        settings.mergeSettings(s, SettingsStreamCounterStore.NAMESPACE);
    }

    private void assertReset(int contactId) {
        // A reset counter starts again at 0.
        assertEquals(0, counter.next(contactId));
        assertNull(settings.getSetting(SettingsStreamCounterStore.NAMESPACE,
                String.valueOf(contactId)));
    }

    @Test
    public void addingAndRemovingResetTheStreamCounter() {
        // Primes id 1 before adding, because the first contact in an empty database gets id 1, as
        // asserted below.
        count(1);
        Author bob = new Author("Bob", new SignaturePublicKey(new byte[32]));
        ContactId c = db.transactionWithResult(false,
                txn -> contacts.addContact(txn, bob, new byte[1952]));
        assertEquals(1, c.getInt());
        assertReset(1);
        assertEquals("Bob", contacts.getContact(c).getAuthor().getName());
        // The 1952-byte ML-DSA key passed to addContact is stored and returned at full length.
        assertEquals(1952, contacts.getContact(c).getMlDsaSigPublicKey().length);
        assertEquals(1, (int) db.transactionWithResult(true,
                txn -> contacts.getContacts(txn).size()));

        // Primed again so that removal is shown to reset the counter on its own, apart from the
        // earlier add.
        count(1);
        db.transaction(false, txn -> contacts.removeContact(txn, c));
        assertReset(1);
        // Removal broadcasts a ContactRemovedEvent carrying the removed id.
        assertTrue(events.stream().anyMatch(e -> e instanceof ContactRemovedEvent
                && ((ContactRemovedEvent) e).getContactId().equals(c)));
        assertEquals(0, (int) db.transactionWithResult(true,
                txn -> contacts.getContacts(txn).size()));
    }

    @Test
    public void unknownContactIdIsRefused() {
        // Id 7 was never added. fail() catches a lookup that returns instead of throwing.
        try {
            contacts.getContact(new ContactId(7));
            fail();
        } catch (NoSuchContactException expected) {
        }
        try {
            // The exception thrown inside the transaction reaches the caller as
            // NoSuchContactException.
            db.transaction(false, txn -> contacts.removeContact(txn, new ContactId(7)));
            fail();
        } catch (NoSuchContactException expected) {
        }
    }
}
