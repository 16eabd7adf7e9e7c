package org.melrano.app.grouptr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.melrano.app.api.grouptr.GroupTrPost;
import org.melrano.app.api.grouptr.GroupTrPostSummary;
import org.melrano.core.api.sync.MessageId;
import org.melrano.core.util.StringUtils;

/**
 * The in-memory caches of the joined groups' posts.
 *
 * Each group has a bounded window of delivered posts, capped at
 * {@link #MAX_CACHED_POSTS_PER_GROUP} posts and {@link #MAX_CACHED_BYTES_PER_GROUP} bytes, with
 * all windows together bounded by {@link #MAX_CACHED_BYTES_TOTAL}. Posts of epochs that are not
 * yet available are held in a per-group buffer keyed by epoch until they are released, bounded
 * per sender, per group and in total. The latest summary of each group is remembered beside them.
 *
 * The collections are concurrent for non-blocking reads and length checks, and each multi-step
 * mutation still locks its deque or map.
 */
final class GroupTrPostCache {
  /** Body bytes kept in one group's window. */
  private static final long MAX_CACHED_BYTES_PER_GROUP = 24L * 1024 * 1024;

  /** Body bytes kept across all groups' windows. */
  private static final long MAX_CACHED_BYTES_TOTAL = 64L * 1024 * 1024;

  /** Posts buffered per group; the buffer bounds evict rather than refuse new posts. */
  private static final int MAX_BUFFERED_POSTS_PER_GROUP = 500;

  /** One sender's buffered posts in a group. */
  private static final int MAX_BUFFERED_POSTS_PER_SENDER = 125;

  /** Body bytes of one sender's buffered posts in a group. */
  private static final long MAX_BUFFERED_BYTES_PER_SENDER = 2L * 1024 * 1024;

  /** Body bytes across a group's buffer. */
  private static final long MAX_BUFFERED_BYTES_PER_GROUP = 8L * 1024 * 1024;

  /** Body bytes across all groups' buffers. */
  private static final long MAX_BUFFERED_BYTES_TOTAL = 16L * 1024 * 1024;

  /** Posts kept in a group's window. */
  static final int MAX_CACHED_POSTS_PER_GROUP = 200;

  /** A post buffered until its epoch is released. */
  static final class BufferedPost {
    final GroupTrPost post;
    final byte[] identity;
    final MessageId id;

    BufferedPost(GroupTrPost post, byte[] identity, MessageId id) {
      this.post = post;
      this.identity = identity;
      this.id = id;
    }
  }

  /** The summary remembered for a group. */
  static final class Remembered {
    final GroupTrPostSummary summary;
    final String members;

    Remembered(GroupTrPostSummary summary, String members) {
      this.summary = summary;
      this.members = members;
    }
  }

  /** A post's body length, the unit of the byte bounds; a missing post or body counts zero. */
  static long bodyLength(GroupTrPost post) {
    if (post == null) return 0L;
    byte[] body = post.getBody();
    return body == null ? 0L : body.length;
  }

  /** A buffer's resident bytes, the body lengths summed. */
  private static long bufferedBytes(TreeMap<Long, List<BufferedPost>> group) {
    long bytes = 0L;
    for (List<BufferedPost> posts : group.values()) {
      for (BufferedPost buffered : posts) bytes += bodyLength(buffered.post);
    }
    return bytes;
  }

  private static long cachedBytes(Collection<GroupTrPost> posts, boolean remoteOnly) {
    long bytes = 0L;
    for (GroupTrPost post : posts) {
      if (remoteOnly && post.isLocal()) continue;
      bytes += bodyLength(post);
    }
    return bytes;
  }

