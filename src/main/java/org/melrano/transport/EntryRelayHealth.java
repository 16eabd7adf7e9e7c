package org.melrano.transport;

import java.util.function.Consumer;

/**
 * Tracks whether the local {@code EntryNodes} relay has stopped answering.
 *
 * <p><b>Failing</b> means <em>a warning was received <b>and</b> a fetch has now gone
 * unanswered for at least {@link #UNANSWERED_MS}</em>. One without the other is not
 * failing.</p>
 *
 * <p>A drop of the bootstrap percentage clears <em>both</em> conditions.</p>
 *
 * <p><b>Concurrency:</b> instance methods are synchronized on this object. The
 * listener is invoked inside that lock, so it must not call back into another
 * {@code synchronized} operation on this class and must not block.</p>
 */
final class EntryRelayHealth {
    // How long an outstanding fetch may stay unanswered before the relay counts as failing.
    static final long UNANSWERED_MS = 120000L;

    private final Consumer<Boolean> listener;

    private boolean warned = false;
    private boolean waiting = false;
    private long waitingSinceMs = 0;
    private int bootstrapPercentage = 0;
    private boolean failing = false;

    EntryRelayHealth(Consumer<Boolean> listener) {
        this.listener = listener;
    }

    /** Update the cached state, notifying the listener only on a real change. */
    private void set(boolean failing) {
        // The listener starts unnotified; it first hears true when failing begins.
        if (failing == this.failing) return;
        this.failing = failing;
        listener.accept(failing);
    }

    /** Recompute {@link #failing} from both conditions. */
    private void update(long now) {
        set(warned && waiting && (now - waitingSinceMs) >= UNANSWERED_MS);
    }

    /** Forget everything and report healthy. */
    synchronized void clear() {
        // The bootstrap percentage is kept, so later drops compare against the last reported
        // value.
        warned = false;
        waiting = false;
        set(false);
    }

    synchronized boolean isFailing() {
        return failing;
    }

    /** @param now the current time in milliseconds. */
    synchronized void onAnswer(long now) {
        // An answer ends the wait but leaves the warning set, so the next unanswered wait can fail
        // again.
        waiting = false;
        update(now);
    }

    // A falling percentage means bootstrapping started over, so all state is reset.
    synchronized void onBootstrap(int percentage) {
        // Only a strict drop resets; an equal or rising percentage keeps all state.
        boolean restarted = percentage < bootstrapPercentage;
        bootstrapPercentage = percentage;
        if (restarted) clear();
    }

    synchronized void onRecheck(long now) {
        // Time passing alone never flips the state, so this call is what detects a deadline
        // crossed without a new event.
        update(now);
    }

    /**
     * @param now the current time in milliseconds.
     * @return whether this was the first fetch of a waiting period.
     */
    synchronized boolean onRequest(long now) {
        // Only the first fetch of a waiting period starts the clock, so repeated fetches never
        // extend the deadline. A fetch at 0 and another at 100000 fail at 120000 once warned.
        boolean fresh = !waiting;
        if (fresh) {
            waiting = true;
            waitingSinceMs = now;
        }
        update(now);
        return fresh;
    }

    /** @param now the current time in milliseconds. */
    synchronized void onWarning(long now) {
        warned = true;
        update(now);
    }
}
