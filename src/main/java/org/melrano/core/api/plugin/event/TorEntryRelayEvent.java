/*
 * Event carrying whether the Tor entry relay is failing, fixed when the event is constructed.
 */
package org.melrano.core.api.plugin.event;

import org.melrano.core.api.event.Event;

public class TorEntryRelayEvent extends Event {

	private final boolean failing;

	public TorEntryRelayEvent(boolean failing) {
		this.failing = failing;
	}

	public boolean isFailing() {
		return failing;
	}
}
