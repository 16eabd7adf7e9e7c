package org.melrano.app.channel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.melrano.app.api.channel.ChannelSyncStatus;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;

/**
 * Persists the daemon's coarse Bridge-reachability signal per channel plus durable deleted
 * notices, both backed by the settings manager.
 *
 * <ul>
 *   <li><b>{@code zerion-channels-sync-status}</b> (channel id &rarr; {@link Record}) — when the
 *       daemon last reached the Bridge for that channel, used for the "unknown vs stalled" split
 *       and for dormancy detection. On-disk shape is {@code lastOkMs,sinceMs,failedFlag} where
 *       {@code -1} means "never" for the timestamp slots. {@link Record#dormantAt()} is
 *       {@code lastOkMs + }{@value #DORMANT_AFTER_MS}{@code ms} (90 days), falling back to
 *       {@code sinceMs} when the channel has never been reached.
 *   <li><b>{@code zerion-channels-deleted-notices}</b> (under {@value #DELETED_KEY}) — the
 *       per-device list of deleted-channel notices. Stored as {@code base64(name).dayIndex} tokens
 *       (day index = {@code ms / 86400000}); the day index lets {@link #DELETED_NOTICE_DAYS}
 *       pruning age entries. Bounded to {@link #MAX_DELETED_NOTICES} entries&mdash;oldest pruned
 *       first.
 * </ul>
 *
 * <p>Thread-safety: the deleted-notice read-modify-write paths run under an internal lock. The
 * sync-status map takes no lock.
 */
class ChannelSyncStatusStore {
    /** Durable-notice retention window: notices older than this many days are pruned on read. */
    static final long DELETED_NOTICE_DAYS = 30;

    /** Cap on retained durable notices (oldest pruned first). */
    static final int MAX_DELETED_NOTICES = 32;

    /**
     * A channel whose last Bridge contact is at least this many milliseconds in the past (90 days)
     * is <em>dormant</em>.
     */
    static final long DORMANT_AFTER_MS = 90L * 24 * 3600 * 1000L;

    private static final long DAY_MS = 86_400_000L;

    private static final long MINUTE_MS = 60_000L;

    static final String NS = "zerion-channels-sync-status";

    static final String NS_DELETED = "zerion-channels-deleted-notices";

    private static final String DELETED_KEY = "names";

    private static final String NAME_PREFIX = "n";

    private static final char DAY_SEPARATOR = '.';

    private final SettingsManager settingsManager;

    private final Object deletedLock = new Object();

