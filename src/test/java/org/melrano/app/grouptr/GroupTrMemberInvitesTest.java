/*
 * Drives three devices' group engines against each other to check member invites. Alice and Bob
 * share a group, and Carol, a contact of Bob only, joins it through him. setUp starts the devices
 * with separate databases and makes the Alice–Bob and Bob–Carol contact pairs. Each test then
 * calls group() to store the shared state before anything else. Records move only when a test
 * takes a device's outgoing records and hands them to another device's receive, so every hop,
 * including Bob's relays between Alice and Carol, is asserted in order.
 */
package org.melrano.app.grouptr;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.melrano.app.api.messaging.MessagingManager.CLIENT_ID;
import static org.melrano.app.api.messaging.MessagingManager.MAJOR_VERSION;
import static org.melrano.app.grouptr.GroupTrKeyExchangeTest.befriend;
import static org.melrano.app.grouptr.GroupTrKeyExchangeTest.identity;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.app.api.grouptr.GroupTrAuthException;
import org.melrano.app.api.grouptr.GroupTrIncognitoNames;
import org.melrano.app.api.grouptr.GroupTrMember;
import org.melrano.app.api.grouptr.GroupTrState;
import org.melrano.app.api.grouptr.MemberInviteAvailability;
import org.melrano.app.api.grouptr.MemberRole;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.sync.Message;
import org.melrano.core.api.system.Clock;

/**
 * Three devices: Alice created a group Bob is in; Bob invites Carol, whom Alice does not know,
 * and Alice admits her through him.
 */
public class GroupTrMemberInvitesTest {

    /**
     * Fixed clock reading in milliseconds, given to every device and used as the timestamp of
     * every state, binding and signed record, so derived ids and signatures don't depend on the
     * wall clock.
     */
    private static final long NOW = 1_800_000_000_000L;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final SecureRandom random = new SecureRandom();
    /**
     * Times Carol's clock returns on its next reads, oldest first; each read consumes one, and
     * once the queue is empty the clock falls back to the device's fixed time.
     */
    private final Deque<Long> carolReads = new ArrayDeque<>();
    private GroupTrDevice alice, bob, carol;
    /**
     * Each id is the second device as a contact of the first, as befriend(first, second) returns
     * it; there is no Alice–Carol pair.
     */
    private ContactId bobAtAlice, aliceAtBob, carolAtBob, bobAtCarol;
    /**
     * Set by group(), which every test must call before any helper that reads it.
     */
    private byte[] groupId;

    @Before
    public void setUp() throws Exception {
        alice = GroupTrDevice.start(folder.newFolder("alice"), NOW);
        bob = GroupTrDevice.start(folder.newFolder("bob"), NOW);
        // Carol's clock can be given the times its next reads return
        carol = GroupTrDevice.start(folder.newFolder("carol"), new GroupTrDevice.Time(NOW) {
            @Override
            Clock provideClock() {
                // poll removes the time it returns, so each queued value serves exactly one read.
                return () -> carolReads.isEmpty() ? now : carolReads.poll();
            }
        });
        // Both directions are needed because each device keeps its own contact record of the
        // other; Alice and Carol are never introduced.
        bobAtAlice = befriend(alice, bob);
        aliceAtBob = befriend(bob, alice);
        carolAtBob = befriend(bob, carol);
        bobAtCarol = befriend(carol, bob);
    }

    @After
    public void tearDown() {
        // Closes the databases opened in setUp before the folder rule deletes their files.
        alice.db().close();
        bob.db().close();
        carol.db().close();
    }

