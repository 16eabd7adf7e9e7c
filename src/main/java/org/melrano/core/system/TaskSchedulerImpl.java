package org.melrano.core.system;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.melrano.core.api.system.TaskScheduler;

/**
 * Keeps time on a ScheduledExecutorService and hands each due task to its executor, so long tasks
 * do not hold up the timer. Once the service is shut down, it refuses new tasks.
 */
class TaskSchedulerImpl implements TaskScheduler {

    private final ScheduledExecutorService scheduledExecutorService;

    TaskSchedulerImpl(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    @Override
    public void schedule(Runnable task, Executor executor, long delay, TimeUnit unit) {
        // The timer thread only hands the task off, so a slow task cannot delay other timers.
        scheduledExecutorService.schedule(() -> executor.execute(task), delay, unit);
    }

    @Override
    public void scheduleWithFixedDelay(Runnable task, Executor executor, long delay,
            long interval, TimeUnit unit) {
        // The delay counts from when the hand-off returns, not from when the task ends. On a
        // multi-threaded executor, a run longer than the interval can overlap the next one.
        scheduledExecutorService.scheduleWithFixedDelay(
                () -> executor.execute(task), delay, interval, unit);
    }
}
