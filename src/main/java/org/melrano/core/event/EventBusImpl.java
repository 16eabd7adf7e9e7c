/*
 * Passes each broadcast event to every registered listener in turn, before broadcast returns to
 * its caller.
 */
package org.melrano.core.event;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.event.EventListener;

/** Delivers each event on the broadcasting thread, to the listeners added at that time. */
public class EventBusImpl implements EventBus {

    /**
     * Copy-on-write, so a listener added or removed during a broadcast, even by a listener, counts
     * from the next broadcast on.
     */
    private final Collection<EventListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(EventListener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener(EventListener l) {
        listeners.remove(l);
    }

    @Override
    public void broadcast(Event e) {
        // A listener that throws stops delivery to the ones after it.
        for (EventListener l : listeners) l.eventOccurred(e);
    }
}