  /**
   * Bounds one group's buffer after a post from the given sender arrived. While that sender
   * holds more than one post and exceeds its post or byte bound, its furthest post is removed;
   * then while the group holds more than one post and exceeds its post or byte bound, the
   * group's furthest post is removed.
   */
  private static void capBuffer(TreeMap<Long, List<BufferedPost>> group, byte[] sender) {
    // Each pass recounts from scratch, so every removal is weighed against the current totals; the
    // loop ends once neither bound is exceeded or only one post remains.
    for (;;) {
      int groupPosts = 0;
      long groupBytes = 0L;
      int senderPosts = 0;
      long senderBytes = 0L;
      for (List<BufferedPost> epoch : group.values()) {
        for (BufferedPost buffered : epoch) {
          long bytes = bodyLength(buffered.post);
          groupPosts++;
          groupBytes += bytes;
          if (Arrays.equals(buffered.post.getSenderPubKey(), sender)) {
            senderPosts++;
            senderBytes += bytes;
          }
        }
      }
      // The sender bound is checked first, so a flooding sender loses its own furthest posts
      // before anyone else's are touched; a sender with one post is never cut by it.
      if (senderPosts > 1
          && (senderPosts > MAX_BUFFERED_POSTS_PER_SENDER || senderBytes > MAX_BUFFERED_BYTES_PER_SENDER)) {
        removeFurthest(group, sender);
        continue;
      }
      // A single post is kept even when it alone is over the byte bound, so a buffer is never
      // emptied by its own bound.
      if (groupPosts <= 1
          || groupPosts <= MAX_BUFFERED_POSTS_PER_GROUP && groupBytes <= MAX_BUFFERED_BYTES_PER_GROUP)
        return;
      // With no sender given, removeFurthest takes a post from the latest epoch, whoever sent it.
      removeFurthest(group, null);
    }
  }

  /**
   * Bounds the group buffers together, removing the furthest post of the group holding the most
   * bytes until the total byte bound holds. Runs without any buffer's lock held.
   */
  private void capBufferTotal() {
    for (;;) {
      // Each buffer's bytes are read under that buffer's own lock, one at a time, so the total is
      // a snapshot that concurrent buffering can move.
      long holding = 0L;
      String largest = null;
      long largestBytes = 0L;
      for (Map.Entry<String, TreeMap<Long, List<BufferedPost>>> entry : futureBuffer.entrySet()) {
        long bytes;
        synchronized (entry.getValue()) {
          bytes = bufferedBytes(entry.getValue());
        }
        holding += bytes;
        // The strict comparison keeps the first group seen among equals, so only a strictly larger
        // group replaces the current pick.
        if (largest != null && bytes <= largestBytes) continue;
        largest = entry.getKey();
        largestBytes = bytes;
      }
      if (largest == null || holding <= MAX_BUFFERED_BYTES_TOTAL) return;
      TreeMap<Long, List<BufferedPost>> group = futureBuffer.get(largest);
      // The group vanished between the scan and the lookup, so the totals are recounted.
      if (group == null) continue;
      synchronized (group) {
        // Nothing was left to remove, so stopping avoids spinning on a total that cannot fall.
        if (!removeFurthest(group, null)) return;
        // The two-argument remove takes out only this map, so a buffer created for the group since
        // then is kept.
        if (group.isEmpty()) futureBuffer.remove(largest, group);
      }
    }
  }

  /**
   * Bounds a group's window by post count and bytes, keeping the posts
   * {@link #keepWithinGroupBounds} lets survive.
   */
  static void capCache(ArrayDeque<GroupTrPost> cache) {
    // This fast path skips building the sender tables when both bounds already hold, the usual
    // case after one append.
    if (cache.size() <= MAX_CACHED_POSTS_PER_GROUP
        && cachedBytes(cache, false) <= MAX_CACHED_BYTES_PER_GROUP) return;
    // The window is oldest first, so index 0 is the oldest and the last index is the newest post.
    GroupTrPost[] posts = cache.toArray(new GroupTrPost[0]);
    int[] senders = new int[posts.length];
    long[] lengths = new long[posts.length];
    Map<String, Integer> ids = new HashMap<>();
    for (int index = 0; index < posts.length; index++) {
      senders[index] = senderId(ids, posts[index].getSenderPubKey());
      lengths[index] = bodyLength(posts[index]);
    }
    boolean[] keep = keepWithinGroupBounds(senders, lengths, posts.length);
    ArrayDeque<GroupTrPost> list = new ArrayDeque<>();
    for (int index = 0; index < posts.length; index++) {
      if (keep[index]) list.add(posts[index]);
    }
    // The window is rebuilt in place, because callers hold this same deque as the lock and as a
    // live view.
    cache.clear();
    cache.addAll(list);
  }

