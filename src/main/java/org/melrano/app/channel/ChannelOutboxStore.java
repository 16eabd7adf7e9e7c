/*
 * Keeps a per-channel outbox of at most MAX_ENTRIES queued items. Each channel's list is stored as
 * one Base64 binary value under key "q" in a settings namespace built from the channel id, and is
 * cached in memory. Entry is immutable, so most mutators load the list, build a new list of
 * changed copies and pass it to write, which persists it (or deletes the namespace when the list
 * is empty) and refreshes the cache. An entry moves between waiting (notSentAtMs == 0) and
 * not-sent through failures, aging, access denial and retries. Callers hold the instance lock
 * around load, change and write.
 */
package org.melrano.app.channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melrano.app.api.channel.ChannelQueuedItem;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;

final class ChannelOutboxStore {

	/**
	 * add refuses a new entry once the aged list has this many entries, and decode returns an
	 * empty list for a stored count above it.
	 */
	static final int MAX_ENTRIES = 50;

	/**
	 * fail demotes an entry when its failure count after the increment reaches this, which happens
	 * on the sixth failure.
	 */
	static final int MAX_TRIES = 6;

	/**
	 * During aging, a waiting entry queued this long ago (7 days) is marked not-sent with reason
	 * EXPIRED.
	 */
	static final long MAX_WAIT_MS = 7L * 24 * 60 * 60 * 1000;

	/**
	 * A not-sent entry is dropped during aging once this long has passed since it was marked.
	 */
	static final long KEEP_NOT_SENT_MS = 7L * 24 * 60 * 60 * 1000;

	static final long RETRY_BASE_MS = 60_000;

	static final long MAX_DEFER_MS = 60 * 60 * 1000;

	static final long RETRY_MAX_MS = 30 * 60 * 1000;

	/**
	 * decode skips any entry whose text is longer than this many chars.
	 */
	private static final int MAX_TEXT_CHARS = 8 * 1024;

	/**
	 * encode always writes this format; decode also reads FORMAT_2, which has no target expiry or
	 * access mark, and FORMAT_1, which also lacks failures, next try time and reason.
	 */
	private static final int FORMAT = 3;

	private static final int FORMAT_2 = 2;

	private static final int FORMAT_1 = 1;

	private static final String KEY = "q";

	static final String NS_PREFIX = "zerion-channels-outbox:";

	/**
	 * Immutable snapshot of one queued item, where each marked/with method returns a copy with a
	 * few fields changed; notSentAtMs > 0 is the only not-sent flag.
	 */
	static final class Entry {

		final long id;
		final ChannelQueuedItem.Kind kind;
		final long postSeq;
		final String text;
		final long ttlSeconds;
		final boolean commentsOn;
		final long afterSeq;
		final long queuedAtMs;
		final long notSentAtMs;
		final boolean tried;
		final int failures;
		final long nextTryAtMs;
		final ChannelQueuedItem.Reason reason;
		final long targetExpiresAtMs;
		final String accessMark;

		/**
		 * Used for new entries: zero failures, no scheduled retry, no target expiry and an empty
		 * mark, with reason REFUSED only when notSentAtMs already marks it not-sent.
		 */
		Entry(long id, ChannelQueuedItem.Kind kind, long postSeq, String text,
				long ttlSeconds, boolean commentsOn, long afterSeq, long queuedAtMs,
				long notSentAtMs, boolean tried) {
			this(id, kind, postSeq, text, ttlSeconds, commentsOn, afterSeq, queuedAtMs,
					notSentAtMs, tried, 0, 0, notSentAtMs > 0 ? ChannelQueuedItem.Reason.REFUSED
							: ChannelQueuedItem.Reason.NONE, 0, "");
		}

