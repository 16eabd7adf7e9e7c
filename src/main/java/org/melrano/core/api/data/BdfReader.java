package org.melrano.core.api.data;

import java.io.IOException;

/** Reads BDF values from a stream. */
public interface BdfReader {

    /** Whether the stream has no more data. */
    boolean eof() throws IOException;

    /**
     * Reads one list; check eof() first to stop cleanly at the end of the stream.
     */
    BdfList readList() throws IOException;
}