  /**
   * Decides which posts survive the per-group post and byte bounds. First while the post count
   * is over its bound, then while the bytes are, the oldest post of the sender holding the most
   * posts (then the most bytes) is dropped, ties going to the sender whose oldest remaining post
   * is older. The newest post and the last surviving post are never dropped.
   *
   * @param senders per-post sender id
   * @param lengths per-post body length
   * @param posts the number of posts
   * @return per-post survival flag, oldest first
   */
  static boolean[] keepWithinGroupBounds(int[] senders, long[] lengths, int posts) {
    boolean[] keep = new boolean[posts];
    Arrays.fill(keep, true);
    int senderCount = 0;
    // Sender ids are taken as dense from zero, as senderId assigns them, so the largest id plus
    // one sizes the tables.
    for (int i = 0; i < posts; i++) senderCount = Math.max(senderCount, senders[i] + 1);
    long[] senderPosts = new long[senderCount];
    long[] senderBytes = new long[senderCount];
    // each sender's oldest droppable post, chained through nextKept to its newer ones
    int[] kept = new int[senderCount];
    Arrays.fill(kept, -1);
    int[] nextKept = new int[posts];
    long totalPosts = posts;
    long totalBytes = 0L;
    // Walking newest to oldest leaves kept[sender] at that sender's oldest post, each one linked
    // to the next newer post through nextKept. Example: sender 0 at indexes 0, 2 and 4 of five
    // posts gives kept[0] = 0 and nextKept[0] = 2, while index 4, the newest, is never linked and
    // so never dropped.
    for (int i = posts - 1; i >= 0; i--) {
      int sender = senders[i];
      senderPosts[sender]++;
      senderBytes[sender] += lengths[i];
      totalBytes += lengths[i];
      // The newest post is counted in the loads but stays out of every chain.
      if (i != posts - 1) {
        nextKept[i] = kept[sender];
        kept[sender] = i;
      }
    }
    for (int axis = 0; axis < 2; axis++) {
      final long[] load = axis == 0 ? senderPosts : senderBytes;
      // The set orders senders by load, heaviest first, breaking ties by the lower index of the
      // oldest remaining post. Because the comparator reads the mutable arrays, a sender is always
      // polled out before its load changes and added back afterwards.
      TreeSet<Integer> ranked =
          new TreeSet<>(
              (a, b) -> {
                if (load[a] != load[b]) return Long.compare(load[b], load[a]);
                return Integer.compare(kept[a], kept[b]);
              });
      for (int sender = 0; sender < senderCount; sender++) {
        // A sender whose only post is the newest has nothing droppable and is left out.
        if (kept[sender] >= 0) ranked.add(sender);
      }
      // Axis 0 enforces the post count, then axis 1 the bytes, on loads already reduced by axis 0.
      // Example: 250 posts under 24 MiB drop 50 posts on axis 0 and none on axis 1.
      while (totalPosts > 1
          && (axis == 0 ? totalPosts > MAX_CACHED_POSTS_PER_GROUP : totalBytes > MAX_CACHED_BYTES_PER_GROUP)) {
        Integer heaviest = ranked.pollFirst();
        // Only the newest post is left, so the bounds cannot be met any further.
        if (heaviest == null) break;
        int oldest = kept[heaviest];
        keep[oldest] = false;
        kept[heaviest] = nextKept[oldest];
        totalPosts--;
        totalBytes -= lengths[oldest];
        senderPosts[heaviest]--;
        senderBytes[heaviest] -= lengths[oldest];
        // The sender is ranked again under its lower load, or left out once its chain is empty.
        if (kept[heaviest] >= 0) ranked.add(heaviest);
      }
    }
    return keep;
  }

  /**
   * Removes one buffered post from the latest epoch holding one, of the given sender, or of
   * anyone if none is given.
   *
   * @return whether a post was removed
   */
  private static boolean removeFurthest(
      TreeMap<Long, List<BufferedPost>> group, byte[] sender) {
    Iterator<Map.Entry<Long, List<BufferedPost>>> epochs =
        group.descendingMap().entrySet().iterator();
    while (epochs.hasNext()) {
      Map.Entry<Long, List<BufferedPost>> epoch = epochs.next();
      List<BufferedPost> posts = epoch.getValue();
      for (int index = 0; index < posts.size(); index++) {
        if (sender != null && !Arrays.equals(posts.get(index).post.getSenderPubKey(), sender)) continue;
        posts.remove(index);
        // An emptied epoch is removed so that an empty list is never left in the map, which the
        // other walks rely on.
        if (posts.isEmpty()) group.remove(epoch.getKey());
        return true;
      }
    }
    return false;
  }

