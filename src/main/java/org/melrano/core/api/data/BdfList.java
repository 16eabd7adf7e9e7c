package org.melrano.core.api.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.melrano.core.api.FormatException;

/** A list of BDF values whose getters throw {@link FormatException} on a wrong type or index. */
public class BdfList extends ArrayList<Object> {

    public BdfList() {
        super();
    }

    public BdfList(List<Object> items) {
        super(items);
    }

    /** A list holding the given items. */
    public static BdfList of(Object... items) {
        // The constructor copies the fixed-size Arrays.asList view, so the new list can grow.
        return new BdfList(Arrays.asList(items));
    }

    /**
     * The index is checked first, so an out-of-range index throws FormatException, not
     * IndexOutOfBoundsException. Null passes only when optional; otherwise isInstance(null) is
     * false and it throws.
     */
    private Object get(int index, Class<?> type, boolean optional) throws FormatException {
        if (index < 0 || index >= size()) throw new FormatException();
        Object o = get(index);
        if (o == null && optional) return null;
        if (!type.isInstance(o)) throw new FormatException();
        return o;
    }

    public Boolean getBoolean(int index) throws FormatException {
        return (Boolean) get(index, Boolean.class, false);
    }

    /** A long, an int, a short or a byte, read as a long. */
    public Long getLong(int index) throws FormatException {
        // Float, double and other Number types pass this check but are rejected below.
        Object o = get(index, Number.class, false);
        if (o instanceof Long) return (Long) o;
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        throw new FormatException();
    }

    public String getString(int index) throws FormatException {
        return (String) get(index, String.class, false);
    }

    public byte[] getRaw(int index) throws FormatException {
        return (byte[]) get(index, byte[].class, false);
    }

    /** Raw bytes, or null if the value is null. */
    public byte[] getOptionalRaw(int index) throws FormatException {
        return (byte[]) get(index, byte[].class, true);
    }

    public BdfList getList(int index) throws FormatException {
        return (BdfList) get(index, BdfList.class, false);
    }
}
