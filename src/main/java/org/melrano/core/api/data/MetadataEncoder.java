package org.melrano.core.api.data;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.db.Metadata;

/** Encodes message metadata: each value of a dictionary as BDF bytes under its key. */
public interface MetadataEncoder {

    /**
     * Throws FormatException if a value cannot be written as BDF.
     */
    Metadata encode(BdfDictionary d) throws FormatException;
}
