package org.melrano.app.channel;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-key token bucket: each key gets a burst allowance that refills at a
 * fixed hourly rate, capped at the burst size.
 */
final class ChannelWriteBudget {

    private final long burst;
    private final long perHour;
    // key -> {tokens, lastRefillMillis}
    private final Map<String, long[]> buckets = new HashMap<>();

    ChannelWriteBudget(final long burst, final long perHour) {
        this.burst = burst;
        this.perHour = perHour;
    }

    private long[] refill(final String key, final long now) {
        long[] b = buckets.get(key);
        if (b == null) {
            b = new long[]{this.burst, now};
            buckets.put(key, b);
            return b;
        }
        // A new key starts with a full burst, so its first write is never refused.
        final long elapsed = now - b[1];
        if (elapsed > 0) {
            // Cap elapsed so perHour*elapsed cannot overflow: 64 hours or
            // more fills the burst cap outright.
            final long refill = (elapsed >= 64 * 3600_000L)
                    ? this.burst - b[0] : elapsed * this.perHour / 3600_000L;
            // Time too short for a whole token is kept, so frequent checks still add up.
            if (refill > 0) {
                b[0] = Math.min(this.burst, b[0] + refill);
                b[1] = now;
            }
        } else if (elapsed < 0) {
            b[1] = now;  // clock stepped backwards: resync, no refill
        }
        return b;
    }

    synchronized boolean hasRoom(final String key, final long now) {
        // Room means at least one token, not room for a given cost, so a spend may take the
        // balance below zero.
        return this.refill(key, now)[0] > 0;
    }

    synchronized void spend(final String key, final long cost, final long now) {
        final long[] b = this.refill(key, now);
        // No floor at zero: a debt must be refilled back above zero before hasRoom is true again.
        b[0] -= cost;
    }
}
