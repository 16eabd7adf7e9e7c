package org.melrano.sync;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.api.event.EventBus;

/** The local log of messages, given the event bus. */
@Singleton
public class LocalMessageLog {

    private final EventBus eventBus;

    /**
     * Built only through injection; the singleton scope gives one instance.
     */
    @Inject
    LocalMessageLog(EventBus eventBus) {
        this.eventBus = eventBus;
    }
}
