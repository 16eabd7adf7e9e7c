/*
 * Exercises one device's group engine without any contacts. It checks the post cache's per-group
 * windows, which are bounded by post count and bytes and kept fair across senders. It also checks
 * a shared bound across groups that evicts other groups' remote posts, buffering of posts from
 * future epochs, and summary generations. Finally it checks how delivery copies fold to one state
 * per post and how the receive order keeps departures per identity. Each test starts a fresh
 * device in the temporary folder and works on its engine's parts directly.
 */
package org.melrano.app.grouptr;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.app.api.grouptr.GroupTrMember;
import org.melrano.app.api.grouptr.GroupTrPost;
import org.melrano.app.api.grouptr.GroupTrPostDelivery;
import org.melrano.app.api.grouptr.MemberRole;
import org.melrano.core.util.StringUtils;

/** The post caches, delivery states and receive order of one device's group engine. */
public class GroupTrPostsTest {

    private static final int MIB = 1024 * 1024;
    /**
     * Two distinct 32-byte sender keys, with every byte 1 or every byte 2.
     */
    private static final byte[] ALICE = key(1), BOB = key(2);

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private GroupTrDevice device;
    private GroupTrPostCache cache;

    @Before
    public void setUp() throws Exception {
        // The clock is fixed at 0; the tests pass their own timestamp to each post.
        device = GroupTrDevice.start(folder.getRoot(), 0);
        cache = device.groupTr().postCache;
    }

    @After
    public void tearDown() {
        device.db().close();
    }

