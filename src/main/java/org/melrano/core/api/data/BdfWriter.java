package org.melrano.core.api.data;

import java.io.IOException;
import java.util.List;

/** Writes BDF values to a stream. */
public interface BdfWriter {

    /**
     * Writes the list as one BDF value; flush() pushes it to the stream.
     */
    void writeList(List<?> list) throws IOException;

    void flush() throws IOException;
}
