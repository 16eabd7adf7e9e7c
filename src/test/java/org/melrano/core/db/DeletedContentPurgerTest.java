/*
 * Drives DeletedContentPurger by hand with a fake clock in now and a scheduler that queues tasks
 * and records their delays in milliseconds. A database stub counts purges and answers with queued
 * results. Runnable::run as the executor makes each task run on the test thread when runNext pulls
 * it. The tests cover coalescing requests, a minimum gap after the last purge, retrying unfinished
 * purges, and recovery after a refused schedule.
 */
package org.melrano.core.db;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbCallable;
import org.melrano.core.api.db.DbRunnable;
import org.melrano.core.api.db.NullableDbCallable;
import org.melrano.core.api.db.event.PurgeRequestedEvent;
import org.melrano.core.api.system.TaskScheduler;

/** The purger's timing, with a clock and a scheduler that the test moves by hand. */
public class DeletedContentPurgerTest {

    /**
     * The fake clock in milliseconds; tests advance it between requests.
     */
    private long now = 100_000;
    private final List<Runnable> tasks = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();
    /**
     * When set, schedule throws RejectedExecutionException instead of queuing.
     */
    private boolean refuse = false;
    private final List<Boolean> results = new ArrayList<>();
    private int purges = 0;

    private final TaskScheduler scheduler = new TaskScheduler() {
        @Override
        public void schedule(Runnable task, Executor executor, long delay, TimeUnit unit) {
            if (refuse) throw new RejectedExecutionException();
            // The task is held, not run, so the test controls when the purge happens; it then goes
            // through the purger's own executor.
            tasks.add(() -> executor.execute(task));
            delays.add(unit.toMillis(delay));
        }

        @Override
        public void scheduleWithFixedDelay(Runnable task, Executor executor, long delay,
                long interval, TimeUnit unit) {
            // The purger is not expected to schedule at a fixed delay, so any such call fails the
            // test.
            throw new AssertionError();
        }
    };

    private final DatabaseComponent db = new DatabaseComponent() {
        @Override
        public boolean purgeDeletedContent() {
            purges++;
            // An empty queue means a finished purge. Otherwise the next queued answer is used, so
            // one queued false makes one purge report work left.
            return results.isEmpty() || results.remove(0);
        }

        @Override public void open() {}
        @Override public void close() {}
        @Override public <E extends Exception> void transaction(boolean r, DbRunnable<E> t) {}
        @Override public <R, E extends Exception> R transactionWithResult(boolean r,
                DbCallable<R, E> t) { return null; }
        @Override public <R, E extends Exception> R transactionWithNullableResult(boolean r,
                NullableDbCallable<R, E> t) { return null; }
    };

    private final DeletedContentPurger purger =
            new DeletedContentPurger(db, Runnable::run, scheduler, () -> now);

    private void request() {
        purger.eventOccurred(new PurgeRequestedEvent());
    }

    private void runNext() {
        tasks.remove(0).run();
    }

    @Test
    public void requestsArrivingTogetherGiveOnePurge() {
        request();
        request();
        request();
        // Three requests before the task runs give one scheduled task, at the usual delay.
        assertEquals(1, tasks.size());
        assertEquals(List.of(DeletedContentPurger.PURGE_DELAY_MS), delays);
        runNext();
        assertEquals(1, purges);
        assertEquals(0, tasks.size());
    }

    @Test
    public void purgeSoonerThanTenSecondsAfterTheLastWaits() {
        request();
        runNext();
        // The last purge ran at 100000; a request at 104000 must wait 10000 - 4000 = 6000 ms more.
        now += 4_000;
        request();
        assertEquals(6_000L, (long) delays.get(1));
        // Once the interval has passed, the usual delay applies again
        runNext();
        // That purge ran at 104000, so 20000 ms later the gap is well past and the usual delay
        // returns.
        now += 20_000;
        request();
        assertEquals(DeletedContentPurger.PURGE_DELAY_MS, (long) delays.get(2));
    }

    @Test
    public void unfinishedPurgeIsRetried() {
        results.add(false);
        request();
        runNext();
        // An unfinished purge schedules itself again after RETRY_DELAY_MS.
        assertEquals(DeletedContentPurger.RETRY_DELAY_MS, (long) delays.get(1));
        runNext();
        // The second purge gets the default true answer, so nothing further is queued.
        assertEquals(2, purges);
        assertEquals(0, tasks.size());
    }

    @Test
    public void refusedScheduleLetsALaterRequestTryAgain() {
        refuse = true;
        // The refused schedule must not leave the purger believing a task is pending, or the
        // second request would queue nothing.
        request();
        refuse = false;
        request();
        assertEquals(1, tasks.size());
        runNext();
        assertEquals(1, purges);
    }
}
