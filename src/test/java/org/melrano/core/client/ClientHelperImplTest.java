/*
 * Checks the BDF encoding through a ClientHelperImpl built on the real reader and writer
 * factories. A nested value of every supported type must survive a round trip. Truncated,
 * over-long and inconsistent input must be refused with FormatException. BdfList getters must
 * reject wrong types and indices, and the hex helpers must round-trip and refuse malformed
 * strings.
 */
package org.melrano.core.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.melrano.core.api.FormatException;
import org.melrano.core.api.data.BdfDictionary;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.data.BdfReaderFactoryImpl;
import org.melrano.core.data.BdfWriterFactoryImpl;
import org.melrano.core.util.StringUtils;

public class ClientHelperImplTest {

    private final ClientHelperImpl helper =
            new ClientHelperImpl(new BdfReaderFactoryImpl(), new BdfWriterFactoryImpl());

    /**
     * Covers null, both booleans, a negative long, an int, a non-ASCII string, raw bytes, a
     * dictionary holding a nested empty list, an empty raw value and Long.MAX_VALUE.
     */
    private static BdfList sample() {
        BdfDictionary d = new BdfDictionary();
        d.put("n", 7L);
        d.put("l", BdfList.of("x", BdfList.of()));
        return BdfList.of(null, true, false, -5L, 3, "héllo", new byte[] {1, 2}, d,
                BdfList.of(BdfList.of(new byte[0]), Long.MAX_VALUE));
    }

    @Test
    public void roundTripsEveryTypeNested() throws Exception {
        BdfList in = sample();
        BdfList out = helper.toList(helper.toByteArray(in));
        assertEquals(in.size(), out.size());
        assertNull(out.getOptionalRaw(0));
        assertEquals(true, out.getBoolean(1));
        assertEquals(false, out.getBoolean(2));
        assertEquals(-5L, (long) out.getLong(3));
        // The int 3 comes back as a long.
        assertEquals(3L, (long) out.getLong(4));
        assertEquals("héllo", out.getString(5));
        assertArrayEquals(new byte[] {1, 2}, out.getRaw(6));
        BdfDictionary d = (BdfDictionary) out.get(7);
        assertEquals(7L, d.get("n"));
        assertEquals("x", ((BdfList) d.get("l")).getString(0));
        assertEquals(0, ((BdfList) d.get("l")).getList(1).size());
        assertArrayEquals(new byte[0], out.getList(8).getList(0).getRaw(0));
        assertEquals(Long.MAX_VALUE, (long) out.getList(8).getLong(1));
    }

    @Test
    public void refusesTruncatedAndOverLongInput() throws Exception {
        byte[] b = helper.toByteArray(sample());
        // Every proper prefix, from empty up to one byte short, must be refused.
        for (int length = 0; length < b.length; length++) {
            refused(Arrays.copyOf(b, length));
        }
        // copyOf pads with one zero byte; the input must end exactly where the list ends.
        refused(Arrays.copyOf(b, b.length + 1));
        // A raw value claiming more bytes than follow.
        refused(new byte[] {0x60, 0x51, 0x7f, 0, 0, 0, 1, (byte) 0x80});
        refused(new byte[] {0x60, 0x33, (byte) 0x80});
    }

    /**
     * Only FormatException counts as refusal; fail()'s AssertionError and any other exception
     * escape.
     */
    private void refused(byte[] b) {
        try {
            helper.toList(b);
            fail();
        } catch (FormatException expected) {
        }
    }

    @Test
    public void getterOfWrongTypeOrIndexThrows() throws Exception {
        BdfList list = BdfList.of("s", 1L, null);
        // Index 0 holds a string, 2 holds a null, and 3 and -1 lie outside the list; each must
        // throw FormatException.
        for (int i : new int[] {0, 2, 3, -1}) {
            try {
                list.getLong(i);
                fail();
            } catch (FormatException expected) {
            }
        }
        try {
            // getRaw rejects a null, unlike getOptionalRaw in the round-trip test.
            list.getRaw(2);
            fail();
        } catch (FormatException expected) {
        }
        try {
            list.getString(1);
            fail();
        } catch (FormatException expected) {
        }
    }

    @Test
    public void hexRoundTripsAndRefusesBadInput() throws Exception {
        byte[] b = {0, (byte) 0xab, 0x7f};
        // Output is lowercase, while input may mix cases.
        assertEquals("00ab7f", StringUtils.toHexString(b));
        assertArrayEquals(b, StringUtils.fromHexString("00AB7f"));
        // "abc" has an odd length and "zz" isn't hex.
        for (String bad : new String[] {"abc", "zz"}) {
            try {
                StringUtils.fromHexString(bad);
                fail();
            } catch (FormatException expected) {
            }
        }
    }
}
