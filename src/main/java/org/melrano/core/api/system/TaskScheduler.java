package org.melrano.core.api.system;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks later on a given executor. Once the scheduler is shut down, new tasks are refused
 * with {@link RejectedExecutionException}.
 */
public interface TaskScheduler {

    /** Hands the task to the executor after the delay. */
    void schedule(Runnable task, Executor executor, long delay, TimeUnit unit);

    /** Hands the task to the executor after the delay, then again each interval after a run. */
    void scheduleWithFixedDelay(Runnable task, Executor executor, long delay,
            long interval, TimeUnit unit);
}
