/*
 * Runs the exchange by which an existing member invites a contact into a group, and the
 * creator-side admission that follows. An inviter's offer carries a creator-signed proof that
 * members may invite. The invitee stores the checked offer in a device-wide pending namespace and
 * later accepts or declines with a signed response. The inviter verifies the response and forwards
 * a signed join request to the creator, who checks both signatures, applies per-inviter and
 * per-group limits and adds the member. Later creator snapshots, dissolves and leaves are relayed
 * between the creator and invitees the inviter admitted. State lives in per-group settings
 * namespaces under hex-keyed prefixes, guarded by the host's per-group lock; offersLock guards the
 * shared pending-offer namespace.
 */
package org.melrano.app.grouptr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.melrano.app.api.grouptr.GroupTrAuthException;
import org.melrano.app.api.grouptr.GroupTrIncognitoNames;
import org.melrano.app.api.grouptr.GroupTrMember;
import org.melrano.app.api.grouptr.GroupTrState;
import org.melrano.app.api.grouptr.MemberInviteAvailability;
import org.melrano.app.api.grouptr.MemberRole;
import org.melrano.app.api.messaging.MessagingManager;
import org.melrano.app.api.messaging.event.GroupMemberListSnapshotEvent;
import org.melrano.app.api.messaging.event.GroupTrLocalStateChangedEvent;
import org.melrano.app.api.messaging.event.GroupTrMemberInviteRecordEvent;
import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.HybridSignaturePublicKey;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.NoSuchContactException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.identity.LocalAuthor;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.system.Clock;
import org.melrano.core.util.StringUtils;

/**
 * Decides when a member may invite others into a group and runs the exchange.
 * Every offer, response and join request is signed by the party that sent it, and
 * records whose signatures do not verify are dropped.
 */
class GroupTrMemberInvites {

	/**
	 * Signing labels passed with each signed input to sign and verify. The sender and the receiver
	 * of a record type must use the same label, so an offer signed under LABEL_GRANTED_OFFER
	 * verifies only where LABEL_GRANTED_OFFER is also used.
	 */
	static final String LABEL_OFFER = "org.melrano/GROUPTR_MEMBER_INVITE_OFFER";
	static final String LABEL_ACCEPT =
			"org.melrano/GROUPTR_MEMBER_INVITE_ACCEPT";
	static final String LABEL_DECLINE =
			"org.melrano/GROUPTR_MEMBER_INVITE_DECLINE";
	static final String LABEL_PERMISSIONS = "org.melrano/GROUP_PERMISSIONS";
	static final String LABEL_JOIN_REQUEST = "org.melrano/GROUPTR_JOIN_REQUEST";
	static final String LABEL_INVITER_GRANT = "org.melrano/GROUP_INVITER_GRANT";
	static final String LABEL_GRANTED_OFFER =
			"org.melrano/GROUPTR_GRANTED_INVITE_OFFER";
	private static final String LABEL_SNAPSHOT =
			"org.melrano/GROUP_MEMBER_LIST_SNAPSHOT";

	/**
	 * 86,400,000 ms. Also the future clock skew that joinRequestTimely and permissionsTimely
	 * tolerate.
	 */
	static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** How long a join may stay unconfirmed, and how long admitted join requests are remembered. */
	static final long JOIN_WINDOW_MS = 14 * DAY_MS;
	/** Permissions and grants older than this are no longer accepted. */
	static final long PERMISSIONS_MAX_AGE_MS = JOIN_WINDOW_MS;
	/** Permissions and grants are reissued once they are this old. */
	static final long PERMISSIONS_REFRESH_MS = 7 * DAY_MS;
	/** Open invites one group keeps at once. */
	static final int MAX_OPEN_INVITES_PER_GROUP = 64;
	/** Most members one group will admit, so a flood of join requests cannot grow it without bound. */
	static final int MAX_ADMITTED_PER_GROUP = 256;
	/** Join requests one inviter may have let through in any one day. */
	static final int MAX_JOINS_PER_INVITER_PER_DAY = 20;
	/** Join requests one group remembers within the join window, so a flood cannot grow it without bound. */
	static final int MAX_JOINS_REMEMBERED = 512;
	/** Ex-members one group holds on to, so a flood of additions and removals cannot grow it without bound. */
	static final int MAX_REMOVED_REMEMBERED = 256;
	/** Unanswered offers the device keeps across every group. */
	static final int MAX_PENDING_OFFERS = 64;

	/** Settings namespace holding the invites a member has received and not yet answered. */
	static final String SETTINGS_NS_MEMBER_OFFERS_PENDING =
			"grouptr.member_offers_pending";
	/** Settings namespace prefix for one group's member-invite state. */
	static final String SETTINGS_NS_MEMBER_INVITES_PREFIX = "grouptr.mi.";
	/**
	 * Keys inside the nsOf(groupId) namespace. Prefixed keys are completed with the hex of a
	 * member key, e.g. "grant." + hex. Values are hex-encoded BDF lists or plain strings,
	 * depending on the key.
	 */
	static final String K_SENT_PREFIX = "sent.";
	static final String K_INVITER_PREFIX = "inviter.";
	static final String K_MEMBER_TAG_PREFIX = "memberTag.";
	static final String K_ADMITTED_PREFIX = "admitted.";
	static final String K_FORWARDED_SECRET_PREFIX = "forwardedSecret.";
	static final String K_FORWARDED_SECRET_ID_PREFIX = "forwardedSecretId.";
	static final String K_FORWARDED_EPOCH = "forwardedEpoch";
	static final String K_PERM_FLAGS = "permFlags";
	static final String K_PERM_TIMESTAMP = "permTimestamp";
	static final String K_PERM_SIG = "permSig";
	static final String K_GRANT_PREFIX = "grant.";
	static final String K_REMOVED = "removed";
	static final String K_JOINS_SEEN = "joinsSeen";
	static final String K_JOIN_RATE = "joinRate";
	static final String K_REMOVED_TAGS = "removedTags";
	/**
	 * These two keys live in the group's main namespace (GroupTrManagerImpl.NS_GROUP_PREFIX + hex
	 * id), not in nsOf, so onGroupRemoved's namespace delete does not clear them.
	 */
	static final String S_JOINED_THROUGH_MEMBER = "memberInviteJoined";
	static final String S_JOINING_VIA = "memberInviteJoiningVia";

	/**
	 * Services the owning group manager provides: group lookup and storage, signing and verifying
	 * with the local group key, sending records to contacts, the per-group lock, and key bindings
	 * for groups that use per-group keys. Methods here call into it while holding lockFor(groupId)
	 * where the group is changed.
	 */
	interface Host {
		void addMember(byte[] groupId, byte[] pubKey, String name, byte[] mlDsaPubKey)
				throws DbException;
		GroupTrKeys.Binding bind(byte[] groupId, GroupTrKeys.Own own, long now);
		byte[] deriveGroupId(String creatorName, byte[] creatorPubKey, String name,
				byte[] salt);
		byte[] deriveKeyedGroupId(String creatorName, byte[] creatorPubKey,
				byte[] creatorMlDsaPubKey, String name, byte[] salt);
		void dispatch(Transaction txn, Contact contact, long timestamp, BdfList body)
				throws DbException;
		Contact findContact(Transaction txn, GroupTrState group, byte[] pubKey)
				throws DbException;
		GroupTrState getGroup(byte[] groupId) throws DbException;
		Collection<GroupTrState> getGroups() throws DbException;
		byte[] identityOf(ContactId contactId) throws DbException;
		byte[] keyOf(Transaction txn, GroupTrState group, Contact contact)
				throws DbException;
		GroupTrKeys keys();
		byte[] knownMlDsaKey(GroupTrState group, byte[] pubKey) throws DbException;
		byte[] knownMlDsaKey(byte[] pubKey) throws DbException;
		LocalAuthor localAuthor() throws DbException;
		byte[] localKey(GroupTrState group);
		ReentrantLock lockFor(byte[] groupId);
		void materialize(GroupTrState group, Settings initialSettings) throws DbException;
		void materializeKeyed(GroupTrState group, Settings initialSettings,
				GroupTrKeys.Own own, ContactId acceptedFor, byte[] acceptedInviterIdentity,
				byte[] acceptedInviterPubKey, byte[] acceptedInviterMlDsaKey,
				long bindingTimestamp) throws DbException;
		void removeFromDevice(byte[] groupId) throws DbException;
		void sendMemberListSnapshot(byte[] groupId) throws DbException;
		byte[] senderPubKey(GroupTrState group, ContactId contactId) throws DbException;
		void setIncognitoName(byte[] groupId, String name) throws DbException;
		byte[] sign(GroupTrState group, String label, byte[] message);
		byte[] signAsIdentity(String label, byte[] message);
		void storeBinding(byte[] groupId, ContactId contactId, byte[] identity,
				GroupTrKeys.Binding binding) throws DbException;
		boolean verify(GroupTrState group, byte[] signature, String label,
				byte[] message, byte[] signerPubKey);
	}

	private final DatabaseComponent db;
	private final SettingsManager settingsManager;
	private final ClientHelper clientHelper;
	private final CryptoComponent crypto;
	private final IdentityManager identityManager;
	private final ContactManager contactManager;
	private final MessagingManager messagingManager;
	private final EventBus eventBus;
	private final Host host;
	private final Clock clock;

	/** Taken while pending offers are listed or changed. */
	private final Object offersLock = new Object();

	GroupTrMemberInvites(DatabaseComponent db,
			SettingsManager settingsManager, ClientHelper clientHelper,
			CryptoComponent crypto, IdentityManager identityManager,
			ContactManager contactManager, MessagingManager messagingManager,
			EventBus eventBus,
			Clock clock, Host host) {
		this.db = db;
		this.settingsManager = settingsManager;
		this.clientHelper = clientHelper;
		this.crypto = crypto;
		this.identityManager = identityManager;
		this.contactManager = contactManager;
		this.messagingManager = messagingManager;
		this.eventBus = eventBus;
		this.clock = clock;
		this.host = host;
	}

	/** The exact bytes each party signs, fixed here so both ends verify the same thing. */
	static byte[] responseSignedInput(byte[] groupId, byte[] inviteePubKey,
			byte[] inviterPubKey, byte[] creatorPubKey, long timestamp, byte[] mlDsaPubKey) {
		// Sized for 32-byte ids and keys: 4 × 32 + 8 for the timestamp + 4 for the ML-DSA key's
		// length prefix = 140, plus the key itself. Fields of other lengths do not fit this
		// allocation.
		ByteBuffer buf = ByteBuffer.allocate(mlDsaPubKey.length + 140);
		buf.put(groupId);
		buf.put(inviteePubKey);
		buf.put(inviterPubKey);
		buf.put(creatorPubKey);
		buf.putLong(timestamp);
		// The length prefix keeps the variable-length key from running into anything appended
		// later, such as the removal tag in the overload below.
		putPrefixed(buf, mlDsaPubKey);
		return buf.array();
	}

	/**
	 * Appends the removal tag only when it is non-null. A null tag yields exactly the six-argument
	 * bytes, so responses without a tag, including declines and unkeyed accepts, verify on the
	 * same input as before.
	 */
	static byte[] responseSignedInput(byte[] groupId, byte[] inviteePubKey,
			byte[] inviterPubKey, byte[] creatorPubKey, long timestamp, byte[] mlDsaPubKey,
			byte[] removalTag) {
		byte[] base = responseSignedInput(groupId, inviteePubKey, inviterPubKey,
				creatorPubKey, timestamp, mlDsaPubKey);
		if (removalTag == null)
			return base;
		ByteBuffer buf = ByteBuffer.allocate(base.length + 4 + removalTag.length);
		buf.put(base);
		putPrefixed(buf, removalTag);
		return buf.array();
	}

	/**
	 * 120 = three 32-byte keys (96) + two timestamps (16) + two 4-byte length prefixes for name
	 * and ML-DSA key. The remaining 4 + acceptSig.length hold the prefixed acceptance signature,
	 * so the creator's check of this request also covers the invitee's signature.
	 */
	static byte[] joinRequestSignedInput(byte[] groupId, byte[] inviterPubKey,
			byte[] inviteePubKey, long respondedAt, long requestedAt, String name,
			byte[] mlDsaPubKey, byte[] acceptSig) {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buf = ByteBuffer.allocate(nameBytes.length + 120 + mlDsaPubKey.length
				+ 4 + acceptSig.length);
		buf.put(groupId);
		buf.put(inviterPubKey);
		buf.put(inviteePubKey);
		buf.putLong(respondedAt);
		buf.putLong(requestedAt);
		putPrefixed(buf, nameBytes);
		putPrefixed(buf, mlDsaPubKey);
		putPrefixed(buf, acceptSig);
		return buf.array();
	}

	/**
	 * Same tag rule as the response overload: null leaves the base bytes untouched, otherwise a
	 * prefixed tag is appended.
	 */
	static byte[] joinRequestSignedInput(byte[] groupId, byte[] inviterPubKey,
			byte[] inviteePubKey, long respondedAt, long requestedAt, String name,
			byte[] mlDsaPubKey, byte[] acceptSig, byte[] removalTag) {
		byte[] base = joinRequestSignedInput(groupId, inviterPubKey, inviteePubKey,
				respondedAt, requestedAt, name, mlDsaPubKey, acceptSig);
		if (removalTag == null)
			return base;
		ByteBuffer buf = ByteBuffer.allocate(base.length + 4 + removalTag.length);
		buf.put(base);
		putPrefixed(buf, removalTag);
		return buf.array();
	}