  /** Drops a group's remembered summary and turns away one being built, as forgetSummary does. */
  private void dropSummaryOfThisGroup(String groupId) {
    forgetSummary(groupId);
  }

  /** Whether two posts match on epoch, timestamp, sender and body. */
  static boolean isSamePost(GroupTrPost first, GroupTrPost second) {
    return first.getEpoch() == second.getEpoch() && first.getTimestamp() == second.getTimestamp()
        && Arrays.equals(first.getSenderPubKey(), second.getSenderPubKey())
        && Arrays.equals(first.getBody(), second.getBody());
  }

  /** Maps a sender's key to a dense id, assigning the next one on first sight. */
  static int senderId(Map<String, Integer> ids, byte[] sender) {
    String hex = StringUtils.toHexString(sender);
    Integer id = ids.get(hex);
    if (id == null) {
      // The next id is the map's size, so ids run 0, 1, 2 in order of first sight, which
      // keepWithinGroupBounds needs for its array sizes.
      id = ids.size();
      ids.put(hex, id);
    }
    return id;
  }

  private final Map<String, ArrayDeque<GroupTrPost>> postCache = new ConcurrentHashMap<>();
  private final Map<String, TreeMap<Long, List<BufferedPost>>> futureBuffer =
      new ConcurrentHashMap<>();
  /** Groups whose older history has been loaded into the cache. */
  private final Set<String> historyLoaded = ConcurrentHashMap.newKeySet();

  private final Map<String, Remembered> summaries = new ConcurrentHashMap<>();

  /** Guards {@link #summaryGeneration}. */
  private final Object summaryLock = new Object();

  private long summaryGeneration;
  private final Function<String, ReentrantLock> groupLocks;

  /**
   * @param groupLocks supplies each group's lock
   */
  GroupTrPostCache(Function<String, ReentrantLock> groupLocks) {
    this.groupLocks = groupLocks;
  }

  /**
   * Appends a local post to a group's window and re-applies the bounds.
   *
   * @param groupId the group
   * @param post the local post
   */
  void addLocal(String groupId, GroupTrPost post) {
    // A new post makes the remembered summary, and any being built, stale.
    dropSummaryOfThisGroup(groupId);
    ArrayDeque<GroupTrPost> cache = queueFor(groupId);
    synchronized (cache) {
      cache.addLast(post);
      capCache(cache);
    }
    // The total bound runs after the window's lock is released, because capTotal locks other
    // windows and group locks.
    capTotal(groupId);
  }

  /**
   * Buffers a post under its epoch until it is released, re-applying the buffer bounds.
   *
   * @param groupId the group
   * @param post the buffered post
   */
  void buffer(String groupId, BufferedPost post) {
    TreeMap<Long, List<BufferedPost>> group = futureBuffer.computeIfAbsent(groupId, key -> new TreeMap<>());
    synchronized (group) {
      group.computeIfAbsent(post.post.getEpoch(), key -> new ArrayList<>()).add(post);
      capBuffer(group, post.post.getSenderPubKey());
    }
    // Called with no buffer lock held, since capBufferTotal locks every buffer in turn.
    capBufferTotal();
  }