		private Entry(long id, ChannelQueuedItem.Kind kind, long postSeq, String text,
				long ttlSeconds, boolean commentsOn, long afterSeq, long queuedAtMs,
				long notSentAtMs, boolean tried, int failures, long nextTryAtMs,
				ChannelQueuedItem.Reason reason, long targetExpiresAtMs, String accessMark) {
			this.id = id;
			this.kind = kind;
			this.postSeq = postSeq;
			this.text = text;
			this.ttlSeconds = ttlSeconds;
			this.commentsOn = commentsOn;
			this.afterSeq = afterSeq;
			this.queuedAtMs = queuedAtMs;
			this.notSentAtMs = notSentAtMs;
			this.tried = tried;
			this.failures = failures;
			this.nextTryAtMs = nextTryAtMs;
			this.reason = reason;
			this.targetExpiresAtMs = targetExpiresAtMs;
			this.accessMark = accessMark;
		}

		boolean notSent() {
			return notSentAtMs > 0;
		}

		Entry markedNotSent(long nowMs, ChannelQueuedItem.Reason reason) {
			return markedNotSent(nowMs, reason, accessMark);
		}

		Entry markedNotSent(long nowMs, ChannelQueuedItem.Reason reason, String accessMark) {
			// Math.max(1, nowMs) keeps notSentAtMs positive, so notSent() holds even when nowMs is
			// 0; the pending retry time is cleared.
			return new Entry(id, kind, postSeq, text, ttlSeconds, commentsOn, afterSeq,
					queuedAtMs, Math.max(1, nowMs), tried, failures, 0, reason,
					targetExpiresAtMs, accessMark);
		}

		Entry markedTried() {
			return new Entry(id, kind, postSeq, text, ttlSeconds, commentsOn, afterSeq,
					queuedAtMs, notSentAtMs, true, failures, nextTryAtMs, reason,
					targetExpiresAtMs, accessMark);
		}

		/**
		 * Starts over: queuedAtMs is set to now so aging counts from here, and failures, retry
		 * time, reason and mark are cleared.
		 */
		Entry waitingFrom(long nowMs) {
			return new Entry(id, kind, postSeq, text, ttlSeconds, commentsOn, afterSeq,
					nowMs, 0, tried, 0, 0, ChannelQueuedItem.Reason.NONE,
					targetExpiresAtMs, "");
		}

		Entry failedAt(long nowMs, boolean sent) {
			// Backoff doubles per earlier failure and is capped at RETRY_MAX_MS: failures 0 gives
			// 60 s, 3 gives 480 s, and 5 gives 1920 s, which is capped to 30 min.
			long backoff = Math.min(RETRY_MAX_MS, RETRY_BASE_MS << Math.min(20, failures));
			return new Entry(id, kind, postSeq, text, ttlSeconds, commentsOn, afterSeq,
					queuedAtMs, notSentAtMs, tried || sent, failures + 1, nowMs + backoff,
					reason, targetExpiresAtMs, accessMark);
		}

		Entry deferredUntil(long nextTryAtMs) {
			return new Entry(id, kind, postSeq, text, ttlSeconds, commentsOn, afterSeq,
					queuedAtMs, notSentAtMs, tried, failures, nextTryAtMs, reason,
					targetExpiresAtMs, accessMark);
		}

		Entry withTargetExpiry(long expiresAtMs) {
			return new Entry(id, kind, postSeq, text, ttlSeconds, commentsOn, afterSeq,
					queuedAtMs, notSentAtMs, tried, failures, nextTryAtMs, reason,
					expiresAtMs, accessMark);
		}

		Entry withAfterSeq(long afterSeq) {
			return new Entry(id, kind, postSeq, text, ttlSeconds, commentsOn, afterSeq,
					queuedAtMs, notSentAtMs, tried, failures, nextTryAtMs, reason,
					targetExpiresAtMs, accessMark);
		}

		/**
		 * Unlike waitingFrom, this keeps queuedAtMs, so aging still measures from the original
		 * queue time.
		 */
		Entry waitingAgain() {
			return new Entry(id, kind, postSeq, text, ttlSeconds, commentsOn, afterSeq,
					queuedAtMs, 0, tried, 0, 0, ChannelQueuedItem.Reason.NONE,
					targetExpiresAtMs, "");
		}

		boolean deniedAccess() {
			return notSent() && reason == ChannelQueuedItem.Reason.NO_ACCESS;
		}

