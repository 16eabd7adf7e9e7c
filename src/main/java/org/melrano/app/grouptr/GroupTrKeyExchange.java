package org.melrano.app.grouptr;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.melrano.app.api.grouptr.GroupTrMember;
import org.melrano.app.api.grouptr.GroupTrState;
import org.melrano.app.api.messaging.MessagingManager;
import org.melrano.app.api.messaging.event.GroupMemberListSnapshotEvent;
import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.NoSuchContactException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;

/**
 * Exchanges the members' per-group key bindings between contacts. Bindings
 * arrive either directly or inside probes sealed under a group secret that
 * the creator distributes, signed, with its member list snapshots.
 * Bindings whose key is not (yet) on the member list are held as pending
 * for up to two weeks; past that, they are dropped.
 */
final class GroupTrKeyExchange {

	// Signature label of the creator's member list snapshot records.
	private static final String LABEL_SNAPSHOT =
			"org.melrano/GROUP_MEMBER_LIST_SNAPSHOT";

	// How long a binding may be held for its member list, see class comment.
	static final long PENDING_KEPT_MS = 14L * 24 * 60 * 60 * 1000;
	// Cap on held bindings per group.
	static final int MAX_PENDING_PER_GROUP = 32;
	// The first probes go out uniformly 2 min to 10 min after the join.
	static final long PROBE_DELAY_MIN_MS = 2 * 60 * 1000;
	/**
	 * 8 min of spread on top of the 2 min base gives delays in [2 min, 10 min), as nextDouble is
	 * below 1.
	 */
	static final long PROBE_DELAY_SPREAD_MS = 8 * 60 * 1000;
	// Maximum entries per probe; bundled probes are padded to this size.
	static final int PROBE_SLOTS = 16;

	// Why a departee left (a byte of the stored departed entry, after
	// the 32 bytes of the key).
	static final byte DEPARTED_REMOVED = 0;
	/**
	 * Any byte other than DEPARTED_REMOVED in a departed entry is treated as a departure by
	 * leaving when a snapshot is applied.
	 */
	static final byte DEPARTED_LEFT = 1;

	/** The group's engine, as needed to dispatch and to sign. */
	interface Host {
		/** The lock guarding the group's state. */
		ReentrantLock lockFor(byte[] groupId);

		GroupTrState getGroup(byte[] groupId);

		/** Every known group. */
		Collection<GroupTrState> getGroups();

		void dispatch(Transaction txn, Contact contact, long timestamp,
				BdfList body);

		GroupTrKeys.Binding ownBinding(byte[] groupId);

		void bindingsChanged(byte[] groupId);

		void noteRemovedContact(byte[] groupId, byte[] memberPubKey, byte[] tag);

		void forgetRemovedTag(byte[] groupId, byte[] tag);

		/** Whether this key belongs to a removed member. */
		boolean isRemoved(byte[] groupId, byte[] memberPubKey);

		byte[] localKey(GroupTrState group);

		byte[] sign(GroupTrState group, String label, byte[] data);

		boolean verify(GroupTrState group, byte[] signature, String label,
				byte[] data, byte[] publicKey);

		byte[] boundIdentity(GroupTrState group, byte[] key);
	}

	private final DatabaseComponent db;
	private final ContactManager contactManager;
	private final MessagingManager messagingManager;
	private final GroupTrKeys keys;
	private final ClientHelper clientHelper;
	private final Clock clock;
	private final TaskScheduler scheduler;
	private final Executor ioExecutor;
	private final SecureRandom random;
	private final Host host;

	GroupTrKeyExchange(DatabaseComponent db, ContactManager contactManager,
			MessagingManager messagingManager, GroupTrKeys keys,
			Clock clock, TaskScheduler scheduler, Executor ioExecutor,
			SecureRandom random, ClientHelper clientHelper, Host host) {
		this.db = db;
		this.contactManager = contactManager;
		this.messagingManager = messagingManager;
		this.keys = keys;
		this.clientHelper = clientHelper;
		this.clock = clock;
		this.scheduler = scheduler;
		this.ioExecutor = ioExecutor;
		this.random = random;
		this.host = host;
	}

	private byte[] bytes(int length) {
		byte[] b = new byte[length];
		random.nextBytes(b);
		return b;
	}

