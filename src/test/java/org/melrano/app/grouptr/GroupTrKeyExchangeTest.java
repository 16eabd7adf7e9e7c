/*
 * Runs several full devices against each other to check how group key bindings, probes and the
 * shared group secret travel between members. Each test stores the same group state on every
 * device and sets up keys and secrets directly. It then moves messages by hand: take empties one
 * device's outgoing messages, receive feeds them to another device's validation, and the type
 * numbers it returns show what was sent. Snapshots are built and signed on Alice's device and
 * delivered to Bob's as an event, while the clocks stay at NOW unless a test moves them.
 */
package org.melrano.app.grouptr;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.melrano.app.api.messaging.MessagingManager.CLIENT_ID;
import static org.melrano.app.api.messaging.MessagingManager.MAJOR_VERSION;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.app.api.grouptr.GroupTrMember;
import org.melrano.app.api.grouptr.GroupTrState;
import org.melrano.app.api.grouptr.MemberRole;
import org.melrano.app.api.messaging.event.GroupMemberListSnapshotEvent;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.identity.Author;
import org.melrano.core.api.sync.Message;

/**
 * Two devices, Alice's and Bob's, exchange key bindings and group secrets; a third member's
 * leave rotates the secret.
 */
public class GroupTrKeyExchangeTest {

    private static final long NOW = 1_800_000_000_000L, DAY = 24L * 60 * 60 * 1000;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final SecureRandom random = new SecureRandom();
    /**
     * A random group id shared by every device within one test.
     */
    private final byte[] groupId = bytes(32);
    private GroupTrDevice alice, bob;
    private ContactId bobAtAlice, aliceAtBob;
    private GroupTrKeys.Own aliceKey, bobKey;

    @Before
    public void setUp() throws Exception {
        alice = GroupTrDevice.start(folder.newFolder("alice"), NOW);
        bob = GroupTrDevice.start(folder.newFolder("bob"), NOW);
        // Contacts are added in both directions, and each device generates its own group key at
        // NOW before any group is stored.
        bobAtAlice = befriend(alice, bob);
        aliceAtBob = befriend(bob, alice);
        aliceKey = alice.groupTr().keys.generate(NOW);
        bobKey = bob.groupTr().keys.generate(NOW);
    }

    @After
    public void tearDown() {
        alice.db().close();
        bob.db().close();
    }

