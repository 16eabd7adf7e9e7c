package org.melrano.core.api.event;

/** Hands each broadcast event to the listeners added at that time. */
public interface EventBus {

    /**
     * A listener added during a broadcast misses that event.
     */
    void addListener(EventListener l);

    void removeListener(EventListener l);

    /** Delivers the event to each listener, in the order they were added. */
    void broadcast(Event e);
}