	void createSecret(Transaction txn, byte[] groupId) throws DbException {
		byte[] secret = new byte[GroupTrKeys.SECRET_LENGTH];
		random.nextBytes(secret);
		keys.storeSecret(txn, groupId,
				new GroupTrKeys.Secret(1, secret, new ArrayList<>()),
				clock.currentTimeMillis());
	}

	boolean hasSecret(byte[] groupId) throws DbException {
		return keys.secret(groupId) != null;
	}

	void joined(byte[] groupId) {
		// The first probes go out after a random 2 to 10 minutes.
		long delay = PROBE_DELAY_MIN_MS
				+ (long) (random.nextDouble() * PROBE_DELAY_SPREAD_MS);
		long when = clock.currentTimeMillis() + delay;
		try {
			db.transaction(false, txn -> keys.setProbeDue(txn, groupId, when));
		} catch (DbException e) {
			// On a failed write no probe is scheduled; sendDueProbes only picks up groups whose
			// due time was stored.
			return;
		}
		scheduler.schedule(() -> probeGroup(groupId), ioExecutor, delay,
				TimeUnit.MILLISECONDS);
	}

	void membersChanged(byte[] groupId) throws DbException {
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState state = host.getGroup(groupId);
			if (state == null || !state.usesGroupKeys()) return;
			// Entries are keyed by the contact id as an int, the same key used for bindings and
			// probe marks.
			Map<Integer, GroupTrKeys.Pending> pending = keys.pending(groupId);
			if (pending.isEmpty()) return;
			long now = clock.currentTimeMillis();
			List<Integer> drop = new ArrayList<>();
			for (Map.Entry<Integer, GroupTrKeys.Pending> entry
					: pending.entrySet()) {
				GroupTrKeys.Pending p = entry.getValue();
				GroupTrKeys.Bound b = p.bound;
				Contact contact =
						contactOrNull(new ContactId(entry.getKey()));
				// A held binding is dropped once its contact is gone or changed identity, once it
				// is older than PENDING_KEPT_MS, or once its receive time lies more than
				// PENDING_KEPT_MS in the future, so a skewed clock cannot keep it forever.
				if (state.isDissolved() || contact == null
						|| !Arrays.equals(
						contact.getAuthor().getPublicKey().getEncoded(),
						b.identity)
						|| now - p.received > PENDING_KEPT_MS
						|| p.received > now + PENDING_KEPT_MS
						|| host.isRemoved(groupId, b.pub)) {
					drop.add(entry.getKey());
				} else if (listed(state, b.pub)) {
					admit(state, contact, b.identity, b, p.answer, now);
				}
			}
			// Runs even when drop is empty; admitted entries were already dropped inside admit.
			db.transaction(false, txn ->
					keys.dropPending(txn, groupId, drop));
		} catch (RuntimeException ignored) {
		} finally {
			lock.unlock();
		}
	}

	void onRecord(ContactId contactId, int type, BdfList body) {
		try {
			// Type 57 is a direct binding, anything else a probe.
			if (type == 57) {
				GroupTrKeys.Binding binding = GroupTrKeys.Binding.parse(
						body.getList(2));
				GroupTrState state = host.getGroup(body.getRaw(1));
				if (state == null) return;
				claim(state, contactId, binding, false);
			} else {
				// For a probe the entries sit at index 1 of the body, for a direct binding the
				// group id is at 1 and the binding at 2.
				receiveProbe(contactId, body.getList(1));
			}
		} catch (FormatException | RuntimeException ignored) {
		}
	}

	void onSnapshot(GroupMemberListSnapshotEvent e) {
		byte[] groupId = e.getGroupId();
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState state = host.getGroup(groupId);
			if (state == null || state.isDissolved()
					|| !state.usesGroupKeys()) return;
			BdfList record = clientHelperList(e.getRecord());
			// A snapshot record must have exactly seven fields, the seventh being the signed
			// secret.
			if (record == null || record.size() != 7) return;
			BdfList secretList = record.getList(6);
			GroupTrKeys.Secret secret =
					GroupTrKeys.parseSecret(secretList);
			byte[] secretSig = secretList.getRaw(3);
			byte[] self = host.localKey(state);
			byte[] creatorPub = state.getCreatorPubKey();
			// The creator never takes the secret from a snapshot.
			if (Arrays.equals(self, creatorPub)) return;
			// We take the secret only while listed both in our state and in the snapshot's own
			// canonical list.
			if (!listed(state, self)
					|| !lists(e.getMemberCanonical(), self)) return;
			GroupTrKeys.Secret have = keys.secret(groupId);
			// Secrets only move forward: an equal or lower sequence number is ignored, which also
			// makes replays of the same snapshot no-ops.
			if (have != null && secret.seq <= have.seq) return;
			// Both the snapshot record and the secret must carry the
			// creator's signature.
			if (!host.verify(state, e.getRecordSig(),
					LABEL_SNAPSHOT, e.getSignedInput(), creatorPub)
					|| !host.verify(state, secretSig,
					GroupTrKeys.LABEL_SECRET,
					keys.secretInput(groupId, e.getEpoch(), secret),
					creatorPub)) return;
			long now = clock.currentTimeMillis();
			db.transaction(false, txn ->
					keys.storeSecret(txn, groupId, secret, now));
			// Departed members carried by the secret: removed ones are
			// noted, for those who left the removal tag is forgotten.
			for (byte[] d : secret.departed) {
				// Each departed entry is 33 bytes: the 32-byte key, then the reason byte read
				// below.
				byte[] key = Arrays.copyOf(d, 32);
				byte[] id = host.boundIdentity(state, key);
				// A departee with no bound identity here has no removal tag to note or forget.
				if (id == null) continue;
				byte[] tag = keys.removalTag(groupId, id);
				if (d[32] == DEPARTED_REMOVED) {
					host.noteRemovedContact(groupId, key, tag);
				} else {
					host.forgetRemovedTag(groupId, tag);
				}
			}
			// First secret for this group: schedule the initial probes.
			if (have == null) joined(groupId);
		} catch (FormatException | RuntimeException ignored) {
		} finally {
			lock.unlock();
		}
	}

	void contactUpgraded(ContactId contactId) {
		try {
			Contact contact = contactOrNull(contactId);
			if (contact == null) return;
			List<byte[]> groupIds = new ArrayList<>();
			List<byte[]> secrets = new ArrayList<>();
			List<GroupTrKeys.Binding> ownBindings = new ArrayList<>();
			for (GroupTrState st : host.getGroups()) {
				if (st.isDissolved() || !st.usesGroupKeys()) continue;
				byte[] groupId = st.getGroupId();
				GroupTrKeys.Secret secret = keys.secret(groupId);
				if (secret == null) continue;
				// Groups are skipped where this contact is already bound with its current
				// identity, already probed, or too old a client.
				if (!db.transactionWithResult(true, txn -> wanted(txn,
						groupId, contact, keys.bindings(txn, groupId)))) continue;
				GroupTrKeys.Binding own = host.ownBinding(groupId);
				if (own == null) continue;
				groupIds.add(groupId);
				secrets.add(secret.secret);
				ownBindings.add(own);
			}
			if (groupIds.isEmpty()) return;
			long now = clock.currentTimeMillis();
			db.transaction(false, txn -> {
				// Pack the bindings into probes of at most 16 entries;
				// underfilled probes are padded to full length and
				// shuffled.
				for (int start = 0; start < groupIds.size();
						start += PROBE_SLOTS) {
					int end = Math.min(groupIds.size(),
							start + PROBE_SLOTS);
					List<BdfList> entries =
							new ArrayList<>(PROBE_SLOTS);
					for (int i = start; i < end; i++) {
						entries.add(entry(secrets.get(i),
								ownBindings.get(i)));
					}
					while (entries.size() < PROBE_SLOTS) {
						entries.add(padding());
					}
					// Shuffling mixes real entries with padding so their position does not show
					// which are real.
					Collections.shuffle(entries, random);
					host.dispatch(txn, contact, now, probe(entries));
				}
				for (byte[] groupId : groupIds) {
					keys.markProbed(txn, groupId,
							contact.getId().getInt(), now);
				}
			});
		} catch (RuntimeException ignored) {
		}
	}

	void rotate(byte[] groupId, byte[] memberKey, byte reason)
			throws DbException {
		GroupTrKeys.Secret current = keys.secret(groupId);
		// Sequence starts at 1 with no prior secret, matching createSecret.
		long seq = current == null ? 1 : current.seq + 1;
		List<byte[]> departed = new ArrayList<>();
		if (current != null) departed.addAll(current.departed);
		byte[] departedEntry = new byte[33];
		// memberKey must be at least 32 bytes; only its first 32 are stored.
		System.arraycopy(memberKey, 0, departedEntry, 0, 32);
		departedEntry[32] = reason;
		departed.add(departedEntry);
		// Only the 16 most recent departed entries are kept; the oldest fall off first.
		while (departed.size() > GroupTrKeys.MAX_DEPARTED) {
			departed.remove(0);
		}
		byte[] fresh = new byte[GroupTrKeys.SECRET_LENGTH];
		random.nextBytes(fresh);
		GroupTrKeys.Secret next = new GroupTrKeys.Secret(seq, fresh, departed);
		db.transaction(false, txn ->
				keys.storeSecret(txn, groupId, next, clock.currentTimeMillis()));
	}

	// The signed secret, to be carried in a member list snapshot.
	BdfList secretBlob(GroupTrState state, long ourEpoch) throws DbException {
		GroupTrKeys.Secret secret = keys.secret(state.getGroupId());
		// Null when the group has no secret yet; callers must handle that.
		if (secret == null) return null;
		byte[] sig = host.sign(state, GroupTrKeys.LABEL_SECRET,
				keys.secretInput(state.getGroupId(), ourEpoch, secret));
		return GroupTrKeys.secretList(secret, sig);
	}

	void sendDueProbes() {
		try {
			long now = clock.currentTimeMillis();
			for (GroupTrState st : host.getGroups()) {
				if (!st.usesGroupKeys()) continue;
				byte[] groupId = st.getGroupId();
				long due = keys.probeDue(groupId);
				// A negative due time means no probe is pending for the group.
				if (due < 0) continue;
				// Probes due within ten minutes are scheduled; overdue ones and ones further out
				// are sent now.
				if (due > now && due <= now + 10 * 60 * 1000) {
					// Due within ten minutes: wait for it.
					scheduler.schedule(() -> probeGroup(groupId), ioExecutor,
							due - now, TimeUnit.MILLISECONDS);
				} else {
					probeGroup(groupId);
				}
			}
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Sends our binding, sealed under the group secret, to every contact
	 * selected by {@link #wanted}.
	 */
	private void probeGroup(byte[] groupId) {
		try {
			GroupTrState st = host.getGroup(groupId);
			if (st == null || st.isDissolved() || !st.usesGroupKeys()) return;
			GroupTrKeys.Secret secret = keys.secret(groupId);
			if (secret == null) return;
			GroupTrKeys.Binding binding = host.ownBinding(groupId);
			if (binding == null) return;
			long now = clock.currentTimeMillis();
			db.transaction(false, txn -> {
				Map<Integer, GroupTrKeys.Bound> bound =
						keys.bindings(txn, groupId);
				for (Contact contact : contactManager.getContacts(txn)) {
					if (!wanted(txn, groupId, contact, bound)) continue;
					List<BdfList> entries = new ArrayList<>(1);
					entries.add(entry(secret.secret, binding));
					host.dispatch(txn, contact, now, probe(entries));
					keys.markProbed(txn, groupId,
							contact.getId().getInt(), now);
				}
				// Cleared even when no contact was wanted, so the group is not probed again until
				// a new due time is set.
				keys.clearProbeDue(txn, groupId);
			});
		} catch (RuntimeException ignored) {
		}
	}

	// A contact gets a probe unless its current identity is already bound,
	// it has already been probed, or its client is older than minor
	// version 13.
	private boolean wanted(Transaction txn, byte[] groupId, Contact contact,
			Map<Integer, GroupTrKeys.Bound> bound) throws DbException {
		int contactId = contact.getId().getInt();
		GroupTrKeys.Bound b = bound.get(contactId);
		// A binding under an older identity does not count, so a contact with a changed identity
		// is probed again.
		if (b != null && Arrays.equals(b.identity,
				contact.getAuthor().getPublicKey().getEncoded())) return false;
		if (keys.probed(txn, groupId, contactId)) return false;
		return messagingManager.getContactClientMinorVersion(
				txn, contact.getId()) >= 13;
	}

	/**
	 * Verifies a binding received from a contact. A binding whose key is on
	 * the member list is admitted; otherwise it is held as pending, unless
	 * the key belongs to a removed member.
	 */
	private void claim(GroupTrState state, ContactId contactId,
			GroupTrKeys.Binding binding, boolean answer) throws DbException {
		byte[] groupId = state.getGroupId();
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			state = host.getGroup(groupId);
			if (state == null || state.isDissolved()
					|| !state.usesGroupKeys()) return;
			// Nothing to do without a key of our own, or for our own key.
			GroupTrKeys.Pub ownPub = keys.pub(groupId);
			// Our own key is re-read under the lock, as state may have changed since the caller
			// looked.
			if (ownPub == null || Arrays.equals(ownPub.pub, binding.pub)) return;
			Contact contact = contactOrNull(contactId);
			if (contact == null) return;
			byte[] identity = contact.getAuthor().getPublicKey().getEncoded();
			if (!keys.verify(groupId, binding, identity,
					contact.getMlDsaSigPublicKey())) return;
			// A listed member's ML-DSA key must match the binding's.
			for (GroupTrMember m : state.getMembers()) {
				if (Arrays.equals(m.getPubKey(), binding.pub)) {
					byte[] mlDsa = m.getMlDsaPubKey();
					if (mlDsa != null && !Arrays.equals(mlDsa, binding.mlDsa)) {
						return;
					}
				}
			}
			int contactIdInt = contactId.getInt();
			long now = clock.currentTimeMillis();
			if (listed(state, binding.pub)) {
				admit(state, contact, identity,
						new GroupTrKeys.Bound(contactIdInt, identity,
								binding.pub, binding.mlDsa, binding.timestamp),
						answer, now);
			} else if (host.isRemoved(groupId, binding.pub)) {
				// The key belongs to a removed member: drop anything
				// pending for this contact.
				db.transaction(false, txn ->
						keys.dropPending(txn, groupId,
								Collections.singletonList(
										contactIdInt)));
			} else {
				Map<Integer, GroupTrKeys.Pending> pending =
						keys.pending(groupId);
				// A contact already pending may be replaced even when the cap of 32 is reached;
				// new contacts are then refused.
				if (!pending.containsKey(contactIdInt)
						&& pending.size() >= MAX_PENDING_PER_GROUP) return;
				db.transaction(false, txn ->
						keys.storePending(txn, groupId, contactIdInt,
								identity, binding, now, answer));
			}
		} finally {
			lock.unlock();
		}
	}

	// Admits a binding: drops it from pending, stores it if it is new and
	// answers with our own binding, all in one transaction.
	private void admit(GroupTrState state, Contact contact, byte[] identity,
			GroupTrKeys.Bound bound, boolean answer, long now)
			throws DbException {
		byte[] groupId = state.getGroupId();
		int contactId = bound.contactId;
		// Read outside the transaction below, so callers hold the group lock to keep the check and
		// the write consistent.
		GroupTrKeys.Bound old = keys.bindings(groupId).get(contactId);
		boolean sameIdentity = old != null
				&& Arrays.equals(old.identity, identity);
		// fresh is true for a new identity or a new key of the same identity.
		boolean fresh = !sameIdentity
				|| !Arrays.equals(old.pub, bound.pub);
		// A different key of the same identity does not replace a still
		// listed one that is at least as recent.
		boolean keepOld = sameIdentity && fresh
				&& listed(state, old.pub)
				&& old.timestamp >= bound.timestamp;
		boolean register = fresh && !keepOld;
		// Answer with our own binding unless the old key is kept or this
		// key was answered recently.
		boolean reply = answer && !keepOld
				&& !keys.answeredRecently(groupId, contactId, bound.pub, now);
		// Our binding is only fetched when a reply will be sent.
		GroupTrKeys.Binding own = reply ? host.ownBinding(groupId) : null;
		db.transaction(false, txn -> {
			keys.dropPending(txn, groupId,
					Collections.singletonList(contactId));
			if (register) {
				keys.storeBinding(txn, groupId, contactId, identity,
						bound.pub, bound.mlDsa, bound.timestamp);
			}
			if (own != null) {
				host.dispatch(txn, contact, now,
						BdfList.of(57L, groupId, own.toList()));
				keys.markAnswered(txn, groupId, contactId, bound.pub, now);
			}
		});
		// Notified only after the transaction has committed.
		if (register) host.bindingsChanged(groupId);
	}

	private BdfList padding() {
		// Padding fields are sized like a real entry's salt, tag and sealed binding, so the two
		// are alike in length.
		return BdfList.of(bytes(GroupTrKeys.PROBE_NONCE_LENGTH), bytes(32),
				bytes(GroupTrKeys.SEALED_BINDING_BYTES));
	}

	private BdfList entry(byte[] secret, GroupTrKeys.Binding binding) {
		byte[] salt = bytes(GroupTrKeys.PROBE_NONCE_LENGTH);
		return BdfList.of(salt, keys.probeTag(secret, salt),
				keys.seal(secret, salt, binding));
	}

	private static BdfList probe(List<BdfList> entries) {
		BdfList probe = new BdfList();
		probe.addAll(entries);
		return BdfList.of(58L, probe);
	}

	private void receiveProbe(ContactId contactId, BdfList entries)
			throws DbException, FormatException {
		// More than PROBE_SLOTS entries, or none, rejects the whole probe.
		if (entries.isEmpty() || entries.size() > PROBE_SLOTS) return;
		long now = clock.currentTimeMillis();
		List<GroupTrState> states = new ArrayList<>();
		List<List<byte[]>> secrets = new ArrayList<>();
		for (GroupTrState st : host.getGroups()) {
			if (st.isDissolved() || !st.usesGroupKeys()) continue;
			GroupTrKeys.Secret secret = keys.secret(st.getGroupId());
			if (secret == null) continue;
			List<byte[]> groupSecrets = new ArrayList<>(2);
			groupSecrets.add(secret.secret);
			// The previous secret is also tried while it is still kept, so probes sealed just
			// before a rotation still open.
			byte[] prev = keys.previousSecret(st.getGroupId(), now);
			if (prev != null) groupSecrets.add(prev);
			states.add(st);
			secrets.add(groupSecrets);
		}
		// Each entry is tried against the current and, if still kept, the
		// previous secret of every group; entries matching no group are
		// padding. A group is matched at most once per probe.
		boolean[] matched = new boolean[states.size()];
		for (int e = 0; e < entries.size(); e++) {
			BdfList entry = entries.getList(e);
			byte[] salt = entry.getRaw(0);
			byte[] tag = entry.getRaw(1);
			byte[] sealed = entry.getRaw(2);
			// Entries with wrongly sized salt or tag are skipped as padding.
			if (salt.length != GroupTrKeys.PROBE_NONCE_LENGTH || tag.length != 32) continue;
			for (int g = 0; g < states.size(); g++) {
				if (matched[g]) continue;
				byte[] candidate = null;
				for (byte[] secret : secrets.get(g)) {
					if (Arrays.equals(tag,
							keys.probeTag(secret, salt))) {
						candidate = secret;
						break;
					}
				}
				if (candidate == null) continue;
				// The group is marked matched even if opening fails, so a later entry cannot claim
				// it in the same probe.
				matched[g] = true;
				GroupTrKeys.Binding binding =
						keys.open(candidate, salt, sealed);
				if (binding != null) {
					claim(states.get(g), contactId, binding, true);
				}
			}
		}
	}

	// --- member list reading and contact lookups ---------------------

	// Whether the key starts one of the 37-byte entries of a canonical
	// member list.
	private static boolean lists(byte[] canonical, byte[] key) {
		// Each entry is 37 bytes, of which the first 32 are the key; a trailing partial entry is
		// ignored.
		for (int off = 0; off + GroupTrManagerImpl.CANONICAL_ENTRY_BYTES <= canonical.length;
				off += GroupTrManagerImpl.CANONICAL_ENTRY_BYTES) {
			if (Arrays.equals(Arrays.copyOfRange(canonical, off, off + 32),
					key)) return true;
		}
		return false;
	}

	static boolean listed(GroupTrState state, byte[] key) {
		// The creator counts as listed though it may not appear among the members.
		if (Arrays.equals(key, state.getCreatorPubKey())) return true;
		for (GroupTrMember m : state.getMembers()) {
			if (Arrays.equals(m.getPubKey(), key)) return true;
		}
		return false;
	}

	private Contact contactOrNull(ContactId id) throws DbException {
		try {
			return db.transactionWithResult(true, txn ->
					contactManager.getContact(txn, id));
		} catch (NoSuchContactException ne) {
			// A missing contact yields null; other database failures still propagate.
			return null;
		}
	}

	private BdfList clientHelperList(byte[] bytes) {
		try {
			return clientHelper.toList(bytes);
		} catch (FormatException e) {
			// An unparsable record yields null, which the snapshot handler treats as invalid.
			return null;
		}
	}
}
