/*
 * Checks that TaskSchedulerImpl passes a one-shot delayed task and a fixed-delay task to the
 * executor given with each call, and that a schedule call after the underlying service has shut
 * down throws RejectedExecutionException.
 */
package org.melrano.core.system;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskSchedulerImplTest {

    @Test
    public void handsTasksToTheExecutorAndRefusesThemAfterShutdown() throws Exception {
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        TaskSchedulerImpl scheduler = new TaskSchedulerImpl(service);
        // Three runs are needed: one from the one-shot task and at least two from the repeating
        // one.
        CountDownLatch ran = new CountDownLatch(3);
        CountDownLatch handedOn = new CountDownLatch(3);
        // The second argument is the executor each task is handed to; this one counts the hand-off
        // and then runs the task on the same thread.
        scheduler.schedule(ran::countDown, task -> {
            handedOn.countDown();
            task.run();
        }, 10, MILLISECONDS);
        scheduler.scheduleWithFixedDelay(ran::countDown, task -> {
            handedOn.countDown();
            task.run();
        }, 10, 10, MILLISECONDS);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(handedOn.await(5, TimeUnit.SECONDS));
        // Shutting down also stops the repeating task, so the next schedule call is refused.
        service.shutdown();
        try {
            scheduler.schedule(() -> {}, Runnable::run, 0, MILLISECONDS);
            fail();
        } catch (RejectedExecutionException expected) {
        }
    }
}