    /**
     * Alice's group with Bob on both their devices. A keyed group has their group keys, bound to
     * each other, and a secret of Alice's.
     */
    private void group(boolean keyed) {
        // A fresh random salt on each call feeds the group id derivation below.
        byte[] salt = new byte[32];
        random.nextBytes(salt);
        // A keyed group gives Alice and Bob a key pair of their own for this group. An unkeyed one
        // uses their device identity and ML-DSA keys, and the key objects stay null, which every
        // ternary below guards.
        GroupTrKeys.Own aliceKey = keyed ? alice.groupTr().keys.generate(NOW) : null;
        GroupTrKeys.Own bobKey = keyed ? bob.groupTr().keys.generate(NOW) : null;
        byte[] alicePub = keyed ? aliceKey.pub : identity(alice);
        byte[] aliceMlDsa = keyed ? aliceKey.mlDsa : alice.identity().getLocalMlDsaSigPublicKey();
        // The keyed derivation also takes Alice's ML-DSA key; both take her name, her public key,
        // the group name and the salt.
        groupId = keyed ? alice.groupTr().deriveKeyedGroupId("Alice", alicePub, aliceMlDsa,
                "Walkers", salt) : alice.groupTr().deriveGroupId("Alice", alicePub, "Walkers", salt);
        // Alice is listed first as creator and Bob second, the order that keys() and names() later
        // expect to see extended with Carol.
        List<GroupTrMember> members = asList(
                new GroupTrMember(alicePub, "Alice", NOW, 0, MemberRole.CREATOR, aliceMlDsa),
                new GroupTrMember(keyed ? bobKey.pub : identity(bob), "Bob", NOW, 1,
                        MemberRole.MEMBER, keyed ? bobKey.mlDsa
                        : bob.identity().getLocalMlDsaSigPublicKey()));
        // One state object is stored on both devices, so their copies start identical.
        GroupTrState state = new GroupTrState(groupId, "Walkers", salt, alicePub, "Alice", NOW,
                1, false, members, 0, keyed ? 2 : 1);
        // The early return leaves only the lambda: for an unkeyed group, only the group is stored
        // and the transaction ends there.
        alice.db().transaction(false, txn -> {
            alice.groupTr().storeGroup(txn, state);
            if (!keyed) return;
            alice.groupTr().keys.store(txn, groupId, aliceKey);
            // Alice binds Bob's device identity, under his contact id at Alice, to his group keys.
            alice.groupTr().keys.storeBinding(txn, groupId, bobAtAlice.getInt(), identity(bob),
                    bobKey.pub, bobKey.mlDsa, NOW);
            // Only Alice creates the secret; the keyed test checks that Carol later holds the same
            // one.
            alice.groupTr().keyExchange.createSecret(txn, groupId);
        });
        // Bob mirrors Alice with the same state, his own group key and a binding for Alice, but no
        // secret.
        bob.db().transaction(false, txn -> {
            bob.groupTr().storeGroup(txn, state);
            if (!keyed) return;
            bob.groupTr().keys.store(txn, groupId, bobKey);
            bob.groupTr().keys.storeBinding(txn, groupId, aliceAtBob.getInt(), identity(alice),
                    aliceKey.pub, aliceKey.mlDsa, NOW);
        });
    }

    private GroupTrMemberInvites invites(GroupTrDevice device) {
        return device.groupTr().memberInvites;
    }

    /** Alice lets members invite, and Bob takes the permission. */
    private void letMembersInvite() throws Exception {
        // The test expects 0 back, and the single record Alice queues must come out of Bob's
        // receive as type 48.
        assertEquals(0, invites(alice).setMembersMayInvite(groupId, true));
        assertEquals(singletonList(48L), bob.receive(alice.take()));
    }

    /** Bob invites Carol, she accepts, Alice admits her and her new list reaches Carol. */
    private void inviteCarol(long offerType) throws Exception {
        // The expected offer type depends on how Bob may invite: callers pass 49 after
        // letMembersInvite and 54 after a grant.
        invites(bob).invite(groupId, carolAtBob);
        assertEquals(singletonList(offerType), carol.receive(bob.take()));
        invites(carol).accept(groupId, bobAtCarol);
        // Accepting alone doesn't make Carol a member; she waits until the creator's list reaches
        // her, which admit() checks.
        assertTrue(invites(carol).isWaitingForAdmin(groupId));
        // 50 is the answer type of a plain accept; the incognito test passes 56.
        admit(carol.take(), 50L);
    }

