/*
 * Tests OnionClientAuthManagerImpl as OnionAuthModule wires it, over a real database, settings,
 * contact manager, validation manager and client versioning. The clock is fake and the tests
 * toggle the debug hooks. Records are fed in as a contact would send them: a BDF list of group id,
 * type, generation, onion address and credential, validated in a message of the contact's group. A
 * contact is followed from LEGACY through AUTH_NEGOTIATING, AUTH_CONFIRMED and AUTH_REQUIRED to
 * REVOKED. Tests also cover reopening, repairs, address rotation and malformed records. start()
 * can run again after db.close() because the folder keeps the stored state.
 */
package org.melrano.core.plugin.tor.auth;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.CLIENT_ID;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.COMMIT;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.OFFER;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.REVOKE;

import java.util.Optional;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.client.ContactGroupFactory;
import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.SignaturePublicKey;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.identity.Author;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.plugin.OnionClientAuthManager.State;
import org.melrano.core.api.plugin.event.ContactConnectedEvent;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.sync.Message;
import org.melrano.core.api.sync.MessageId;
import org.melrano.core.api.versioning.ClientVersioningManager;
import org.melrano.core.client.ClientHelperImpl_Factory;
import org.melrano.core.client.ContactGroupFactoryImpl_Factory;
import org.melrano.core.contact.ContactManagerImpl_Factory;
import org.melrano.core.contact.ContactModule;
import org.melrano.core.contact.ContactModule_ProvideContactManagerFactory;
import org.melrano.core.crypto.CryptoComponentImpl_Factory;
import org.melrano.core.data.BdfReaderFactoryImpl;
import org.melrano.core.data.BdfWriterFactoryImpl;
import org.melrano.core.data.MetadataEncoderImpl_Factory;
import org.melrano.core.data.MetadataParserImpl_Factory;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.identity.IdentityManagerImpl_Factory;
import org.melrano.core.identity.IdentityModule;
import org.melrano.core.identity.IdentityModule_ProvideIdentityManagerFactory;
import org.melrano.core.lifecycle.LifecycleModule;
import org.melrano.core.lifecycle.LifecycleModule_ProvideLifecycleManagerFactory;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;
import org.melrano.core.system.SystemModule;
import org.melrano.core.system.SystemModule_ProvideTaskSchedulerFactory;
import org.melrano.core.validation.ValidationManagerImpl;
import org.melrano.core.versioning.ClientVersioningManagerImpl_Factory;
import org.melrano.core.versioning.VersioningModule;
import org.melrano.core.versioning.VersioningModule_ProvideClientVersioningManagerFactory;
import org.melrano.crypto.SettingsStreamCounterStore;
import org.melrano.wire.ZwfStreamCounter;

/** The auth manager as the OnionAuthModule registers it, over the real database and clients. */
public class OnionClientAuthManagerImplTest {

    /**
     * 56 characters from the base32 alphabet, lowercase letters and digits 2 to 7, the length of a
     * v3 onion address without its suffix.
     */
    private static final String ONION = "abcdefghijklmnopqrstuvwxyz234567abcdefghijklmnopqrstuvwx";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private EventBusImpl eventBus;
    /**
     * Milliseconds, shared by the validator and the manager; tests advance it between records.
     */
    private long now = 1_000_000;
    /**
     * Read by the debug hooks on every call, so flipping them mid-test takes effect on the next
     * record.
     */
    private boolean holdConfirmations, skipNegotiations;
    /**
     * Gives each added contact a different first key byte: 1 for the first, 2 for the second.
     */
    private byte nextKey = 1;
    private DatabaseComponentImpl db;
    private IdentityManager identityManager;
    private ContactManager contacts;
    private ValidationManagerImpl validation;
    private ClientVersioningManager versioning;
    private ClientHelper clientHelper;
    private ContactGroupFactory groups;
    private OnionClientAuthManagerImpl manager;

