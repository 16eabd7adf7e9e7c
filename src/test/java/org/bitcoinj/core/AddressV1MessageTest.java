/*
 * Builds raw addr payloads byte by byte and parses them with AddressV1Message on main-net
 * parameters. The first test checks two decoded entries, the message size and toString. The second
 * checks that a declared count over 1000 throws ProtocolException.
 */
package org.bitcoinj.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.bitcoinj.params.MainNetParams;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

public class AddressV1MessageTest {

    private static final NetworkParameters PARAMS = MainNetParams.get();

    /**
     * Each entry is 30 bytes: a 4-byte time and 8-byte services (both little-endian), a 16-byte
     * IPv4-mapped IPv6 address for 192.0.2.lastOctet, and a big-endian port.
     */
    private static void entry(ByteArrayOutputStream out, int lastOctet, int port) {
        out.write(new byte[] {1, 0, 0, 0}, 0, 4);                // time
        out.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0}, 0, 8);    // services
        byte[] mapped = new byte[16];
        mapped[10] = (byte) 0xff;
        mapped[11] = (byte) 0xff;
        mapped[12] = (byte) 192;
        mapped[13] = 0;
        mapped[14] = 2;
        mapped[15] = (byte) lastOctet;
        out.write(mapped, 0, 16);
        out.write(port >> 8);
        out.write(port & 0xff);
    }

    @Test
    public void parsesAddrPayload() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The leading byte is the varint entry count, here 2.
        out.write(2);
        entry(out, 4, 8333);
        entry(out, 8, 18333);
        AddressV1Message message = new AddressV1Message(PARAMS, out.toByteArray());
        assertEquals(2, message.getAddresses().size());
        assertEquals(InetAddress.getByName("192.0.2.8"), message.getAddresses().get(1).getAddr());
        assertEquals(18333, message.getAddresses().get(1).getPort());
        // One count byte plus 2 × 30 entry bytes gives 61.
        assertEquals(61, message.getMessageSize());
        assertEquals("addr: [192.0.2.4]:8333 [192.0.2.8]:18333", message.toString());
    }

    @Test
    public void countOverThousandIsRefused() {
        // A leading 0xfd means a varint whose next two bytes are little-endian: 0x03e9 = 1001, one
        // more than allowed.
        byte[] payload = {(byte) 0xfd, (byte) 0xe9, 0x03};
        assertThrows(ProtocolException.class, () -> new AddressV1Message(PARAMS, payload));
    }
}