    ChannelSyncStatusStore(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    /** Add a durable notice for {@code channelName} first observed as deleted at {@code nowMs}. */
    void addDeletedNotice(String channelName, long nowMs) {
        synchronized (deletedLock) {
            // readDeleted does not prune by age, so expired entries may be written back here until
            // the next keptNotices call.
            List<Notice> notices = readDeleted(nowMs);
            // Removing any earlier notice with the same name before appending moves a repeated
            // deletion to the newest slot, so each name appears at most once.
            removeNamed(notices, channelName);
            notices.add(new Notice(channelName, nowMs / DAY_MS));
            // Capping after the append means a new notice always survives and the 33rd entry
            // pushes out the oldest.
            while (notices.size() > MAX_DELETED_NOTICES) {
                // New notices are appended, so the head is the oldest entry.
                notices.remove(0);
            }
            writeDeleted(notices);
        }
    }

    /** Names of the retained deleted-channel notices, excluding expired entries. */
    List<String> deletedNotices(long nowMs) {
        synchronized (deletedLock) {
            List<Notice> notices = keptNotices(nowMs);
            List<String> names = new ArrayList<>(notices.size());
            for (Notice notice : notices) {
                names.add(notice.name);
            }
            return names;
        }
    }

    /** Remove the durable deleted notice for {@code channelName}, if present. */
    void dismissDeletedNotice(String channelName, long nowMs) {
        synchronized (deletedLock) {
            List<Notice> notices = readDeleted(nowMs);
            // Write only when something was removed, leaving the stored value untouched otherwise.
            if (removeNamed(notices, channelName)) {
                writeDeleted(notices);
            }
        }
    }

    /**
     * The instant this channel becomes dormant ({@link Record#dormantAt()}), or
     * {@link Long#MAX_VALUE} if no status record exists for it.
     */
    long dormantAt(byte[] channelId) {
        Record record = get(channelId);
        return record == null ? Long.MAX_VALUE : record.dormantAt();
    }

    /**
     * Return the persisted status record, or {@code null} if none exists or it cannot be parsed.
     */
    Record get(byte[] channelId) {
        String value = settingsManager.getSettings(NS).get(ChannelStore.hex(channelId));
        if (value == null || value.isEmpty()) {
            return null;
        }
        // The limit of -1 keeps trailing empty fields, so a record with a blank flag still has
        // three fields and reads as not failed instead of being dropped.
        String[] fields = value.split(",", -1);
        if (fields.length != 3) {
            // A malformed record is treated as absent.
            return null;
        }
        try {
            return new Record(
                    Long.parseLong(fields[0]), Long.parseLong(fields[1]), "1".equals(fields[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Record that the daemon failed to reach the Bridge for this channel at {@code nowMs}.
     *
     * @return the updated record
     */
    Record noteFailure(byte[] channelId, long nowMs) {
        Record existing = get(channelId);
        if (existing == null) {
            // Never seen, never succeeded: treat the failure as the "since" marker.
            return put(channelId, new Record(-1L, nowMs, true));
        }
        // Keep the earlier sinceMs and lastOkMs on repeated failures, so later failures never push
        // back the dormancy clock.
        if (existing.failed) {
            return existing;
        }
        // The first failure after a success keeps lastOkMs, so dormancy is still measured from the
        // last success.
        return put(channelId, new Record(existing.lastOkMs, existing.sinceMs, true));
    }

    /**
     * Record that the daemon reached the Bridge for this channel at {@code nowMs}.
     *
     * @return the updated record
     */
    Record noteSuccess(byte[] channelId, long nowMs) {
        Record existing = get(channelId);
        // Skip the write only when the record is healthy and the last success falls in the same
        // minute, e.g. 120000 and 179999 both give minute 2; a failed record always gets
        // rewritten.
        if (existing != null
                && !existing.failed
                && existing.lastOkMs >= 0
                && existing.lastOkMs / MINUTE_MS == nowMs / MINUTE_MS) {
            // Already healthy within this minute; skip rewriting the record.
            return existing;
        }
        // A success clears sinceMs to -1 and the failed flag, so dormancy restarts from nowMs.
        return put(channelId, new Record(nowMs, -1L, false));
    }

    /** Drop durable deleted-channel notices that age past {@link #DELETED_NOTICE_DAYS}. */
    void purgeDeletedNotices(long nowMs) {
        synchronized (deletedLock) {
            // keptNotices purges expired entries as a side effect of the read.
            keptNotices(nowMs);
        }
    }

    /** Forget all status for a channel. */
    void remove(byte[] channelId) {
        // Only the sync-status record is removed; deleted notices are keyed by name and stay in
        // place.
        settingsManager.deleteSettings(NS, Collections.singletonList(ChannelStore.hex(channelId)));
    }

    /** Return the app-facing status snapshot for a channel. */
    ChannelSyncStatus status(byte[] channelId, long nowMs) {
        Record record = get(channelId);
        return record == null ? ChannelSyncStatus.UNKNOWN : record.status(nowMs);
    }

    private List<Notice> readDeleted(long nowMs) {
        List<Notice> notices = new ArrayList<>();
        String joined = settingsManager.getSetting(NS_DELETED, DELETED_KEY);
        if (joined == null || joined.isEmpty()) {
            return notices;
        }
        Base64.Decoder decoder = Base64.getUrlDecoder();
        // Tokens keep their stored order, which addDeletedNotice relies on to treat the head as
        // the oldest entry.
        for (String token : joined.split(",", -1)) {
            if (!token.startsWith(NAME_PREFIX)) {
                continue; // tolerate a malformed/unknown token rather than throwing
            }
            String body = token.substring(NAME_PREFIX.length());
            // A token without a day suffix is treated as observed today.
            long day = nowMs / DAY_MS;
            int dot = body.indexOf(DAY_SEPARATOR);
            try {
                if (dot >= 0) {
                    // A day suffix that is not a number throws NumberFormatException, an
                    // IllegalArgumentException, so only that token is dropped.
                    day = Long.parseLong(body.substring(dot + 1));
                    body = body.substring(0, dot);
                }
                String name = new String(decoder.decode(body), StandardCharsets.UTF_8);
                notices.add(new Notice(name, day));
            } catch (IllegalArgumentException ignored) {
                // Drop only this corrupt token.
            }
        }
        return notices;
    }

    private void writeDeleted(List<Notice> notices) {
        // Delete the key rather than store an empty string once no notices remain.
        if (notices.isEmpty()) {
            settingsManager.deleteSettings(NS_DELETED, Collections.singletonList(DELETED_KEY));
            return;
        }
        Settings settings = new Settings();
        settings.put(DELETED_KEY, encode(notices));
        settingsManager.mergeSettings(settings, NS_DELETED);
    }

    /** Durable notices after pruning expired entries, persisting only when pruning changed them. */
    private List<Notice> keptNotices(long nowMs) {
        // Read the raw value before parsing so the re-encoded kept list can be compared with what
        // is stored.
        String persisted = settingsManager.getSetting(NS_DELETED, DELETED_KEY);
        List<Notice> notices = readDeleted(nowMs);
        long todayDay = nowMs / DAY_MS;
        List<Notice> kept = new ArrayList<>(notices.size());
        for (Notice notice : notices) {
            // A notice is kept while fewer than 30 whole days have passed: observed on day 100, it
            // survives through day 129 and is dropped on day 130.
            if (todayDay - notice.day < DELETED_NOTICE_DAYS) {
                kept.add(notice);
            }
        }
        // Rewrite only when pruning or token normalisation changed the stored value, so a plain
        // read costs no write; an absent or empty value is never rewritten.
        if (persisted != null && !persisted.isEmpty() && !encode(kept).equals(persisted)) {
            writeDeleted(kept);
        }
        return kept;
    }

    /**
     * Encode notices as comma-separated {@code n<base64url name>.<day>} tokens; the URL-safe
     * alphabet contains no separator characters, so a name cannot break the token shape.
     */
    private static String encode(List<Notice> notices) {
        StringBuilder joined = new StringBuilder();
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        for (Notice notice : notices) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(NAME_PREFIX)
                    .append(encoder.encodeToString(notice.name.getBytes(StandardCharsets.UTF_8)))
                    .append(DAY_SEPARATOR)
                    .append(notice.day);
        }
        return joined.toString();
    }

    private static boolean removeNamed(List<Notice> notices, String name) {
        boolean removed = false;
        for (Iterator<Notice> iterator = notices.iterator(); iterator.hasNext(); ) {
            if (iterator.next().name.equals(name)) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    private Record put(byte[] channelId, Record record) {
        Settings settings = new Settings();
        settings.put(
                ChannelStore.hex(channelId),
                record.lastOkMs + "," + record.sinceMs + "," + (record.failed ? "1" : "0"));
        // The merge replaces only this channel's key and leaves the other channels' records alone.
        settingsManager.mergeSettings(settings, NS);
        return record;
    }

    /**
     * Last known per-channel reachability state, all in epoch milliseconds. For both timestamps
     * {@code -1} means "never".
     *
     * <ul>
     *   <li>{@link #lastOkMs} &mdash; last time the daemon reached the Bridge for this channel.
     *       {@code -1} means it has never succeeded.
     *   <li>{@link #sinceMs} &mdash; if the channel has never succeeded, when the first failure was
     *       noted; {@code -1} once a success has been recorded.
     * </ul>
     *
     * <p>Dormancy is measured from {@link #lastOkMs} when there has been a success, and from
     * {@link #sinceMs} when there has not, on the same 90-day clock.
     */
    static final class Record {
        final long lastOkMs;
        final long sinceMs;
        final boolean failed;

        Record(long lastOkMs, long sinceMs, boolean failed) {
            this.lastOkMs = lastOkMs;
            this.sinceMs = sinceMs;
            this.failed = failed;
        }

        /** True once {@code nowMs} has reached {@link #dormantAt()}. */
        boolean dormant(long nowMs) {
            return nowMs >= dormantAt();
        }

        /**
         * The instant this channel goes dormant: {@code lastOkMs + DORMANT_AFTER_MS} if it has
         * reached the Bridge, or {@code sinceMs + DORMANT_AFTER_MS} if it never has.
         * {@link Long#MAX_VALUE} if neither marker is set, meaning never dormant.
         */
        long dormantAt() {
            long base = lastOkMs >= 0 ? lastOkMs : sinceMs;
            // With both markers at -1 there is no base, so the channel never goes dormant;
            // otherwise base plus 90 days, e.g. 0 gives 7776000000.
            return base >= 0 ? base + DORMANT_AFTER_MS : Long.MAX_VALUE;
        }

        ChannelSyncStatus status(long nowMs) {
            // A negative lastOkMs of any value is reported as NEVER.
            return new ChannelSyncStatus(lastOkMs < 0 ? ChannelSyncStatus.NEVER : lastOkMs, failed, dormant(nowMs));
        }
    }

    private static final class Notice {
        final String name;
        final long day;

        Notice(String name, long day) {
            this.name = name;
            this.day = day;
        }
    }
}
