package org.melrano.core.api.data;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.db.Metadata;

/** Parses message metadata that {@link MetadataEncoder} encoded back into a dictionary. */
public interface MetadataParser {

    /**
     * Throws FormatException if a stored value does not read back as BDF.
     */
    BdfDictionary parse(Metadata m) throws FormatException;
}