  /**
   * Keeps the windows under their total byte bound, dropping the remote posts of whichever
   * other group holds the most remote bytes and clearing its loaded-history flag, until the
   * bound holds. Groups whose lock is busy are skipped.
   *
   * @param groupId the group just added to, exempt from eviction
   */
  void capTotal(String groupId) {
    long total = 0;
    for (ArrayDeque<GroupTrPost> cache : postCache.values()) {
      synchronized (cache) {
        total += cachedBytes(cache, false);
      }
    }
    Set<String> evicted = new HashSet<>();
    evicted.add(groupId);
    while (total > MAX_CACHED_BYTES_TOTAL) {
      String largest = null;
      long largestBytes = 0L;
      for (Map.Entry<String, ArrayDeque<GroupTrPost>> entry : postCache.entrySet()) {
        // The group just added to and every group already tried are skipped, so each group is
        // visited at most once and the loop ends.
        if (evicted.contains(entry.getKey())) continue;
        long bytes;
        synchronized (entry.getValue()) {
          bytes = cachedBytes(entry.getValue(), true);
        }
        if (largest == null || bytes > largestBytes) {
          largest = entry.getKey();
          largestBytes = bytes;
        }
      }
      if (largest == null) break;
      evicted.add(largest);
      ReentrantLock lock = groupLocks.apply(largest);
      // A group whose lock is busy is skipped instead of waited on, so the total can stay over the
      // bound when every candidate is busy.
      if (!lock.tryLock()) continue;
      try {
        ArrayDeque<GroupTrPost> cache = postCache.get(largest);
        if (cache != null) {
          synchronized (cache) {
            // Only the remote bytes are subtracted, because local posts stay; the running total is
            // not recounted.
            total -= cachedBytes(cache, true);
            cache.removeIf(post -> !post.isLocal());
          }
          // Once its remote posts are gone, the group's older history is no longer in the cache
          // and must be loaded again.
          historyLoaded.remove(largest);
        }
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Appends a remote post to a group's window unless an identical one is already there, and
   * re-applies the bounds.
   *
   * @param groupId the group
   * @param post the remote post
   */
  void deliver(String groupId, GroupTrPost post) {
    dropSummaryOfThisGroup(groupId);
    ArrayDeque<GroupTrPost> cache = queueFor(groupId);
    synchronized (cache) {
      for (GroupTrPost prior : cache) {
        // An identical post is dropped without touching the window, but the summary was already
        // removed above.
        if (isSamePost(prior, post)) return;
      }
      cache.addLast(post);
      capCache(cache);
    }
    capTotal(groupId);
  }

  /** Drops everything cached for a group. */
  void forget(String groupId) {
    postCache.remove(groupId);
    futureBuffer.remove(groupId);
    historyLoaded.remove(groupId);
    forgetSummary(groupId);
  }

  /** Empties every cached summary, raced against concurrent remembers through the generation. */
  void forgetAllSummaries() {
    synchronized (summaryLock) {
      // The generation is raised under the same lock as remember, so a summary built before this
      // clear is turned away.
      summaryGeneration++;
      summaries.clear();
    }
  }

  /**
   * Clears a group's loaded-history flag and forgets its summary.
   *
   * @param groupId the group whose history drops
   */
  void forgetHistory(String groupId) {
    historyLoaded.remove(groupId);
    forgetSummary(groupId);
  }

  /** Forgets one group's summary. */
  void forgetSummary(String groupId) {
    synchronized (summaryLock) {
      summaryGeneration++;
      summaries.remove(groupId);
    }
  }

  /**
   * Whether a group's older history is marked as loaded.
   *
   * @param groupId the group to check
   * @return whether the history is loaded
   */
  boolean isHistoryLoaded(String groupId) {
    return historyLoaded.contains(groupId);
  }

  /**
   * Marks a group's older history as loaded into the cache.
   *
   * @param groupId the group whose history loaded
   */
  void markHistoryLoaded(String groupId) {
    historyLoaded.add(groupId);
  }

  /** Drops the posts expired at the given time from the windows and the buffers. */
  void purgeExpired(long now) {
    for (ArrayDeque<GroupTrPost> cache : postCache.values()) {
      synchronized (cache) {
        cache.removeIf(post -> post.isExpiredAt(now));
      }
    }
    for (TreeMap<Long, List<BufferedPost>> group : futureBuffer.values()) {
      synchronized (group) {
        Iterator<Map.Entry<Long, List<BufferedPost>>> epochs = group.entrySet().iterator();
        while (epochs.hasNext()) {
          List<BufferedPost> epoch = epochs.next().getValue();
          epoch.removeIf(buffered -> buffered.post.isExpiredAt(now));
          if (epoch.isEmpty()) epochs.remove();
        }
      }
    }
  }

  /**
   * Reads a group's window as a live view; iteration synchronizes on it.
   *
   * @param groupId the group
   * @return the live window, or null
   */
  ArrayDeque<GroupTrPost> queue(String groupId) {
    return postCache.get(groupId);
  }

  /**
   * Obtains a group's window, creating it.
   *
   * @param groupId the group
   * @return the window
   */
  ArrayDeque<GroupTrPost> queueFor(String groupId) {
    return postCache.computeIfAbsent(groupId, key -> new ArrayDeque<>());
  }

  /**
   * Removes and returns the buffered posts at or below an epoch.
   *
   * @param groupId the group
   * @param epoch the highest released epoch
   * @return the released posts
   */
  List<BufferedPost> release(String groupId, long epoch) {
    TreeMap<Long, List<BufferedPost>> group = futureBuffer.get(groupId);
    if (group == null) return Collections.emptyList();
    List<BufferedPost> released = new ArrayList<>();
    synchronized (group) {
      Iterator<Map.Entry<Long, List<BufferedPost>>> epochs =
          group.entrySet().iterator();
      while (epochs.hasNext()) {
        Map.Entry<Long, List<BufferedPost>> entry = epochs.next();
        // The TreeMap iterates epochs in ascending order, so the first epoch above the limit ends
        // the walk.
        if (entry.getKey() > epoch) break;
        released.addAll(entry.getValue());
        epochs.remove();
      }
      // Only this emptied buffer is removed, not a new one buffered after a forget. The lock held
      // here is only this group's buffer.
      if (group.isEmpty()) futureBuffer.remove(groupId, group);
    }
    return released;
  }

  /**
   * Remembers a summary, turning it away if a forget bumped the generation since it was
   * captured.
   *
   * @param groupId the group
   * @param summary the summary
   * @param members the members string stored with it
   * @param generation the generation captured before the summary was built
   * @return whether the summary was remembered
   */
  boolean remember(String groupId, GroupTrPostSummary summary, String members, long generation) {
    synchronized (summaryLock) {
      // A forget since the capture changes the generation, so a summary that may be stale is not
      // stored.
      if (generation != summaryGeneration) return false;
      summaries.put(groupId, new Remembered(summary, members));
      return true;
    }
  }

  /**
   * Reads the remembered summary.
   *
   * @param groupId the group
   * @return the remembered summary, or null
   */
  Remembered remembered(String groupId) {
    return summaries.get(groupId);
  }

  /**
   * Removes the buffered posts whose identity is in the given set, limited to one sender if
   * one is given.
   *
   * @param groupId the group
   * @param hexIds the identities, as hex
   * @param sender the sender, or null for any
   * @return the removed posts
   */
  List<BufferedPost> removeBuffered(String groupId, Set<String> hexIds, byte[] sender) {
    List<BufferedPost> removed = new ArrayList<>();
    TreeMap<Long, List<BufferedPost>> group = futureBuffer.get(groupId);
    if (group == null) return removed;
    synchronized (group) {
      Iterator<Map.Entry<Long, List<BufferedPost>>> epochs =
          group.entrySet().iterator();
      while (epochs.hasNext()) {
        List<BufferedPost> epoch = epochs.next().getValue();
        Iterator<BufferedPost> posts = epoch.iterator();
        while (posts.hasNext()) {
          BufferedPost buffered = posts.next();
          if (hexIds.contains(StringUtils.toHexString(buffered.identity))
              && (sender == null || Arrays.equals(buffered.post.getSenderPubKey(), sender))) {
            removed.add(buffered);
            posts.remove();
          }
        }
        if (epoch.isEmpty()) epochs.remove();
      }
      // The conditional remove keeps a replacement buffer that another thread created for the
      // group.
      if (group.isEmpty()) futureBuffer.remove(groupId, group);
    }
    return removed;
  }

  /**
   * Removes the cached posts whose id is in the given set, limited to one sender if one is
   * given, and forgets the group's summary.
   *
   * @param groupId the group
   * @param hexIds the post ids, as hex
   * @param sender the sender, or null for any
   * @return each removed post id, as hex, and its sender's pubkey
   */
  Map<String, byte[]> removePosts(String groupId, Set<String> hexIds, byte[] sender) {
    // The summary is forgotten first, even when nothing ends up being removed.
    forgetSummary(groupId);
    Map<String, byte[]> removed = new HashMap<>();
    ArrayDeque<GroupTrPost> cache = postCache.get(groupId);
    if (cache == null) return removed;
    synchronized (cache) {
      Iterator<GroupTrPost> posts = cache.iterator();
      while (posts.hasNext()) {
        GroupTrPost post = posts.next();
        byte[] id = post.getPostId();
        // A post without an id can never match, so it is skipped.
        if (id != null
            && hexIds.contains(StringUtils.toHexString(id))
            && (sender == null || Arrays.equals(post.getSenderPubKey(), sender))) {
          removed.put(StringUtils.toHexString(id), post.getSenderPubKey());
          posts.remove();
        }
      }
    }
    return removed;
  }

  /**
   * Reads the current summary generation, the token captured before building a summary.
   *
   * @return the generation
   */
  long summaryGeneration() {
    synchronized (summaryLock) {
      return summaryGeneration;
    }
  }
}