		/**
		 * A reason is reported only for not-sent entries.
		 */
		ChannelQueuedItem toItem() {
			boolean notSent = notSent();
			return new ChannelQueuedItem(id, kind, postSeq, text, commentsOn, queuedAtMs, notSent,
					notSent ? reason : ChannelQueuedItem.Reason.NONE, ttlSeconds);
		}
	}

	private final SettingsManager settings;
	/**
	 * Cache keyed by hex channel id that holds unmodifiable lists, so lists returned by load
	 * cannot be changed in place.
	 */
	private final Map<String, List<Entry>> held = new HashMap<String, List<Entry>>();

	ChannelOutboxStore(SettingsManager settings) {
		this.settings = settings;
	}

	static String namespace(byte[] channelId) {
		return NS_PREFIX + ChannelStore.hex(channelId);
	}

	synchronized List<Entry> list(byte[] channelId) {
		// A copy is returned so the caller can modify it without touching the cache.
		return new ArrayList<Entry>(load(channelId));
	}

	synchronized boolean holds(byte[] channelId, long entryId) {
		return get(channelId, entryId) != null;
	}

	Entry get(byte[] channelId, long entryId) {
		synchronized (this) {
			for (Entry entry : load(channelId))
				if (entry.id == entryId)
					return entry;
		}
		return null;
	}

	boolean hasDeniedAccess(byte[] channelId) {
		synchronized (this) {
			for (Entry entry : load(channelId))
				if (entry.deniedAccess())
					return true;
		}
		return false;
	}

	boolean hasWaiting(byte[] channelId) {
		synchronized (this) {
			for (Entry entry : load(channelId))
				if (!entry.notSent())
					return true;
		}
		return false;
	}

	/**
	 * Nothing is written when the id is absent or the entry is already marked tried.
	 */
	synchronized void markTried(byte[] channelId, long entryId) throws DbException {
		change(channelId, entryId, new Change() {
			public Entry apply(Entry entry) {
				return entry.tried ? null : entry.markedTried();
			}
		});
	}

	/**
	 * Returns false when the id is absent or the entry is already not sent, so the first timestamp
	 * and reason are kept.
	 */
	synchronized boolean markNotSent(byte[] channelId, long entryId, final long nowMs,
			final ChannelQueuedItem.Reason reason) throws DbException {
		return change(channelId, entryId, new Change() {
			public Entry apply(Entry entry) {
				return entry.notSent() ? null : entry.markedNotSent(nowMs, reason);
			}
		});
	}

	/**
	 * Marks every waiting entry whose id is not in skip as not-sent with the given reason and
	 * mark, and writes once, only when something changed.
	 */
	synchronized boolean markWaitingNotSent(byte[] channelId, long nowMs,
			ChannelQueuedItem.Reason reason, String accessMark, Set<Long> skip)
					throws DbException {
		List<Entry> current = load(channelId);
		List<Entry> updated = new ArrayList<Entry>(current.size());
		boolean changed = false;

		for (Entry entry : current)
			if (entry.notSent() || skip.contains(entry.id))
				updated.add(entry);
			else {
				updated.add(entry.markedNotSent(nowMs, reason, accessMark));
				changed = true;
			}

		if (changed)
			write(channelId, updated);
		return changed;
	}

	// Entries denied without a mark just adopt the new one; entries denied
	// under a different mark go back to waiting.
	synchronized boolean reviveAccess(byte[] channelId, String mark) throws DbException {
		List<Entry> current = load(channelId);
		List<Entry> updated = new ArrayList<Entry>(current.size());
		boolean changed = false;
		boolean revived = false;

		for (Entry entry : current)
			if (!entry.deniedAccess() || entry.accessMark.equals(mark))
				updated.add(entry);
			else if (entry.accessMark.isEmpty()) {
				updated.add(entry.markedNotSent(entry.notSentAtMs, entry.reason, mark));
				changed = true;
			} else {
				updated.add(entry.waitingAgain());
				revived = true;
			}

		if (changed || revived)
			write(channelId, updated);
		// Returns true only when some entry went back to waiting; adopting a mark is saved but
		// reported as false.
		return revived;
	}

