package org.melrano.core.api.event;

/** Something that happened, handed to every {@link EventListener} by the {@link EventBus}. */
public abstract class Event {
}
