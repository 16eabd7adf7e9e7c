package org.melrano.app.channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;

/**
 * Trust-on-first-use pins for comment/reaction author bindings, one settings namespace per
 * channel. Keys are the hex Ed25519 author key; values are {@code "<counter>:" + hex(pin)}, and
 * the counter orders pins so that trimming evicts the oldest first.
 */
final class ChannelAuthorPins {

    /** Authors that trimming must not evict. */
    interface Held {
        Set<String> authors();
    }

    private static final String NS_PREFIX = "zerion-channels-author-pins:";
    private static final String KEY_NEXT = "n";
    private static final String KEY_SEEDED = "s";

    /** Marker that replies are bound; holds {@link #BINDING_ENTRY_FORMAT}. */
    private static final String KEY_BOUND_REPLIES = "v";
    /**
     * The marker counts only when it equals this exact number; any other stored value reads as not
     * bound.
     */
    private static final int BINDING_ENTRY_FORMAT = 3;

    private static final int AUTHOR_KEY_CHARS = 64;
    private static final int PIN_BYTES = 32;
    /** A trim runs each time the counter reaches a multiple of this. */
    private static final int TRIM_EVERY = 256;

    /** From this many pins on, {@link #put} reads the whole namespace instead of single keys. */
    private static final int BULK_READ_AT = 16;

    private final SettingsManager settings;
    private final int max;

    /** Cached positive markers, by hex channel id. */
    private final Set<String> seeded = new HashSet<>();
    private final Set<String> boundReplies = new HashSet<>();

    ChannelAuthorPins(SettingsManager settings) {
        this(settings, 4096);
    }

    ChannelAuthorPins(SettingsManager settings, int max) {
        this.settings = settings;
        this.max = max;
    }

    /** The settings namespace for a channel's pins. */
    static String namespace(byte[] channelId) {
        return NS_PREFIX + ChannelStore.hex(channelId);
    }

    /** The counter part of a stored value, or 0 when missing, malformed or negative. */
    private static long counterOf(String value) {
        if (value == null) {
            return 0;
        }
        int cut = value.indexOf(':');
        // A value with no colon is read whole as the counter.
        String digits = cut < 0 ? value : value.substring(0, cut);
        long counter = 0;
        try {
            counter = Long.parseLong(digits);
        } catch (NumberFormatException ignore) {
            counter = 0;
        }
        // A negative counter is clamped to 0, so it sorts with the oldest pins during a trim.
        return counter < 0 ? 0 : counter;
    }

