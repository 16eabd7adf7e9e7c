package org.melrano.core.plugin.tor.auth;

import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.CLIENT_ID;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.COMMIT;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_CREDENTIAL;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_GENERATION;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_GROUP;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_ONION;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_TYPE;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.OFFER;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.REVOKE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.client.ContactGroupFactory;
import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.data.BdfDictionary;
import org.melrano.core.api.data.MetadataParser;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Metadata;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.lifecycle.IoExecutor;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.plugin.OnionClientAuthManager;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.event.ContactConnectedEvent;
import org.melrano.core.api.plugin.event.ContactDisconnectedEvent;
import org.melrano.core.api.properties.TransportPropertyManager;
import org.melrano.core.api.sync.Message;
import org.melrano.core.api.sync.validation.ValidationManager;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;
import org.melrano.core.api.versioning.ClientVersioningManager;
import org.melrano.core.plugin.tor.auth.OnionAuthStore.Record;

/**
 * Onion client authorization with each contact. A contact starts {@code LEGACY}; once it
 * announces the client, this device offers its authorized service ({@code AUTH_NEGOTIATING});
 * the contact's offer is stored and committed to ({@code AUTH_CONFIRMED}), and the contact's
 * commit makes the authorized service the only way in ({@code AUTH_REQUIRED}). A rotation of
 * the own service re-keys each such contact, holding its previous address until the contact
 * commits to the new one. The state of each contact is kept by {@link OnionAuthStore}.
 */
