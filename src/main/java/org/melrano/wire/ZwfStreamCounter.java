package org.melrano.wire;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The running count of ZWF streams per contact, held in memory. */
@Singleton
public class ZwfStreamCounter {

    private final Map<Integer, AtomicLong> counters = new ConcurrentHashMap<>();

    @Inject
    public ZwfStreamCounter() {
    }

    /** The contact's next stream number, counting from 0. */
    public long next(int contactId) {
        // computeIfAbsent plus getAndIncrement hand out each number once per contact, even under
        // concurrent calls: 0, then 1, 2.
        return counters.computeIfAbsent(contactId, id -> new AtomicLong()).getAndIncrement();
    }

    /** Drops the contact's count, so its next stream counts from 0 again. */
    public void retireContact(int contactId) {
        // A later next() makes a fresh counter.
        counters.remove(contactId);
    }
}
