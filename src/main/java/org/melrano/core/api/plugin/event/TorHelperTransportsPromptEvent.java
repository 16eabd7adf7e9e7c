/*
 * Event for a helper-transports prompt, carrying a country string that is set once when the event
 * is constructed.
 */
package org.melrano.core.api.plugin.event;

import org.melrano.core.api.event.Event;

public class TorHelperTransportsPromptEvent extends Event {

	private final String country;

	public TorHelperTransportsPromptEvent(String country) {
		this.country = country;
	}

	public String getCountry() {
		return country;
	}
}
