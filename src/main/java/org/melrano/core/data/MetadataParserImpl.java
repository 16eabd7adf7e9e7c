/*
 * Rebuilds a BDF dictionary from Metadata by decoding each stored value through the client helper
 * and unwrapping its single element. A value that does not decode to exactly one element, such as
 * an empty list or [a, b], fails the whole parse with FormatException.
 */
package org.melrano.core.data;

import java.util.Map;

import javax.inject.Inject;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.data.BdfDictionary;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.data.MetadataParser;
import org.melrano.core.api.db.Metadata;

/** Reads the one-element BDF lists that {@link MetadataEncoderImpl} writes. */
class MetadataParserImpl implements MetadataParser {

    private final ClientHelper clientHelper;

    @Inject
    MetadataParserImpl(ClientHelper clientHelper) {
        this.clientHelper = clientHelper;
    }

    @Override
    public BdfDictionary parse(Metadata m) throws FormatException {
        BdfDictionary d = new BdfDictionary();
        for (Map.Entry<String, byte[]> e : m.entrySet()) {
            BdfList value = clientHelper.toList(e.getValue());
            if (value.size() != 1) throw new FormatException();
            d.put(e.getKey(), value.get(0));
        }
        return d;
    }
}