    /** Carol's answer reaches Bob, his join request Alice, and Alice's list both. */
    private void admit(List<Message> answer, long answerType) throws Exception {
        // Alice and Carol aren't contacts, so Bob carries messages both ways. Carol's answer comes
        // in, a type 52 record goes out to Alice, Alice's type 34 reply comes back, and the same
        // 34 goes on to Carol.
        assertEquals(singletonList(answerType), bob.receive(answer));
        assertEquals(singletonList(52L), alice.receive(bob.take()));
        assertEquals(singletonList(34L), bob.receive(alice.take()));
        assertEquals(singletonList(34L), carol.receive(bob.take()));
        // Once the list has reached her, Carol is no longer waiting.
        assertFalse(invites(carol).isWaitingForAdmin(groupId));
    }

    private List<String> names(GroupTrDevice device) {
        // Reads the device's own stored copy, in list order; the device must hold the group, since
        // getGroup's result is used directly.
        List<String> names = new ArrayList<>();
        for (GroupTrMember m : device.groupTr().getGroup(groupId).getMembers()) {
            names.add(m.getName());
        }
        return names;
    }

    private List<byte[]> keys(GroupTrDevice device) {
        List<byte[]> keys = new ArrayList<>();
        for (GroupTrMember m : device.groupTr().getGroup(groupId).getMembers()) {
            keys.add(m.getPubKey());
        }
        return keys;
    }

    /** Stores a record for the contact, as the device's own features would. */
    private static void send(GroupTrDevice from, ContactId to, BdfList body) {
        // The record is only stored; nothing reaches the recipient until a test passes from.take()
        // to its receive.
        from.db().transaction(false, txn -> from.groupTr().dispatch(txn,
                from.contacts().getContact(txn, to), NOW, body));
    }

