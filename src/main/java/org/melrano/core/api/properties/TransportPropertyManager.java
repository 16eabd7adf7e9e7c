package org.melrano.core.api.properties;

import java.util.Map;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.plugin.TransportId;

/** The properties (addresses) by which contacts are reached over each transport, stored. */
public interface TransportPropertyManager {

    /** The contact's stored properties for the transport; empty if none. */
    Map<String, String> getRemoteProperties(ContactId c, TransportId t);

    /** Stores the given properties for the contact and transport, keeping the others. */
    void mergeRemoteProperties(ContactId c, TransportId t, Map<String, String> props);
}