    private static byte[] key(int b) {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) b);
        return key;
    }

    private static GroupTrPost post(byte[] sender, long timestamp, byte[] body, long epoch,
            boolean local) {
        // Only the sender, body, epoch, timestamp and local flag vary; the null and Long.MAX_VALUE
        // fields are the same for every post here.
        return new GroupTrPost(null, sender, body, epoch, timestamp, Long.MAX_VALUE, local);
    }

    private static int count(ArrayDeque<GroupTrPost> queue, byte[] sender) {
        int n = 0;
        // Compares key contents, since byte arrays use identity equality.
        for (GroupTrPost p : queue) if (Arrays.equals(p.getSenderPubKey(), sender)) n++;
        return n;
    }

    @Test
    public void groupWindowIsBoundedFairly() {
        byte[] body = new byte[10];
        // 150 posts from Alice (timestamps 0–149) and then 60 from Bob (150–209), 210 in all, each
        // 10 bytes.
        for (int i = 0; i < 150; i++) cache.deliver("g", post(ALICE, i, body, 1, false));
        for (int i = 150; i < 210; i++) cache.deliver("g", post(BOB, i, body, 1, false));
        // A repeated post is not delivered twice
        cache.deliver("g", post(BOB, 209, body, 1, false));
        // Ten posts are over the bound. Alice always holds more, so each eviction takes her
        // oldest, leaving her 140 with timestamps 10 to 149 beside all 60 of Bob's. The asserts
        // thus put the bound at 200.
        ArrayDeque<GroupTrPost> queue = cache.queue("g");
        assertEquals(GroupTrPostCache.MAX_CACHED_POSTS_PER_GROUP, queue.size());
        // The sender holding the most posts loses its oldest
        assertEquals(140, count(queue, ALICE));
        assertEquals(10, queue.peekFirst().getTimestamp());
        assertEquals(209, queue.peekLast().getTimestamp());

        // By bytes: 25 posts of 1 MiB leave 24, the newest kept
        byte[] big = new byte[MIB];
        // Timestamps run 0–24; the oldest is dropped, and the 25th, timestamp 24, stays last.
        for (int i = 0; i < 25; i++) cache.deliver("h", post(ALICE, i, big, 1, false));
        assertEquals(24, cache.queue("h").size());
        assertEquals(24, cache.queue("h").peekLast().getTimestamp());
        // A lone post over the bound stays
        cache.deliver("i", post(BOB, 0, new byte[25 * MIB], 1, false));
        // Eviction stops at a single post even when that post alone exceeds the byte bound.
        assertEquals(1, cache.queue("i").size());
    }

    /** Fills a group's window with remote posts of the given size in MiB, one per MiB. */
    private void fill(String group, int mib) {
        byte[] big = new byte[MIB];
        // Timestamps restart at 0 on each call, and every post is from Bob.
        for (int i = 0; i < mib; i++) cache.deliver(group, post(BOB, i, big, 1, false));
    }

    @Test
    public void windowsAreBoundedTogetherByOtherGroupsRemotePosts() throws Exception {
        // g1 and g2 are the hex strings of key(11) and key(12); the lock taken later is
        // lockFor(key(11)), which the test expects to guard g1.
        String g1 = StringUtils.toHexString(key(11)), g2 = StringUtils.toHexString(key(12));
        fill(g1, 24);
        cache.addLocal(g1, post(ALICE, 99, new byte[10], 1, true));
        // Set so that losing remote posts can be seen to clear it.
        cache.markHistoryLoaded(g1);
        fill(g2, 20);
        // g3's fill crosses the shared bound: g1, with 24 MiB the most remote bytes among the
        // other groups, loses all of them while g2 keeps its 20.
        fill("g3", 24);
        // The other group with the most remote bytes loses them; its local post stays
        assertEquals(1, cache.queue(g1).size());
        // Local posts survive this eviction, and the history-loaded mark is cleared.
        assertTrue(cache.queue(g1).peekFirst().isLocal());
        assertFalse(cache.isHistoryLoaded(g1));
        assertEquals(20, cache.queue(g2).size());

        // Refilled, it takes the remote posts of the largest other group
        fill(g1, 24);
        // g1's refill takes the remote posts of g3, now the largest other group.
        assertEquals(0, cache.queue("g3").size());
        // A group whose lock is held elsewhere is passed over
        ReentrantLock lock = device.groupTr().lockFor(key(11));
        CountDownLatch locked = new CountDownLatch(1), done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            lock.lock();
            locked.countDown();
            try {
                done.await();
            } catch (InterruptedException ignored) {
            } finally {
                lock.unlock();
            }
        });
        holder.start();
        // The fill runs only once the holder owns the lock; done then releases it, and join waits
        // for the unlock.
        locked.await();
        fill("g3", 21);
        done.countDown();
        holder.join();
        // 23 MiB of remote posts and the local one, within the group's own bound
        assertEquals(24, cache.queue(g1).size());
        assertEquals(0, cache.queue(g2).size());
    }

    @Test
    public void futurePostsAreReleasedByEpoch() {
        byte[] body = new byte[10];
        // Alice's post waits for epoch 5 and Bob's for epoch 3; release returns the buffered posts
        // whose epoch is at most the one given.
        cache.buffer("g", new GroupTrPostCache.BufferedPost(post(ALICE, 1, body, 5, false),
                ALICE, null));
        cache.buffer("g", new GroupTrPostCache.BufferedPost(post(BOB, 2, body, 3, false),
                BOB, null));
        // At 2 neither post is due, at 4 only Bob's epoch-3 post is, and at 5 Alice's is.
        assertEquals(0, cache.release("g", 2).size());
        List<GroupTrPostCache.BufferedPost> released = cache.release("g", 4);
        assertEquals(1, released.size());
        assertEquals(3, released.get(0).post.getEpoch());
        assertEquals(5, cache.release("g", 5).get(0).post.getEpoch());

        // One sender's buffered posts are bounded, losing the furthest epochs first
        for (int i = 0; i < 130; i++) {
            // Epochs 0 to 129 from one sender. Releasing everything returns 125 posts ending at
            // epoch 124, so epochs 125–129 were dropped.
            cache.buffer("g", new GroupTrPostCache.BufferedPost(post(ALICE, i, body, i, false),
                    ALICE, null));
        }
        released = cache.release("g", Long.MAX_VALUE);
        assertEquals(125, released.size());
        assertEquals(124, released.get(124).post.getEpoch());
    }

    @Test
    public void aSummaryCapturedBeforeANewPostIsNotRemembered() {
        // The generation is taken before addLocal, and remember refuses a summary captured under
        // it.
        long generation = cache.summaryGeneration();
        cache.addLocal("g", post(ALICE, 1, new byte[10], 1, true));
        assertFalse(cache.remember("g", null, "", generation));
    }

    @Test
    public void deliveriesFoldToOneStatePerPost() {
        String alice = StringUtils.toHexString(ALICE), bob = StringUtils.toHexString(BOB);
        // Bob's entry carries 3, the epoch the comments below give as his join.
        List<GroupTrMember> members = asList(
                new GroupTrMember(ALICE, "Alice", 0, 0, MemberRole.CREATOR, null),
                new GroupTrMember(BOB, "Bob", 0, 3, MemberRole.MEMBER, null));
        // of groups the copies by post id and returns one state per id.
        Map<String, GroupTrPostDelivery> states = GroupTrPostDeliveries.of(asList(
                new GroupTrPostDeliveries.Copy("waiting", 3, alice, true, false),
                new GroupTrPostDeliveries.Copy("waiting", 3, bob, false, false),
                new GroupTrPostDeliveries.Copy("sent", 3, alice, true, true),
                new GroupTrPostDeliveries.Copy("sent", 3, bob, true, false),
                // Bob joined at epoch 3 and was owed this post, but has no copy of it
                new GroupTrPostDeliveries.Copy("owed", 3, alice, true, true),
                // Bob was not a member yet at epoch 2
                new GroupTrPostDeliveries.Copy("delivered", 2, alice, false, true)), members);
        assertEquals(GroupTrPostDelivery.WAITING, states.get("waiting"));
        assertEquals(GroupTrPostDelivery.SENT, states.get("sent"));
        // Alice's copy of "owed" matches her copy of "sent", and with Bob's copy missing the post
        // stays SENT.
        assertEquals(GroupTrPostDelivery.SENT, states.get("owed"));
        // Only Alice counts at epoch 2, so her copy alone gives DELIVERED.
        assertEquals(GroupTrPostDelivery.DELIVERED, states.get("delivered"));
    }

    @Test
    public void departuresAreKeptPerIdentityAndCapped() {
        GroupTrReceiveOrder order = device.groupTr().receiveOrder;
        byte[] group = key(9);
        String alice = StringUtils.toHexString(ALICE);
        device.db().transaction(false, txn -> {
            order.noteDeparture(txn, group, ALICE, 5);
            order.noteDeparture(txn, group, ALICE, 3);
            order.clearDepartureBelow(txn, group, ALICE, 5);
        });
        // Noting 3 after 5 keeps 5, and clearing below 5 leaves it; clearing below 6 removes it.
        assertEquals(Long.valueOf(5), order.departures(group).get(alice));
        device.db().transaction(false, txn -> order.clearDepartureBelow(txn, group, ALICE, 6));
        assertFalse(order.departures(group).containsKey(alice));

        device.db().transaction(false, txn -> {
            // 257 distinct senders, told apart by their first two bytes (i = 256 sets the second),
            // are noted with epochs 0 to 256.
            for (int i = 0; i < 257; i++) {
                byte[] sender = key(0);
                sender[0] = (byte) i;
                sender[1] = (byte) (i >> 8);
                order.noteDeparture(txn, group, sender, i);
            }
        });
        Map<String, Long> departures = order.departures(group);
        // At most 256 entries are kept: the one with epoch 0 is dropped, and 256 remains the
        // highest.
        assertEquals(256, departures.size());
        assertFalse(departures.containsValue(0L));
        assertEquals(Long.valueOf(256), departures.values().stream().max(Long::compare).get());
    }
}