    /**
     * Passes only when the action throws GroupTrAuthException with the given reason. If the action
     * returns normally it hits fail(), whose AssertionError isn't caught, and any other exception
     * propagates.
     */
    private static void refused(GroupTrAuthException.Reason reason, Action action)
            throws Exception {
        try {
            action.run();
            fail();
        } catch (GroupTrAuthException e) {
            assertEquals(reason, e.getReason());
        }
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable would not allow.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Unkeyed flow: members carry their identity keys, so each list is compared with the devices'
     * identities.
     */
    @Test
    public void invitedContactIsAdmittedByTheCreatorAndDissolveReachesHer() throws Exception {
        group(false);
        letMembersInvite();
        inviteCarol(49L);
        // All three copies must agree on Alice, Bob and Carol in that order, at epoch 2 after
        // Carol's admission.
        for (GroupTrDevice device : asList(alice, bob, carol)) {
            List<byte[]> keys = keys(device);
            assertEquals(3, keys.size());
            assertArrayEquals(identity(alice), keys.get(0));
            assertArrayEquals(identity(bob), keys.get(1));
            assertArrayEquals(identity(carol), keys.get(2));
            assertEquals(2, device.groupTr().getGroup(groupId).getEpoch());
        }
        System.out.println("Carol invited by Bob, admitted by Alice; every list at epoch 2: "
                + names(alice) + " / " + names(bob) + " / " + names(carol));

        // Alice dissolves the group: Bob takes it and relays it to Carol, whom he admitted
        long epoch = 2;
        // The signed input covers the group id, the epoch 2 every list reached above and NOW; the
        // record body repeats those fields before the signature.
        byte[] sig = alice.groupTr().sign(alice.groupTr().getGroup(groupId),
                GroupTrManagerImpl.LABEL_DISSOLVE,
                GroupTrManagerImpl.dissolveSignedInput(groupId, epoch, NOW));
        send(alice, bobAtAlice, BdfList.of(36L, groupId, epoch, NOW, sig));
        assertEquals(singletonList(36L), bob.receive(alice.take()));
        assertTrue(bob.groupTr().getGroup(groupId).isDissolved());
        // Carol, not a contact of Alice, gets the dissolve only through Bob's relay.
        assertEquals(singletonList(36L), carol.receive(bob.take()));
        assertTrue(carol.groupTr().getGroup(groupId).isDissolved());
        // A dissolved group offers Bob no more invites.
        assertEquals(MemberInviteAvailability.UNAVAILABLE, invites(bob).getAvailability(groupId));
        System.out.println("Alice's dissolve reached Bob and, relayed by him, Carol");
    }

    @Test
    public void incognitoAcceptOfKeyedOfferCarriesTheGeneratedName() throws Exception {
        group(true);
        letMembersInvite();
        // inviteCarol isn't used here, because the incognito accept needs the name passed in.
        invites(bob).invite(groupId, carolAtBob);
        assertEquals(singletonList(49L), carol.receive(bob.take()));
        // A keyed offer can be accepted incognito; the name is drawn from the test's SecureRandom.
        assertTrue(invites(carol).canAcceptIncognito(groupId));
        String name = GroupTrIncognitoNames.generate(random);
        invites(carol).accept(groupId, bobAtCarol, name);
        List<Message> answer = carol.take();
        // Field 4 of Carol's answer body is expected to be the generated name.
        assertEquals(name, carol.clientHelper().toList(answer.get(0).getBody()).getString(4));
        // An incognito answer is type 56 rather than 50.
        admit(answer, 56L);

        // Carol's own key for this group, which every list must show in third place instead of her
        // identity.
        byte[] carolKey = carol.groupTr().keys.own(groupId).pub;
        for (GroupTrDevice device : asList(alice, bob, carol)) {
            assertEquals(asList("Alice", "Bob", name), names(device));
            assertArrayEquals(carolKey, keys(device).get(2));
        }
        // Carol took Alice's secret from the list Bob relayed, and Alice holds her removal tag
        assertArrayEquals(alice.groupTr().keys.secret(groupId).secret,
                carol.groupTr().keys.secret(groupId).secret);
        // Alice's removal tag for Carol's identity must equal the member tag of Carol's group key.
        assertArrayEquals(alice.groupTr().keys.removalTag(groupId, identity(carol)),
                invites(alice).memberTag(groupId, carolKey));
        System.out.println("Carol joined the keyed group incognito as " + name);
    }

    @Test
    public void declinedExpiredAndUnpermittedInvites() throws Exception {
        group(false);
        // Who may invite
        assertEquals(MemberInviteAvailability.UNAVAILABLE, invites(alice).getAvailability(groupId));
        assertEquals(MemberInviteAvailability.NOT_ENABLED, invites(bob).getAvailability(groupId));
        refused(GroupTrAuthException.Reason.MEMBER_INVITES_UNAVAILABLE,
                () -> invites(bob).invite(groupId, carolAtBob));
        // The refused invite queued nothing.
        assertEquals(emptyList(), bob.take());
        letMembersInvite();
        assertEquals(MemberInviteAvailability.ALLOWED, invites(bob).getAvailability(groupId));
        // With Alice's minor version at Bob set to 9, availability becomes
        // CREATOR_ON_OLDER_VERSION.
        bob.db().transaction(false, txn -> bob.versions().setContactClientVersion(txn,
                aliceAtBob, CLIENT_ID, MAJOR_VERSION, 9));
        assertEquals(MemberInviteAvailability.CREATOR_ON_OLDER_VERSION,
                invites(bob).getAvailability(groupId));
        // Removing Alice as a contact gives CREATOR_NOT_A_CONTACT; befriending her again below
        // replaces aliceAtBob with the new id.
        bob.db().transaction(false, txn -> bob.contacts().removeContact(txn, aliceAtBob));
        assertEquals(MemberInviteAvailability.CREATOR_NOT_A_CONTACT,
                invites(bob).getAvailability(groupId));
        aliceAtBob = befriend(bob, alice);

        // Carol declines: Bob passes nothing on, and the offer is gone
        invites(bob).invite(groupId, carolAtBob);
        assertEquals(singletonList(49L), carol.receive(bob.take()));
        // A decline answers Bob with type 51, and Bob queues nothing for Alice.
        invites(carol).decline(groupId, bobAtCarol);
        assertEquals(singletonList(51L), bob.receive(carol.take()));
        assertEquals(emptyList(), bob.take());
        // The declined offer is gone, so a later accept is refused as unavailable.
        refused(GroupTrAuthException.Reason.MEMBER_INVITES_UNAVAILABLE,
                () -> invites(carol).accept(groupId, bobAtCarol));

        // An offer that lapses while Carol accepts it is refused as expired, and dropped
        invites(bob).invite(groupId, carolAtBob);
        assertEquals(singletonList(49L), carol.receive(bob.take()));
        // last is the window's final millisecond after NOW. Carol's clock returns it and then last
        // + 1, so the offer lapses between two reads within one accept.
        long last = NOW + GroupTrMemberInvites.JOIN_WINDOW_MS;
        carolReads.add(last);
        carolReads.add(last + 1);
        refused(GroupTrAuthException.Reason.INVITE_EXPIRED,
                () -> invites(carol).accept(groupId, bobAtCarol));
        // The expired offer was dropped, so the retry finds nothing. Carol has sent nothing and
        // holds no group.
        refused(GroupTrAuthException.Reason.MEMBER_INVITES_UNAVAILABLE,
                () -> invites(carol).accept(groupId, bobAtCarol));
        assertEquals(emptyList(), carol.take());
        assertEquals(null, carol.groupTr().getGroup(groupId));
    }

    @Test
    public void grantLetsMemberInviteAndLeaveIsRelayedToTheCreator() throws Exception {
        group(false);
        // Only the creator may grant.
        refused(GroupTrAuthException.Reason.NOT_CREATOR,
                () -> invites(bob).setGrant(groupId, identity(bob), true));
        // The test expects 0 back, and Alice's grant reaches Bob as type 53.
        assertEquals(0, invites(alice).setGrant(groupId, identity(bob), true));
        assertEquals(singletonList(53L), bob.receive(alice.take()));
        assertTrue(invites(bob).hasGrant(groupId, identity(bob)));
        // A client version Bob announces again brings him the grant again
        alice.db().transaction(false, txn -> alice.versions().setContactClientVersion(txn,
                bobAtAlice, CLIENT_ID, MAJOR_VERSION, GroupTrManagerImpl.CLIENT_MINOR_VERSION));
        // Setting Bob's version at Alice to the current minor version makes Alice queue the grant
        // again, again as type 53.
        assertEquals(singletonList(53L), bob.receive(alice.take()));
        // Members-may-invite was never set in this test, so ALLOWED comes from the grant, and the
        // offer arrives as type 54.
        assertEquals(MemberInviteAvailability.ALLOWED, invites(bob).getAvailability(groupId));
        inviteCarol(54L);
        assertEquals(3, keys(alice).size());

        // Carol leaves: her leave goes to Bob, who relays it to Alice; Alice's new list to Bob
        GroupTrState atCarol = carol.groupTr().getGroup(groupId);
        // Carol signs with her own copy of the state. The input names her identity, epoch 2 and
        // NOW, and record 35 repeats them before the signature.
        byte[] sig = carol.groupTr().sign(atCarol, GroupTrManagerImpl.LABEL_LEAVE,
                GroupTrManagerImpl.leaveSignedInput(groupId, identity(carol), 2, NOW));
        send(carol, bobAtCarol, BdfList.of(35L, groupId, identity(carol), 2L, NOW, sig));
        // Bob passes the leave on to Alice, who drops Carol and sends Bob a new list of type 34.
        assertEquals(singletonList(35L), bob.receive(carol.take()));
        assertEquals(singletonList(35L), alice.receive(bob.take()));
        assertEquals(2, keys(alice).size());
        assertEquals(singletonList(34L), bob.receive(alice.take()));
        assertEquals(2, keys(bob).size());
        // Carol's removal raises Bob's epoch from 2 to 3.
        assertEquals(3, bob.groupTr().getGroup(groupId).getEpoch());
        System.out.println("Carol, invited under Bob's grant, left through Bob; lists now "
                + names(alice) + " / " + names(bob));
    }
}
