/*
 * Purges deleted content in response to PurgeRequestedEvent. eventOccurred calls schedule, which
 * hands purge to the TaskScheduler to run on dbExecutor after a delay. The scheduled and
 * lastPurgeAt fields, guarded by lock, allow at most one pending purge. They also space purges at
 * least MIN_INTERVAL_MS apart. A purge that throws or reports it did not finish reschedules itself
 * after RETRY_DELAY_MS.
 */
package org.melrano.core.db;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.event.PurgeRequestedEvent;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventListener;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

/** Listens for {@link PurgeRequestedEvent} and purges deleted content. */
class DeletedContentPurger implements EventListener {

    static final long PURGE_DELAY_MS = 1000;
    static final long RETRY_DELAY_MS = SECONDS.toMillis(30);
    static final long MIN_INTERVAL_MS = SECONDS.toMillis(10);

    private final DatabaseComponent db;
    private final Executor dbExecutor;
    private final TaskScheduler taskScheduler;
    private final Clock clock;
    private final Object lock = new Object();
    private boolean scheduled = false;
    private long lastPurgeAt = Long.MIN_VALUE;

    DeletedContentPurger(DatabaseComponent db,
            Executor dbExecutor, TaskScheduler taskScheduler, Clock clock) {
        this.db = db;
        this.dbExecutor = dbExecutor;
        this.taskScheduler = taskScheduler;
        this.clock = clock;
    }

    @Override
    public void eventOccurred(Event e) {
        if (e instanceof PurgeRequestedEvent) {
            schedule(PURGE_DELAY_MS);
        }
    }

    private void purge() {
        synchronized (lock) {
            // The flag is cleared before purging, so requests arriving during the run can queue
            // the next one. Spacing is measured from when the purge started.
            scheduled = false;
            lastPurgeAt = clock.currentTimeMillis();
        }
        boolean done = false;
        try {
            // A RuntimeException leaves done false, so failures retry just like an incomplete
            // purge.
            done = db.purgeDeletedContent();
        } catch (RuntimeException ignored) {
        }
        // Retry later if the purge failed or did not complete
        if (!done) schedule(RETRY_DELAY_MS);
    }

    private void schedule(long delayMs) {
        synchronized (lock) {
            // A purge is already pending, so this request is absorbed by it.
            if (scheduled) return;
            scheduled = true;
            // Long.MIN_VALUE means no purge has run yet, so the requested delay is used unchanged.
            if (lastPurgeAt != Long.MIN_VALUE) {
                long now = clock.currentTimeMillis();
                long remainingWaitMs = lastPurgeAt + MIN_INTERVAL_MS - now;
                // For example, lastPurgeAt 1000 and now 4000 give 7000 remaining, which exceeds a
                // delay of 1000, so the delay becomes 7000. A backward clock jump is capped at
                // MIN_INTERVAL_MS, and a negative remainder keeps the requested delay.
                long effectiveDelay = Math.min(remainingWaitMs, MIN_INTERVAL_MS);
                if (effectiveDelay > delayMs) {
                    delayMs = effectiveDelay;
                }
            }
        }
        try {
            taskScheduler.schedule(
                    () -> purge(), dbExecutor, delayMs, MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Clearing the flag after a rejection lets a later request try again instead of being
            // blocked forever.
            synchronized (lock) {
                scheduled = false;
            }
        }
    }
}
