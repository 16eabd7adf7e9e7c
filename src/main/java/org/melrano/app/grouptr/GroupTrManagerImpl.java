package org.melrano.app.grouptr;

import static org.melrano.app.api.messaging.MessagingManager.CLIENT_ID;
import static org.melrano.app.api.messaging.MessagingManager.MAJOR_VERSION;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.melrano.app.api.grouptr.GroupTrMember;
import org.melrano.app.api.grouptr.GroupTrState;
import org.melrano.app.api.grouptr.MemberRole;
import org.melrano.app.api.messaging.MessagingManager;
import org.melrano.app.api.messaging.event.GroupMemberListSnapshotEvent;
import org.melrano.app.api.messaging.event.GroupTrLocalStateChangedEvent;
import org.melrano.app.api.messaging.event.GroupTrMemberInviteRecordEvent;
import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.client.ContactGroupFactory;
import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.HybridSignaturePrivateKey;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Metadata;
import org.melrano.core.api.db.NoSuchContactException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.identity.LocalAuthor;
import org.melrano.core.api.lifecycle.LifecycleManager.OpenDatabaseHook;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.sync.Message;
import org.melrano.core.api.sync.validation.ValidationManager.IncomingMessageHook;
import org.melrano.core.api.sync.validation.ValidationManager.MessageValidator;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;
import org.melrano.core.api.versioning.ClientVersioningManager.ClientVersioningHook;
import org.melrano.core.util.StringUtils;

/**
 * The group transmitter's engine: keeps the groups, with their members, in the database and owns
 * the parts that run them (keys, key exchange, post cache, own copies, receive order). Records
 * for contacts are stored as outgoing messages of the messaging client, where sending picks
 * them up; records from contacts arrive through the validation manager.
 */
