/*
 * Event with no payload; its type alone signals that a purge was requested.
 */
package org.melrano.core.api.db.event;

import org.melrano.core.api.event.Event;

public class PurgeRequestedEvent extends Event {
}
