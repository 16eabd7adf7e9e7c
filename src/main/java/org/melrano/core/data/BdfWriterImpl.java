/*
 * Serialises a list of Java values to BDF through a DataOutputStream. Each value's type byte is
 * chosen by its runtime class, and lists and maps are written by recursing into them. Lengths and
 * integers are big-endian, as DataOutputStream writes them.
 */
package org.melrano.core.data;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.data.BdfWriter;

/**
 * Writes BDF: each value is a type byte followed by its data. Integers are 8 bytes, strings and
 * raw bytes carry a 4-byte length, lists and dictionaries end with {@link #END}.
 */
class BdfWriterImpl implements BdfWriter {

    /**
     * BdfReaderImpl imports these codes, so a change here changes both sides. For example,
     * List.of("hi") is written as 60 41 00 00 00 02 68 69 80.
     */
    static final int NULL = 0x00, FALSE = 0x10, TRUE = 0x11, INT_64 = 0x28, STRING = 0x41,
            RAW = 0x51, LIST = 0x60, DICTIONARY = 0x70, END = 0x80;

    private final DataOutputStream out;

    BdfWriterImpl(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    @Override
    public void writeList(List<?> list) throws IOException {
        out.writeByte(LIST);
        for (Object o : list) writeObject(o);
        out.writeByte(END);
    }

    private void writeObject(Object o) throws IOException {
        if (o == null) {
            out.writeByte(NULL);
        } else if (o instanceof Boolean) {
            // Booleans need no data bytes; the type byte alone carries the value.
            out.writeByte((Boolean) o ? TRUE : FALSE);
        } else if (o instanceof Long || o instanceof Integer || o instanceof Short
                || o instanceof Byte) {
            // Byte, Short, Integer and Long all widen to eight bytes, so an Integer 5 reads back
            // as the Long 5.
            out.writeByte(INT_64);
            out.writeLong(((Number) o).longValue());
        } else if (o instanceof String) {
            writeBytes(STRING, ((String) o).getBytes(UTF_8));
        } else if (o instanceof byte[]) {
            writeBytes(RAW, (byte[]) o);
        } else if (o instanceof List) {
            writeList((List<?>) o);
        } else if (o instanceof Map) {
            out.writeByte(DICTIONARY);
            // Entries are written in the map's own iteration order, each as a STRING key followed
            // by its value.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                // Only String keys can be written, because the reader accepts only STRING-typed
                // keys.
                if (!(e.getKey() instanceof String)) throw new FormatException();
                writeBytes(STRING, ((String) e.getKey()).getBytes(UTF_8));
                writeObject(e.getValue());
            }
            out.writeByte(END);
        } else {
            // Any other class, such as Double or Character, has no BDF type and is rejected.
            throw new FormatException();
        }
    }

    private void writeBytes(int type, byte[] b) throws IOException {
        out.writeByte(type);
        // A 4-byte length comes before the bytes; the reader rejects a length that is negative or
        // runs past the end of the stream.
        out.writeInt(b.length);
        out.write(b);
    }

    @Override
    public void flush() throws IOException {
        // Passes the flush on to the wrapped stream, so buffered bytes there are pushed out.
        out.flush();
    }
}
