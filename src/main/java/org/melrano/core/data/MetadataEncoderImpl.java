/*
 * Turns a BDF dictionary into Metadata by serialising each value on its own through the client
 * helper, under the same key. A value that cannot be serialised surfaces as FormatException, and
 * no partial Metadata is returned.
 */
package org.melrano.core.data;

import java.util.Map;

import javax.inject.Inject;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.data.BdfDictionary;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.data.MetadataEncoder;
import org.melrano.core.api.db.Metadata;

/** Writes each value as a one-element BDF list, so any BDF value, null included, round-trips. */
class MetadataEncoderImpl implements MetadataEncoder {

    private final ClientHelper clientHelper;

    @Inject
    MetadataEncoderImpl(ClientHelper clientHelper) {
        this.clientHelper = clientHelper;
    }

    @Override
    public Metadata encode(BdfDictionary d) throws FormatException {
        Metadata m = new Metadata();
        for (Map.Entry<String, Object> e : d.entrySet()) {
            // The value is wrapped in a one-element list before serialising, which
            // MetadataParserImpl relies on when it unwraps.
            m.put(e.getKey(), clientHelper.toByteArray(BdfList.of(e.getValue())));
        }
        return m;
    }
}