    private byte[] bytes(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    /** Adds the other's identity as a contact that announced messaging version 13. */
    static ContactId befriend(GroupTrDevice device, GroupTrDevice other) {
        // The other device's author is read there in a read transaction, then added here in a
        // write transaction along with its client version.
        Author author = other.db().transactionWithResult(true,
                txn -> other.identity().getLocalAuthor(txn));
        byte[] mlDsa = other.identity().getLocalMlDsaSigPublicKey();
        return device.db().transactionWithResult(false, txn -> {
            ContactId c = device.contacts().addContact(txn, author, mlDsa);
            device.versions().setContactClientVersion(txn, c, CLIENT_ID, MAJOR_VERSION,
                    GroupTrManagerImpl.CLIENT_MINOR_VERSION);
            return c;
        });
    }

    static byte[] identity(GroupTrDevice device) {
        return device.db().transactionWithResult(true,
                txn -> device.identity().getLocalAuthor(txn).getPublicKey().getEncoded());
    }

    /** Alice's keyed group; Bob's device lists Bob, Alice's only if asked. */
    private GroupTrState group(boolean bobListedAtAlice) {
        // Alice is the creator and Bob a member, each with a group key and an ML-DSA key; Alice's
        // device gets only the first entry unless both are asked for.
        List<GroupTrMember> members = asList(
                new GroupTrMember(aliceKey.pub, "Alice", NOW, 0, MemberRole.CREATOR,
                        aliceKey.mlDsa),
                new GroupTrMember(bobKey.pub, "Bob", NOW, 1, MemberRole.MEMBER, bobKey.mlDsa));
        store(alice, bobListedAtAlice ? members : members.subList(0, 1), aliceKey);
        return store(bob, members, bobKey);
    }

    private GroupTrState store(GroupTrDevice device, List<GroupTrMember> members,
            GroupTrKeys.Own own) {
        // Every device stores the same group with Alice's key as creator, and the member list is
        // copied so each state owns a list it can change.
        GroupTrState state = new GroupTrState(groupId, "Group", new byte[32], aliceKey.pub,
                "Alice", NOW, 1, false, new ArrayList<>(members), 0, 2);
        device.db().transaction(false, txn -> {
            device.groupTr().storeGroup(txn, state);
            device.groupTr().keys.store(txn, groupId, own);
        });
        return state;
    }

    /** Alice's signed member list at the epoch, with the secret, as Bob's device receives it. */
    private void snapshot(GroupTrState state, long epoch) throws Exception {
        // Each member takes CANONICAL_ENTRY_BYTES in the canonical list, with its 32-byte key at
        // the start of its entry and the rest left zero.
        byte[] canonical =
                new byte[GroupTrManagerImpl.CANONICAL_ENTRY_BYTES * state.getMembers().size()];
        for (int i = 0; i < state.getMembers().size(); i++) {
            byte[] key = state.getMembers().get(i).getPubKey();
            System.arraycopy(key, 0, canonical, GroupTrManagerImpl.CANONICAL_ENTRY_BYTES * i, 32);
        }
        // The secret is the record's last field, and Alice's device signs the record under
        // LABEL_SNAPSHOT.
        BdfList secret = alice.groupTr().keyExchange.secretBlob(state, epoch);
        byte[] record = alice.clientHelper().toByteArray(BdfList.of(groupId, epoch,
                aliceKey.pub, canonical, NOW, 0L, secret));
        byte[] sig = alice.groupTr().sign(state, GroupTrManagerImpl.LABEL_SNAPSHOT, record);
        // The event goes on Bob's bus, and the tests read Bob's secret straight after, so it is
        // handled during the broadcast.
        bob.eventBus().broadcast(new GroupMemberListSnapshotEvent(groupId, epoch, record,
                sig, record, canonical));
    }

    @Test
    public void bindingsAndRotatedSecretReachTheOtherDevice() throws Exception {
        GroupTrState state = group(true);
        // Alice creates the first secret, and the epoch 1 snapshot must leave Bob with the same
        // bytes.
        alice.db().transaction(false, txn ->
                alice.groupTr().keyExchange.createSecret(txn, groupId));
        GroupTrKeys.Secret created = alice.groupTr().keys.secret(groupId);
        snapshot(state, 1);
        GroupTrKeys.Secret atBob = bob.groupTr().keys.secret(groupId);
        assertArrayEquals(created.secret, atBob.secret);
        System.out.println("Bob took secret seq " + atBob.seq + " from Alice's snapshot");

        // Bob's first probe goes out once the join delay has passed, beside the daily sweeps
        assertEquals(2, bob.time().scheduled.size());
        bob.time().runScheduled();
        assertEquals(singletonList(58L), alice.receive(bob.take()));
        // Alice stores the binding under her contact id for Bob, pairing his group key with his
        // identity public key.
        GroupTrKeys.Bound bobBound = alice.groupTr().keys.bindings(groupId)
                .get(bobAtAlice.getInt());
        assertArrayEquals(bobKey.pub, bobBound.pub);
        assertArrayEquals(identity(bob), bobBound.identity);
        // Alice answered with her own binding, which Bob stores
        assertEquals(singletonList(57L), bob.receive(alice.take()));
        GroupTrKeys.Bound aliceBound = bob.groupTr().keys.bindings(groupId)
                .get(aliceAtBob.getInt());
        assertArrayEquals(aliceKey.pub, aliceBound.pub);
        assertArrayEquals(identity(alice), aliceBound.identity);
        System.out.println("Alice bound Bob's key, Bob bound Alice's key");

        // A member departs: Alice rotates, Bob takes the new secret from the next snapshot
        byte[] departee = bytes(32);
        // Rotating with DEPARTED_REMOVED raises the sequence to 2 and records the departed key as
        // the first 32 bytes of a longer entry.
        alice.groupTr().keyExchange.rotate(groupId, departee,
                GroupTrKeyExchange.DEPARTED_REMOVED);
        GroupTrKeys.Secret rotated = alice.groupTr().keys.secret(groupId);
        assertEquals(2, rotated.seq);
        assertEquals(1, rotated.departed.size());
        assertArrayEquals(departee, Arrays.copyOf(rotated.departed.get(0), 32));
        snapshot(state, 2);
        // Bob keeps the secret he replaced as the previous one, which can still be read at NOW.
        atBob = bob.groupTr().keys.secret(groupId);
        assertEquals(2, atBob.seq);
        assertArrayEquals(rotated.secret, atBob.secret);
        assertArrayEquals(created.secret, bob.groupTr().keys.previousSecret(groupId, NOW));
        // An older snapshot replayed does not take the secret back
        alice.db().transaction(false, txn -> alice.groupTr().keys.storeSecret(txn, groupId,
                created, NOW));
        snapshot(state, 1);
        assertEquals(2, bob.groupTr().keys.secret(groupId).seq);
        System.out.println("Bob took rotated secret seq " + atBob.seq + " with "
                + atBob.departed.size() + " departed");
    }

    @Test
    public void leaveAtTheCreatorRotatesTheSecretAndSendsTheNewList() throws Exception {
        GroupTrDevice oskar = GroupTrDevice.start(folder.newFolder("oskar"), NOW);
        befriend(alice, oskar);
        // Alice and Oskar befriend each other both ways, but only Oskar's contact id for Alice is
        // needed later.
        ContactId aliceAtOskar = befriend(oskar, alice);
        GroupTrKeys.Own oskarKey = oskar.groupTr().keys.generate(NOW);
        List<GroupTrMember> members = asList(
                new GroupTrMember(aliceKey.pub, "Alice", NOW, 0, MemberRole.CREATOR,
                        aliceKey.mlDsa),
                new GroupTrMember(bobKey.pub, "Bruno", NOW, 1, MemberRole.MEMBER, bobKey.mlDsa),
                new GroupTrMember(oskarKey.pub, "Oskar", NOW, 1, MemberRole.MEMBER,
                        oskarKey.mlDsa));
        store(alice, members, aliceKey);
        store(bob, members, bobKey);
        GroupTrState atOskar = store(oskar, members, oskarKey);
        // Alice creates the secret and binds Bob directly, and Bob receives the same secret copied
        // across, without a snapshot.
        alice.db().transaction(false, txn -> {
            alice.groupTr().keyExchange.createSecret(txn, groupId);
            alice.groupTr().keys.storeBinding(txn, groupId, bobAtAlice.getInt(), identity(bob),
                    bobKey.pub, bobKey.mlDsa, NOW);
        });
        bob.db().transaction(false, txn -> bob.groupTr().keys.storeSecret(txn, groupId,
                alice.groupTr().keys.secret(groupId), NOW));

        // Oskar leaves: the group has no permissions, and Bruno still gets one new list
        byte[] sig = oskar.groupTr().sign(atOskar, GroupTrManagerImpl.LABEL_LEAVE,
                GroupTrManagerImpl.leaveSignedInput(groupId, oskarKey.pub, 1, NOW));
        BdfList leave = BdfList.of(35L, groupId, oskarKey.pub, 1L, NOW, sig);
        oskar.db().transaction(false, txn -> oskar.groupTr().dispatch(txn,
                oskar.contacts().getContact(txn, aliceAtOskar), NOW, leave));
        assertEquals(singletonList(35L), alice.receive(oskar.take()));
        // Alice's outgoing table then holds exactly one message, of type 34, and it leaves Bob's
        // device with two members, himself second.
        assertEquals(singletonList(34L), bob.receive(alice.take()));
        List<GroupTrMember> atBruno = bob.groupTr().getGroup(groupId).getMembers();
        assertEquals(2, atBruno.size());
        assertArrayEquals(bobKey.pub, atBruno.get(1).getPubKey());
        GroupTrKeys.Secret rotated = bob.groupTr().keys.secret(groupId);
        assertEquals(2, rotated.seq);
        assertArrayEquals(alice.groupTr().keys.secret(groupId).secret, rotated.secret);
        // The departed entry is Oskar's key followed, at byte 32, by DEPARTED_LEFT.
        byte[] departed = rotated.departed.get(0);
        assertArrayEquals(oskarKey.pub, Arrays.copyOf(departed, 32));
        assertEquals(GroupTrKeyExchange.DEPARTED_LEFT, departed[32]);
        System.out.println("Oskar left; Bruno took secret seq " + rotated.seq
                + " with Oskar departed as left, and the list of " + atBruno.size());
        // Oskar's database is closed here because tearDown closes only Alice's and Bob's.
        oskar.db().close();
    }

    @Test
    public void probeIsAnsweredOnceADayAtMost() throws Exception {
        group(true);
        alice.db().transaction(false, txn ->
                alice.groupTr().keyExchange.createSecret(txn, groupId));
        // Bob already holds Alice's secret, so only the probe and binding exchange is under test.
        bob.db().transaction(false, txn -> bob.groupTr().keys.storeSecret(txn, groupId,
                alice.groupTr().keys.secret(groupId), NOW));
        // A contact upgrading to a client that takes probes is probed for the group
        bob.db().transaction(false, txn -> bob.versions().setContactClientVersion(txn,
                aliceAtBob, CLIENT_ID, MAJOR_VERSION, GroupTrManagerImpl.CLIENT_MINOR_VERSION));
        // The version change queued a probe on Bob's device, type 58, and Alice answers with her
        // binding, type 57.
        List<Message> probe = bob.take();
        assertEquals(singletonList(58L), alice.receive(probe));
        assertEquals(singletonList(57L), bob.receive(alice.take()));
        // The same probe again at the same time gets no answer; once Alice's clock moves a day, it
        // is answered again.
        alice.receive(probe);
        assertEquals(emptyList(), alice.take());
        alice.time().now += DAY;
        alice.receive(probe);
        assertEquals(singletonList(57L), bob.receive(alice.take()));
        // Alice, bound and probed already, is not probed again
        bob.db().transaction(false, txn -> bob.versions().setContactClientVersion(txn,
                aliceAtBob, CLIENT_ID, MAJOR_VERSION, 14));
        assertEquals(emptyList(), bob.take());
    }

    @Test
    public void bindingOfUnlistedMemberIsHeldForTwoWeeks() throws Exception {
        // Alice's device does not list Bob, so his binding cannot be accepted yet.
        GroupTrState bobsState = group(false);
        sendBobsBinding();
        assertTrue(alice.groupTr().keys.bindings(groupId).isEmpty());
        assertTrue(alice.groupTr().keys.pending(groupId).containsKey(bobAtAlice.getInt()));
        // At exactly PENDING_KEPT_MS after NOW, membersChanged keeps the pending binding; one
        // millisecond later it drops it.
        alice.time().now = NOW + GroupTrKeyExchange.PENDING_KEPT_MS;
        alice.groupTr().keyExchange.membersChanged(groupId);
        assertEquals(1, alice.groupTr().keys.pending(groupId).size());
        alice.time().now++;
        alice.groupTr().keyExchange.membersChanged(groupId);
        assertTrue(alice.groupTr().keys.pending(groupId).isEmpty());

        // Held again, then admitted once Bob is listed
        sendBobsBinding();
        // Storing the group at Alice again, now with Bob listed, and calling membersChanged moves
        // the held binding into the bindings.
        store(alice, bobsState.getMembers(), aliceKey);
        alice.groupTr().keyExchange.membersChanged(groupId);
        assertTrue(alice.groupTr().keys.pending(groupId).isEmpty());
        assertArrayEquals(bobKey.pub,
                alice.groupTr().keys.bindings(groupId).get(bobAtAlice.getInt()).pub);
    }

    /** Bob sends his binding to Alice directly. */
    private void sendBobsBinding() throws Exception {
        // The message is type 57, holding the group id and Bob's own binding as a list, dispatched
        // from Bob's device to his contact for Alice.
        BdfList body = BdfList.of(57L, groupId,
                bob.groupTr().ownBinding(groupId).toList());
        bob.db().transaction(false, txn -> bob.groupTr().dispatch(txn,
                bob.contacts().getContact(txn, aliceAtBob), NOW, body));
        assertEquals(singletonList(57L), alice.receive(bob.take()));
    }

    @Test
    public void keysBindAndSealForTheGroup() throws Exception {
        group(true);
        GroupTrKeys keys = alice.groupTr().keys;
        // Alice's own key reads back with both public keys and its creation time, and a signature
        // under a label verifies against those two keys.
        GroupTrKeys.Own read = keys.own(groupId);
        assertArrayEquals(aliceKey.pub, read.pub);
        assertArrayEquals(aliceKey.mlDsa, read.mlDsa);
        assertEquals(NOW, read.created);
        byte[] input = bytes(64);
        assertTrue(keys.verifyHybrid(keys.sign(read, "label", input), "label", input,
                aliceKey.pub, aliceKey.mlDsa));

        // Alice's binding verifies for her identity only, and not once changed
        GroupTrKeys.Binding binding = alice.groupTr().ownBinding(groupId);
        GroupTrKeys bobsKeys = bob.groupTr().keys;
        byte[] aliceMlDsa = alice.identity().getLocalMlDsaSigPublicKey();
        assertTrue(bobsKeys.verify(groupId, binding, identity(alice), aliceMlDsa));
        assertFalse(bobsKeys.verify(groupId, binding, identity(bob),
                bob.identity().getLocalMlDsaSigPublicKey()));
        byte[] changed = binding.groupSig.clone();
        // Flipping one bit at byte 100 of the group signature, with every other field kept, makes
        // verification fail.
        changed[100] ^= 1;
        assertFalse(bobsKeys.verify(groupId, new GroupTrKeys.Binding(binding.pub,
                binding.mlDsa, binding.timestamp, binding.identitySig, changed),
                identity(alice), aliceMlDsa));

        byte[] secret = bytes(32), nonce = bytes(32);
        // The sealed binding opens on Bob's device with the same secret and nonce; with any other
        // secret, open returns null.
        byte[] sealed = keys.seal(secret, nonce, binding);
        assertArrayEquals(binding.groupSig, bobsKeys.open(secret, nonce, sealed).groupSig);
        assertNull(bobsKeys.open(bytes(32), nonce, sealed));

        // A secret replaced is kept as the previous one for 14 days
        alice.db().transaction(false, txn -> {
            // Both secrets are stored at NOW, so the replaced seq 1 secret counts its keep time
            // from NOW.
            keys.storeSecret(txn, groupId, new GroupTrKeys.Secret(1, secret, asList()), NOW);
            keys.storeSecret(txn, groupId, new GroupTrKeys.Secret(2, bytes(32), asList()), NOW);
        });
        // The keep period ends exclusively: one millisecond before NOW + PREVIOUS_SECRET_KEPT_MS
        // the previous secret is returned, and at that time it is gone.
        long kept = NOW + GroupTrKeys.PREVIOUS_SECRET_KEPT_MS;
        assertArrayEquals(secret, keys.previousSecret(groupId, kept - 1));
        assertNull(keys.previousSecret(groupId, kept));
    }
}
