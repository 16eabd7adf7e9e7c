package org.melrano.app.grouptr;

import static org.melrano.app.api.messaging.MessagingManager.CLIENT_ID;
import static org.melrano.app.api.messaging.MessagingManager.MAJOR_VERSION;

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
import java.util.concurrent.locks.ReentrantLock;

import org.melrano.app.api.grouptr.GroupTrMember;
import org.melrano.app.api.grouptr.GroupTrState;
import org.melrano.app.api.grouptr.MemberRole;
import org.melrano.app.api.messaging.MessagingManager;
import org.melrano.app.api.messaging.event.GroupMemberListSnapshotEvent;
import org.melrano.app.api.messaging.event.GroupTrLocalStateChangedEvent;
import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.HybridSignaturePrivateKey;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Metadata;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.identity.IdentityManager;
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
        MessageValidator, IncomingMessageHook, ClientVersioningHook, EventListener {

    /** The minor version of the messaging client this device speaks; group keys need 13. */
    static final int CLIENT_MINOR_VERSION = 13;

    /** Label of the id of the group the messaging client shares with one contact. */
    static final String LABEL_CONTACT_GROUP = "org.melrano/MESSAGING_CONTACT_GROUP";

    /** Settings namespace prefix and keys of a group's removed members, as the invites keep them. */
    static final String NS_MEMBER_INVITES_PREFIX = "grouptr.mi.";
    static final String K_REMOVED = "removed", K_REMOVED_TAGS = "removedTags";
    static final int MAX_REMOVED_REMEMBERED = 256;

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
    private final ContactManager contactManager;
    private final IdentityManager identityManager;
    private final EventBus eventBus;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    final GroupTrKeys keys;
    final GroupTrKeyExchange keyExchange;
    final GroupTrPostCache postCache;
    final GroupTrOwnCopies ownCopies;
    final GroupTrReceiveOrder receiveOrder;

    GroupTrManagerImpl(DatabaseComponent db, SettingsManager settingsManager,
            CryptoComponent crypto, ClientHelper clientHelper, ContactManager contactManager,
            MessagingManager messagingManager, IdentityManager identityManager,
            EventBus eventBus, Clock clock, TaskScheduler scheduler, Executor ioExecutor) {
        this.db = db;
        this.settingsManager = settingsManager;
        this.crypto = crypto;
        this.clientHelper = clientHelper;
        this.contactManager = contactManager;
        this.identityManager = identityManager;
        this.eventBus = eventBus;
        keys = new GroupTrKeys(settingsManager, crypto, clientHelper);
        keyExchange = new GroupTrKeyExchange(db, contactManager, messagingManager, keys, clock,
                scheduler, ioExecutor, random, clientHelper, this);
        postCache = new GroupTrPostCache(this::lockFor);
        ownCopies = new GroupTrOwnCopies();
        receiveOrder = new GroupTrReceiveOrder(settingsManager);
    }

    /** Work that runs once the transaction it was attached to has committed. */
    private static final class AfterCommit extends Event {

        private final Runnable task;

        private AfterCommit(Runnable task) {
            this.task = task;
        }
    }

    /** Creates the group tables; probes left due before the last shutdown go out after. */
    @Override
    public void onDatabaseOpened(Transaction txn) throws DbException {
        try (Statement s = txn.getConnection().createStatement()) {
            for (String sql : SCHEMA) s.executeUpdate(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
        txn.attach(new AfterCommit(keyExchange::sendDueProbes));
    }

    @Override
    public void eventOccurred(Event e) {
        if (e instanceof AfterCommit) {
            ((AfterCommit) e).task.run();
        } else if (e instanceof GroupMemberListSnapshotEvent) {
            keyExchange.onSnapshot((GroupMemberListSnapshotEvent) e);
        }
    }

    /** A record of the messaging client is a BDF list whose first field is its type. */
    @Override
    public Metadata validateMessage(Message m) throws FormatException {
        clientHelper.toList(m.getBody()).getLong(0);
        return new Metadata();
    }

    @Override
    public void incomingMessage(Transaction txn, Message m, Metadata meta) throws DbException {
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
    }

    /** A contact announced a version: groups it can now take probes for are probed. */
    @Override
    public void onClientVersionAnnounced(Transaction txn, ContactId c, int minorVersion) {
        txn.attach(new AfterCommit(() -> keyExchange.contactUpgraded(c)));
    }

    // --- the groups in the database ---------------------------------

    /** Stores the group and its member list, replacing any stored before. */
    void storeGroup(Transaction txn, GroupTrState group) throws DbException {
        Connection c = txn.getConnection();
        try {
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
                    ps.setInt(2, i);
                    ps.setBytes(3, m.getPubKey());
                    ps.setString(4, m.getName());
                    ps.setLong(5, m.getJoinedAt());
                    ps.setLong(6, m.getJoinedAtEpoch());
                    ps.setString(7, m.getRole().name());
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

    /** The id of the group the messaging client shares with the contact. */
    private byte[] contactGroupId(Transaction txn, Contact contact) throws DbException {
        byte[] local = identityManager.getLocalAuthor(txn).getPublicKey().getEncoded();
        byte[] remote = contact.getAuthor().getPublicKey().getEncoded();
        boolean localFirst = Arrays.compareUnsigned(local, remote) < 0;
        return crypto.hash(LABEL_CONTACT_GROUP,
                CLIENT_ID.getString().getBytes(StandardCharsets.UTF_8),
                localFirst ? local : remote, localFirst ? remote : local);
    }

    /** The contact that shares the group with the id, or null if none. */
    private Contact contactOf(Transaction txn, byte[] groupId) throws DbException {
        for (Contact c : contactManager.getContacts(txn)) {
            if (Arrays.equals(contactGroupId(txn, c), groupId)) return c;
        }
        return null;
    }

    // --- GroupTrKeyExchange.Host ----------------------------------------

    @Override
    public ReentrantLock lockFor(byte[] groupId) {
        return lockFor(StringUtils.toHexString(groupId));
    }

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
        byte[] id = new byte[32];
        random.nextBytes(id);
        try (PreparedStatement ps = txn.getConnection().prepareStatement(
                "INSERT INTO outgoingMessages (messageId, contactId, groupId, clientId,"
                        + " majorVersion, messageTimestamp, body)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setBytes(1, id);
            ps.setInt(2, contact.getId().getInt());
            ps.setBytes(3, contactGroupId(txn, contact));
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
        byte[] identity = db.transactionWithResult(true, txn ->
                identityManager.getLocalAuthor(txn).getPublicKey().getEncoded());
        HybridSignaturePrivateKey identityKey = identityManager.getLocalPrivateKey();
        try {
            return keys.bind(groupId, own, identity, identityKey, own.created);
        } finally {
            identityKey.clear();
            own.clear();
        }
    }

    @Override
    public void bindingsChanged(byte[] groupId) {
        eventBus.broadcast(new GroupTrLocalStateChangedEvent(groupId,
                GroupTrLocalStateChangedEvent.Kind.UPDATED));
    }

    @Override
    public void noteRemovedContact(byte[] groupId, byte[] identity, byte[] tag) {
        Settings s = settingsManager.getSettings(NS_MEMBER_INVITES_PREFIX
                + StringUtils.toHexString(groupId));
        Settings changed = new Settings();
        changed.put(K_REMOVED, noted(s.get(K_REMOVED), identity));
        changed.put(K_REMOVED_TAGS, noted(s.get(K_REMOVED_TAGS), tag));
        settingsManager.mergeSettings(changed, NS_MEMBER_INVITES_PREFIX
                + StringUtils.toHexString(groupId));
    }

    @Override
    public void forgetRemovedTag(byte[] groupId, byte[] tag) {
        String ns = NS_MEMBER_INVITES_PREFIX + StringUtils.toHexString(groupId);
        List<String> tags = hexList(settingsManager.getSettings(ns).get(K_REMOVED_TAGS));
        if (!tags.remove(StringUtils.toHexString(tag))) return;
        Settings changed = new Settings();
        changed.put(K_REMOVED_TAGS, String.join(",", tags));
        settingsManager.mergeSettings(changed, ns);
    }

    @Override
    public boolean isRemoved(byte[] groupId, byte[] identity) {
        return hexList(settingsManager.getSetting(NS_MEMBER_INVITES_PREFIX
                + StringUtils.toHexString(groupId), K_REMOVED))
                .contains(StringUtils.toHexString(identity));
    }

    /** The list with the value moved to its newest end, the oldest beyond the cap dropped. */
    private static String noted(String joined, byte[] value) {
        List<String> values = hexList(joined);
        String hex = StringUtils.toHexString(value);
        values.remove(hex);
        values.add(hex);
        while (values.size() > MAX_REMOVED_REMEMBERED) values.remove(0);
        return String.join(",", values);
    }

    private static List<String> hexList(String joined) {
        List<String> values = new ArrayList<>();
        if (joined == null) return values;
        for (String hex : joined.split(",")) {
            if (!hex.isEmpty() && !values.contains(hex)) values.add(hex);
        }
        return values;
    }

    /** Our group key in a group that uses group keys, else our identity key. */
    @Override
    public byte[] localKey(GroupTrState group) {
        if (group.usesGroupKeys()) {
            GroupTrKeys.Pub pub = keys.pub(group.getGroupId());
            return pub == null ? null : pub.pub;
        }
        return db.transactionWithResult(true, txn ->
                identityManager.getLocalAuthor(txn).getPublicKey().getEncoded());
    }

    /** Signs with our key of the group, or with our identity where we have none. */
    @Override
    public byte[] sign(GroupTrState group, String label, byte[] data) {
        GroupTrKeys.Own own = keys.own(group.getGroupId());
        if (own != null) {
            try {
                return keys.sign(own, label, data);
            } finally {
                own.clear();
            }
        }
        HybridSignaturePrivateKey identityKey = identityManager.getLocalPrivateKey();
        try {
            return crypto.hybridSign(label, data, identityKey);
        } catch (GeneralSecurityException e) {
            throw new DbException(e);
        } finally {
            identityKey.clear();
        }
    }

    /** Verifies under the key with the ML-DSA key known for it; false if none is known. */
    @Override
    public boolean verify(GroupTrState group, byte[] signature, String label, byte[] data,
            byte[] publicKey) {
        byte[] mlDsa = null;
        for (GroupTrMember m : group.getMembers()) {
            if (Arrays.equals(m.getPubKey(), publicKey)) mlDsa = m.getMlDsaPubKey();
        }
        if (mlDsa == null) {
            GroupTrKeys.Pub pub = keys.pub(group.getGroupId());
            if (pub != null && Arrays.equals(pub.pub, publicKey)) mlDsa = pub.mlDsa;
        }
        return mlDsa != null && keys.verifyHybrid(signature, label, data, publicKey, mlDsa);
    }

    /** The identity bound to a member's key, or null if none is known. */
    @Override
    public byte[] boundIdentity(GroupTrState group, byte[] key) {
        if (!group.usesGroupKeys()) return key;
        for (GroupTrKeys.Bound b : keys.bindings(group.getGroupId()).values()) {
            if (Arrays.equals(b.pub, key)) return b.identity;
        }
        if (Arrays.equals(key, localKey(group))) {
            return db.transactionWithResult(true, txn ->
                    identityManager.getLocalAuthor(txn).getPublicKey().getEncoded());
        }
        return null;
    }
}