	synchronized boolean fail(byte[] channelId, long entryId, final long nowMs,
			final boolean tried) throws DbException {
		// A one-element array lets the anonymous Change report the demotion back to this method.
		final boolean[] demoted = { false };
		change(channelId, entryId, new Change() {
			public Entry apply(Entry entry) {
				if (entry.notSent())
					return null;
				Entry failed = entry.failedAt(nowMs, tried);
				// After the increment, failure counts 1 to 5 keep retrying; the sixth failure
				// marks the entry not-sent with TOO_MANY_TRIES, which also clears nextTryAtMs.
				if (failed.failures < MAX_TRIES)
					return failed;
				demoted[0] = true;
				return failed.markedNotSent(nowMs, ChannelQueuedItem.Reason.TOO_MANY_TRIES);
			}
		});
		return demoted[0];
	}

	boolean add(byte[] channelId, Entry entry, long nowMs) throws DbException {
		synchronized (this) {
			List<Entry> current = load(channelId);
			List<Entry> aged = aged(current, nowMs);
			// Aging runs first so expired and old entries free room; when the list is still full
			// nothing is added, but a changed aging result is saved anyway.
			if (aged.size() >= MAX_ENTRIES) {
				if (!sameEntries(current, aged))
					write(channelId, aged);
				return false;
			}
			// New entries go to the end, so list order is queue order, which raiseAfterSeq relies
			// on.
			aged.add(entry);
			write(channelId, aged);
			return true;
		}
	}

	boolean age(byte[] channelId, long nowMs) throws DbException {
		synchronized (this) {
			List<Entry> current = load(channelId);
			List<Entry> aged = aged(current, nowMs);
			if (sameEntries(current, aged))
				return false;
			write(channelId, aged);
			return true;
		}
	}

	private static List<Entry> aged(List<Entry> in, long nowMs) {
		List<Entry> out = new ArrayList<Entry>(in.size());
		// With now minus notSentAtMs under 7 days a not-sent entry is kept, otherwise it is
		// dropped; a waiting entry queued exactly 7 days ago expires because the test is >=.
		for (Entry entry : in)
			if (entry.notSent()) {
				if (nowMs - entry.notSentAtMs < KEEP_NOT_SENT_MS)
					out.add(entry);
			} else if (nowMs - entry.queuedAtMs >= MAX_WAIT_MS)
				out.add(entry.markedNotSent(nowMs, ChannelQueuedItem.Reason.EXPIRED));
			else
				out.add(entry);
		return out;
	}

	/**
	 * Comparing only ids and notSentAtMs is enough because aged only drops entries or sets
	 * notSentAtMs.
	 */
	private static boolean sameEntries(List<Entry> a, List<Entry> b) {
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
			if (a.get(i).id != b.get(i).id
					|| a.get(i).notSentAtMs != b.get(i).notSentAtMs)
				return false;
		return true;
	}

	synchronized void defer(byte[] channelId, final long entryId, final long untilMs)
			throws DbException {
		change(channelId, entryId, new Change() {
			public Entry apply(Entry entry) {
				// Returning null skips the write when the entry is already deferred to the same
				// time.
				return entry.nextTryAtMs == untilMs ? null : entry.deferredUntil(untilMs);
			}
		});
	}

	synchronized boolean remove(byte[] channelId, long entryId) throws DbException {
		List<Entry> current = load(channelId);
		List<Entry> updated = new ArrayList<Entry>(current.size());
		for (Entry entry : current)
			if (entry.id != entryId)
				updated.add(entry);
		// Equal sizes mean nothing matched, so nothing is written.
		if (updated.size() == current.size())
			return false;
		write(channelId, updated);
		return true;
	}

	synchronized boolean removeLike(byte[] channelId, ChannelQueuedItem.Kind kind, long postSeq)
			throws DbException {
		List<Entry> current = load(channelId);
		List<Entry> updated = new ArrayList<Entry>(current.size());
		for (Entry entry : current)
			if (entry.kind != kind || entry.postSeq != postSeq)
				updated.add(entry);
		if (updated.size() == current.size())
			return false;
		write(channelId, updated);
		return true;
	}