    private static boolean isAuthor(String key) {
        if (key.length() != AUTHOR_KEY_CHARS) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Only lowercase hex is accepted, so counter and marker keys such as "n", "s" and "v"
            // are never taken for authors.
            if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f')) {
                return false;
            }
        }
        return true;
    }

    /** The pin part of a stored value, or null when it is not a well-formed pin. */
    private static byte[] pinOf(String value) {
        if (value == null) {
            return null;
        }
        int cut = value.indexOf(':');
        // A cut of 0 means an empty counter part, which is treated as malformed.
        if (cut <= 0) {
            return null;
        }
        byte[] pin = ChannelOnionStore.unhex(value.substring(cut + 1));
        return pin == null || pin.length != PIN_BYTES ? null : pin;
    }

    /** Whether the channel carries the bound-replies marker; a positive answer is cached. */
    boolean boundReplies(byte[] channelId) {
        synchronized (this) {
            String channel = ChannelStore.hex(channelId);
            if (boundReplies.contains(channel)) {
                return true;
            }
            boolean bound = Integer.toString(BINDING_ENTRY_FORMAT)
                .equals(settings.getSetting(namespace(channelId), KEY_BOUND_REPLIES));
            if (bound) {
                boundReplies.add(channel);
            }
            return bound;
        }
    }

    /** Reads a single pin. */
    synchronized byte[] get(byte[] channelId, byte[] authorEd25519PubKey) {
        return pinOf(settings.getSetting(namespace(channelId), ChannelStore.hex(authorEd25519PubKey)));
    }

    /** Every well-formed pin of the channel, by hex author key. */
    synchronized Map<String, byte[]> getAll(byte[] channelId) {
        Map<String, byte[]> pins = new HashMap<>();
        for (Map.Entry<String, String> row : settings.getSettings(namespace(channelId)).entrySet()) {
            byte[] pin = isAuthor(row.getKey()) ? pinOf(row.getValue()) : null;
            if (pin != null) {
                pins.put(row.getKey(), pin);
            }
        }
        return pins;
    }

    /** Persists the bound-replies marker for the channel. */
    synchronized void markBoundReplies(byte[] channelId) {
        if (boundReplies(channelId)) {
            return;
        }
        Settings marker = new Settings();
        marker.put(KEY_BOUND_REPLIES, Integer.toString(BINDING_ENTRY_FORMAT));
        settings.mergeSettings(marker, namespace(channelId));
        boundReplies.add(ChannelStore.hex(channelId));
    }

    /**
     * Pins authors that have no pin yet, each under the next counter value, and trims when the
     * counter reaches a multiple of {@link #TRIM_EVERY}.
     */
    synchronized void put(byte[] channelId, Map<String, byte[]> pins, Held held) {
        if (pins.isEmpty()) {
            return;
        }
        String ns = namespace(channelId);
        // Fewer than 16 pins are checked one key at a time; 16 or more read the namespace in one
        // call.
        Map<String, String> stored = pins.size() >= BULK_READ_AT ? settings.getSettings(ns) : null;
        long next = counterOf(stored != null ? stored.get(KEY_NEXT) : settings.getSetting(ns, KEY_NEXT));
        Settings rows = new Settings();
        boolean trim = false;
        for (Map.Entry<String, byte[]> pin : pins.entrySet()) {
            if (!isAuthor(pin.getKey()) || pin.getValue().length != PIN_BYTES) {
                continue;
            }
            String existing = stored != null
                ? stored.get(pin.getKey())
                : settings.getSetting(ns, pin.getKey());
            if (pinOf(existing) != null) {
                continue;
            }
            // Two map keys that differ still cannot land here twice; this only guards rows written
            // earlier in the same loop.
            if (rows.containsKey(pin.getKey())) {
                continue;
            }
            rows.put(pin.getKey(), next + ":" + ChannelStore.hex(pin.getValue()));
            next++;
            // The trim fires only when the counter crosses a multiple of 256 in this call; for
            // example, moving from 250 to 260 crosses 256 and trims.
            if (next % TRIM_EVERY == 0) {
                trim = true;
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        // The counter is stored with the pins in one merge, so a later put does not reuse these
        // counter values.
        rows.put(KEY_NEXT, Long.toString(next));
        settings.mergeSettings(rows, ns);
        if (trim) {
            trim(ns, held);
        }
    }

    /** Deletes the channel's pin namespace and its cached markers. */
    synchronized void removeAll(byte[] channelId) {
        settings.deleteNamespaces(Collections.singletonList(namespace(channelId)));
        String channel = ChannelStore.hex(channelId);
        seeded.remove(channel);
        boundReplies.remove(channel);
    }

    /** Pins authors that have no pin yet, marks the channel seeded and trims. */
    synchronized void seed(byte[] channelId, Map<String, byte[]> authors, Held held) {
        if (authors.isEmpty()) {
            // An empty seed still marks the channel seeded in memory, though nothing is written to
            // the store.
            seeded.add(ChannelStore.hex(channelId));
            return;
        }
        String ns = namespace(channelId);
        Map<String, String> stored = settings.getSettings(ns);
        long next = counterOf(stored.get(KEY_NEXT));
        Settings rows = new Settings();
        for (Map.Entry<String, byte[]> author : authors.entrySet()) {
            if (!isAuthor(author.getKey()) || author.getValue().length != PIN_BYTES) {
                continue;
            }
            if (pinOf(stored.get(author.getKey())) != null) {
                continue;
            }
            rows.put(author.getKey(), next + ":" + ChannelStore.hex(author.getValue()));
            next++;
        }
        rows.put(KEY_NEXT, Long.toString(next));
        rows.put(KEY_SEEDED, "1");
        settings.mergeSettings(rows, ns);
        seeded.add(ChannelStore.hex(channelId));
        // Seeding always trims, whatever the counter value.
        trim(ns, held);
    }

    boolean seeded(byte[] channelId) {
        synchronized (this) {
            String channel = ChannelStore.hex(channelId);
            if (seeded.contains(channel)) {
                return true;
            }
            boolean on = "1".equals(settings.getSetting(namespace(channelId), KEY_SEEDED));
            if (on) {
                seeded.add(channel);
            }
            return on;
        }
    }

    /** Deletes the oldest pins beyond {@code max}, sparing the authors that {@code held} reports. */
    private void trim(String ns, Held held) {
        Map<String, String> rows = settings.getSettings(ns);
        List<String> authors = new ArrayList<>();
        List<Long> counters = new ArrayList<>();
        for (Map.Entry<String, String> row : rows.entrySet()) {
            if (!isAuthor(row.getKey()) || pinOf(row.getValue()) == null) {
                continue;
            }
            authors.add(row.getKey());
            counters.add(counterOf(row.getValue()));
        }
        // Only well-formed author rows count toward max, which is 4096 unless the constructor is
        // given another value.
        int excess = authors.size() - max;
        if (excess <= 0) {
            return;
        }
        Set<String> heldAuthors = held.authors();

        List<Integer> order = new ArrayList<>(authors.size());
        for (int i = 0; i < authors.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> Long.compare(counters.get(a), counters.get(b)));
        List<String> victims = new ArrayList<>();
        // Victims are taken oldest counter first, and held authors are skipped; when too many are
        // held, fewer than excess rows are deleted and the namespace stays over max.
        for (int i : order) {
            if (victims.size() >= excess) {
                break;
            }
            if (heldAuthors.contains(authors.get(i))) {
                continue;
            }
            victims.add(authors.get(i));
        }
        settings.deleteSettings(ns, victims);
    }
}