public class GroupTrManagerImpl implements GroupTrKeyExchange.Host, OpenDatabaseHook,
        MessageValidator, IncomingMessageHook, ClientVersioningHook, EventListener,
        GroupTrMemberInvites.Host {

    /** The minor version of the messaging client this device speaks; group keys need 13. */
    static final int CLIENT_MINOR_VERSION = 13;

    /**
     * Run on every open. IF NOT EXISTS leaves tables that already exist as they are, so a column
     * added here will not appear in them.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS groupTrGroups (groupId BINARY(32) NOT NULL,"
                    + " name VARCHAR NOT NULL, salt VARBINARY NOT NULL,"
                    + " creatorPubKey VARBINARY NOT NULL, creatorName VARCHAR NOT NULL,"
                    + " created BIGINT NOT NULL, epoch BIGINT NOT NULL,"
                    + " dissolved BOOLEAN NOT NULL, flags BIGINT NOT NULL, version INT NOT NULL,"
                    + " PRIMARY KEY (groupId))",
            "CREATE TABLE IF NOT EXISTS groupTrMembers (groupId BINARY(32) NOT NULL,"
                    + " memberIndex INT NOT NULL, pubKey VARBINARY NOT NULL,"
                    + " name VARCHAR NOT NULL, joinedAt BIGINT NOT NULL,"
                    + " joinedAtEpoch BIGINT NOT NULL, role VARCHAR NOT NULL,"
                    + " mlDsaPubKey VARBINARY, PRIMARY KEY (groupId, pubKey))",
            // What sending needs of a message to one contact
            "CREATE TABLE IF NOT EXISTS outgoingMessages (messageId BINARY(32) NOT NULL,"
                    + " contactId INT NOT NULL, groupId BINARY(32) NOT NULL,"
                    + " clientId VARCHAR NOT NULL, majorVersion INT NOT NULL,"
                    + " messageTimestamp BIGINT NOT NULL, body VARBINARY NOT NULL,"
                    + " PRIMARY KEY (messageId))",
    };

    private final DatabaseComponent db;
    private final SettingsManager settingsManager;
    private final CryptoComponent crypto;
    private final ClientHelper clientHelper;
    private final ContactGroupFactory contactGroupFactory;
    private final ContactManager contactManager;
    private final IdentityManager identityManager;
    private final EventBus eventBus;
    private final Clock clock;
    private final TaskScheduler scheduler;
    private final Executor ioExecutor;
    private final SecureRandom random = new SecureRandom();
    /**
     * One lock per group, keyed by hex because byte arrays do not compare by content as map keys.
     * Entries are added and never removed.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    final GroupTrKeys keys;
    final GroupTrKeyExchange keyExchange;
    final GroupTrPostCache postCache;
    final GroupTrOwnCopies ownCopies;
    final GroupTrReceiveOrder receiveOrder;
    final GroupTrMemberInvites memberInvites;

    GroupTrManagerImpl(DatabaseComponent db, SettingsManager settingsManager,
            CryptoComponent crypto, ClientHelper clientHelper,
            ContactGroupFactory contactGroupFactory, ContactManager contactManager,
            MessagingManager messagingManager, IdentityManager identityManager,
            EventBus eventBus, Clock clock, TaskScheduler scheduler, Executor ioExecutor) {
        this.db = db;
        this.settingsManager = settingsManager;
        this.crypto = crypto;
        this.clientHelper = clientHelper;
        this.contactGroupFactory = contactGroupFactory;
        this.contactManager = contactManager;
        this.identityManager = identityManager;
        this.eventBus = eventBus;
        this.clock = clock;
        this.scheduler = scheduler;
        this.ioExecutor = ioExecutor;
        // keys is built first because the key exchange takes it. The parts get this as host before
        // construction ends, so they must not call back from their constructors.
        keys = new GroupTrKeys(settingsManager, crypto, clientHelper);
        keyExchange = new GroupTrKeyExchange(db, contactManager, messagingManager, keys, clock,
                scheduler, ioExecutor, random, clientHelper, this);
        postCache = new GroupTrPostCache(this::lockFor);
        ownCopies = new GroupTrOwnCopies();
        receiveOrder = new GroupTrReceiveOrder(settingsManager);
        memberInvites = new GroupTrMemberInvites(db, settingsManager, clientHelper, crypto,
                identityManager, contactManager, messagingManager, eventBus, clock, this);
    }

    /** Work that runs once the transaction it was attached to has committed. */
    private static final class AfterCommit extends Event {

        /**
         * Delivered to eventOccurred, which runs it, so this object must be registered as a
         * listener.
         */
        private final Runnable task;

        private AfterCommit(Runnable task) {
            this.task = task;
        }
    }

    /**
     * Creates the group tables; probes left due before the last shutdown go out after, and the
     * invites' sweeps run then and daily.
     */
    @Override
    public void onDatabaseOpened(Transaction txn) throws DbException {
        try (Statement s = txn.getConnection().createStatement()) {
            for (String sql : SCHEMA) s.executeUpdate(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
        // Deferred so the probes run after the tables exist and open their own transactions.
        txn.attach(new AfterCommit(keyExchange::sendDueProbes));
        // Initial delay 0: the sweeps run once at open and then every DAY_MS.
        txn.attach(new AfterCommit(() -> scheduler.scheduleWithFixedDelay(() -> {
            memberInvites.expireUnconfirmedJoins();
            memberInvites.refreshDuePermissions();
        }, ioExecutor, 0, GroupTrMemberInvites.DAY_MS, TimeUnit.MILLISECONDS)));
    }

    @Override
    public void eventOccurred(Event e) {
        if (e instanceof AfterCommit) {
            ((AfterCommit) e).task.run();
        } else if (e instanceof GroupMemberListSnapshotEvent) {
            // Snapshots we broadcast and snapshots we receive both arrive here.
            keyExchange.onSnapshot((GroupMemberListSnapshotEvent) e);
            memberInvites.onSnapshot((GroupMemberListSnapshotEvent) e);
        } else if (e instanceof GroupTrMemberInviteRecordEvent) {
            memberInvites.onRecord((GroupTrMemberInviteRecordEvent) e);
        }
    }

    /** A record of the messaging client is a BDF list whose first field is its type. */
    @Override
    public Metadata validateMessage(Message m) throws FormatException {
        // Only the type is checked. A body that is not a list, or lacks a long at 0, throws and
        // the message is rejected.
        clientHelper.toList(m.getBody()).getLong(0);
        return new Metadata();
    }

    @Override
    public void incomingMessage(Transaction txn, Message m, Metadata meta) throws DbException {
        // Messages in a group that is not shared with a contact are dropped.
        Contact contact = contactOf(txn, m.getGroupId());
        if (contact == null) return;
        BdfList body;
        int type;
        try {
            body = clientHelper.toList(m.getBody());
            type = body.getLong(0).intValue();
        } catch (FormatException e) {
            return;
        }
        // Key bindings and probes; the exchange opens its own transactions
        if (type == 57 || type == 58) {
            txn.attach(new AfterCommit(() ->
                    keyExchange.onRecord(contact.getId(), type, body)));
        }
        // Types 57 and 58 pass on as well, but incomingGroupRecord ignores them.
        incomingGroupRecord(txn, contact.getId(), m, type, body);
    }

    /**
     * A contact announced a version: groups it can now take probes for are probed, and where we
     * created the group it is sent its permissions and grant again.
     */
    @Override
    public void onClientVersionAnnounced(Transaction txn, ContactId c, int minorVersion) {
        // Both run after commit, in their own transactions.
        txn.attach(new AfterCommit(() -> keyExchange.contactUpgraded(c)));
        txn.attach(new AfterCommit(() -> memberInvites.onClientVersionUpdated(c, minorVersion)));
    }

    // --- the groups in the database ---------------------------------

    /** Stores the group and its member list, replacing any stored before. */
    void storeGroup(Transaction txn, GroupTrState group) throws DbException {
        Connection c = txn.getConnection();
        try {
            // Replaced by delete and insert, so members missing from the new list are dropped.
            deleteGroup(c, group.getGroupId());
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO groupTrGroups"
                    + " (groupId, name, salt, creatorPubKey, creatorName, created, epoch,"
                    + " dissolved, flags, version) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setBytes(1, group.getGroupId());
                ps.setString(2, group.getName());
                ps.setBytes(3, group.getSalt());
                ps.setBytes(4, group.getCreatorPubKey());
                ps.setString(5, group.getCreatorName());
                ps.setLong(6, group.getCreated());
                ps.setLong(7, group.getEpoch());
                ps.setBoolean(8, group.isDissolved());
                ps.setLong(9, group.getFlags());
                ps.setInt(10, group.getVersion());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO groupTrMembers"
                    + " (groupId, memberIndex, pubKey, name, joinedAt, joinedAtEpoch, role,"
                    + " mlDsaPubKey) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                List<GroupTrMember> members = group.getMembers();
                for (int i = 0; i < members.size(); i++) {
                    GroupTrMember m = members.get(i);
                    ps.setBytes(1, group.getGroupId());
                    // Keeps list order; loadMembers sorts by this index.
                    ps.setInt(2, i);
                    ps.setBytes(3, m.getPubKey());
                    ps.setString(4, m.getName());
                    ps.setLong(5, m.getJoinedAt());
                    ps.setLong(6, m.getJoinedAtEpoch());
                    ps.setString(7, m.getRole().name());
                    // Null for a member without an ML-DSA key, which the column allows.
                    ps.setBytes(8, m.getMlDsaPubKey());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private static void deleteGroup(Connection c, byte[] groupId) throws SQLException {
        // Members first, then the group row.
        for (String table : new String[] {"groupTrMembers", "groupTrGroups"}) {
            try (PreparedStatement ps =
                    c.prepareStatement("DELETE FROM " + table + " WHERE groupId = ?")) {
                ps.setBytes(1, groupId);
                ps.executeUpdate();
            }
        }
    }

    /** The stored groups, or only the one with the id if it is not null. */
    private static List<GroupTrState> loadGroups(Transaction txn, byte[] groupId)
            throws DbException {
        Connection c = txn.getConnection();
        List<GroupTrState> groups = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT groupId, name, salt,"
                + " creatorPubKey, creatorName, created, epoch, dissolved, flags, version"
                + " FROM groupTrGroups WHERE ? IS NULL OR groupId = ?")) {
            ps.setBytes(1, groupId);
            ps.setBytes(2, groupId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                byte[] id = rs.getBytes(1);
                groups.add(new GroupTrState(id, rs.getString(2), rs.getBytes(3),
                        rs.getBytes(4), rs.getString(5), rs.getLong(6), rs.getLong(7),
                        rs.getBoolean(8), loadMembers(c, id), rs.getLong(9), rs.getInt(10)));
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
        return groups;
    }

    private static List<GroupTrMember> loadMembers(Connection c, byte[] groupId)
            throws SQLException {
        List<GroupTrMember> members = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT pubKey, name, joinedAt,"
                + " joinedAtEpoch, role, mlDsaPubKey FROM groupTrMembers WHERE groupId = ?"
                + " ORDER BY memberIndex")) {
            ps.setBytes(1, groupId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                members.add(new GroupTrMember(rs.getBytes(1), rs.getString(2), rs.getLong(3),
                        rs.getLong(4), MemberRole.valueOf(rs.getString(5)), rs.getBytes(6)));
            }
        }
        return members;
    }

    // --- contacts and their messages ----------------------------------

    /** The contact with whom the messaging client shares the group with the id, or null. */
    private Contact contactOf(Transaction txn, byte[] groupId) throws DbException {
        // Derives each contact's group id and compares it, so the cost grows with the number of
        // contacts.
        for (Contact c : contactManager.getContacts(txn)) {
            if (Arrays.equals(contactGroupFactory.createContactGroupId(CLIENT_ID, MAJOR_VERSION,
                    c), groupId)) return c;
        }
        return null;
    }

    // --- GroupTrKeyExchange.Host ----------------------------------------

    @Override
    public ReentrantLock lockFor(byte[] groupId) {
        // Uses the same hex form as the string overload, so both map to one lock per group.
        return lockFor(StringUtils.toHexString(groupId));
    }

    /** The lock of the group with the id in hex; the post cache takes it by this. */
    private ReentrantLock lockFor(String groupIdHex) {
        return locks.computeIfAbsent(groupIdHex, k -> new ReentrantLock());
    }

    @Override
    public GroupTrState getGroup(byte[] groupId) {
        List<GroupTrState> groups =
                db.transactionWithResult(true, txn -> loadGroups(txn, groupId));
        return groups.isEmpty() ? null : groups.get(0);
    }

    @Override
    public Collection<GroupTrState> getGroups() {
        return db.transactionWithResult(true, txn -> loadGroups(txn, null));
    }

    /** Stores the record as an outgoing message of the messaging client to the contact. */
    @Override
    public void dispatch(Transaction txn, Contact contact, long timestamp, BdfList body) {
        // A fresh random 32-byte id per record; the primary key rejects a repeat.
        byte[] id = new byte[32];
        random.nextBytes(id);
        try (PreparedStatement ps = txn.getConnection().prepareStatement(
                "INSERT INTO outgoingMessages (messageId, contactId, groupId, clientId,"
                        + " majorVersion, messageTimestamp, body)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setBytes(1, id);
            ps.setInt(2, contact.getId().getInt());
            // The contact's messaging group, which contactOf matches on incoming messages.
            ps.setBytes(3, contactGroupFactory.createContactGroupId(CLIENT_ID, MAJOR_VERSION,
                    contact));
            ps.setString(4, CLIENT_ID.getString());
            ps.setInt(5, MAJOR_VERSION);
            ps.setLong(6, timestamp);
            ps.setBytes(7, clientHelper.toByteArray(body));
            ps.executeUpdate();
        } catch (SQLException | FormatException e) {
            throw new DbException(e);
        }
    }

    /** Our key bound to our identity, or null if the group has no key of ours. */
    @Override
    public GroupTrKeys.Binding ownBinding(byte[] groupId) {
        GroupTrKeys.Own own = keys.own(groupId);
        if (own == null) return null;
        try {
            // Binds at the key's creation time rather than now, so repeated calls carry the same
            // timestamp.
            return bind(groupId, own, own.created);
        } finally {
            // Clears the private key whether bind returns or throws.
            own.clear();
        }
    }

    @Override
    public void bindingsChanged(byte[] groupId) {
        eventBus.broadcast(updated(groupId));
    }

    @Override
    public void noteRemovedContact(byte[] groupId, byte[] memberPubKey, byte[] tag) {
        memberInvites.noteRemovedContact(groupId, memberPubKey, tag);
    }

    @Override
    public void forgetRemovedTag(byte[] groupId, byte[] tag) {
        memberInvites.forgetRemovedTag(groupId, tag);
    }

    @Override
    public boolean isRemoved(byte[] groupId, byte[] memberPubKey) {
        return memberInvites.removedByCreator(groupId, memberPubKey);
    }

    /** Our group key in a group that uses group keys, else our identity key. */
    @Override
    public byte[] localKey(GroupTrState group) {
        if (group.usesGroupKeys()) {
            GroupTrKeys.Pub pub = keys.pub(group.getGroupId());
            // Null in a keyed group before we hold a key of our own.
            return pub == null ? null : pub.pub;
        }
        return localAuthor().getPublicKey().getEncoded();
    }

    /** Signs with our key of the group, or with our identity where we have none. */
    @Override
    public byte[] sign(GroupTrState group, String label, byte[] data) {
        // A stored group key is used whenever one exists, whether or not the group uses group
        // keys.
        GroupTrKeys.Own own = keys.own(group.getGroupId());
        if (own != null) {
            try {
                return keys.sign(own, label, data);
            } finally {
                own.clear();
            }
        }
        return signAsIdentity(label, data);
    }

    /** Verifies under the key with the ML-DSA key known for it; false if none is known. */
    @Override
    public boolean verify(GroupTrState group, byte[] signature, String label, byte[] data,
            byte[] publicKey) {
        byte[] mlDsa = null;
        for (GroupTrMember m : group.getMembers()) {
            if (Arrays.equals(m.getPubKey(), publicKey)) mlDsa = m.getMlDsaPubKey();
        }
        // A key not in the list may be our own group key, the only other ML-DSA key known here.
        if (mlDsa == null) {
            GroupTrKeys.Pub pub = keys.pub(group.getGroupId());
            if (pub != null && Arrays.equals(pub.pub, publicKey)) mlDsa = pub.mlDsa;
        }
        // Without an ML-DSA key the signature is refused rather than checked on one half.
        return mlDsa != null && keys.verifyHybrid(signature, label, data, publicKey, mlDsa);
    }

    /** The identity bound to a member's key, or null if none is known. */
    @Override
    public byte[] boundIdentity(GroupTrState group, byte[] key) {
        // Without group keys, members are listed by identity, so the key is the identity.
        if (!group.usesGroupKeys()) return key;
        for (GroupTrKeys.Bound b : keys.bindings(group.getGroupId()).values()) {
            if (Arrays.equals(b.pub, key)) return b.identity;
        }
        // Bindings hold contacts' keys only, so our own key is matched separately.
        return Arrays.equals(key, localKey(group))
                ? localAuthor().getPublicKey().getEncoded() : null;
    }

    // --- member invites: GroupTrMemberInvites.Host and the records it relays -------------

    /** Settings namespace prefix of a group's own settings, where a join is marked. */
    static final String NS_GROUP_PREFIX = "grouptr.g.";
    /**
     * Set by setIncognitoName in the group's namespace, so removeFromDevice deletes it with the
     * group.
     */
    static final String S_INCOGNITO_NAME = "incognitoName";

    /** Record types of the creator's member list, a member's leave and the creator's dissolve. */
    static final int TYPE_SNAPSHOT = 34, TYPE_LEAVE = 35, TYPE_DISSOLVE = 36;

    /**
     * Signature domain labels. Changing one makes every signature made under the old label fail.
     */
    static final String LABEL_SNAPSHOT = "org.melrano/GROUP_MEMBER_LIST_SNAPSHOT";
    static final String LABEL_LEAVE = "org.melrano/GROUP_LEAVE";
    static final String LABEL_DISSOLVE = "org.melrano/GROUP_DISSOLVE";
    /**
     * Hash labels for group ids. Changing one gives every group a different id.
     */
    static final String LABEL_GROUP_ID = "org.melrano/GROUP_ID";
    static final String LABEL_KEYED_GROUP_ID = "org.melrano/GROUP_ID_KEYED";

    /** Bytes of one member in a canonical member list: key, role and the epoch first listing it. */
    static final int CANONICAL_ENTRY_BYTES = 37;

    /** An offer can be answered for the join window, with a day of clock skew into the future. */
    static boolean inviteOfferTimely(long now, long offerTs) {
        // With now = t, offers stamped in [t − JOIN_WINDOW_MS, t + DAY_MS] count. A negative
        // timestamp never counts.
        return offerTs >= 0 && offerTs <= now + GroupTrMemberInvites.DAY_MS
                && offerTs >= now - GroupTrMemberInvites.JOIN_WINDOW_MS;
    }

    /** An invite sent stays open while its offer can still be answered. */
    static boolean sentInviteOpen(long now, long offered) {
        return inviteOfferTimely(now, offered);
    }

    /** A response to an open invite, made while the offer was open by a clock a day off at most. */
    static boolean inviteResponseTimely(long now, long offered, long respondedAt) {
        // With the offer at T, the response must fall in [T − DAY_MS, T + JOIN_WINDOW_MS] and be
        // no later than now + DAY_MS.
        return sentInviteOpen(now, offered)
                && respondedAt >= offered - GroupTrMemberInvites.DAY_MS
                && respondedAt <= offered + GroupTrMemberInvites.JOIN_WINDOW_MS
                && respondedAt <= now + GroupTrMemberInvites.DAY_MS;
    }

    /** Whether the key is listed only by the joiner's own list, before any list of the creator. */
    static boolean inBootstrapState(GroupTrState group, byte[] key) {
        // Members the creator adds get epoch + 1, which is at least 1, so joinedAtEpoch 0 marks an
        // entry the joiner wrote.
        if (group.getEpoch() != 0) return false;
        for (GroupTrMember m : group.getMembers()) {
            if (Arrays.equals(m.getPubKey(), key)) return m.getJoinedAtEpoch() == 0;
        }
        return false;
    }

    /** The input a member's leave is signed over. */
    static byte[] leaveSignedInput(byte[] groupId, byte[] memberPubKey, long epoch,
            long timestamp) {
        // 80 bytes: 32-byte group id, 32-byte key, then epoch and timestamp big-endian. A longer
        // input throws, and a shorter one leaves zeros at the end.
        return ByteBuffer.allocate(32 + 32 + 8 + 8).put(groupId).put(memberPubKey)
                .putLong(epoch).putLong(timestamp).array();
    }

    /** The input the creator's dissolve is signed over. */
    static byte[] dissolveSignedInput(byte[] groupId, long epoch, long timestamp) {
        // 48 bytes: 32-byte group id, then epoch and timestamp big-endian.
        return ByteBuffer.allocate(32 + 8 + 8).put(groupId).putLong(epoch).putLong(timestamp)
                .array();
    }

    /** Invite records go to the invites as events; snapshots, leaves and dissolves after commit. */
    private void incomingGroupRecord(Transaction txn, ContactId c, Message m, int type,
            BdfList body) {
        // && binds tighter than ||, so this reads as 48 to 54, or 56. These records go to
        // memberInvites through eventOccurred after commit.
        if (type >= 48 && type <= 54 || type == 56) {
            txn.attach(new GroupTrMemberInviteRecordEvent(c, m.getId(), type, body));
        } else if (type == TYPE_SNAPSHOT) {
            // Deferred because onLiveGroup takes the group lock and opens its own transactions.
            txn.attach(new AfterCommit(() -> onLiveGroup(body, g -> receiveSnapshot(g, body))));
        } else if (type == TYPE_LEAVE) {
            txn.attach(new AfterCommit(() -> onLiveGroup(body, g -> receiveLeave(g, c, body))));
        } else if (type == TYPE_DISSOLVE) {
            txn.attach(new AfterCommit(() -> onLiveGroup(body, g -> receiveDissolve(g, body))));
        }
    }

    /** What a group record does to the group it names. */
    private interface GroupRecordWork {
        void run(GroupTrState group) throws FormatException;
    }

    /**
     * Runs the work under the lock of the group named at 1 in the record, if the group is here
     * and not dissolved; a record that does not parse is dropped.
     */
    private void onLiveGroup(BdfList record, GroupRecordWork work) {
        try {
            // Field 1 holds the group id in snapshots, leaves and dissolves alike.
            byte[] groupId = record.getRaw(1);
            ReentrantLock lock = lockFor(groupId);
            // Held across the read and the store, so two records for one group cannot both work
            // from the same read.
            lock.lock();
            try {
                GroupTrState group = getGroup(groupId);
                if (group != null && !group.isDissolved()) work.run(group);
            } finally {
                lock.unlock();
            }
        } catch (FormatException | RuntimeException ignored) {
        }
    }

    /**
     * A member list signed by the creator, from the creator or relayed by our inviter: a newer
     * one replaces ours and, if it lists us, ends our join; each is broadcast.
     */
    private void receiveSnapshot(GroupTrState group, BdfList record) throws FormatException {
        byte[] groupId = group.getGroupId();
        // Record fields: 0 type, 1 group id, 2 epoch, 3 members, 4 timestamp, 5 signature, then
        // the keyed group's secret if present.
        long epoch = record.getLong(2);
        List<GroupTrMember> members = new ArrayList<>();
        BdfList list = record.getList(3);
        for (int i = 0; i < list.size(); i++) {
            BdfList entry = list.getList(i);
            // Entry fields, in the order sendMemberListSnapshot writes them: key, name, ML-DSA key
            // or null, role name, joinedAt, joinedAtEpoch.
            members.add(new GroupTrMember(entry.getRaw(0), entry.getString(1),
                    entry.getLong(4), entry.getLong(5), MemberRole.valueOf(entry.getString(3)),
                    entry.getOptionalRaw(2)));
        }
        byte[] sig = record.getRaw(5);
        // The sender signed the encoding of fields 0 to 4 before appending the signature, so
        // re-encoding them here must give the same bytes.
        byte[] signedInput = clientHelper.toByteArray(new BdfList(record.subList(0, 5)));
        byte[] encoded = clientHelper.toByteArray(record);
        byte[] self = localKey(group);
        // The creator alone makes snapshots, so it ignores them. Everyone else accepts only the
        // creator's signature.
        if (Arrays.equals(self, group.getCreatorPubKey())
                || !verify(group, sig, LABEL_SNAPSHOT, signedInput, group.getCreatorPubKey())) {
            return;
        }
        // A snapshot at an older or equal epoch is not stored but is still broadcast to the
        // listeners.
        boolean newer = epoch > group.getEpoch();
        db.transaction(false, txn -> {
            if (newer) storeGroup(txn, changed(group, members, epoch, false));
            txn.attach(new GroupMemberListSnapshotEvent(groupId, epoch, encoded, sig,
                    signedInput, canonical(members)));
        });
        if (!newer) return;
        for (GroupTrMember m : members) {
            // Our key in the creator's list means our join is complete.
            if (Arrays.equals(m.getPubKey(), self)) memberInvites.endJoining(groupId);
        }
        // Called after commit, so the key exchange reads the stored list.
        keyExchange.membersChanged(groupId);
    }

    /**
     * A leave reaching the creator takes the member off the list, rotates a keyed group's secret
     * with the member departed as left and sends the new list; others relay it.
     */
    private void receiveLeave(GroupTrState group, ContactId c, BdfList record)
            throws FormatException {
        byte[] groupId = group.getGroupId();
        byte[] member = record.getRaw(2);
        long epoch = record.getLong(3);
        long timestamp = record.getLong(4);
        byte[] sig = record.getRaw(5);
        // Only the creator acts on a leave; any other member passes it to memberInvites to
        // forward.
        if (!Arrays.equals(localKey(group), group.getCreatorPubKey())) {
            memberInvites.forwardLeave(group, c, member, epoch, timestamp, sig);
            return;
        }
        // The creator cannot leave, and a leave counts only if it is signed by the leaving key.
        if (Arrays.equals(member, group.getCreatorPubKey())
                || !verify(group, sig, LABEL_LEAVE,
                leaveSignedInput(groupId, member, epoch, timestamp), member)) return;
        List<GroupTrMember> members = new ArrayList<>(group.getMembers());
        members.removeIf(m -> Arrays.equals(m.getPubKey(), member));
        // The epoch is kept; the next snapshot sent raises it by one.
        db.transaction(false, txn -> storeGroup(txn,
                changed(group, members, group.getEpoch(), false)));
        // Only keyed groups have a secret to rotate.
        if (group.usesGroupKeys()) {
            keyExchange.rotate(groupId, member, GroupTrKeyExchange.DEPARTED_LEFT);
        }
        memberInvites.onMemberRemoved(groupId, member);
    }

    /** The creator's dissolve, from the creator or relayed: the group ends and is relayed on. */
    private void receiveDissolve(GroupTrState group, BdfList record) throws FormatException {
        byte[] groupId = group.getGroupId();
        long epoch = record.getLong(2);
        long timestamp = record.getLong(3);
        byte[] sig = record.getRaw(4);
        // Checked against the creator's key whether the record came direct or was relayed.
        if (!verify(group, sig, LABEL_DISSOLVE, dissolveSignedInput(groupId, epoch, timestamp),
                group.getCreatorPubKey())) return;
        db.transaction(false, txn -> {
            // Members and epoch are kept. Setting dissolved makes onLiveGroup drop later records
            // for the group.
            storeGroup(txn, changed(group, group.getMembers(), group.getEpoch(), true));
            txn.attach(updated(groupId));
        });
        // Relayed only once the dissolve is stored.
        memberInvites.forwardDissolved(group, epoch, timestamp, sig);
    }

    private static GroupTrState changed(GroupTrState g, List<GroupTrMember> members, long epoch,
            boolean dissolved) {
        // Name, salt, creator, flags and version stay fixed for a group; only members, epoch and
        // the dissolved flag change.
        return new GroupTrState(g.getGroupId(), g.getName(), g.getSalt(), g.getCreatorPubKey(),
                g.getCreatorName(), g.getCreated(), epoch, dissolved, members, g.getFlags(),
                g.getVersion());
    }

    /** Each member's key, role and the epoch that first listed it, in list order. */
    private static byte[] canonical(List<GroupTrMember> members) {
        // Three members give 3 × 37 = 111 bytes. Each key must be 32 bytes, or put overflows or
        // leaves zeros.
        ByteBuffer b = ByteBuffer.allocate(CANONICAL_ENTRY_BYTES * members.size());
        for (GroupTrMember m : members) {
            b.put(m.getPubKey()).put((byte) m.getRole().ordinal())
                    .putInt((int) m.getJoinedAtEpoch());
        }
        return b.array();
    }

    private static GroupTrLocalStateChangedEvent updated(byte[] groupId) {
        return new GroupTrLocalStateChangedEvent(groupId,
                GroupTrLocalStateChangedEvent.Kind.UPDATED);
    }

    private static String groupNamespace(byte[] groupId) {
        return NS_GROUP_PREFIX + StringUtils.toHexString(groupId);
    }

    /** The creator lists the member, to be named in the next member list. */
    @Override
    public void addMember(byte[] groupId, byte[] pubKey, String name, byte[] mlDsaPubKey) {
        GroupTrState added = db.transactionWithNullableResult(false, txn -> {
            List<GroupTrState> groups = loadGroups(txn, groupId);
            if (groups.isEmpty()) return null;
            GroupTrState g = groups.get(0);
            List<GroupTrMember> members = new ArrayList<>(g.getMembers());
            // The member's epoch is that of the next snapshot, which first names them. The stored
            // epoch stays until that snapshot is sent.
            members.add(new GroupTrMember(pubKey, name, clock.currentTimeMillis(),
                    g.getEpoch() + 1, MemberRole.MEMBER, mlDsaPubKey));
            GroupTrState next = changed(g, members, g.getEpoch(), g.isDissolved());
            storeGroup(txn, next);
            return next;
        });
        if (added == null) return;
        // Both run after the transaction has committed.
        memberInvites.onMemberAdded(added, pubKey);
        keyExchange.membersChanged(groupId);
    }

    /** Our group key bound to our identity at the given time. */
    @Override
    public GroupTrKeys.Binding bind(byte[] groupId, GroupTrKeys.Own own, long now) {
        byte[] identity = localAuthor().getPublicKey().getEncoded();
        HybridSignaturePrivateKey identityKey = identityManager.getLocalPrivateKey();
        try {
            return keys.bind(groupId, own, identity, identityKey, now);
        } finally {
            // Clears the identity key whether bind returns or throws.
            identityKey.clear();
        }
    }

    @Override
    public byte[] deriveGroupId(String creatorName, byte[] creatorPubKey, String name,
            byte[] salt) {
        // Any change to the creator, name or salt gives a different id.
        return crypto.hash(LABEL_GROUP_ID, creatorName.getBytes(StandardCharsets.UTF_8),
                creatorPubKey, name.getBytes(StandardCharsets.UTF_8), salt);
    }

    @Override
    public byte[] deriveKeyedGroupId(String creatorName, byte[] creatorPubKey,
            byte[] creatorMlDsaPubKey, String name, byte[] salt) {
        // Adds the creator's ML-DSA key under a separate label, so keyed ids differ from plain ids
        // for the same fields.
        return crypto.hash(LABEL_KEYED_GROUP_ID, creatorName.getBytes(StandardCharsets.UTF_8),
                creatorPubKey, creatorMlDsaPubKey, name.getBytes(StandardCharsets.UTF_8), salt);
    }

    /** The contact known in the group by the key, or null if none. */
    @Override
    public Contact findContact(Transaction txn, GroupTrState group, byte[] pubKey) {
        // A linear scan over contacts. In keyed groups only a contact with a stored binding has a
        // key to match.
        for (Contact c : contactManager.getContacts(txn)) {
            if (Arrays.equals(keyOf(txn, group, c), pubKey)) return c;
        }
        return null;
    }

    @Override
    public byte[] identityOf(ContactId contactId) {
        return db.transactionWithNullableResult(true, txn -> {
            Contact c = contactOrNull(txn, contactId);
            return c == null ? null : c.getAuthor().getPublicKey().getEncoded();
        });
    }

    private Contact contactOrNull(Transaction txn, ContactId contactId) {
        try {
            return contactManager.getContact(txn, contactId);
        } catch (NoSuchContactException e) {
            return null;
        }
    }

    /** The contact's key in the group: its identity, or the group key bound to it. */
    @Override
    public byte[] keyOf(Transaction txn, GroupTrState group, Contact contact) {
        if (!group.usesGroupKeys()) return contact.getAuthor().getPublicKey().getEncoded();
        // Bindings are keyed by the contact's int id.
        GroupTrKeys.Bound b = keys.bindings(txn, group.getGroupId())
                .get(contact.getId().getInt());
        return b == null ? null : b.pub;
    }

    @Override
    public GroupTrKeys keys() {
        return keys;
    }

    /** The ML-DSA key listed or bound for a member's key in the group, or null. */
    @Override
    public byte[] knownMlDsaKey(GroupTrState group, byte[] pubKey) {
        for (GroupTrMember m : group.getMembers()) {
            // A listed member without an ML-DSA key falls through to the bindings.
            if (Arrays.equals(m.getPubKey(), pubKey) && m.getMlDsaPubKey() != null) {
                return m.getMlDsaPubKey();
            }
        }
        for (GroupTrKeys.Bound b : keys.bindings(group.getGroupId()).values()) {
            // The binding's ML-DSA key may itself be null.
            if (Arrays.equals(b.pub, pubKey)) return b.mlDsa;
        }
        return null;
    }

    /** The ML-DSA key of the contact with the identity, or null. */
    @Override
    public byte[] knownMlDsaKey(byte[] pubKey) {
        return db.transactionWithNullableResult(true, txn -> {
            for (Contact c : contactManager.getContacts(txn)) {
                // Matched by identity key, not by group key.
                if (Arrays.equals(c.getAuthor().getPublicKey().getEncoded(), pubKey)) {
                    return c.getMlDsaSigPublicKey();
                }
            }
            return null;
        });
    }

    @Override
    public LocalAuthor localAuthor() {
        // Opens a read transaction on every call, including calls from localKey and boundIdentity.
        return db.transactionWithResult(true, identityManager::getLocalAuthor);
    }

    /** Stores a group joined through an invite, with its join marks. */
    @Override
    public void materialize(GroupTrState group, Settings initialSettings) {
        db.transaction(false, txn -> {
            // The group, its join marks and the event are all in one transaction.
            storeGroup(txn, group);
            settingsManager.mergeSettings(txn, initialSettings,
                    groupNamespace(group.getGroupId()));
            txn.attach(updated(group.getGroupId()));
        });
    }

    /** Stores a keyed group joined through an invite, with our key and the inviter's binding. */
    @Override
    public void materializeKeyed(GroupTrState group, Settings initialSettings,
            GroupTrKeys.Own own, ContactId acceptedFor, byte[] acceptedInviterIdentity,
            byte[] acceptedInviterPubKey, byte[] acceptedInviterMlDsaKey,
            long bindingTimestamp) {
        byte[] groupId = group.getGroupId();
        db.transaction(false, txn -> {
            storeGroup(txn, group);
            // Our key and the inviter's binding commit with the group; acceptedFor is the
            // inviter's contact id.
            keys.store(txn, groupId, own);
            keys.storeBinding(txn, groupId, acceptedFor.getInt(), acceptedInviterIdentity,
                    acceptedInviterPubKey, acceptedInviterMlDsaKey, bindingTimestamp);
            settingsManager.mergeSettings(txn, initialSettings, groupNamespace(groupId));
            txn.attach(updated(groupId));
        });
    }

    /** Removes the group with its keys, bindings, settings and invite state. */
    @Override
    public void removeFromDevice(byte[] groupId) {
        db.transaction(false, txn -> {
            try {
                // Rows go first; the key namespaces and the group's own namespace are deleted
                // after, outside this transaction.
                deleteGroup(txn.getConnection(), groupId);
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
        List<String> namespaces = new ArrayList<>(GroupTrKeys.namespaces(groupId));
        namespaces.add(groupNamespace(groupId));
        settingsManager.deleteNamespaces(namespaces);
        memberInvites.onGroupRemoved(groupId);
    }

    /**
     * The creator's member list at the next epoch, signed, with the signed group secret in keyed
     * groups: stored, sent to every member that is a contact and broadcast.
     */
    @Override
    public void sendMemberListSnapshot(byte[] groupId) {
        GroupTrState group = getGroup(groupId);
        if (group == null || group.isDissolved()) return;
        byte[] self = localKey(group);
        // Only the creator sends member lists.
        if (!Arrays.equals(self, group.getCreatorPubKey())) return;
        // Each snapshot raises the epoch by one; receivers store only epochs above their own.
        long epoch = group.getEpoch() + 1;
        GroupTrState next = changed(group, group.getMembers(), epoch, false);
        long now = clock.currentTimeMillis();
        BdfList members = new BdfList();
        // Entry order must match what receiveSnapshot reads.
        for (GroupTrMember m : group.getMembers()) {
            members.add(BdfList.of(m.getPubKey(), m.getName(), m.getMlDsaPubKey(),
                    m.getRole().name(), m.getJoinedAt(), m.getJoinedAtEpoch()));
        }
        // Fields 0 to 4 are signed. The signature goes at 5 and a keyed group's secret at 6.
        BdfList record = BdfList.of((long) TYPE_SNAPSHOT, groupId, epoch, members, now);
        byte[] signedInput, encoded;
        try {
            // Encoded before the signature is added, so signedInput covers fields 0 to 4 only.
            signedInput = clientHelper.toByteArray(record);
            record.add(sign(group, LABEL_SNAPSHOT, signedInput));
            // secretBlob is given the next state, so it sees the new epoch.
            BdfList secret = group.usesGroupKeys() ? keyExchange.secretBlob(next, epoch) : null;
            if (secret != null) record.add(secret);
            encoded = clientHelper.toByteArray(record);
        } catch (FormatException e) {
            // Nothing has been stored or sent yet when encoding or signing fails.
            throw new DbException(e);
        }
        db.transaction(false, txn -> {
            storeGroup(txn, next);
            for (GroupTrMember m : group.getMembers()) {
                // Members who are not our contacts are skipped, and so is our own key.
                if (Arrays.equals(m.getPubKey(), self)) continue;
                Contact c = findContact(txn, group, m.getPubKey());
                if (c != null) dispatch(txn, c, now, record);
            }
            txn.attach(new GroupMemberListSnapshotEvent(groupId, epoch, encoded,
                    (byte[]) record.get(5), signedInput, canonical(group.getMembers())));
        });
    }

    @Override
    public byte[] senderPubKey(GroupTrState group, ContactId contactId) {
        return db.transactionWithNullableResult(true, txn -> {
            Contact c = contactOrNull(txn, contactId);
            return c == null ? null : keyOf(txn, group, c);
        });
    }

    /** The name we go by in the group, given when we joined incognito. */
    @Override
    public void setIncognitoName(byte[] groupId, String name) {
        Settings s = new Settings();
        s.put(S_INCOGNITO_NAME, name);
        // Merged in its own transaction, outside any group change.
        settingsManager.mergeSettings(s, groupNamespace(groupId));
    }

    @Override
    public byte[] signAsIdentity(String label, byte[] message) {
        HybridSignaturePrivateKey identityKey = identityManager.getLocalPrivateKey();
        try {
            return crypto.hybridSign(label, message, identityKey);
        } catch (GeneralSecurityException e) {
            // Signing failures surface as the unchecked DbException.
            throw new DbException(e);
        } finally {
            identityKey.clear();
        }
    }

    @Override
    public void storeBinding(byte[] groupId, ContactId contactId, byte[] identity,
            GroupTrKeys.Binding binding) {
        db.transaction(false, txn -> keys.storeBinding(txn, groupId, contactId.getInt(),
                identity, binding.pub, binding.mlDsa, binding.timestamp));
    }
}