	boolean retry(byte[] channelId, long entryId, long nowMs) throws DbException {
		synchronized (this) {
			List<Entry> current = load(channelId);
			List<Entry> updated = new ArrayList<Entry>(current.size());
			Entry reset = null;
			for (Entry entry : current)
				if (entry.id == entryId && entry.notSent())
					reset = entry.waitingFrom(nowMs);
				else
					updated.add(entry);
			if (reset == null)
				return false;
			updated.add(reset);
			write(channelId, updated);
			return true;
		}
	}

	void raiseAfterSeq(byte[] channelId, long newerThanId, long afterSeq) throws DbException {
		synchronized (this) {
			List<Entry> current = load(channelId);
			List<Entry> updated = new ArrayList<Entry>(current.size());
			boolean changed = false;
			boolean newer = false;
			// Only POST entries that come after the entry with newerThanId in list order are
			// raised, and only upward; that entry itself is unchanged because newer is set after
			// its check, and an absent id changes nothing.
			for (Entry entry : current) {
				if (newer && entry.kind == ChannelQueuedItem.Kind.POST
						&& entry.afterSeq < afterSeq) {
					updated.add(entry.withAfterSeq(afterSeq));
					changed = true;
				} else
					updated.add(entry);
				if (entry.id == newerThanId)
					newer = true;
			}
			if (changed)
				write(channelId, updated);
		}
	}

	synchronized boolean takeOver(byte[] channelId, Entry entry) throws DbException {
		List<Entry> current = load(channelId);
		List<Entry> updated = new ArrayList<Entry>(current.size());
		boolean replaced = false;
		// The first waiting entry with the same kind and postSeq is replaced in place and every
		// other match, not-sent ones included, is dropped; with no waiting match this returns
		// false and leaves the list as is.
		for (Entry existing : current)
			if (existing.kind == entry.kind && existing.postSeq == entry.postSeq) {
				if (!replaced && !existing.notSent()) {
					updated.add(entry);
					replaced = true;
				}
			} else
				updated.add(existing);
		if (!replaced)
			return false;
		write(channelId, updated);
		return true;
	}

	synchronized void removeAll(byte[] channelId) {
		held.remove(ChannelStore.hex(channelId));
		settings.deleteNamespaces(Collections.singletonList(namespace(channelId)));
	}

	private List<Entry> load(byte[] channelId) {
		String key = ChannelStore.hex(channelId);
		List<Entry> cached = held.get(key);
		if (cached != null)
			return cached;
		// A missing or empty stored value is read as an empty outbox.
		String raw = settings.getSettings(namespace(channelId)).get(KEY);
		List<Entry> entries = Collections.unmodifiableList(
				raw == null || raw.isEmpty() ? new ArrayList<Entry>() : decode(raw));
		held.put(key, entries);
		return entries;
	}

	private void write(byte[] channelId, List<Entry> entries) throws DbException {
		String key = ChannelStore.hex(channelId);
		// The cache entry is cleared before persisting, so if persisting throws, the next load
		// rereads the stored value.
		held.remove(key);
		if (entries.isEmpty())
			settings.deleteNamespaces(Collections.singletonList(namespace(channelId)));
		else {
			Settings values = new Settings();
			values.put(KEY, encode(entries));
			settings.mergeSettings(values, namespace(channelId));
		}
		// Caches a copy, so later changes to the caller's list do not reach the cache.
		held.put(key, Collections.unmodifiableList(new ArrayList<Entry>(entries)));
	}

	private interface Change {
		Entry apply(Entry entry);
	}

	private boolean change(byte[] channelId, long entryId, Change change) throws DbException {
		List<Entry> current = load(channelId);
		List<Entry> updated = new ArrayList<Entry>(current.size());
		boolean changed = false;
		for (Entry entry : current) {
			// Only the entry with entryId is passed to apply, and a null result leaves it
			// unchanged.
			Entry replacement = entry.id == entryId ? change.apply(entry) : null;
			if (replacement != null) {
				updated.add(replacement);
				changed = true;
			} else
				updated.add(entry);
		}
		if (!changed)
			return false;
		write(channelId, updated);
		return true;
	}

