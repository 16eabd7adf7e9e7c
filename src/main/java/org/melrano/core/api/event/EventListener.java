package org.melrano.core.api.event;

/** Receives the events broadcast on the {@link EventBus}. */
public interface EventListener {

    /** Called for every event broadcast while the listener is added. */
    void eventOccurred(Event e);
}