	/**
	 * 144 = four 32-byte fields (128) + the 8-byte timestamp + length prefixes for name and salt.
	 * The trailing 20 = flags (8) + permission timestamp (8) + permSig's length prefix (4). The
	 * creator's proof signature is inside the inviter's signed bytes, so the proof cannot be
	 * swapped without breaking the offer signature.
	 */
	static byte[] offerSignedInput(byte[] groupId, byte[] inviterPubKey,
			byte[] inviteePubKey, byte[] creatorPubKey, long timestamp, String name,
			byte[] salt, String creatorName, byte[] creatorMlDsaPubKey, long flags,
			long permTimestamp, byte[] permSig) {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] creatorNameBytes = creatorName.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buf = ByteBuffer.allocate(nameBytes.length + 144 + salt.length + 4
				+ creatorNameBytes.length + 4 + creatorMlDsaPubKey.length + 20
				+ permSig.length);
		buf.put(groupId);
		buf.put(inviterPubKey);
		buf.put(inviteePubKey);
		buf.put(creatorPubKey);
		buf.putLong(timestamp);
		putPrefixed(buf, nameBytes);
		putPrefixed(buf, salt);
		putPrefixed(buf, creatorNameBytes);
		putPrefixed(buf, creatorMlDsaPubKey);
		buf.putLong(flags);
		buf.putLong(permTimestamp);
		putPrefixed(buf, permSig);
		return buf.array();
	}

	/**
	 * 32-byte id + two longs + one constant byte = 49 bytes, all fixed-size, so no length prefixes
	 * are needed. The constant trailing byte is part of the signed input and must match on both
	 * ends.
	 */
	static byte[] permissionsSignedInput(byte[] groupId, long flags, long timestamp) {
		ByteBuffer buf = ByteBuffer.allocate(32 + Long.BYTES + Long.BYTES + 1);
		buf.put(groupId);
		buf.putLong(flags);
		buf.putLong(timestamp);
		buf.put((byte) 9);
		return buf.array();
	}

	/**
	 * Whether the contact's client is new enough to receive member-invite messages.
	 */
	boolean canReceive(ContactId contactId) throws DbException {
		// Minor version 10 is the lowest that takes any member-invite record. supports() applies
		// the same threshold.
		return db.transactionWithResult(true, txn ->
				messagingManager.getContactClientMinorVersion(txn, contactId) >= 10);
	}

	boolean canReceive(byte[] groupId, ContactId contactId) throws DbException {
		// A timely group-wide permission lets minor 10 receive the offer; otherwise the offer
		// rests on a grant and needs 11. Groups on per-group keys need at least 13, e.g. a keyed
		// group with group-wide permission gives max(10, 13) = 13.
		int minVersion = groupWideProof(groupId, clock.currentTimeMillis()) != null ? 10 : 11;
		GroupTrState group = host.getGroup(groupId);
		int required = group != null && group.usesGroupKeys()
				? Math.max(minVersion, 13) : minVersion;
		return db.transactionWithResult(true, txn ->
				messagingManager.getContactClientMinorVersion(txn, contactId) >= required);
	}

	void accept(byte[] groupId, ContactId contactId)
			throws DbException, GroupTrAuthException {
		accept(groupId, contactId, null);
	}

	void accept(byte[] groupId, ContactId contactId, String incognitoName)
			throws DbException, GroupTrAuthException {
		// The per-group lock is held through the whole accept, so a concurrent handleOffer,
		// decline or second accept for this group waits and then sees the pending offer already
		// removed.
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			PendingOffer offer = loadPendingOffer(groupId);
			// An offer that has lapsed or came from another contact is reported as unavailable and
			// left in place.
			if (offer == null || !offer.contactId.equals(contactId))
				throw unavailable();
			long now = clock.currentTimeMillis();
			// Checked again against the now that is about to be signed, since loadPendingOffer
			// read the clock separately and the offer may have lapsed in between.
			if (!GroupTrManagerImpl.inviteOfferTimely(now, offer.timestamp)) {
				removePendingOffer(groupId);
				throw new GroupTrAuthException(GroupTrAuthException.Reason.INVITE_EXPIRED);
			}
			LocalAuthor self = localAuthor();
			GroupTrState existing = host.getGroup(groupId);
			byte[] joiningAs;
			// For keyed offers the real per-group key is only generated later in acceptKeyed, so
			// here the joining key serves the admissibility check alone: the local key of an
			// existing record, or NO_KEY when none exists.
			if (offer.keyed())
				joiningAs = existing == null ? NO_KEY : host.localKey(existing);
			else
				joiningAs = self.getPublicKey().getEncoded();
			// An offer for a group this device already properly belongs to is dropped without an
			// error and without any message to the inviter.
			if (!admissibleOver(existing, joiningAs)) {
				removePendingOffer(groupId);
				return;
			}
			Contact contact = contactOrNull(offer.contactId);
			// Keyed offers carry a per-group inviter key, so the inviter's identity key recorded
			// with the offer is what must match the contact's author key. Unkeyed offers compare
			// the inviter key itself.
			byte[] sender = offer.keyed() ? offer.inviterIdentity : offer.inviterPubKey;
			if (contact == null || sender == null
					|| !Arrays.equals(contact.getAuthor().getPublicKey().getEncoded(), sender)) {
				removePendingOffer(groupId);
				throw unavailable();
			}
			// Unlike the checks above, an inviter on too old a client leaves the offer stored, so
			// it can be accepted once the contact updates.
			if (!canReceive(contact.getId()))
				throw unavailable();
			// Incognito names are only allowed for keyed offers (canAcceptIncognito), and must
			// pass the incognito-name format check first.
			if (incognitoName != null) {
				if (!GroupTrIncognitoNames.isIncognitoName(incognitoName))
					throw new IllegalArgumentException();
				if (!canAcceptIncognito(groupId))
					throw new GroupTrAuthException(
							GroupTrAuthException.Reason.INCOGNITO_NOT_SUPPORTED);
			}
			if (offer.keyed()) {
				acceptWithGroupKey(groupId, offer, self, contact, existing, incognitoName, now);
				removePendingOffer(groupId);
				return;
			}
			byte[] ourMlDsa = identityManager.getLocalMlDsaSigPublicKey();
			if (ourMlDsa == null)
				throw unavailable();
			// Unkeyed acceptance is signed with the identity key over the identity key as the
			// joining key; the inviter verifies it with the contact's ML-DSA key in
			// handleResponse.
			byte[] accept = host.signAsIdentity(LABEL_ACCEPT, responseSignedInput(
					groupId, joiningAs, offer.inviterPubKey, offer.creatorPubKey,
					now, ourMlDsa));
			// Type 56 inserts the name before the signature, which is why handleResponse reads the
			// signature at index 5 instead of 4.
			BdfList body = incognitoName == null
					? BdfList.of(50L, groupId, offer.inviterPubKey, now, accept)
					: BdfList.of(56L, groupId,
							offer.inviterPubKey, now, incognitoName, accept);
			// Any previous record of the group is removed before the new one is materialized, so
			// the fresh three-member state replaces it instead of merging.
			if (existing != null)
				host.removeFromDevice(groupId);
			db.transaction(false, txn -> host.dispatch(txn, contact, now, body));
			// The local view starts with only creator, inviter and self at epoch 0; isWaiting
			// treats this as waiting until a creator snapshot with a later epoch lists the local
			// key.
			List<GroupTrMember> members = new ArrayList<>(3);
			members.add(new GroupTrMember(offer.creatorPubKey, offer.creatorName, now, 0,
					MemberRole.CREATOR, offer.creatorMlDsaPubKey));
			members.add(new GroupTrMember(offer.inviterPubKey,
					contact.getAuthor().getName(), now, 0, MemberRole.MEMBER,
					contact.getMlDsaSigPublicKey()));
			members.add(new GroupTrMember(joiningAs,
					incognitoName == null ? self.getName() : incognitoName, now, 0,
					MemberRole.MEMBER, ourMlDsa));
			GroupTrState group = new GroupTrState(groupId, offer.groupName, offer.salt,
					offer.creatorPubKey, offer.creatorName, now, 0, false, members);
			Settings initial = new Settings();
			// The inviter key stored under S_JOINING_VIA marks the join as unconfirmed; isWaiting,
			// unconfirmedJoining, onSnapshot and joinedThroughMember read it, and endJoining
			// clears it.
			initial.put(S_JOINING_VIA, StringUtils.toHexString(offer.inviterPubKey));
			initial.putBoolean(S_JOINED_THROUGH_MEMBER, true);
			host.materialize(group, initial);
			if (incognitoName != null)
				host.setIncognitoName(groupId, incognitoName);
			// Removed only after the group is materialized, so an exception earlier in the method
			// leaves the offer available for another attempt.
			removePendingOffer(groupId);
		} finally {
			lock.unlock();
		}
	}

	private void acceptWithGroupKey(byte[] groupId, PendingOffer offer, LocalAuthor self,
			Contact inviter, GroupTrState existing,
			String incognitoName, long now)
			throws DbException, GroupTrAuthException {
		byte[] inviterMlDsa = offer.inviterMlDsaPubKey;
		byte[] inviterIdentity = offer.inviterIdentity;
		if (inviterMlDsa == null || inviterIdentity == null)
			throw unavailable();
		// A fresh per-group key pair is generated for this join and cleared in finally, whether
		// acceptKeyed returns or throws.
		GroupTrKeys.Own generated = host.keys().generate(now);
		try {
			acceptKeyed(groupId, offer, self, inviter, existing,
					incognitoName, now, inviterMlDsa, inviterIdentity, generated);
		} finally {
			generated.clear();
		}
	}

	private void acceptKeyed(byte[] groupId, PendingOffer offer, LocalAuthor self,
			Contact inviter, GroupTrState existing,
			String incognitoName, long now, byte[] inviterMlDsa,
			byte[] inviterIdentity, GroupTrKeys.Own own)
			throws DbException {
		GroupTrKeys keys = host.keys();
		// The binding ties the new per-group key to this device's identity; the inviter checks it
		// against the contact's identity and ML-DSA keys in handleResponse before trusting the new
		// key.
		GroupTrKeys.Binding binding = host.bind(groupId, own, now);
		byte[] joiningAs = own.pub;
		// Derived from the identity key, so the inviter can recompute and compare it in
		// handleResponse, and the creator can match it against its removed-tags list in
		// handleJoinRequest.
		byte[] removalTag =
				keys.removalTag(groupId, self.getPublicKey().getEncoded());
		// Signed with the new per-group key, not the identity key, and the signed input includes
		// the removal tag so the tag cannot be replaced in transit.
		byte[] accept = keys.sign(own, LABEL_ACCEPT, responseSignedInput(
				groupId, joiningAs, offer.inviterPubKey, offer.creatorPubKey,
				now, own.mlDsa, removalTag));
		// Binding and tag follow the signature; handleResponse reads them at sigIndex + 1 and + 2.
		BdfList body = incognitoName == null
				? BdfList.of(50L, groupId, offer.inviterPubKey, now,
								accept, binding.toList(), removalTag)
				: BdfList.of(56L, groupId,
								offer.inviterPubKey, now, incognitoName, accept,
								binding.toList(), removalTag);
		if (existing != null)
			host.removeFromDevice(groupId);
		db.transaction(false, txn -> host.dispatch(txn, inviter, now, body));
		List<GroupTrMember> members = new ArrayList<>(3);
		members.add(new GroupTrMember(offer.creatorPubKey, offer.creatorName, now, 0,
				MemberRole.CREATOR, offer.creatorMlDsaPubKey));
		members.add(new GroupTrMember(offer.inviterPubKey, inviter.getAuthor().getName(),
				now, 0, MemberRole.MEMBER, inviterMlDsa));
		members.add(new GroupTrMember(joiningAs,
				incognitoName == null ? self.getName() : incognitoName, now, 0,
				MemberRole.MEMBER, own.mlDsa));
		GroupTrState group = new GroupTrState(groupId, offer.groupName, offer.salt,
				offer.creatorPubKey, offer.creatorName, now, 0, false, members,
				0, GroupTrState.VERSION_GROUP_KEYS);
		Settings initial = new Settings();
		initial.put(S_JOINING_VIA, StringUtils.toHexString(offer.inviterPubKey));
		initial.putBoolean(S_JOINED_THROUGH_MEMBER, true);
		if (incognitoName != null)
			host.setIncognitoName(groupId, incognitoName);
		// The offer's binding timestamp is passed through with the inviter's identity, per-group
		// key and ML-DSA key, so the host can record how the inviter's key was bound.
		host.materializeKeyed(group, initial, own, inviter.getId(), inviterIdentity,
				offer.inviterPubKey, inviterMlDsa, offer.bindingTimestamp);
	}

	void decline(byte[] groupId, ContactId contactId)
			throws DbException, GroupTrAuthException {
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			// Same ownership check as accept: only the contact that sent the offer may have it
			// declined.
			PendingOffer offer = loadPendingOffer(groupId);
			if (offer == null || !offer.contactId.equals(contactId))
				throw unavailable();
			// The offer is removed before anything else, so a decline always clears it locally
			// even when no decline message can be sent; every later check just returns.
			removePendingOffer(groupId);
			Contact contact = contactOrNull(offer.contactId);
			byte[] sender = offer.keyed() ? offer.inviterIdentity : offer.inviterPubKey;
			if (contact == null || sender == null
					|| !Arrays.equals(contact.getAuthor().getPublicKey().getEncoded(), sender))
				return;
			if (!canReceive(contact.getId()))
				return;
			byte[] ourMlDsa = identityManager.getLocalMlDsaSigPublicKey();
			if (ourMlDsa == null)
				return;
			LocalAuthor self = localAuthor();
			long now = clock.currentTimeMillis();
			// Declines are signed with the identity key over the identity key as the joining key,
			// even for keyed offers; handleResponse matches this by using the identity and the
			// contact's ML-DSA key for keyed declines.
			byte[] decline = host.signAsIdentity(LABEL_DECLINE, responseSignedInput(
					groupId, self.getPublicKey().getEncoded(), offer.inviterPubKey,
					offer.creatorPubKey, now, ourMlDsa));
			BdfList body = BdfList.of(51L, groupId, offer.inviterPubKey, now, decline);
			db.transaction(false, txn -> host.dispatch(txn, contact, now, body));
		} finally {
			lock.unlock();
		}
	}

	private Contact contactOrNull(ContactId id) throws DbException {
		try {
			// A deleted contact shows up as NoSuchContactException and is turned into null, so
			// callers can treat it like any other failed check.
			return db.transactionWithResult(true, txn ->
					contactManager.getContact(txn, id));
		} catch (NoSuchContactException e) {
			return null;
		}
	}

	private void announceUpdated(byte[] groupId) {
		eventBus.broadcast(new GroupTrLocalStateChangedEvent(groupId,
				GroupTrLocalStateChangedEvent.Kind.UPDATED));
	}

	/**
	 * Null when the key belongs to no known contact of this group, which callers treat as "no
	 * known ML-DSA key".
	 */
	private byte[] contactMlDsaKey(GroupTrState group, byte[] pubKey) throws DbException {
		return db.transactionWithNullableResult(true, txn -> {
			Contact c = host.findContact(txn, group, pubKey);
			return c == null ? null : c.getMlDsaSigPublicKey();
		});
	}

	/**
	 * The key the host links to this contact within the group, as hex, or null. Callers compare it
	 * with a stored key hex to confirm a record still refers to the same contact.
	 */
	private String keyHex(GroupTrState group, Contact contact) throws DbException {
		byte[] key = db.transactionWithNullableResult(true, txn ->
				host.keyOf(txn, group, contact));
		if (key == null)
			return null;
		return StringUtils.toHexString(key);
	}

	/**
	 * Whether an offer may be taken up given any record of the group already held.
	 */
	private boolean admissibleOver(GroupTrState existing, byte[] joiningAs) {
		// Admissible when there is no record, the group is dissolved, or the joining key is not
		// listed. A listed key is admissible only in the bootstrap state or during an unconfirmed
		// member-invite join.
		if (existing == null)
			return true;
		if (existing.isDissolved())
			return true;
		if (!listed(existing, joiningAs))
			return true;
		return GroupTrManagerImpl.inBootstrapState(existing, joiningAs)
				|| unconfirmedJoining(existing);
	}

	private static final byte[] NO_KEY = {};

	/**
	 * Admits a join request into a remembered record of what has been let through,
	 * limiting how many each inviter may pass in a day.
	 */
	private boolean admitJoin(byte[] groupId, byte[] inviterPubKey, byte[] inviteePubKey,
			long respondedAt, long now) throws DbException, FormatException {
		Settings current = settingsManager.getSettings(nsOf(groupId));
		java.util.LinkedHashMap<String, Long> seen = new java.util.LinkedHashMap<>();
		for (BdfList entry : entries(current.get(K_JOINS_SEEN))) {
			long seenRespondedAt = entry.getLong(1);
			// Entries older than the join window are dropped on every call, so joinsSeen is pruned
			// as it is rewritten.
			if (seenRespondedAt < now - JOIN_WINDOW_MS)
				continue;
			seen.put(StringUtils.toHexString(entry.getRaw(0)), seenRespondedAt);
		}
		String inviteeHex = StringUtils.toHexString(inviteePubKey);
		Long previous = seen.get(inviteeHex);
		// Replay check: the same invitee is admitted again only with a strictly later respondedAt.
		if (previous != null && respondedAt <= previous)
			return false;
		// A new invitee is refused once 512 entries are remembered; an invitee already in the map
		// is not held back by this cap.
		if (previous == null && seen.size() >= MAX_JOINS_REMEMBERED)
			return false;
		BdfList rate = new BdfList();
		boolean allowed = true;
		boolean found = false;
		for (BdfList entry : entries(current.get(K_JOIN_RATE))) {
			byte[] key = entry.getRaw(0);
			long windowStart = entry.getLong(1);
			long count = entry.getLong(2);
			// A window that is a day old or lies in the future resets the count when it belongs to
			// this inviter, and is dropped for any other inviter. Example: a window started 23 h
			// ago with count 20 refuses; at 24 h it resets to 0 and this request makes it 1.
			if (now - windowStart >= DAY_MS || windowStart > now) {
				if (!Arrays.equals(key, inviterPubKey))
					continue;
				windowStart = now;
				count = 0;
			}
			if (Arrays.equals(key, inviterPubKey)) {
				found = true;
				if (count >= MAX_JOINS_PER_INVITER_PER_DAY)
					allowed = false;
				else
					count++;
			}
			rate.add(BdfList.of(key, windowStart, count));
		}
		// A first request from an inviter opens a window at now with count 1.
		if (!found)
			rate.add(BdfList.of(inviterPubKey, now, 1L));
		if (!allowed)
			return false;
		// Reached only when both checks pass; both lists are written in one merge.
		seen.put(inviteeHex, respondedAt);
		BdfList seenOut = new BdfList();
		for (Map.Entry<String, Long> e : seen.entrySet())
			seenOut.add(BdfList.of(StringUtils.fromHexString(e.getKey()), e.getValue()));
		Settings merged = new Settings();
		merged.put(K_JOINS_SEEN, StringUtils.toHexString(clientHelper.toByteArray(seenOut)));
		merged.put(K_JOIN_RATE, StringUtils.toHexString(clientHelper.toByteArray(rate)));
		settingsManager.mergeSettings(merged, nsOf(groupId));
		return true;
	}

	/**
	 * Decodes a hex BDF list of lists. Missing, empty or malformed data gives an empty list; if
	 * decoding fails partway, entries read so far are kept.
	 */
	private List<BdfList> entries(String hex) {
		List<BdfList> out = new ArrayList<>();
		if (hex == null || hex.isEmpty())
			return out;
		try {
			BdfList list = clientHelper.toList(StringUtils.fromHexString(hex));
			for (int i = 0; i < list.size(); i++)
				out.add(list.getList(i));
		} catch (FormatException ignored) {
		}
		return out;
	}

	private MemberInviteAvailability availability(GroupTrState group, byte[] localMemberKey)
			throws DbException {
		// The creator gets UNAVAILABLE here; only confirmed members reach the permission and
		// creator checks.
		if (group.isDissolved())
			return MemberInviteAvailability.UNAVAILABLE;
		if (Arrays.equals(localMemberKey, group.getCreatorPubKey()))
			return MemberInviteAvailability.UNAVAILABLE;
		boolean confirmed = listed(group, localMemberKey)
				&& !isWaiting(group, localMemberKey);
		if (!confirmed)
			return MemberInviteAvailability.UNAVAILABLE;
		byte[] groupId = group.getGroupId();
		// mayInvite ignores timeliness, so a lapsed permission still shows as enabled here;
		// invite() then demands a timely proof.
		if (!mayInvite(groupId, localMemberKey))
			return MemberInviteAvailability.NOT_ENABLED;
		// The offer needs the creator as a reachable contact on minor 10 or later, because the
		// join request is sent to the creator.
		return db.transactionWithResult(true, txn -> {
			Contact creator = host.findContact(txn, group, group.getCreatorPubKey());
			if (creator == null)
				return MemberInviteAvailability.CREATOR_NOT_A_CONTACT;
			if (!supports(txn, creator))
				return MemberInviteAvailability.CREATOR_ON_OLDER_VERSION;
			return MemberInviteAvailability.ALLOWED;
		});
	}

	MemberInviteAvailability getAvailability(byte[] groupId) throws DbException {
		GroupTrState group = host.getGroup(groupId);
		if (group == null)
			return MemberInviteAvailability.UNAVAILABLE;
		return availability(group, host.localKey(group));
	}

	private LocalAuthor localAuthor() throws DbException {
		return db.transactionWithResult(true, txn ->
				identityManager.getLocalAuthor(txn));
	}

	private boolean expired(GroupTrState group) throws DbException {
		// Example: a waiting group created 15 days ago exceeds the 14-day window and is expired;
		// at 13 days it is not.
		return isWaiting(group, host.localKey(group))
				&& clock.currentTimeMillis() - group.getCreated() > JOIN_WINDOW_MS;
	}

	/**
	 * Removes groups whose member-invite join never got confirmed. A DbException ends the sweep
	 * for the remaining groups without error.
	 */
	void expireUnconfirmedJoins() {
		try {
			for (GroupTrState group : host.getGroups()) {
				if (expired(group))
					host.removeFromDevice(group.getGroupId());
			}
		} catch (DbException ignored) {
		}
	}

	private Permissions grantProof(byte[] groupId, byte[] memberPubKey, long now)
			throws DbException {
		Permissions grant = loadGrant(groupId, memberPubKey);
		// Unlike hasGrant, also requires the grant's timestamp to pass permissionsTimely.
		if (grant != null && grant.mayAddMembers() && permissionsTimely(now, grant.timestamp))
			return grant;
		return null;
	}

	private Permissions groupWideProof(byte[] groupId, long now) throws DbException {
		Permissions p = loadPermissions(groupId);
		// Same rule for the group-wide permission: flag bit set and timestamp within
		// permissionsTimely.
		if (p != null && p.membersMayInvite() && permissionsTimely(now, p.timestamp))
			return p;
		return null;
	}

	private boolean mayInvite(byte[] groupId, byte[] memberPubKey) throws DbException {
		// No timeliness check: a stored group-wide flag or a stored grant is enough.
		Permissions p = loadPermissions(groupId);
		if (p != null && p.membersMayInvite())
			return true;
		return hasGrant(groupId, memberPubKey);
	}

	boolean hasGrant(byte[] groupId, byte[] memberPubKey) throws DbException {
		Permissions grant = loadGrant(groupId, memberPubKey);
		return grant != null && grant.mayAddMembers();
	}

	/**
	 * 0 when the creator has published no permissions.
	 */
	long getPermissions(byte[] groupId) throws DbException {
		Permissions p = loadPermissions(groupId);
		if (p == null)
			return 0;
		return p.flags;
	}

	void invite(byte[] groupId, ContactId contactId)
			throws DbException, GroupTrAuthException {
		// The lock covers the whole invite, so sent-invite counting and the new sent record cannot
		// interleave with another invite or response for this group.
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState group = requireLive(groupId);
			byte[] localKey = host.localKey(group);
			if (availability(group, localKey) != MemberInviteAvailability.ALLOWED)
				throw unavailable();
			long now = clock.currentTimeMillis();
			// A group-wide permission is preferred; a personal grant is used only without one, and
			// that choice picks the label and the record type (54 vs 49).
			Permissions groupWide = groupWideProof(groupId, now);
			Permissions proof = groupWide != null ? groupWide
					: grantProof(groupId, localKey, now);
			if (proof == null)
				throw unavailable();
			boolean granted = groupWide == null;
			// Refused once the group holds MAX_ADMITTED_PER_GROUP members; the creator applies the
			// same cap in handleJoinRequest.
			if (group.getMembers().size() >= MAX_ADMITTED_PER_GROUP)
				throw unavailable();
			Contact contact;
			try {
				contact = db.transactionWithResult(true, txn ->
						contactManager.getContact(txn, contactId));
			} catch (NoSuchContactException e) {
				throw new GroupTrAuthException(GroupTrAuthException.Reason.CONTACT_NOT_FOUND);
			}
			byte[] identity = contact.getAuthor().getPublicKey().getEncoded();
			boolean usesGroupKeys = group.usesGroupKeys();
			if (usesGroupKeys && db.transactionWithResult(true, txn ->
					messagingManager.getContactClientMinorVersion(txn, contactId)) < 13)
				throw new GroupTrAuthException(GroupTrAuthException.Reason.CONTACT_MUST_UPDATE);
			byte[] inviteeKey;
			// In keyed groups the invitee is identified by the per-group key the host knows for
			// this contact, which may be null when the contact has none in this group yet.
			if (usesGroupKeys)
				inviteeKey = db.transactionWithNullableResult(true, txn ->
						host.keyOf(txn, group, contact));
			else
				inviteeKey = identity;
			// Inviting self, the creator or an existing member returns silently without sending
			// anything.
			if (inviteeKey != null && (Arrays.equals(inviteeKey, localKey)
					|| Arrays.equals(inviteeKey, group.getCreatorPubKey())
					|| listed(group, inviteeKey)))
				return;
			// && binds tighter than ||: a keyed group refuses when the known per-group key was
			// removed by the creator, or when the removal tag derived from the contact's identity
			// is listed as removed.
			if (usesGroupKeys && (inviteeKey != null && removedByCreator(groupId, inviteeKey)
					|| removedTag(groupId, host.keys().removalTag(groupId, identity))))
				throw unavailable();
			if (!canReceive(groupId, contactId))
				throw unavailable();
			byte[] creatorMlDsa;
			// The creator's ML-DSA key must be known; keyed groups ask the host's group record,
			// unkeyed groups ask the contacts.
			if (usesGroupKeys)
				creatorMlDsa = host.knownMlDsaKey(group, group.getCreatorPubKey());
			else
				creatorMlDsa = contactMlDsaKey(group, group.getCreatorPubKey());
			if (creatorMlDsa == null)
				throw unavailable();
			GroupTrKeys.Binding binding;
			if (usesGroupKeys) {
				// The local per-group key is only used to build the binding and is cleared in
				// finally right after.
				GroupTrKeys.Own own = host.keys().own(groupId);
				if (own == null)
					throw unavailable();
				try {
					binding = host.bind(groupId, own, now);
				} finally {
					own.clear();
				}
			} else {
				binding = null;
			}
			Map<String, SentInvite> sent = loadSent(groupId);
			List<String> stale = new ArrayList<>();
			// Counts invites still open and collects lapsed ones; the lapsed ones are deleted in
			// the same transaction as the new send.
			int open = 0;
			for (Map.Entry<String, SentInvite> entry : sent.entrySet()) {
				if (GroupTrManagerImpl.sentInviteOpen(now, entry.getValue().offered))
					open++;
				else
					stale.add(K_SENT_PREFIX + entry.getKey());
			}
			String identityHex = StringUtils.toHexString(identity);
			// At 64 open invites only a contact already in the sent map can be invited again; its
			// entry is overwritten below.
			if (open >= MAX_OPEN_INVITES_PER_GROUP && !sent.containsKey(identityHex))
				throw unavailable();
			// Keyed offers sign the fixed NO_INVITEE in the invitee slot, since the invitee's
			// per-group key does not exist yet; handleOffer rebuilds the input the same way.
			byte[] signed = offerSignedInput(groupId, localKey,
					usesGroupKeys ? NO_INVITEE : identity, group.getCreatorPubKey(), now,
					group.getName(), group.getSalt(), group.getCreatorName(), creatorMlDsa,
					proof.flags, proof.timestamp, proof.sig);
			byte[] offerSig = host.sign(group,
					granted ? LABEL_GRANTED_OFFER : LABEL_OFFER, signed);
			// Field order must match handleOffer's indices 1 to 12, with the binding appended as
			// index 13 only for keyed groups.
			BdfList body = BdfList.of(granted ? 54L : 49L, groupId, group.getName(),
					group.getSalt(), group.getCreatorName(), group.getCreatorPubKey(),
					creatorMlDsa, localKey, proof.flags, proof.timestamp, proof.sig, now,
					offerSig);
			if (binding != null)
				body.add(binding.toList());
			db.transaction(false, txn -> {
				host.dispatch(txn, contact, now, body);
				settingsManager.deleteSettings(txn, nsOf(groupId), stale);
				// Keyed by the identity hex with accepted = -1; handleResponse looks it up by the
				// responder's identity and moves it to the joining key.
				storeSent(txn, groupId, identityHex,
						new SentInvite(contactId.getInt(), now, -1));
			});
		} finally {
			lock.unlock();
		}
	}

	private int publishPermissions(GroupTrState group, long flags) throws DbException {
		byte[] groupId = group.getGroupId();
		byte[] creatorPubKey = host.localKey(group);
		Permissions previous = loadPermissions(groupId);
		long now = clock.currentTimeMillis();
		// Timestamps only increase: max(now, previous + 1). Example: previous 1000 and a clock at
		// 900 give 1001, since receivers drop anything not newer than what they hold.
		long timestamp = previous == null ? now
				: Math.max(now, previous.timestamp + 1);
		byte[] msg = permissionsSignedInput(groupId, flags, timestamp);
		byte[] sig = host.sign(group, LABEL_PERMISSIONS, msg);
		Permissions latest = new Permissions(flags, timestamp, sig);
		List<byte[]> recipients = new ArrayList<>();
		// Every member except the local creator is a recipient; members who are not contacts are
		// left out silently.
		for (GroupTrMember m : group.getMembers())
			if (!Arrays.equals(m.getPubKey(), creatorPubKey))
				recipients.add(m.getPubKey());
		// Stored and sent in one transaction. The returned count is members reachable as contacts
		// but on clients below minor 10.
		int skipped = db.transactionWithResult(false, txn -> {
			storePermissions(txn, groupId, latest);
			return sendPermissions(txn, group, latest, recipients, now);
		});
		announceUpdated(groupId);
		return skipped;
	}

	private int publishGrant(GroupTrState group, byte[] memberPubKey, long flags)
			throws DbException {
		byte[] groupId = group.getGroupId();
		Permissions previous = loadGrant(groupId, memberPubKey);
		long now = clock.currentTimeMillis();
		// Same strictly increasing timestamp rule as publishPermissions, per member.
		long timestamp = previous == null ? now
				: Math.max(now, previous.timestamp + 1);
		byte[] sig = host.sign(group, LABEL_INVITER_GRANT,
				grantSignedInput(groupId, memberPubKey, flags, timestamp));
		Permissions latest = new Permissions(flags, timestamp, sig);
		int skipped = db.transactionWithResult(false, txn -> {
			storeGrant(txn, groupId, memberPubKey, latest);
			// Returns 1 when the member is not a contact or is below minor 11, else 0.
			return sendGrant(txn, group, memberPubKey, latest, now) ? 0 : 1;
		});
		announceUpdated(groupId);
		return skipped;
	}

	int setGrant(byte[] groupId, byte[] memberPubKey, boolean granted)
			throws DbException, GroupTrAuthException {
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState group = requireLive(groupId);
			byte[] localKey = host.localKey(group);
			// Only the creator may grant; the target must be a listed member other than the
			// creator.
			if (!Arrays.equals(localKey, group.getCreatorPubKey()))
				throw new GroupTrAuthException(GroupTrAuthException.Reason.NOT_CREATOR);
			if (Arrays.equals(memberPubKey, localKey) || !listed(group, memberPubKey))
				throw new GroupTrAuthException(GroupTrAuthException.Reason.CONTACT_NOT_FOUND);
			// Revoking a grant that was never stored is a no-op returning 0. Otherwise revoking
			// publishes flags 0 with a newer timestamp, so the member's copy is replaced rather
			// than left stale.
			if (!granted && loadGrant(groupId, memberPubKey) == null)
				return 0;
			return publishGrant(group, memberPubKey, granted ? 1L : 0L);
		} finally {
			lock.unlock();
		}
	}

	int setMembersMayInvite(byte[] groupId, boolean allowed)
			throws DbException, GroupTrAuthException {
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState group = requireLive(groupId);
			if (!Arrays.equals(host.localKey(group), group.getCreatorPubKey()))
				throw new GroupTrAuthException(GroupTrAuthException.Reason.NOT_CREATOR);
			// Publishes even when the flag is unchanged, which also renews the timestamp; returns
			// the number of members skipped.
			return publishPermissions(group, allowed ? 1L : 0L);
		} finally {
			lock.unlock();
		}
	}

	boolean canReceiveGrant(byte[] groupId, byte[] memberPubKey) throws DbException {
		GroupTrState group = host.getGroup(groupId);
		if (group == null || group.isDissolved())
			return false;
		// The creator never receives a grant, and only listed members that are contacts on minor
		// 11 or later can.
		if (Arrays.equals(memberPubKey, group.getCreatorPubKey()))
			return false;
		if (!listed(group, memberPubKey))
			return false;
		return db.transactionWithResult(true, txn -> {
			Contact contact = host.findContact(txn, group, memberPubKey);
			return contact != null && supportsGrants(txn, contact);
		});
	}

	/** Reissues grants that are due for refresh, so they do not lapse while still held. */
	private void refreshGrantsIfDue(GroupTrState group) throws DbException {
		long now = clock.currentTimeMillis();
		for (Map.Entry<String, Permissions> entry : loadGrants(group.getGroupId()).entrySet()) {
			Permissions p = entry.getValue();
			if (!p.mayAddMembers())
				continue;
			// Only live grants at least 7 days old and not future-dated are reissued. Example: a
			// grant from day 0 is reissued on day 8, so its 14-day acceptance window then runs
			// from day 8.
			if (p.timestamp > now || now - p.timestamp < PERMISSIONS_REFRESH_MS)
				continue;
			byte[] member;
			// Keys that are not valid hex are skipped rather than failing the whole refresh.
			try {
				member = StringUtils.fromHexString(entry.getKey());
			} catch (FormatException e) {
				continue;
			}
			// Grants of members no longer listed are left as they are, not reissued.
			if (!listed(group, member))
				continue;
			publishGrant(group, member, p.flags);
		}
	}

	/**
	 * Returns true only when it republished, which sends the permissions to the members;
	 * onMemberAdded uses this to skip its separate send.
	 */
	private boolean refreshPermissionsIfDue(GroupTrState group) throws DbException {
		Permissions p = loadPermissions(group.getGroupId());
		if (p == null || !p.membersMayInvite())
			return false;
		long now = clock.currentTimeMillis();
		if (p.timestamp > now || now - p.timestamp < PERMISSIONS_REFRESH_MS)
			return false;
		// Members hold copies too but cannot re-sign, so only the creator's device republishes.
		if (!Arrays.equals(host.localKey(group), group.getCreatorPubKey()))
			return false;
		publishPermissions(group, p.flags);
		return true;
	}

	/**
	 * Periodic sweep over all groups; a DbException ends the sweep quietly.
	 */
	void refreshDuePermissions() {
		try {
			for (GroupTrState group : host.getGroups())
				refreshPermissions(group);
		} catch (DbException ignored) {
		}
	}

	void refreshPermissions(GroupTrState group) throws DbException {
		if (group.isDissolved())
			return;
		ReentrantLock lock = host.lockFor(group.getGroupId());
		lock.lock();
		try {
			refreshPermissionsIfDue(group);
			// Grants are reissued only on the creator's device; refreshPermissionsIfDue checks
			// this itself.
			if (Arrays.equals(host.localKey(group), group.getCreatorPubKey()))
				refreshGrantsIfDue(group);
		} finally {
			lock.unlock();
		}
	}

	private boolean sendGrant(Transaction txn, GroupTrState group, byte[] memberPubKey,
			Permissions p, long now) throws DbException {
		byte[] groupId = group.getGroupId();
		Contact contact = host.findContact(txn, group, memberPubKey);
		if (contact == null || !supportsGrants(txn, contact))
			return false;
		// Record type 53; handleGrant reads the member key at 2, flags at 3, timestamp at 4 and
		// signature at 5.
		host.dispatch(txn, contact, now, BdfList.of(53L, groupId, memberPubKey,
				p.flags, p.timestamp, p.sig));
		return true;
	}

	private int sendPermissions(Transaction txn, GroupTrState group, Permissions p,
			Collection<byte[]> recipients, long now) throws DbException {
		// Record type 48; handlePermissions reads flags, timestamp and signature at indices 2 to
		// 4.
		BdfList body = BdfList.of(48L, group.getGroupId(), p.flags, p.timestamp, p.sig);
		int skipped = 0;
		for (byte[] member : recipients) {
			Contact contact = host.findContact(txn, group, member);
			if (contact == null)
				continue;
			// Only contacts on old clients are counted as skipped; non-contacts are skipped
			// without counting.
			if (!supports(txn, contact)) {
				skipped++;
				continue;
			}
			host.dispatch(txn, contact, now, body);
		}
		return skipped;
	}

	private boolean supports(Transaction txn, Contact contact) throws DbException {
		return messagingManager.getContactClientMinorVersion(txn, contact.getId()) >= 10;
	}

	private boolean supportsGrants(Transaction txn, Contact contact) throws DbException {
		return messagingManager.getContactClientMinorVersion(txn, contact.getId()) >= 11;
	}

	void onRecord(GroupTrMemberInviteRecordEvent event) {
		try {
			// Types 48 permissions, 49 and 54 offers, 50, 51 and 56 responses, 52 join requests,
			// 53 grants; others are ignored. Malformed records (FormatException) and database
			// errors are swallowed, so a bad record is just dropped.
			switch (event.getMessageType()) {
				case 48:
					handlePermissions(event);
					break;
				case 49:
				case 54:
					handleOffer(event);
					break;
				case 50:
				case 51:
				case 56:
					handleResponse(event);
					break;
				case 52:
					handleJoinRequest(event);
					break;
				case 53:
					handleGrant(event);
					break;
				default:
					break;
			}
		} catch (DbException | FormatException ignored) {
		}
	}

	private void handlePermissions(GroupTrMemberInviteRecordEvent event)
			throws DbException, FormatException {
		BdfList record = event.getRecord();
		byte[] groupId = record.getRaw(1);
		long flags = record.getLong(2);
		long timestamp = record.getLong(3);
		byte[] sig = record.getRaw(4);
		// Fields are parsed before taking the lock; a malformed record throws out through onRecord
		// without touching any state.
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState group = host.getGroup(groupId);
			if (group == null || group.isDissolved())
				return;
			byte[] sender = host.senderPubKey(group, event.getContactId());
			// Only records whose sending contact maps to the creator's key are considered.
			if (sender == null || !Arrays.equals(sender, group.getCreatorPubKey()))
				return;
			Permissions previous = loadPermissions(groupId);
			// Records not newer than the stored one are dropped, which stops replays of older
			// flags.
			if (previous != null && timestamp <= previous.timestamp)
				return;
			if (!host.verify(group, sig, LABEL_PERMISSIONS,
					permissionsSignedInput(groupId, flags, timestamp),
					group.getCreatorPubKey()))
				return;
			Permissions latest = new Permissions(flags, timestamp, sig);
			db.transaction(false, txn -> storePermissions(txn, groupId, latest));
			announceUpdated(groupId);
		} finally {
			lock.unlock();
		}
	}

	private void handleGrant(GroupTrMemberInviteRecordEvent event)
			throws DbException, FormatException {
		BdfList record = event.getRecord();
		byte[] groupId = record.getRaw(1);
		byte[] memberPubKey = record.getRaw(2);
		long flags = record.getLong(3);
		long timestamp = record.getLong(4);
		byte[] sig = record.getRaw(5);
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState group = host.getGroup(groupId);
			if (group == null || group.isDissolved())
				return;
			byte[] sender = host.senderPubKey(group, event.getContactId());
			if (sender == null || !Arrays.equals(sender, group.getCreatorPubKey()))
				return;
			byte[] localKey = host.localKey(group);
			// A grant is kept only when it names this device's key, and never on the creator's own
			// device.
			if (!Arrays.equals(memberPubKey, localKey)
					|| Arrays.equals(localKey, group.getCreatorPubKey()))
				return;
			Permissions previous = loadGrant(groupId, memberPubKey);
			if (previous != null && timestamp <= previous.timestamp)
				return;
			if (!host.verify(group, sig, LABEL_INVITER_GRANT,
					grantSignedInput(groupId, memberPubKey, flags, timestamp),
					group.getCreatorPubKey()))
				return;
			Permissions grant = new Permissions(flags, timestamp, sig);
			db.transaction(false, txn -> storeGrant(txn, groupId, memberPubKey, grant));
			announceUpdated(groupId);
		} finally {
			lock.unlock();
		}
	}

	private void handleOffer(GroupTrMemberInviteRecordEvent event)
			throws DbException, FormatException {
		BdfList record = event.getRecord();
		byte[] groupId = record.getRaw(1);
		String name = record.getString(2);
		byte[] salt = record.getRaw(3);
		String creatorName = record.getString(4);
		byte[] creatorPubKey = record.getRaw(5);
		byte[] creatorMlDsa = record.getRaw(6);
		byte[] inviterPubKey = record.getRaw(7);
		long flags = record.getLong(8);
		long permTimestamp = record.getLong(9);
		byte[] permSig = record.getRaw(10);
		long timestamp = record.getLong(11);
		byte[] offerSig = record.getRaw(12);
		// The optional binding at index 13 marks a keyed offer; its presence decides which key
		// rules apply below.
		GroupTrKeys.Binding binding = record.size() > 13
				? GroupTrKeys.Binding.parse(record.getList(13)) : null;
		boolean keyed = binding != null;
		boolean granted = event.getMessageType() == 54;
		long now = clock.currentTimeMillis();
		// Cheap checks on the record and the sending contact come before the lock; they need no
		// group state.
		if (!GroupTrManagerImpl.inviteOfferTimely(now, timestamp))
			return;
		Contact contact = contactOrNull(event.getContactId());
		if (contact == null)
			return;
		byte[] identity = contact.getAuthor().getPublicKey().getEncoded();
		byte[] inviterMlDsa;
		// Keyed: the binding must carry the stated inviter key and verify against the sending
		// contact's identity keys, and the inviter's ML-DSA key comes from the binding. Unkeyed:
		// the inviter key must be the contact's identity, with an ML-DSA key already known for it.
		if (binding != null) {
			if (!Arrays.equals(binding.pub, inviterPubKey))
				return;
			if (!host.keys().verify(groupId, binding, identity,
					contact.getMlDsaSigPublicKey()))
				return;
			inviterMlDsa = binding.mlDsa;
		} else {
			if (!Arrays.equals(identity, inviterPubKey))
				return;
			inviterMlDsa = host.knownMlDsaKey(inviterPubKey);
			if (inviterMlDsa == null)
				return;
		}
		// The creator cannot act as inviter here, the proof must carry flag bit 1, and the proof's
		// timestamp must be within permissionsTimely.
		if (Arrays.equals(inviterPubKey, creatorPubKey) || (flags & 1L) == 0
				|| !permissionsTimely(now, permTimestamp))
			return;
		byte[] derived;
		// Recomputing the id from the offered creator, name and salt (and the creator's ML-DSA key
		// when keyed) binds those fields to the group id the offer claims.
		if (keyed)
			derived = host.deriveKeyedGroupId(creatorName, creatorPubKey, creatorMlDsa,
					name, salt);
		else
			derived = host.deriveGroupId(creatorName, creatorPubKey, name, salt);
		if (!Arrays.equals(derived, groupId))
			return;
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState existing = host.getGroup(groupId);
			// An offer whose keyed/unkeyed mode differs from an existing record of the group is
			// ignored.
			if (existing != null && existing.usesGroupKeys() != keyed)
				return;
			byte[] joiningAs;
			if (keyed)
				joiningAs = existing == null ? NO_KEY : host.localKey(existing);
			else
				joiningAs = host.localAuthor().getPublicKey().getEncoded();
			if (Arrays.equals(joiningAs, creatorPubKey)
					|| Arrays.equals(joiningAs, inviterPubKey))
				return;
			byte[] knownCreatorMlDsa;
			if (keyed)
				knownCreatorMlDsa = existing == null ? null
						: host.knownMlDsaKey(existing, creatorPubKey);
			else
				knownCreatorMlDsa = host.knownMlDsaKey(creatorPubKey);
			// When a creator ML-DSA key is already known it must match the offered one; an unknown
			// key is accepted as offered.
			if (knownCreatorMlDsa != null && !Arrays.equals(knownCreatorMlDsa, creatorMlDsa))
				return;
			if (!admissibleOver(existing, joiningAs))
				return;
			// Only one offer per group is pending at a time; later offers are ignored while a
			// timely one is stored.
			if (loadPendingOffer(groupId) != null)
				return;
			// The inviter's hybrid signature over the whole offer, including the creator's proof
			// fields, must verify with the key and ML-DSA key established above.
			if (!verifyWith(offerSig, granted ? LABEL_GRANTED_OFFER : LABEL_OFFER,
					offerSignedInput(groupId, inviterPubKey, keyed ? NO_INVITEE : joiningAs,
							creatorPubKey, timestamp, name, salt, creatorName, creatorMlDsa,
							flags, permTimestamp, permSig),
					inviterPubKey, inviterMlDsa))
				return;
			boolean proofValid;
			// A granted offer's proof is the creator's grant for this inviter key; otherwise it is
			// the group-wide permission. Both are checked against the creator's key from the
			// offer, which the derived group id vouches for.
			if (granted)
				proofValid = verifyWith(permSig, LABEL_INVITER_GRANT,
						grantSignedInput(groupId, inviterPubKey, flags, permTimestamp),
						creatorPubKey, creatorMlDsa);
			else
				proofValid = verifyWith(permSig, LABEL_PERMISSIONS,
						permissionsSignedInput(groupId, flags, permTimestamp),
						creatorPubKey, creatorMlDsa);
			if (!proofValid)
				return;
			// Keyed-only fields are stored only for keyed offers; PendingOffer.keyed() later
			// relies on both being non-null.
			storePendingOffer(groupId, new PendingOffer(name, salt, creatorName,
					creatorPubKey, creatorMlDsa, inviterPubKey, event.getContactId(),
					timestamp, keyed ? inviterMlDsa : null, keyed ? identity : null,
					binding == null ? 0L : binding.timestamp));
		} finally {
			lock.unlock();
		}
	}

	private void handleResponse(GroupTrMemberInviteRecordEvent event)
			throws DbException, FormatException {
		BdfList record = event.getRecord();
		byte[] groupId = record.getRaw(1);
		byte[] inviterPubKey = record.getRaw(2);
		long respondedAt = record.getLong(3);
		boolean incognito = event.getMessageType() == 56;
		// Type 56 places the incognito name at index 4 and shifts the signature to 5.
		String incognitoName = incognito ? record.getString(4) : null;
		int sigIndex = incognito ? 5 : 4;
		byte[] responseSig = record.getRaw(sigIndex);
		boolean accepted = incognito || event.getMessageType() == 50;
		// Binding and tag are read only for accepts; a decline's extra fields are ignored.
		GroupTrKeys.Binding binding = accepted && record.size() > sigIndex + 1
				? GroupTrKeys.Binding.parse(record.getList(sigIndex + 1)) : null;
		byte[] removalTag = binding != null && record.size() > sigIndex + 2
				? record.getRaw(sigIndex + 2) : null;
		ContactId contactId = event.getContactId();
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState group = host.getGroup(groupId);
			if (group == null || group.isDissolved())
				return;
			boolean usesGroupKeys = group.usesGroupKeys();
			byte[] localKey = host.localKey(group);
			// Only the inviter handles responses: the response must name this device's key as
			// inviter.
			if (!Arrays.equals(inviterPubKey, localKey))
				return;
			byte[] identity = host.identityOf(contactId);
			if (identity == null)
				return;
			String identityHex = StringUtils.toHexString(identity);
			SentInvite sent = loadSent(groupId).get(identityHex);
			// The sent record is looked up by the responder's identity and must not be answered
			// yet (accepted < 0); a second response to the same invite is dropped.
			if (sent == null || sent.accepted >= 0)
				return;
			long now = clock.currentTimeMillis();
			// A late response is dropped; the sent record itself is removed only once the invite
			// is no longer open.
			if (!GroupTrManagerImpl.inviteResponseTimely(now, sent.offered, respondedAt)) {
				if (!GroupTrManagerImpl.sentInviteOpen(now, sent.offered))
					removeSent(groupId, identityHex);
				return;
			}
			Contact contact = contactOrNull(contactId);
			if (contact == null)
				return;
			byte[] mlDsa;
			byte[] pub;
			// Keyed accept: the tag must equal the one recomputed from the responder's identity,
			// and the binding must verify against the contact's identity keys. Its per-group key
			// then becomes the joining key.
			if (usesGroupKeys && accepted) {
				if (binding == null || removalTag == null)
					return;
				if (!Arrays.equals(removalTag, host.keys().removalTag(groupId, identity)))
					return;
				if (!host.keys().verify(groupId, binding, identity,
						contact.getMlDsaSigPublicKey()))
					return;
				pub = binding.pub;
				mlDsa = binding.mlDsa;
			} else {
				// Keyed decline uses the identity and the contact's ML-DSA key, as decline()
				// signs. Unkeyed responses may carry no binding and use the contact's known ML-DSA
				// key.
				if (usesGroupKeys) {
					mlDsa = contact.getMlDsaSigPublicKey();
				} else {
					if (binding != null)
						return;
					mlDsa = contactMlDsaKey(group, identity);
				}
				pub = identity;
			}
			if (mlDsa == null)
				return;
			byte[] tag = usesGroupKeys && accepted ? removalTag : null;
			if (!verifyWith(responseSig, accepted ? LABEL_ACCEPT : LABEL_DECLINE,
					responseSignedInput(groupId, pub, localKey, group.getCreatorPubKey(),
							respondedAt, mlDsa, tag), pub, mlDsa))
				return;
			// The verified binding is stored even if the availability or tag checks below stop the
			// join.
			if (usesGroupKeys && accepted && binding != null)
				host.storeBinding(groupId, contactId, identity, binding);
			// Declines, invites that are no longer ALLOWED, and removed tags all end with the sent
			// record deleted and nothing sent.
			if (!accepted || availability(group, localKey) != MemberInviteAvailability.ALLOWED
					|| tag != null && removedTag(groupId, tag)) {
				removeSent(groupId, identityHex);
				return;
			}
			String name = incognitoName == null ? contact.getAuthor().getName() : incognitoName;
			// The join request signature covers the invitee's acceptance signature and tag, so the
			// creator checks both parties in one record.
			byte[] requestSig = host.sign(group, LABEL_JOIN_REQUEST,
					joinRequestSignedInput(groupId, localKey, pub, respondedAt, now, name,
							mlDsa, responseSig, tag));
			// Field order must match handleJoinRequest's indices 1 to 8, with the tag at 9 when
			// present.
			BdfList request = BdfList.of(52L, groupId, pub, name, mlDsa, respondedAt,
					responseSig, now, requestSig);
			if (tag != null)
				request.add(tag);
			String pubHex = StringUtils.toHexString(pub);
			db.transaction(false, txn -> {
				Contact creator = host.findContact(txn, group, group.getCreatorPubKey());
				// If the creator is not a contact, this return leaves only the lambda: nothing is
				// sent and the sent record stays as it was.
				if (creator == null)
					return;
				host.dispatch(txn, creator, now, request);
				// The record moves from the identity key to the joining key with accepted = now.
				// Example: identity hex A and bound key hex B delete "sent.A" and store "sent.B",
				// which onSnapshot then looks for in the member list.
				if (!pubHex.equals(identityHex))
					settingsManager.deleteSettings(txn, nsOf(groupId),
							Collections.singletonList(K_SENT_PREFIX + identityHex));
				storeSent(txn, groupId, pubHex,
						new SentInvite(contactId.getInt(), sent.offered, now));
			});
		} finally {
			lock.unlock();
		}
	}

	private void handleJoinRequest(GroupTrMemberInviteRecordEvent event)
			throws DbException, FormatException {
		BdfList record = event.getRecord();
		byte[] groupId = record.getRaw(1);
		byte[] inviteePubKey = record.getRaw(2);
		String name = record.getString(3);
		byte[] mlDsa = record.getRaw(4);
		long respondedAt = record.getLong(5);
		byte[] acceptSig = record.getRaw(6);
		long requestedAt = record.getLong(7);
		byte[] requestSig = record.getRaw(8);
		byte[] tag = record.size() > 9 ? record.getRaw(9) : null;
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			GroupTrState group = host.getGroup(groupId);
			if (group == null || group.isDissolved())
				return;
			byte[] localKey = host.localKey(group);
			// Only the creator's device admits members.
			if (!Arrays.equals(localKey, group.getCreatorPubKey()))
				return;
			byte[] inviter = host.senderPubKey(group, event.getContactId());
			// The sender must be a listed member other than the creator; its key is the one the
			// join request's signature is checked against.
			if (inviter == null || Arrays.equals(inviter, localKey))
				return;
			if (!listed(group, inviter))
				return;
			// The invitee must be new: not the creator, not the inviter, not already listed.
			if (Arrays.equals(inviteePubKey, localKey) || Arrays.equals(inviteePubKey, inviter)
					|| listed(group, inviteePubKey))
				return;
			if (group.getMembers().size() >= MAX_ADMITTED_PER_GROUP)
				return;
			// Uses mayInvite, which checks that the permission or grant is held but not how old it
			// is.
			if (!mayInvite(groupId, inviter))
				return;
			if (removedByCreator(groupId, inviteePubKey))
				return;
			// Keyed groups require a tag and unkeyed groups forbid one.
			if (group.usesGroupKeys() != (tag != null))
				return;
			long now = clock.currentTimeMillis();
			// Both the invitee's response time and the inviter's request time must fall within
			// joinRequestTimely.
			if (!joinRequestTimely(now, respondedAt) || !joinRequestTimely(now, requestedAt))
				return;
			byte[] knownMlDsa;
			if (group.usesGroupKeys())
				knownMlDsa = host.knownMlDsaKey(group, inviteePubKey);
			else
				knownMlDsa = contactMlDsaKey(group, inviteePubKey);
			if (knownMlDsa != null && !Arrays.equals(knownMlDsa, mlDsa))
				return;
			if (!host.verify(group, requestSig, LABEL_JOIN_REQUEST,
					joinRequestSignedInput(groupId, inviter, inviteePubKey, respondedAt,
							requestedAt, name, mlDsa, acceptSig, tag), inviter))
				return;
			// The acceptance is checked with this device's key as creator, so an acceptance made
			// for another creator fails.
			if (!verifyWith(acceptSig, LABEL_ACCEPT,
					responseSignedInput(groupId, inviteePubKey, inviter, localKey,
							respondedAt, mlDsa, tag), inviteePubKey, mlDsa))
				return;
			if (tag != null && removedTag(groupId, tag))
				return;
			// Rate and replay accounting comes last, so only fully verified requests count against
			// the limits.
			if (!admitJoin(groupId, inviter, inviteePubKey, respondedAt, now))
				return;
			host.addMember(groupId, inviteePubKey, name, mlDsa);
			// Tag and inviter are recorded only for keyed groups, for later removal and invitedBy
			// checks.
			if (tag != null) {
				storeMemberTag(groupId, inviteePubKey, tag);
				storeInviter(groupId, inviteePubKey, inviter);
			}
			// The snapshot is what the inviter's onSnapshot uses to see the new member and forward
			// it on.
			host.sendMemberListSnapshot(groupId);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Accepts [now - 14 days, now + 1 day] and rejects negatives. Example: with now at day 20,
	 * timestamps from day 6 to day 21 pass.
	 */
	static boolean joinRequestTimely(long now, long timestamp) {
		if (timestamp < 0)
			return false;
		if (timestamp > now + DAY_MS)
			return false;
		return timestamp >= now - JOIN_WINDOW_MS;
	}

	/**
	 * Same window as joinRequestTimely, since PERMISSIONS_MAX_AGE_MS equals JOIN_WINDOW_MS.
	 */
	static boolean permissionsTimely(long now, long timestamp) {
		if (timestamp < 0)
			return false;
		if (timestamp > now + DAY_MS)
			return false;
		return timestamp >= now - PERMISSIONS_MAX_AGE_MS;
	}

	/**
	 * Runs when a creator snapshot arrives. On an inviter's device it forwards the snapshot to
	 * invitees now listed, and on later epochs or new secrets to those admitted earlier. A
	 * DbException or FormatException ends processing quietly.
	 */
	void onSnapshot(GroupMemberListSnapshotEvent event) {
		byte[] groupId = event.getGroupId();
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			// A device still joining announces the update even when it has nothing to forward.
			if (joiningVia(groupId) != null)
				announceUpdated(groupId);
			byte[] record = event.getRecord();
			if (record.length == 0)
				return;
			Map<String, SentInvite> sent = loadSent(groupId);
			Map<String, Integer> admitted = loadAdmitted(groupId);
			long forwardedEpoch = settingsManager.getSettings(nsOf(groupId))
					.getLong(K_FORWARDED_EPOCH, -1);
			List<String> nowListed = new ArrayList<>();
			byte[] memberCanonical = event.getMemberCanonical();
			for (Map.Entry<String, SentInvite> entry : sent.entrySet()) {
				// Only accepted invites (accepted >= 0, set in handleResponse) whose joining key
				// appears in the canonical list are due for admission.
				if (entry.getValue().accepted < 0)
					continue;
				if (lists(memberCanonical, StringUtils.fromHexString(entry.getKey())))
					nowListed.add(entry.getKey());
			}
			// A new epoch matters only when someone was admitted earlier; the map is read before
			// this snapshot's admissions.
			boolean newEpoch = !admitted.isEmpty() && event.getEpoch() > forwardedEpoch;
			BdfList snapshot = clientHelper.toList(record);
			// Element 6, when present, is the wrapped secret card, whose first two fields are the
			// seq and the secret.
			long secretSeq = snapshot.size() > 6 ? snapshot.getList(6).getLong(0) : -1;
			String secretId = snapshot.size() > 6
					? StringUtils.toHexString(snapshot.getList(6).getRaw(1)) : "";
			// Read once; secret records written in the loops below are not reflected in it.
			Settings settings = settingsManager.getSettings(nsOf(groupId));
			boolean secretPending = false;
			for (String memberHex : admitted.keySet())
				if (secretDue(settings, memberHex, secretSeq, secretId))
					secretPending = true;
			// Nothing to do means no signature check and no epoch update.
			if (nowListed.isEmpty() && !newEpoch && !secretPending)
				return;
			GroupTrState group = host.getGroup(groupId);
			if (group == null || group.isDissolved())
				return;
			// The snapshot's signature is verified against the creator's key only once there is
			// something to forward.
			if (!host.verify(group, event.getRecordSig(), LABEL_SNAPSHOT,
					event.getSignedInput(), group.getCreatorPubKey()))
				return;
			// The first six elements form the snapshot without the secret card.
			BdfList withoutSecret = snapshot.size() > 6
					? new BdfList(snapshot.subList(0, 6)) : snapshot;
			// An absent card or one that fails secretValid sets the seq to -1, so only the
			// card-less form is forwarded.
			if (secretSeq < 0 || !secretValid(group, event.getEpoch(), snapshot.getList(6)))
				secretSeq = -1;
			long validSecretSeq = secretSeq;
			// Without a valid secret the snapshot is forwarded without the secret card
			BdfList toForward = validSecretSeq < 0 ? withoutSecret : snapshot;
			long now = clock.currentTimeMillis();
			for (String memberHex : nowListed) {
				SentInvite invite = sent.get(memberHex);
				Contact contact = contactOrNull(new ContactId(invite.contactId));
				// The contact's current key in the group must still equal the joining key;
				// otherwise the sent record is just deleted.
				if (contact != null && memberHex.equals(keyHex(group, contact))) {
					// Past the cap the invitee still gets this snapshot but is not recorded as
					// admitted, so later epochs and secrets are not forwarded to it.
					boolean admit = admitted.size() < MAX_ADMITTED_PER_GROUP;
					db.transaction(false, txn -> {
						host.dispatch(txn, contact, now, toForward);
						settingsManager.deleteSettings(txn, nsOf(groupId),
								Collections.singletonList(K_SENT_PREFIX + memberHex));
						if (admit) {
							Settings s = new Settings();
							s.put(K_ADMITTED_PREFIX + memberHex,
									Integer.toString(invite.contactId));
							if (validSecretSeq >= 0) {
								s.putLong(K_FORWARDED_SECRET_PREFIX + memberHex,
										validSecretSeq);
								s.put(K_FORWARDED_SECRET_ID_PREFIX + memberHex, secretId);
							}
							settingsManager.mergeSettings(txn, s, nsOf(groupId));
						}
					});
					if (admit)
						admitted.put(memberHex, invite.contactId);
				} else {
					removeSent(groupId, memberHex);
				}
			}
			for (Map.Entry<String, Integer> entry : admitted.entrySet()) {
				String memberHex = entry.getKey();
				// Members admitted in the loop above already got this snapshot.
				if (nowListed.contains(memberHex))
					continue;
				boolean stillListed =
						lists(memberCanonical, StringUtils.fromHexString(memberHex));
				boolean secretToSend = stillListed && validSecretSeq >= 0
						&& secretDue(settings, memberHex, validSecretSeq, secretId);
				// An admitted member is forwarded to only on a new epoch, or when still listed and
				// owed the current secret.
				if (!newEpoch && !secretToSend)
					continue;
				Contact contact = contactOrNull(new ContactId(entry.getValue()));
				boolean sameKey = contact != null && memberHex.equals(keyHex(group, contact));
				db.transaction(false, txn -> {
					if (contact != null && sameKey) {
						host.dispatch(txn, contact, now,
								stillListed ? toForward : withoutSecret);
						if (stillListed && validSecretSeq >= 0) {
							Settings s = new Settings();
							s.putLong(K_FORWARDED_SECRET_PREFIX + memberHex, validSecretSeq);
							s.put(K_FORWARDED_SECRET_ID_PREFIX + memberHex, secretId);
							settingsManager.mergeSettings(txn, s, nsOf(groupId));
						}
					}
					// A contact that still exists and is still listed keeps its records, even when
					// its key changed and nothing was sent; a deleted contact's records are
					// removed.
					if (contact != null && stillListed)
						return;
					settingsManager.deleteSettings(txn, nsOf(groupId),
							Arrays.asList(K_ADMITTED_PREFIX + memberHex,
									K_FORWARDED_SECRET_PREFIX + memberHex,
									K_FORWARDED_SECRET_ID_PREFIX + memberHex));
				});
			}
			// The forwarded epoch is stored only after forwarding, so a failure above leaves the
			// epoch to be handled again.
			if (event.getEpoch() > forwardedEpoch) {
				Settings s = new Settings();
				s.putLong(K_FORWARDED_EPOCH, event.getEpoch());
				settingsManager.mergeSettings(s, nsOf(groupId));
			}
		} catch (DbException | FormatException ignored) {
		} finally {
			lock.unlock();
		}
	}

	void forwardDissolved(GroupTrState group, long epoch, long timestamp, byte[] sig) {
		byte[] groupId = group.getGroupId();
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			// An inviter relays the creator's dissolve record only to invitees it admitted.
			Map<String, Integer> admitted = loadAdmitted(groupId);
			if (admitted.isEmpty())
				return;
			BdfList body = BdfList.of((long) GroupTrManagerImpl.TYPE_DISSOLVE, groupId, epoch,
					timestamp, sig);
			long now = clock.currentTimeMillis();
			for (Map.Entry<String, Integer> entry : admitted.entrySet()) {
				Contact contact = contactOrNull(new ContactId(entry.getValue()));
				// Each send is its own transaction; a contact whose key in the group no longer
				// matches is skipped.
				if (contact != null && entry.getKey().equals(keyHex(group, contact)))
					db.transaction(false, txn -> host.dispatch(txn, contact, now, body));
			}
		} catch (DbException ignored) {
		} finally {
			lock.unlock();
		}
	}

	void forwardLeave(GroupTrState group, ContactId contactId, byte[] memberPubKey,
			long epoch, long timestamp, byte[] sig) {
		byte[] groupId = group.getGroupId();
		ReentrantLock lock = host.lockFor(groupId);
		lock.lock();
		try {
			Integer admittedBy = loadAdmitted(groupId).get(StringUtils.toHexString(memberPubKey));
			// A leave is relayed to the creator only when the sending contact is the one recorded
			// as admitting that member.
			if (admittedBy == null || admittedBy != contactId.getInt())
				return;
			BdfList body = BdfList.of((long) GroupTrManagerImpl.TYPE_LEAVE, groupId, memberPubKey,
					epoch, timestamp, sig);
			long now = clock.currentTimeMillis();
			db.transaction(false, txn -> {
				Contact creator = host.findContact(txn, group, group.getCreatorPubKey());
				if (creator != null)
					host.dispatch(txn, creator, now, body);
			});
		} catch (DbException ignored) {
		} finally {
			lock.unlock();
		}
	}

	void onClientVersionUpdated(ContactId contactId, int minorVersion) {
		// Below minor 10 a contact can take no member-invite record, so there is nothing to
		// resend.
		if (minorVersion < 10)
			return;
		try {
			for (GroupTrState group : host.getGroups()) {
				if (group.isDissolved())
					continue;
				byte[] localKey = host.localKey(group);
				// Only the creator's device resends, and only to listed members; grants go to
				// minor 11 or later, permissions to 10 or later.
				if (!Arrays.equals(group.getCreatorPubKey(), localKey))
					continue;
				byte[] memberPubKey = host.senderPubKey(group, contactId);
				if (memberPubKey == null || !listed(group, memberPubKey))
					continue;
				ReentrantLock lock = host.lockFor(group.getGroupId());
				lock.lock();
				try {
					long now = clock.currentTimeMillis();
					Permissions grant = loadGrant(group.getGroupId(), memberPubKey);
					if (grant != null && minorVersion >= 11)
						db.transaction(false, txn ->
								sendGrant(txn, group, memberPubKey, grant, now));
					Permissions permissions = loadPermissions(group.getGroupId());
					if (permissions != null)
						db.transaction(false, txn -> sendPermissions(txn, group, permissions,
								Collections.singletonList(memberPubKey), now));
				} finally {
					lock.unlock();
				}
			}
		} catch (DbException ignored) {
		}
	}

	/**
	 * Deletes the group's member-invite namespace; the joining keys in the main group namespace
	 * are not touched.
	 */
	void onGroupRemoved(byte[] groupId) {
		try {
			settingsManager.deleteNamespaces(Collections.singletonList(nsOf(groupId)));
		} catch (DbException ignored) {
		}
	}

	void onMemberAdded(GroupTrState group, byte[] memberPubKey) throws DbException {
		// A member who joins again is no longer listed as removed, so later join requests for it
		// are not refused for that reason.
		forgetRemoved(group.getGroupId(), memberPubKey);
		if (Arrays.equals(host.localKey(group), group.getCreatorPubKey()))
			refreshGrantsIfDue(group);
		// When permissions were republished, the method returns without a separate send.
		if (refreshPermissionsIfDue(group))
			return;
		Permissions permissions = loadPermissions(group.getGroupId());
		if (permissions == null)
			return;
		long now = clock.currentTimeMillis();
		db.transaction(false, txn -> sendPermissions(txn, group, permissions,
				Collections.singletonList(memberPubKey), now));
	}

	void onMemberRemoved(byte[] groupId, byte[] memberPubKey) {
		try {
			// Dropping the grant and listing the key as removed makes handleJoinRequest refuse the
			// key until onMemberAdded clears it.
			forgetGrant(groupId, memberPubKey);
			rememberRemoved(groupId, memberPubKey);
			host.sendMemberListSnapshot(groupId);
		} catch (DbException ignored) {
		}
	}

	boolean canAcceptIncognito(byte[] groupId) throws DbException {
		PendingOffer offer = loadPendingOffer(groupId);
		return offer != null && offer.keyed();
	}

	private String joiningVia(byte[] groupId) throws DbException {
		Settings settings = settingsManager.getSettings(
				GroupTrManagerImpl.NS_GROUP_PREFIX + StringUtils.toHexString(groupId));
		String inviter = settings.get(S_JOINING_VIA);
		// An empty value counts as not joining.
		return inviter == null || inviter.isEmpty() ? null : inviter;
	}

	void endJoining(byte[] groupId) throws DbException {
		if (joiningVia(groupId) == null)
			return;
		// Only the joining key is deleted; S_JOINED_THROUGH_MEMBER stays, so joinedThroughMember
		// keeps returning true.
		settingsManager.deleteSettings(
				GroupTrManagerImpl.NS_GROUP_PREFIX + StringUtils.toHexString(groupId),
				Collections.singletonList(S_JOINING_VIA));
		announceUpdated(groupId);
	}

	boolean joinedThroughMember(byte[] groupId) throws DbException {
		Settings settings = settingsManager.getSettings(
				GroupTrManagerImpl.NS_GROUP_PREFIX + StringUtils.toHexString(groupId));
		String inviter = settings.get(S_JOINING_VIA);
		if (inviter != null && !inviter.isEmpty())
			return true;
		return settings.getBoolean(S_JOINED_THROUGH_MEMBER, false);
	}

	private boolean unconfirmedJoining(GroupTrState group) {
		try {
			return joiningVia(group.getGroupId()) != null && group.getEpoch() == 0;
		} catch (DbException e) {
			// Wrapped unchecked because admissibleOver, its caller, declares no DbException.
			throw new RuntimeException(e);
		}
	}

	boolean isConfirmedMember(GroupTrState group, byte[] pubKey) throws DbException {
		// Confirmed needs an epoch above 0, which the initial accept state (epoch 0) never has.
		return group.getEpoch() > 0 && listed(group, pubKey) && !isWaiting(group, pubKey);
	}

	boolean isWaiting(GroupTrState group, byte[] pubKey) throws DbException {
		if (joiningVia(group.getGroupId()) == null)
			return false;
		// Only a member-invite join can wait: while the epoch is 0, or while the creator's list
		// does not yet contain the key.
		return group.getEpoch() == 0 || !listed(group, pubKey);
	}

	boolean isWaitingForAdmin(byte[] groupId) throws DbException {
		GroupTrState group = host.getGroup(groupId);
		if (group == null)
			return false;
		// A join that waited past the window is removed from the device here too, so callers see
		// it as not waiting.
		if (expired(group)) {
			host.removeFromDevice(groupId);
			return false;
		}
		return isWaiting(group, host.localKey(group));
	}

	/**
	 * The group id in hex after the prefix keeps each group's keys apart.
	 */
	static String nsOf(byte[] groupId) {
		return SETTINGS_NS_MEMBER_INVITES_PREFIX + StringUtils.toHexString(groupId);
	}

	private PendingOffer loadPendingOffer(byte[] groupId) throws DbException {
		PendingOffer offer = parseOffer(settingsManager
				.getSettings(SETTINGS_NS_MEMBER_OFFERS_PENDING)
				.get(StringUtils.toHexString(groupId)));
		if (offer == null)
			return null;
		// A lapsed offer reads as absent but stays stored until accept, decline or
		// storePendingOffer removes it.
		if (!GroupTrManagerImpl.inviteOfferTimely(clock.currentTimeMillis(), offer.timestamp))
			return null;
		return offer;
	}

	private PendingOffer parseOffer(String hex) {
		if (hex == null || hex.isEmpty())
			return null;
		try {
			BdfList list = clientHelper.toList(StringUtils.fromHexString(hex));
			// Eleven or more fields mean a keyed offer; the layout follows storePendingOffer's
			// append order.
			boolean keyed = list.size() >= 11;
			return new PendingOffer(list.getString(0), list.getRaw(1), list.getString(2),
					list.getRaw(3), list.getRaw(4), list.getRaw(5),
					new ContactId(list.getLong(6).intValue()), list.getLong(7),
					keyed ? list.getRaw(8) : null, keyed ? list.getRaw(9) : null,
					keyed ? list.getLong(10) : 0L);
		} catch (FormatException e) {
			return null;
		}
	}

	private void storePendingOffer(byte[] groupId, PendingOffer offer)
			throws DbException, FormatException {
		// offersLock serializes the count-prune-write sequence, since the namespace is shared by
		// all groups and not covered by any one group lock.
		synchronized (offersLock) {
			Settings settings = settingsManager.getSettings(SETTINGS_NS_MEMBER_OFFERS_PENDING);
			long now = clock.currentTimeMillis();
			List<String> stale = new ArrayList<>();
			int live = 0;
			// Unparseable or lapsed entries are deleted; empty values are left alone and not
			// counted.
			for (Map.Entry<String, String> entry : settings.entrySet()) {
				PendingOffer existing = parseOffer(entry.getValue());
				if (existing != null
						&& GroupTrManagerImpl.inviteOfferTimely(now, existing.timestamp)) {
					live++;
					continue;
				}
				if (entry.getValue() != null && !entry.getValue().isEmpty())
					stale.add(entry.getKey());
			}
			settingsManager.deleteSettings(SETTINGS_NS_MEMBER_OFFERS_PENDING, stale);
			// With 64 live offers the new offer is dropped without notice.
			if (live >= MAX_PENDING_OFFERS)
				return;
			BdfList list = BdfList.of(offer.groupName, offer.salt, offer.creatorName,
					offer.creatorPubKey, offer.creatorMlDsaPubKey, offer.inviterPubKey,
					(long) offer.contactId.getInt(), offer.timestamp);
			// The three keyed fields are appended after the eight common ones, which makes the
			// list length the keyed marker parseOffer reads.
			if (offer.keyed()) {
				list.add(offer.inviterMlDsaPubKey);
				list.add(offer.inviterIdentity);
				list.add(offer.bindingTimestamp);
			}
			Settings merged = new Settings();
			merged.put(StringUtils.toHexString(groupId),
					StringUtils.toHexString(clientHelper.toByteArray(list)));
			settingsManager.mergeSettings(merged, SETTINGS_NS_MEMBER_OFFERS_PENDING);
		}
	}

	private void removePendingOffer(byte[] groupId) throws DbException {
		synchronized (offersLock) {
			settingsManager.deleteSettings(SETTINGS_NS_MEMBER_OFFERS_PENDING,
					Collections.singletonList(StringUtils.toHexString(groupId)));
		}
	}

	private Map<String, SentInvite> loadSent(byte[] groupId) throws DbException {
		Map<String, SentInvite> sent = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry :
				settingsManager.getSettings(nsOf(groupId)).entrySet()) {
			if (!entry.getKey().startsWith(K_SENT_PREFIX))
				continue;
			String value = entry.getValue();
			if (value == null || value.isEmpty())
				continue;
			try {
				BdfList list = clientHelper.toList(StringUtils.fromHexString(value));
				// Map key is the invitee key hex after the prefix; the value decodes as
				// [contactId, offered, accepted]. Malformed entries are skipped.
				sent.put(entry.getKey().substring(K_SENT_PREFIX.length()),
						new SentInvite(list.getLong(0).intValue(), list.getLong(1),
								list.getLong(2)));
			} catch (FormatException ignored) {
			}
		}
		return sent;
	}

	private void storeSent(Transaction txn, byte[] groupId, String pubKeyHex,
			SentInvite invite) throws DbException {
		try {
			Settings settings = new Settings();
			settings.put(K_SENT_PREFIX + pubKeyHex, StringUtils.toHexString(
					clientHelper.toByteArray(BdfList.of((long) invite.contactId,
							invite.offered, invite.accepted))));
			settingsManager.mergeSettings(txn, settings, nsOf(groupId));
		} catch (FormatException e) {
			// Wrapped as DbException so the enclosing transaction fails rather than committing
			// without the record.
			throw new DbException(e);
		}
	}

	private void removeSent(byte[] groupId, String pubKeyHex) throws DbException {
		settingsManager.deleteSettings(nsOf(groupId),
				Collections.singletonList(K_SENT_PREFIX + pubKeyHex));
	}

	private Map<String, Integer> loadAdmitted(byte[] groupId) throws DbException {
		Map<String, Integer> admitted = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry :
				settingsManager.getSettings(nsOf(groupId)).entrySet()) {
			if (!entry.getKey().startsWith(K_ADMITTED_PREFIX))
				continue;
			String value = entry.getValue();
			if (value == null || value.isEmpty())
				continue;
			try {
				// Values are contact ids as decimal strings; ones that do not parse are skipped.
				admitted.put(entry.getKey().substring(K_ADMITTED_PREFIX.length()),
						Integer.parseInt(value));
			} catch (NumberFormatException ignored) {
			}
		}
		return admitted;
	}

	private Permissions loadPermissions(byte[] groupId) throws DbException {
		Settings settings = settingsManager.getSettings(nsOf(groupId));
		String sig = settings.get(K_PERM_SIG);
		// The signature's presence decides whether permissions exist; a missing flags or timestamp
		// reads as 0.
		if (sig == null || sig.isEmpty())
			return null;
		try {
			return new Permissions(settings.getLong(K_PERM_FLAGS, 0),
					settings.getLong(K_PERM_TIMESTAMP, 0), StringUtils.fromHexString(sig));
		} catch (FormatException e) {
			return null;
		}
	}

	private void storePermissions(Transaction txn, byte[] groupId, Permissions p)
			throws DbException {
		Settings settings = new Settings();
		settings.putLong(K_PERM_FLAGS, p.flags);
		settings.putLong(K_PERM_TIMESTAMP, p.timestamp);
		settings.put(K_PERM_SIG, StringUtils.toHexString(p.sig));
		settingsManager.mergeSettings(txn, settings, nsOf(groupId));
	}

	private Permissions loadGrant(byte[] groupId, byte[] memberPubKey) throws DbException {
		return parseGrant(settingsManager.getSettings(nsOf(groupId))
				.get(K_GRANT_PREFIX + StringUtils.toHexString(memberPubKey)));
	}

	private Map<String, Permissions> loadGrants(byte[] groupId) throws DbException {
		Map<String, Permissions> grants = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry :
				settingsManager.getSettings(nsOf(groupId)).entrySet()) {
			if (!entry.getKey().startsWith(K_GRANT_PREFIX))
				continue;
			Permissions grant = parseGrant(entry.getValue());
			if (grant != null)
				grants.put(entry.getKey().substring(K_GRANT_PREFIX.length()), grant);
		}
		return grants;
	}

	private Permissions parseGrant(String hex) {
		if (hex == null || hex.isEmpty())
			return null;
		try {
			BdfList list = clientHelper.toList(StringUtils.fromHexString(hex));
			// Layout [flags, timestamp, signature], as storeGrant writes it; unparseable values
			// read as no grant.
			return new Permissions(list.getLong(0), list.getLong(1), list.getRaw(2));
		} catch (FormatException e) {
			return null;
		}
	}

	private void storeGrant(Transaction txn, byte[] groupId, byte[] memberPubKey,
			Permissions grant) throws DbException {
		try {
			Settings settings = new Settings();
			settings.put(K_GRANT_PREFIX + StringUtils.toHexString(memberPubKey),
					StringUtils.toHexString(clientHelper.toByteArray(
							BdfList.of(grant.flags, grant.timestamp, grant.sig))));
			settingsManager.mergeSettings(txn, settings, nsOf(groupId));
		} catch (FormatException e) {
			throw new DbException(e);
		}
	}

	void forgetGrant(byte[] groupId, byte[] memberPubKey) throws DbException {
		settingsManager.deleteSettings(nsOf(groupId), Collections.singletonList(
				K_GRANT_PREFIX + StringUtils.toHexString(memberPubKey)));
	}

	boolean invitedBy(byte[] groupId, byte[] memberPubKey, byte[] inviterPubKey)
			throws DbException {
		String inviter = settingsManager.getSettings(nsOf(groupId))
				.get(K_INVITER_PREFIX + StringUtils.toHexString(memberPubKey));
		// True only when the recorded inviter hex for this member equals the given key's hex.
		return inviter != null && inviter.equals(StringUtils.toHexString(inviterPubKey));
	}

	private void storeInviter(byte[] groupId, byte[] memberPubKey, byte[] inviterPubKey)
			throws DbException {
		Settings settings = settingsManager.getSettings(nsOf(groupId));
		int count = 0;
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			if (entry.getKey().startsWith(K_INVITER_PREFIX) && entry.getValue() != null
					&& !entry.getValue().isEmpty())
				count++;
		}
		String key = K_INVITER_PREFIX + StringUtils.toHexString(memberPubKey);
		// A new member key is refused once 256 inviter records exist; an existing record is still
		// overwritten.
		if (settings.get(key) == null && count >= MAX_ADMITTED_PER_GROUP)
			return;
		Settings merged = new Settings();
		merged.put(key, StringUtils.toHexString(inviterPubKey));
		settingsManager.mergeSettings(merged, nsOf(groupId));
	}

	byte[] memberTag(byte[] groupId, byte[] memberPubKey) throws DbException {
		String tag = settingsManager.getSettings(nsOf(groupId))
				.get(K_MEMBER_TAG_PREFIX + StringUtils.toHexString(memberPubKey));
		if (tag == null || tag.isEmpty())
			return null;
		try {
			return StringUtils.fromHexString(tag);
		} catch (FormatException e) {
			return null;
		}
	}

	void storeMemberTag(byte[] groupId, byte[] memberPubKey, byte[] tag) throws DbException {
		Settings settings = settingsManager.getSettings(nsOf(groupId));
		int count = 0;
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			if (entry.getKey().startsWith(K_MEMBER_TAG_PREFIX) && entry.getValue() != null
					&& !entry.getValue().isEmpty())
				count++;
		}
		String key = K_MEMBER_TAG_PREFIX + StringUtils.toHexString(memberPubKey);
		// Same cap as storeInviter, counted over non-empty tag entries.
		if (settings.get(key) == null && count >= MAX_ADMITTED_PER_GROUP)
			return;
		Settings merged = new Settings();
		merged.put(key, StringUtils.toHexString(tag));
		settingsManager.mergeSettings(merged, nsOf(groupId));
	}

	void dropMemberTag(byte[] groupId, byte[] memberPubKey) throws DbException {
		String memberHex = StringUtils.toHexString(memberPubKey);
		// Tag and inviter records are deleted together, matching how handleJoinRequest stores
		// them.
		settingsManager.deleteSettings(nsOf(groupId), Arrays.asList(
				K_MEMBER_TAG_PREFIX + memberHex, K_INVITER_PREFIX + memberHex));
	}

	private List<String> loadRemoved(byte[] groupId) throws DbException {
		String joined = settingsManager.getSettings(nsOf(groupId)).get(K_REMOVED);
		List<String> removed = new ArrayList<>();
		if (joined != null && !joined.isEmpty()) {
			// Comma-joined hex kept oldest first; empty parts and duplicates are dropped on read.
			for (String hex : joined.split(",")) {
				if (!hex.isEmpty() && !removed.contains(hex))
					removed.add(hex);
			}
		}
		return removed;
	}

	private void storeRemoved(byte[] groupId, List<String> removed) throws DbException {
		Settings settings = new Settings();
		settings.put(K_REMOVED, String.join(",", removed));
		settingsManager.mergeSettings(settings, nsOf(groupId));
	}

	private void rememberRemoved(byte[] groupId, byte[] memberPubKey) throws DbException {
		List<String> removed = loadRemoved(groupId);
		String hex = StringUtils.toHexString(memberPubKey);
		// Moves the key to the end. Example: with 256 entries and a new key, the list grows to 257
		// and the oldest entry is dropped.
		removed.remove(hex);
		removed.add(hex);
		while (removed.size() > MAX_REMOVED_REMEMBERED)
			removed.remove(0);
		storeRemoved(groupId, removed);
	}

	private void forgetRemoved(byte[] groupId, byte[] memberPubKey) throws DbException {
		List<String> removed = loadRemoved(groupId);
		// Writes only when the key was present.
		if (removed.remove(StringUtils.toHexString(memberPubKey)))
			storeRemoved(groupId, removed);
	}

	boolean removedByCreator(byte[] groupId, byte[] memberPubKey) throws DbException {
		return loadRemoved(groupId).contains(StringUtils.toHexString(memberPubKey));
	}

	/**
	 * Swallows DbException, so a failure leaves the key not listed as removed.
	 */
	void noteRemovedByCreator(byte[] groupId, byte[] memberPubKey) {
		try {
			rememberRemoved(groupId, memberPubKey);
		} catch (DbException ignored) {
		}
	}

	void noteRemovedContact(byte[] groupId, byte[] memberPubKey, byte[] tag)
			throws DbException {
		// Lists both the key and its removal tag, so invite and handleJoinRequest refuse by
		// either.
		rememberRemoved(groupId, memberPubKey);
		noteRemovedTag(groupId, tag);
	}

	/**
	 * Same comma-joined, oldest-first, deduplicated format as loadRemoved, for any key.
	 */
	private List<String> loadList(byte[] groupId, String key) throws DbException {
		String joined = settingsManager.getSettings(nsOf(groupId)).get(key);
		List<String> values = new ArrayList<>();
		if (joined != null && !joined.isEmpty()) {
			for (String value : joined.split(",")) {
				if (!value.isEmpty() && !values.contains(value))
					values.add(value);
			}
		}
		return values;
	}

	private void storeList(byte[] groupId, String key, List<String> values)
			throws DbException {
		Settings settings = new Settings();
		settings.put(key, String.join(",", values));
		settingsManager.mergeSettings(settings, nsOf(groupId));
	}

	void noteRemovedTag(byte[] groupId, byte[] tag) throws DbException {
		List<String> tags = loadList(groupId, K_REMOVED_TAGS);
		String hex = StringUtils.toHexString(tag);
		tags.remove(hex);
		tags.add(hex);
		// Same move-to-end-and-trim rule as rememberRemoved, capped at 256 tags.
		while (tags.size() > MAX_REMOVED_REMEMBERED)
			tags.remove(0);
		storeList(groupId, K_REMOVED_TAGS, tags);
	}

	void forgetRemovedTag(byte[] groupId, byte[] tag) throws DbException {
		List<String> tags = loadList(groupId, K_REMOVED_TAGS);
		if (tags.remove(StringUtils.toHexString(tag)))
			storeList(groupId, K_REMOVED_TAGS, tags);
	}

	boolean removedTag(byte[] groupId, byte[] tag) throws DbException {
		return loadList(groupId, K_REMOVED_TAGS).contains(StringUtils.toHexString(tag));
	}

	private GroupTrState requireLive(byte[] groupId) throws DbException, GroupTrAuthException {
		GroupTrState group = host.getGroup(groupId);
		// Missing and dissolved groups are reported with distinct reasons.
		if (group == null)
			throw new GroupTrAuthException(GroupTrAuthException.Reason.GROUP_NOT_FOUND);
		if (group.isDissolved())
			throw new GroupTrAuthException(GroupTrAuthException.Reason.GROUP_DISSOLVED);
		return group;
	}

	private static GroupTrAuthException unavailable() {
		return new GroupTrAuthException(
				GroupTrAuthException.Reason.MEMBER_INVITES_UNAVAILABLE);
	}

	/**
	 * Linear scan over the member list, comparing key bytes.
	 */
	private static boolean listed(GroupTrState group, byte[] pubKey) {
		for (GroupTrMember member : group.getMembers()) {
			if (Arrays.equals(member.getPubKey(), pubKey))
				return true;
		}
		return false;
	}

	/** Whether a canonical member list, made of 37-byte entries, holds the given key. */
	private static boolean lists(byte[] canonical, byte[] pubKey) {
		// Only the first 32 bytes of each entry are compared; a trailing partial entry is ignored.
		for (int i = 0; i + GroupTrManagerImpl.CANONICAL_ENTRY_BYTES <= canonical.length;
				i += GroupTrManagerImpl.CANONICAL_ENTRY_BYTES) {
			if (Arrays.equals(Arrays.copyOfRange(canonical, i, i + 32), pubKey))
				return true;
		}
		return false;
	}

	private static boolean secretDue(Settings s, String memberHex, long seq, String secretId) {
		// A negative seq is never owed; a member with no stored seq reads as -1, so any seq of 0
		// or more is owed. Example: stored 3 makes seq 4 due and seq 2 not.
		if (seq < 0)
			return false;
		long forwarded = s.getLong(K_FORWARDED_SECRET_PREFIX + memberHex, -1);
		// A higher seq is owed and a lower one never is. For the same seq, a different secret
		// id is owed again.
		if (seq != forwarded)
			return seq > forwarded;
		return !secretId.equals(s.get(K_FORWARDED_SECRET_ID_PREFIX + memberHex));
	}

	/** Whether a snapshot's wrapped secret is one the creator really signed for its own epoch. */
	private boolean secretValid(GroupTrState group, long epoch, BdfList card) {
		try {
			// A card that does not parse is invalid. The signature at card index 3 is checked
			// against the creator's key over the input for this snapshot's epoch, so a card signed
			// for another epoch fails.
			GroupTrKeys.Secret secret = GroupTrKeys.parseSecret(card);
			byte[] input = host.keys().secretInput(group.getGroupId(), epoch, secret);
			return host.verify(group, card.getRaw(3), GroupTrKeys.LABEL_SECRET,
					input, group.getCreatorPubKey());
		} catch (FormatException e) {
			return false;
		}
	}

	private boolean verifyWith(byte[] sig, String label, byte[] message, byte[] pubKey,
			byte[] mlDsaPubKey) {
		// Inputs of the wrong length are rejected before any crypto call, and a
		// GeneralSecurityException also reads as false.
		if (message.length == 0)
			return false;
		if (pubKey.length != 32)
			return false;
		if (mlDsaPubKey.length != 1952)
			return false;
		if (sig.length != 3373)
			return false;
		try {
			return crypto.verifyHybridSignature(sig, label, message,
					new HybridSignaturePublicKey(pubKey, mlDsaPubKey));
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Fixed 32-byte invitee value that invite and handleOffer both place in a keyed offer's signed
	 * input.
	 */
	private static final byte[] NO_INVITEE = new byte[32];

	private static void putPrefixed(ByteBuffer buf, byte[] field) {
		// A 4-byte big-endian length (ByteBuffer's default order) comes before the bytes, so
		// "ab"+"c" and "a"+"bc" encode differently.
		buf.putInt(field.length);
		buf.put(field);
	}

	/** An offer received and not yet answered. */
	private static final class PendingOffer {
		private final String groupName;
		private final byte[] salt;
		private final String creatorName;
		private final byte[] creatorPubKey, creatorMlDsaPubKey, inviterPubKey;
		private final ContactId contactId;
		private final long timestamp;
		/**
		 * Both are null for unkeyed offers; keyed() needs both to be present.
		 */
		private final byte[] inviterMlDsaPubKey, inviterIdentity;
		private final long bindingTimestamp;

		private PendingOffer(String groupName, byte[] salt, String creatorName,
				byte[] creatorPubKey, byte[] creatorMlDsaPubKey, byte[] inviterPubKey,
				ContactId contactId, long timestamp,
				byte[] inviterMlDsaPubKey, byte[] inviterIdentity,
				long bindingTimestamp) {
			this.groupName = groupName;
			this.salt = salt;
			this.creatorName = creatorName;
			this.creatorPubKey = creatorPubKey;
			this.creatorMlDsaPubKey = creatorMlDsaPubKey;
			this.inviterPubKey = inviterPubKey;
			this.contactId = contactId;
			this.timestamp = timestamp;
			this.inviterMlDsaPubKey = inviterMlDsaPubKey;
			this.inviterIdentity = inviterIdentity;
			this.bindingTimestamp = bindingTimestamp;
		}
		private boolean keyed() {
			return inviterMlDsaPubKey != null && inviterIdentity != null;
		}
	}

	/** Signed permission flags, either for the whole group or granted to one member. */
	private static final class Permissions {
		private final long flags, timestamp;
		private final byte[] sig;
		private Permissions(long flags, long timestamp, byte[] sig) {
			this.flags = flags;
			this.timestamp = timestamp;
			this.sig = sig;
		}
		/**
		 * Both checks read flag bit 1; one name serves grants, the other group-wide permissions.
		 */
		private boolean mayAddMembers() {
			return (flags & 1L) != 0;
		}
		private boolean membersMayInvite() {
			return (flags & 1L) != 0;
		}
	}

	/** An invite this member sent; accepted is negative until a response arrives. */
	private static final class SentInvite {
		private final int contactId;
		private final long offered;
		/**
		 * -1 until handleResponse forwards a join request, then the request time; onSnapshot only
		 * admits entries that are 0 or more.
		 */
		private final long accepted;
		private SentInvite(int contactId, long offered, long accepted) {
			this.contactId = contactId;
			this.offered = offered;
			this.accepted = accepted;
		}
	}

	static byte[] grantSignedInput(byte[] groupId, byte[] grantedMember, long flags,
			long timestamp) {
		// 32-byte id + 32-byte member key + two longs + one constant byte = 81 bytes. Naming the
		// member in the input means a grant for one member does not verify for another.
		ByteBuffer buf = ByteBuffer.allocate(
				32 + 32 + Long.BYTES + Long.BYTES + 1);
		buf.put(groupId);
		buf.put(grantedMember);
		buf.putLong(flags);
		buf.putLong(timestamp);
		buf.put((byte) 10);
		return buf.array();
	}
}