	private static String encode(List<Entry> entries) throws DbException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: format byte, entry count, then each entry's fields in the order decode reads
			// them; writeUTF throws for a string over 65535 encoded bytes, which surfaces as
			// DbException.
			out.writeByte(FORMAT);
			out.writeInt(entries.size());
			for (Entry entry : entries) {
				out.writeLong(entry.id);
				out.writeUTF(entry.kind.name());
				out.writeLong(entry.postSeq);
				out.writeUTF(entry.text);
				out.writeLong(entry.ttlSeconds);
				out.writeBoolean(entry.commentsOn);
				out.writeLong(entry.afterSeq);
				out.writeLong(entry.queuedAtMs);
				out.writeLong(entry.notSentAtMs);
				out.writeBoolean(entry.tried);
				out.writeInt(entry.failures);
				out.writeLong(entry.nextTryAtMs);
				out.writeUTF(entry.reason.name());
				out.writeLong(entry.targetExpiresAtMs);
				out.writeUTF(entry.accessMark);
			}
			out.flush();
		} catch (IOException e) {
			throw new DbException(e);
		}
		// Output is unpadded, which the standard Base64 decoder in decode accepts.
		return Base64.getEncoder().withoutPadding().encodeToString(bytes.toByteArray());
	}

	private static List<Entry> decode(String raw) {
		List<Entry> entries = new ArrayList<Entry>();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					Base64.getDecoder().decode(raw)));
			int format = in.readByte();
			// An unknown format byte yields an empty list.
			if (format != FORMAT && format != FORMAT_2 && format != FORMAT_1)
				return entries;
			int count = in.readInt();
			if (count < 0 || count > MAX_ENTRIES)
				return entries;
			for (int i = 0; i < count; i++) {
				long id = in.readLong();
				ChannelQueuedItem.Kind kind = kindOf(in.readUTF());
				long postSeq = in.readLong();
				String text = in.readUTF();
				long ttlSeconds = in.readLong();
				boolean commentsOn = in.readBoolean();
				long afterSeq = in.readLong();
				long queuedAtMs = in.readLong();
				long notSentAtMs = in.readLong();
				boolean tried = in.readBoolean();
				int failures = 0;
				long nextTryAtMs = 0;
				// Default for formats without a stored reason, following the same rule as the
				// package-visible constructor.
				ChannelQueuedItem.Reason reason = notSentAtMs > 0
						? ChannelQueuedItem.Reason.REFUSED : ChannelQueuedItem.Reason.NONE;
				long targetExpiresAtMs = 0;
				String accessMark = "";
				if (format >= FORMAT_2) {
					failures = in.readInt();
					nextTryAtMs = in.readLong();
					// An unknown reason name keeps the default.
					ChannelQueuedItem.Reason parsed = reasonOf(in.readUTF());
					if (parsed != null)
						reason = parsed;
				}
				if (format >= FORMAT) {
					targetExpiresAtMs = in.readLong();
					accessMark = in.readUTF();
				}
				// An entry that fails these checks is skipped only after all its fields are read,
				// so later entries stay aligned.
				if (kind != null && text.length() <= MAX_TEXT_CHARS && failures >= 0)
					entries.add(new Entry(id, kind, postSeq, text, ttlSeconds, commentsOn,
							afterSeq, queuedAtMs, notSentAtMs, tried, failures, nextTryAtMs,
							reason, targetExpiresAtMs, accessMark));
			}
		} catch (IOException | IllegalArgumentException e) {
			// Truncated data or invalid Base64 discards the whole list.
			entries = new ArrayList<Entry>();
		}
		return entries;
	}

	/**
	 * Returns null for an unknown name so decode can skip that entry.
	 */
	private static ChannelQueuedItem.Kind kindOf(String name) {
		try {
			return ChannelQueuedItem.Kind.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static ChannelQueuedItem.Reason reasonOf(String name) {
		try {
			return ChannelQueuedItem.Reason.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
