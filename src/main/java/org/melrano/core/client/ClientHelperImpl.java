/*
 * Converts between BDF byte arrays and BdfList values in memory, using the injected reader and
 * writer factories. Each call builds a fresh reader or writer, so calls share no state.
 */
package org.melrano.core.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.inject.Inject;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.data.BdfReader;
import org.melrano.core.api.data.BdfReaderFactory;
import org.melrano.core.api.data.BdfWriter;
import org.melrano.core.api.data.BdfWriterFactory;

class ClientHelperImpl implements ClientHelper {

    private final BdfReaderFactory bdfReaderFactory;
    private final BdfWriterFactory bdfWriterFactory;

    @Inject
    ClientHelperImpl(BdfReaderFactory bdfReaderFactory, BdfWriterFactory bdfWriterFactory) {
        this.bdfReaderFactory = bdfReaderFactory;
        this.bdfWriterFactory = bdfWriterFactory;
    }

    @Override
    public BdfList toList(byte[] b) throws FormatException {
        try {
            BdfReader reader = bdfReaderFactory.createReader(new ByteArrayInputStream(b));
            BdfList list = reader.readList();
            // Bytes left over after the list make the input malformed.
            if (!reader.eof()) throw new FormatException();
            return list;
        } catch (FormatException e) {
            // Malformed input reaches the caller as FormatException; only other I/O errors become
            // an AssertionError, because in-memory streams are not expected to raise them.
            throw e;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public byte[] toByteArray(BdfList list) throws FormatException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            BdfWriter writer = bdfWriterFactory.createWriter(out);
            writer.writeList(list);
            // Flushed before the buffer is read, so no bytes still held by the writer are left out
            // of the result.
            writer.flush();
        } catch (FormatException e) {
            throw e;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }
}