@Singleton
public class OnionClientAuthManagerImpl implements OnionClientAuthManager, EventListener,
		LifecycleManager.OpenDatabaseHook, ValidationManager.IncomingMessageHook,
		ContactManager.ContactHook, ClientVersioningManager.ClientVersioningHook {

	/**
	 * Part of each contact's group id (see addingContact), and incoming messages find their
	 * contact by that group, so a different value gives new contacts groups that existing records
	 * do not share.
	 */
	static final int MAJOR_VERSION = 0;
	/** How often unanswered commits are repaired and silent contacts counted. */
	static final long REPAIR_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);
	/** After this many repairs the commit is left to the contact to confirm. */
	static final int MAX_REPAIRS = 10;
	/** A contact not heard from for this long is counted as silent at each repair check. */
	static final long SILENCE_MS = TimeUnit.DAYS.toMillis(1);

	private final DatabaseComponent db;
	private final ContactGroupFactory contactGroupFactory;
	private final MetadataParser metadataParser;
	private final OnionAuthStore store;
	private final Provider<TransportPropertyManager> transportPropertyManagerProvider;
	private final Clock clock;
	private final Executor ioExecutor;
	private final TaskScheduler scheduler;
	private final OnionAuthDebugHooks hooks;

	/** The factory also passes the client helper, crypto and event bus; none is needed here. */
	@Inject
	OnionClientAuthManagerImpl(DatabaseComponent db, ClientHelper clientHelper,
			ContactGroupFactory contactGroupFactory, MetadataParser metadataParser,
			OnionAuthStore store, CryptoComponent crypto,
			Provider<TransportPropertyManager> transportPropertyManagerProvider,
			EventBus eventBus, Clock clock, @IoExecutor Executor ioExecutor,
			TaskScheduler scheduler, Optional<OnionAuthDebugHooks> hooks) {
		this.db = db;
		this.contactGroupFactory = contactGroupFactory;
		this.metadataParser = metadataParser;
		this.store = store;
		this.transportPropertyManagerProvider = transportPropertyManagerProvider;
		this.clock = clock;
		this.ioExecutor = ioExecutor;
		this.scheduler = scheduler;
		this.hooks = hooks.orElse(OnionAuthDebugHooks.NONE);
	}

	/** Gives the own authorized service its first generation and starts the repair checks. */
	@Override
	public void onDatabaseOpened(Transaction txn) throws DbException {
		// A generation of 0 is taken as unset. Generations start at 1, so this runs once and never
		// resets a rotated generation.
		if (store.getOwnGeneration(txn) == 0) store.setOwnGeneration(txn, 1);
		// The first check comes one interval after opening. Each check runs on the IO executor,
		// not on the timer thread.
		scheduler.scheduleWithFixedDelay(this::checkRepairs, ioExecutor, REPAIR_INTERVAL_MS,
				REPAIR_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	@Override
	public void addingContact(Transaction txn, Contact c) throws DbException {
		Record r = new Record();
		// incomingMessage maps a message back to its contact by this group id.
		r.group = contactGroupFactory.createContactGroupId(CLIENT_ID, MAJOR_VERSION, c);
		// The record starts on the current own generation, so a commit for that generation counts.
		r.ownGeneration = store.getOwnGeneration(txn);
		store.put(txn, c.getId(), r);
	}

	@Override
	public void removingContact(Transaction txn, Contact c) throws DbException {
		store.remove(txn, c.getId());
	}

	/** The contact has the client: a legacy contact starts negotiating. */
	@Override
	public void onClientVersionAnnounced(Transaction txn, ContactId c, int minorVersion)
			throws DbException {
		Record r = store.get(txn, c);
		// Only a legacy contact moves on, so announcing again never sets back a contact that is
		// further along or revoked. The debug hook can keep legacy contacts where they are.
		if (r == null || r.state != State.LEGACY || hooks.skipsNewNegotiations(txn)) return;
		r.state = State.AUTH_NEGOTIATING;
		store.put(txn, c, r);
	}

	@Override
	public void incomingMessage(Transaction txn, Message m, Metadata meta) throws DbException {
		BdfDictionary d;
		try {
			d = metadataParser.parse(meta);
		} catch (FormatException e) {
			throw new DbException(e);
		}
		ContactId c = store.getContact(txn, (byte[]) d.get(K_GROUP));
		// A message from a group of no known contact is dropped.
		if (c == null) return;
		Record r = store.get(txn, c);
		// Any message counts as contact, even one ignored below, such as a stale offer or a commit
		// for another generation.
		r.lastContactMs = clock.currentTimeMillis();
		long type = (Long) d.get(K_TYPE), generation = (Long) d.get(K_GENERATION);
		if (type == OFFER) {
			offerReceived(txn, r, generation, (String) d.get(K_ONION),
					(byte[]) d.get(K_CREDENTIAL));
		} else if (type == COMMIT && generation == r.ownGeneration) {
			// A commit counts only for the current own generation, so after a rotation a commit
			// for the old one is ignored. It makes authorization required only once this device
			// has sent its own commit.
			if (r.state == State.AUTH_CONFIRMED && r.commitSent) {
				r.state = State.AUTH_REQUIRED;
				// Reset so a later confirmation counts its repairs from zero.
				r.repairs = 0;
			} else if (r.state == State.AUTH_REQUIRED && r.rekeying) {
				// The contact has moved to the new service: the previous one can go.
				r.rekeying = false;
				r.holdsPrevious = false;
			}
		} else if (type == REVOKE) {
			// A revoke applies whatever the generation or state. It drops the address and
			// credential, so getDialOnion falls back to the published address.
			r.state = State.REVOKED;
			r.rekeying = false;
			r.holdsPrevious = false;
			r.onion = null;
			r.credential = null;
		}
		store.put(txn, c, r);
	}

	private void offerReceived(Transaction txn, Record r, long generation, String onion,
			byte[] credential) {
		// A revoked contact stays revoked, and an older offer than the stored one is stale.
		if (r.state == State.REVOKED || generation < r.contactGeneration) return;
		if (r.state == State.LEGACY && hooks.skipsNewNegotiations(txn)) return;
		// An equal generation is accepted, so a repeated offer refreshes the address and
		// credential.
		r.contactGeneration = generation;
		r.onion = onion;
		r.credential = credential;
		// A contact that already requires authorization takes the new address and stays required.
		if (r.state == State.AUTH_REQUIRED) return;
		r.state = State.AUTH_CONFIRMED;
		// The commit is sent once. While the hook holds confirmations the contact stays confirmed
		// with no commit, and neither the repair check nor an inbound connection moves it on.
		if (!r.commitSent && !hooks.holdsConfirmations(txn)) r.commitSent = true;
	}

	/** Counts a repair for each unanswered commit and a silence repair for each silent contact. */
	void checkRepairs() {
		// Taken once, so every contact is measured against the same instant.
		long now = clock.currentTimeMillis();
		db.transaction(false, txn -> {
			for (ContactId c : store.getContacts(txn)) {
				Record r = store.get(txn, c);
				// Counting stops at MAX_REPAIRS, that is after ten checks, about ten hours at the
				// hourly interval.
				if (r.state == State.AUTH_CONFIRMED && r.commitSent && r.repairs < MAX_REPAIRS) {
					r.repairs++;
				} else if (r.state == State.AUTH_REQUIRED && !r.rekeying
						&& now - r.lastContactMs > SILENCE_MS) {
					r.silenceRepairs++;
				} else {
					// An unchanged record is not written back.
					continue;
				}
				store.put(txn, c, r);
			}
		});
	}

	@Override
	public void eventOccurred(Event e) {
		if (e instanceof ContactConnectedEvent) {
			ContactId c = ((ContactConnectedEvent) e).getContactId();
			// The database work moves off the event thread. A disconnection also stamps the last
			// contact.
			ioExecutor.execute(() -> contacted(c, true));
		} else if (e instanceof ContactDisconnectedEvent) {
			ContactId c = ((ContactDisconnectedEvent) e).getContactId();
			ioExecutor.execute(() -> contacted(c, false));
		}
	}

	/** Stamps the last contact; a connection also ends the reach repairs. */
	private void contacted(ContactId c, boolean reached) {
		long now = clock.currentTimeMillis();
		db.transaction(false, txn -> {
			Record r = store.get(txn, c);
			if (r == null) return;
			r.lastContactMs = now;
			// Only a connection clears the counters. A disconnection only refreshes the time.
			if (reached) {
				r.silenceRepairs = 0;
				r.openDials = 0;
			}
			store.put(txn, c, r);
		});
	}

	/** The authorized address once authorization is required, counting the dial as open until
	 *  the contact connects; otherwise the contact's published onion address, or null. */
	@Override
	public String getDialOnion(ContactId c) {
		String authorized = db.transactionWithNullableResult(false, txn -> {
			Record r = store.get(txn, c);
			// A writing transaction, because the dial is counted. Any other state, or a missing
			// address, falls back to the published one.
			if (r == null || r.state != State.AUTH_REQUIRED || r.onion == null) return null;
			r.openDials++;
			store.put(txn, c, r);
			return r.onion;
		});
		if (authorized != null) return authorized;
		// Read outside the transaction. This gives null if the contact published no "onion3"
		// property.
		return transportPropertyManagerProvider.get().getRemoteProperties(c, TorConstants.ID)
				.get("onion3");
	}

	/** The contact came in through the authorized service, so it holds this device's
	 *  credential: a confirmed contact now requires it. */
	@Override
	public void inboundViaAuthorizedService(ContactId c) {
		long now = clock.currentTimeMillis();
		db.transaction(false, txn -> {
			Record r = store.get(txn, c);
			if (r == null) return;
			r.lastContactMs = now;
			r.silenceRepairs = 0;
			// The same step a commit message from the contact takes in incomingMessage.
			if (r.state == State.AUTH_CONFIRMED && r.commitSent) {
				r.state = State.AUTH_REQUIRED;
				r.repairs = 0;
			}
			store.put(txn, c, r);
		});
	}

	/** Once authorization is required the contact may only come in through the authorized
	 *  service. */
	@Override
	public boolean acceptsInbound(ContactId c, boolean fromAuthorizedService) {
		// An unknown contact reads as LEGACY, so it is accepted through either service.
		return fromAuthorizedService || getState(c) != State.AUTH_REQUIRED;
	}

	/** The Tor plugin keeps no client credentials (the stand-in daemon has no client
	 *  authorization), so there is nothing to hand back to it: dials take the stored address
	 *  from {@link #getDialOnion}. */
	@Override
	public void refeedCredentials() {
	}

	/** A new generation of the own service: each contact that requires authorization re-keys and
	 *  keeps its previous address until it commits to the new generation. */
	@Override
	public void rotateAuthorizedService() {
		db.transaction(false, txn -> {
			// The generation goes up even with no contacts.
			long generation = store.getOwnGeneration(txn) + 1;
			store.setOwnGeneration(txn, generation);
			for (ContactId c : store.getContacts(txn)) {
				Record r = store.get(txn, c);
				// Legacy and revoked contacts keep the old generation. A negotiating or confirmed
				// contact moves to the new one without re-keying, so only a commit for the new
				// generation will count.
				if (r.state == State.LEGACY || r.state == State.REVOKED) continue;
				r.ownGeneration = generation;
				if (r.state == State.AUTH_REQUIRED) {
					r.rekeying = true;
					// Both flags hold until the contact commits to the new generation or revokes.
					r.holdsPrevious = true;
				}
				store.put(txn, c, r);
			}
		});
	}

	/** Starts the negotiation with the contact over, dropping what it gave. */
	@Override
	public void resetNegotiation(ContactId c) {
		db.transaction(false, txn -> {
			Record r = store.get(txn, c);
			if (r == null) return;
			// The fresh record drops the flags, counters, contact generation, address and
			// credential. It keeps the group, so the contact's messages still map to it, and the
			// last contact time.
			Record reset = new Record();
			reset.state = State.AUTH_NEGOTIATING;
			reset.group = r.group;
			// The current own generation, not the one stored in the old record.
			reset.ownGeneration = store.getOwnGeneration(txn);
			reset.lastContactMs = r.lastContactMs;
			store.put(txn, c, reset);
		});
	}

	@Override
	public State getState(ContactId c) {
		Record r = db.transactionWithNullableResult(true, txn -> store.get(txn, c));
		return r == null ? State.LEGACY : r.state;
	}

	public OnionAuthDiagnostics diagnostics(ContactId c) {
		Record r = db.transactionWithNullableResult(true, txn -> store.get(txn, c));
		// An unknown contact reports the values of a default record.
		if (r == null) r = new Record();
		return new OnionAuthDiagnostics(r.state, r.commitSent, r.repairs, r.rekeying,
				r.silenceRepairs, r.openDials, r.ownGeneration, r.contactGeneration,
				r.holdsPrevious);
	}

	/** The contacts for which the previous generation of the own service is kept. */
	public Collection<ContactId> getContactsHoldingOldAddress() {
		return db.transactionWithResult(true, txn -> {
			List<ContactId> held = new ArrayList<>();
			for (ContactId c : store.getContacts(txn)) {
				if (store.get(txn, c).holdsPrevious) held.add(c);
			}
			return held;
		});
	}

	/** When the contact was last heard from, or 0 if never. */
	public long getLastContactMs(ContactId c) {
		Record r = db.transactionWithNullableResult(true, txn -> store.get(txn, c));
		return r == null ? 0 : r.lastContactMs;
	}
}
