/*
 * Parses BDF from a byte stream, one top-level list per readList call, recursing through nested
 * lists and dictionaries. The stream is wrapped once in a PushbackInputStream, and a
 * DataInputStream layered on it reads from the same wrapper. A byte that eof peeks at and pushes
 * back is therefore the next byte seen by readType and by the readers of numbers and lengths.
 */
package org.melrano.core.data;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.melrano.core.data.BdfWriterImpl.DICTIONARY;
import static org.melrano.core.data.BdfWriterImpl.END;
import static org.melrano.core.data.BdfWriterImpl.FALSE;
import static org.melrano.core.data.BdfWriterImpl.INT_64;
import static org.melrano.core.data.BdfWriterImpl.LIST;
import static org.melrano.core.data.BdfWriterImpl.NULL;
import static org.melrano.core.data.BdfWriterImpl.RAW;
import static org.melrano.core.data.BdfWriterImpl.STRING;
import static org.melrano.core.data.BdfWriterImpl.TRUE;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.data.BdfDictionary;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.data.BdfReader;

/** Reads what {@link BdfWriterImpl} writes; malformed or truncated data gives FormatException. */
class BdfReaderImpl implements BdfReader {

    private final PushbackInputStream in;
    private final DataInputStream data;

    BdfReaderImpl(InputStream in) {
        this.in = new PushbackInputStream(in);
        this.data = new DataInputStream(this.in);
    }

    @Override
    public boolean eof() throws IOException {
        // Reads one byte and pushes it back unless the stream has ended, so calling eof consumes
        // nothing.
        int b = in.read();
        if (b == -1) return true;
        in.unread(b);
        return false;
    }

    @Override
    public BdfList readList() throws IOException {
        // The top-level value must be a list; any other type byte is a FormatException.
        if (readType() != LIST) throw new FormatException();
        return readListBody();
    }

    private int readType() throws IOException {
        int b = in.read();
        // End of stream where a type byte is due, such as a list missing its END byte, counts as
        // malformed.
        if (b == -1) throw new FormatException();
        return b;
    }

    private BdfList readListBody() throws IOException {
        BdfList list = new BdfList();
        // Reads values until END. For example, 28 00 00 00 00 00 00 00 05 80 after the LIST byte
        // yields [5L].
        for (int type = readType(); type != END; type = readType()) list.add(readObject(type));
        return list;
    }

    private Object readObject(int type) throws IOException {
        switch (type) {
            case NULL: return null;
            case FALSE: return false;
            case TRUE: return true;
            case INT_64: return readLong();
            case STRING: return new String(readBytes(), UTF_8);
            case RAW: return readBytes();
            // A nested list reads its body here, since its LIST byte has already been taken by the
            // caller.
            case LIST: return readListBody();
            case DICTIONARY:
                BdfDictionary d = new BdfDictionary();
                for (int t = readType(); t != END; t = readType()) {
                    // Dictionary keys must be encoded as STRING values; any other type is
                    // rejected.
                    if (t != STRING) throw new FormatException();
                    // The key's length and bytes are read first, then the value's own type byte.
                    d.put(new String(readBytes(), UTF_8), readObject(readType()));
                }
                return d;
            default: throw new FormatException();
        }
    }

    private long readLong() throws IOException {
        try {
            return data.readLong();
        } catch (EOFException e) {
            // Fewer than eight bytes left for an integer is a truncation, reported like any other
            // malformed data.
            throw new FormatException();
        }
    }

    private byte[] readBytes() throws IOException {
        int length;
        try {
            length = data.readInt();
        } catch (EOFException e) {
            throw new FormatException();
        }
        // A negative 4-byte length can only come from malformed data.
        if (length < 0) throw new FormatException();
        // readNBytes grows its buffer as data arrives, so a false length allocates nothing.
        byte[] b = in.readNBytes(length);
        // A short read means the stream ended before the declared length.
        if (b.length != length) throw new FormatException();
        return b;
    }
}