    /** Starts the lifecycle with the parts joined as the modules join them. */
    private void start() {
        eventBus = new EventBusImpl();
        db = new DatabaseComponentImpl(folder.getRoot(), eventBus);
        LifecycleManager lifecycle = LifecycleModule_ProvideLifecycleManagerFactory
                .provideLifecycleManager(new LifecycleModule(), db, eventBus);
        SettingsManager settings = SettingsModule_ProvideSettingsManagerFactory
                .provideSettingsManager(new SettingsModule(), db);
        CryptoComponent crypto = CryptoComponentImpl_Factory.newInstance();
        // All parts share one database and one settings manager, so everything they store lives in
        // the test folder.
        identityManager = IdentityModule_ProvideIdentityManagerFactory.provideIdentityManager(
                new IdentityModule(), lifecycle, IdentityManagerImpl_Factory.newInstance(settings, crypto));
        contacts = ContactModule_ProvideContactManagerFactory.provideContactManager(
                new ContactModule(), ContactManagerImpl_Factory.newInstance(db, settings, identityManager),
                new ZwfStreamCounter(), new SettingsStreamCounterStore(settings));
        validation = new ValidationManagerImpl(db);
        versioning = VersioningModule_ProvideClientVersioningManagerFactory
                .provideClientVersioningManager(new VersioningModule(),
                        ClientVersioningManagerImpl_Factory.newInstance(settings));
        clientHelper = ClientHelperImpl_Factory.newInstance(new BdfReaderFactoryImpl(),
                new BdfWriterFactoryImpl());
        groups = ContactGroupFactoryImpl_Factory.newInstance(crypto);
        OnionAuthModule module = new OnionAuthModule();
        // Attaches the validator to the validation manager before any message arrives; it reads
        // the same now as the manager.
        module.getValidator(validation, clientHelper,
                MetadataEncoderImpl_Factory.newInstance(clientHelper), () -> now);
        OnionAuthDebugHooks hooks = new OnionAuthDebugHooks() {
            @Override public boolean holdsConfirmations(Transaction txn) { return holdConfirmations; }
            @Override public boolean skipsNewNegotiations(Transaction txn) { return skipNegotiations; }
        };
        // Runnable::run makes the manager's work happen inline, so state changes are visible as
        // soon as receive or broadcast returns.
        manager = OnionClientAuthManagerImpl_Factory.newInstance(db, clientHelper, groups,
                MetadataParserImpl_Factory.newInstance(clientHelper), new OnionAuthStore(settings),
                crypto, () -> null, eventBus, () -> now, Runnable::run,
                SystemModule_ProvideTaskSchedulerFactory.provideTaskScheduler(new SystemModule()),
                Optional.of(hooks));
        // Registers the manager with the lifecycle, validation, contacts, bus and versioning; this
        // must happen before startServices.
        module.getOnionClientAuthManager(lifecycle, validation, contacts, eventBus, versioning,
                manager);
        lifecycle.startServices();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private ContactId addContact() {
        byte[] key = new byte[32];
        key[0] = nextKey++;
        Author bob = new Author("Bob", new SignaturePublicKey(key));
        return db.transactionWithResult(false, txn -> contacts.addContact(txn, bob, new byte[1952]));
    }

    private void announceClient(ContactId c) {
        // Records that the contact supports CLIENT_ID, which moves a LEGACY contact to
        // AUTH_NEGOTIATING, as the first test shows.
        db.transaction(false, txn -> versioning.setContactClientVersion(txn, c, CLIENT_ID, 0, 0));
    }

    /** The contact's group id, worked out on the contact's side. */
    private byte[] groupOf(ContactId c) throws Exception {
        // The mirrored contact has our identity as its author and the contact's public key in the
        // local-key position.
        Contact ours = contacts.getContact(c);
        Author me = db.transactionWithResult(true, txn -> identityManager.getLocalAuthor(txn));
        Contact theirs = new Contact(new ContactId(9), me, new byte[1952],
                ours.getAuthor().getPublicKey());
        return groups.createContactGroupId(CLIENT_ID, 0, theirs);
    }

    /** A record as the contact sends it, in a message of its group. */
    private boolean receive(ContactId c, long type, long generation, String onion, byte[] credential)
            throws Exception {
        byte[] group = groupOf(c);
        // Body layout: group id, record type, generation, onion address and credential, where the
        // last two may be null.
        byte[] body = clientHelper.toByteArray(BdfList.of(group, type, generation, onion, credential));
        // Every record uses an all-zero message id and the current clock as its timestamp.
        return validation.messageReceived(new Message(new MessageId(new byte[32]), group,
                CLIENT_ID, 0, now, body));
    }

    /** Adds a contact and takes it through offer and commit to AUTH_REQUIRED. */
    private ContactId requiredContact() throws Exception {
        ContactId c = addContact();
        announceClient(c);
        // The offer carries the contact's generation 3; the commit names our generation 1, which
        // matches getOwnGeneration.
        assertTrue(receive(c, OFFER, 3, ONION, new byte[32]));
        assertTrue(receive(c, COMMIT, 1, null, null));
        return c;
    }

    @Test
    public void stateMovesWithContactAndRecordsAndSurvivesReopening() throws Exception {
        start();
        ContactId c = addContact();
        // A new contact whose client is not announced stays LEGACY, and our generation starts at
        // 1.
        assertEquals(State.LEGACY, manager.diagnostics(c).getState());
        assertEquals(1, manager.diagnostics(c).getOwnGeneration());

        announceClient(c);
        assertEquals(State.AUTH_NEGOTIATING, manager.getState(c));

        now += 5_000;
        // The offer 5 s later confirms at once, sends our commit, records contact generation 3 and
        // sets the last contact time to now, 1005000.
        assertTrue(receive(c, OFFER, 3, ONION, new byte[32]));
        OnionAuthDiagnostics d = manager.diagnostics(c);
        assertEquals(State.AUTH_CONFIRMED, d.getState());
        assertTrue(d.isCommitSent());
        assertEquals(3, d.getContactGeneration());
        assertEquals(now, manager.getLastContactMs(c));

        // A commit naming our generation 1 completes the setup.
        assertTrue(receive(c, COMMIT, 1, null, null));
        assertEquals(State.AUTH_REQUIRED, manager.getState(c));

        db.close();
        // A new start over the same folder must load the state, both generations and the last
        // contact time.
        start();
        d = manager.diagnostics(c);
        assertEquals(State.AUTH_REQUIRED, d.getState());
        assertEquals(1, d.getOwnGeneration());
        assertEquals(3, d.getContactGeneration());
        assertEquals(now, manager.getLastContactMs(c));
        // With the false argument, an AUTH_REQUIRED contact is refused inbound.
        assertFalse(manager.acceptsInbound(c, false));
        // The authorized address is dialed, and the dial counts until the contact connects.
        assertEquals(ONION, manager.getDialOnion(c));
        assertTrue(manager.diagnostics(c).isReaching());
        eventBus.broadcast(new ContactConnectedEvent(c));
        assertEquals(0, manager.diagnostics(c).getReachRepairs());

        // Removing the contact drops its auth state, so it reads LEGACY with a last contact time
        // of 0.
        db.transaction(false, txn -> contacts.removeContact(txn, c));
        assertEquals(State.LEGACY, manager.getState(c));
        assertEquals(0, manager.getLastContactMs(c));
    }

    @Test
    public void debugHooksHoldConfirmationsAndSkipNegotiations() throws Exception {
        start();
        // With skipping on, the offer is still valid but starts no negotiation.
        skipNegotiations = true;
        ContactId c = addContact();
        announceClient(c);
        assertTrue(receive(c, OFFER, 1, ONION, new byte[32]));
        assertEquals(State.LEGACY, manager.getState(c));

        skipNegotiations = false;
        holdConfirmations = true;
        // Announced again after skipping is turned off, so negotiation starts now.
        announceClient(c);
        assertTrue(receive(c, OFFER, 1, ONION, new byte[32]));
        // Confirmations are held: the offer confirms, but no commit goes out.
        assertEquals(State.AUTH_CONFIRMED, manager.getState(c));
        assertFalse(manager.diagnostics(c).isCommitSent());
        // Without a sent commit the contact's commit does not complete the setup.
        assertTrue(receive(c, COMMIT, 1, null, null));
        assertEquals(State.AUTH_CONFIRMED, manager.getState(c));

        holdConfirmations = false;
        // Once the hold is released, the next offer sends the commit.
        assertTrue(receive(c, OFFER, 1, ONION, new byte[32]));
        assertTrue(manager.diagnostics(c).isCommitSent());
    }

    @Test
    public void unansweredCommitsAreRepairedUpToTheLimitAndSilenceIsCounted() throws Exception {
        start();
        ContactId c = addContact();
        announceClient(c);
        assertTrue(receive(c, OFFER, 1, ONION, new byte[32]));
        // Twelve rounds stop counting at MAX_REPAIRS, which must be at most 12 for the assertion
        // to hold; repairing then ends.
        for (int i = 0; i < 12; i++) manager.checkRepairs();
        assertEquals(OnionClientAuthManagerImpl.MAX_REPAIRS, manager.diagnostics(c).getRepairs());
        assertFalse(manager.diagnostics(c).isRepairing());

        // A required contact just heard from needs no reach repair; after SILENCE_MS + 1 of
        // silence, checkRepairs starts reaching it.
        ContactId d = requiredContact();
        manager.checkRepairs();
        assertEquals(0, manager.diagnostics(d).getReachRepairs());
        now += OnionClientAuthManagerImpl.SILENCE_MS + 1;
        manager.checkRepairs();
        assertTrue(manager.diagnostics(d).isReaching());
    }

    @Test
    public void rotationHoldsThePreviousAddressUntilTheContactCommitsToTheNewOne() throws Exception {
        start();
        ContactId c = requiredContact();
        // Rotation raises our generation from 1 to 2 and keeps the old address for c until it
        // commits to the new one.
        manager.rotateAuthorizedService();
        OnionAuthDiagnostics d = manager.diagnostics(c);
        assertTrue(d.isRenewing());
        assertTrue(d.isHoldingPreviousAddress());
        assertEquals(2, d.getOwnGeneration());
        assertEquals(singletonList(c), manager.getContactsHoldingOldAddress());

        // A commit naming the old generation 1 does not release the old address; only generation 2
        // does.
        assertTrue(receive(c, COMMIT, 1, null, null));
        assertTrue(manager.diagnostics(c).isHoldingPreviousAddress());
        assertTrue(receive(c, COMMIT, 2, null, null));
        assertFalse(manager.diagnostics(c).isRenewing());
        assertTrue(manager.getContactsHoldingOldAddress().isEmpty());

        // The revoke names generation 2, and the contact becomes REVOKED.
        assertTrue(receive(c, REVOKE, 2, null, null));
        assertEquals(State.REVOKED, manager.getState(c));
        // A revoked contact stays revoked.
        assertTrue(receive(c, OFFER, 4, ONION, new byte[32]));
        assertEquals(State.REVOKED, manager.getState(c));
    }

    @Test
    public void malformedRecordsAreRefused() throws Exception {
        start();
        ContactId c = addContact();
        announceClient(c);
        // Refused in turn: an upper-case address, generation 0, and a commit that carries an
        // address.
        assertFalse(receive(c, OFFER, 1, ONION.toUpperCase(), new byte[32]));
        assertFalse(receive(c, OFFER, 0, ONION, new byte[32]));
        assertFalse(receive(c, COMMIT, 1, ONION, null));
        // The body names the message's own group, so only the timestamp, one past
        // MAX_CLOCK_DIFFERENCE ahead, is wrong.
        assertFalse(validation.messageReceived(new Message(new MessageId(new byte[32]),
                new byte[32], CLIENT_ID, 0, now + OnionAuthValidator.MAX_CLOCK_DIFFERENCE + 1,
                clientHelper.toByteArray(BdfList.of(new byte[32], (long) COMMIT, 1L, null, null)))));
        // A record naming a contact's group, carried in another group's message, is refused.
        assertFalse(validation.messageReceived(new Message(new MessageId(new byte[32]),
                new byte[32], CLIENT_ID, 0, now, clientHelper.toByteArray(BdfList.of(groupOf(c), (long) REVOKE, 1L, null, null)))));
        // A record for a group no contact has is valid but moves nothing.
        assertTrue(validation.messageReceived(new Message(new MessageId(new byte[32]),
                new byte[32], CLIENT_ID, 0, now, clientHelper.toByteArray(BdfList.of(new byte[32], (long) REVOKE, 1L, null, null)))));
        // None of the records above, refused or accepted, changed c's state.
        assertEquals(State.AUTH_NEGOTIATING, manager.getState(c));
    }
}
