/*
 * Checks the bridge line checks: obfs4 and vanilla lines with public IPv4 addresses and 40-digit
 * uppercase hex fingerprints are accepted, while private, reserved or malformed addresses and
 * badly spaced or quoted lines are refused. It also checks that relay fingerprints are read from
 * $-prefixed forms in either case, with or without a nickname.
 */
package org.melrano.tor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BridgeLinesTest {

    /**
     * Forty uppercase hex digits; the other tests reuse it.
     */
    static final String FP = "0123456789ABCDEF0123456789ABCDEF01234567";
    /**
     * The certificate value is 70 characters drawn from the Base64 alphabet.
     */
    static final String CERT = "cert=" + "AbCd+/0123".repeat(7);

    /**
     * Builds "obfs4 <address> <fingerprint> cert=... iat-mode=0"; BridgeListTest reuses it.
     */
    static String obfs4(String address, String fingerprint) {
        return "obfs4 " + address + " " + fingerprint + " " + CERT + " iat-mode=0";
    }

    @Test
    public void acceptsObfs4AndVanillaLines() {
        assertTrue(BridgeLines.isObfs4Line(obfs4("1.2.3.4:443", FP)));
        assertTrue(BridgeLines.isVanillaLine("8.8.4.4:9001 " + FP));
        // fingerprint() also accepts a line that starts with the Bridge keyword.
        assertEquals(FP, BridgeLines.fingerprint("Bridge " + obfs4("1.2.3.4:443", FP)));
        assertEquals(FP, BridgeLines.fingerprint("8.8.4.4:9001 " + FP));
    }

    @Test
    public void refusesPrivateReservedAndMalformedLines() {
        // The addresses cover private, loopback, shared, reserved and broadcast ranges, an octet
        // above 255, a port above 65535, and an octet with a leading zero.
        for (String address : new String[] {"10.1.2.3:443", "127.0.0.1:443", "100.64.0.1:443",
                "172.31.255.255:443", "192.168.0.1:443", "240.0.0.1:443", "255.255.255.255:1",
                "1.2.3.256:443", "1.2.3.4:65536", "01.2.3.4:443"}) {
            assertFalse(address, BridgeLines.isObfs4Line(obfs4(address, FP)));
        }
        // A vanilla line needs the fingerprint in uppercase, while relayFingerprint below accepts
        // lowercase.
        assertFalse(BridgeLines.isVanillaLine("8.8.4.4:9001 " + FP.toLowerCase()));
        assertFalse(BridgeLines.isWellFormed("obfs4 \"1.2.3.4:443\""));
        // Two spaces between fields are enough to make the line malformed.
        assertFalse(BridgeLines.isWellFormed("obfs4  1.2.3.4:443"));
        // An extra token after the fingerprint makes the line yield no fingerprint.
        assertNull(BridgeLines.fingerprint("8.8.4.4:9001 " + FP + " extra"));
    }

    @Test
    public void relayFingerprintTakesAnyCaseAndSeparators() {
        // The result is in uppercase, and either ~ or = may separate the nickname.
        assertEquals(FP, BridgeLines.relayFingerprint("$" + FP.toLowerCase() + "~nick"));
        assertEquals(FP, BridgeLines.relayFingerprint("$" + FP + "=nick"));
        // Any other character straight after the 40 digits gives null.
        assertNull(BridgeLines.relayFingerprint("$" + FP + "xnick"));
        // Without the $ prefix, and with 41 digits, nothing is returned.
        assertNull(BridgeLines.relayFingerprint(FP + "0"));
        // Replacing A with G leaves the digits no longer hex.
        assertNull(BridgeLines.relayFingerprint("$" + FP.replace('A', 'G')));
    }
}
