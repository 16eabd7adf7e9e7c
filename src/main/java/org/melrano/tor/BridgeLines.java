package org.melrano.tor;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure validation of user-supplied pluggable transport bridge lines.
 *
 * <p>Bridge lines are treated as untrusted input: bounded lengths, printable ASCII only, no quote
 * or backslash. Only public IPv4 addresses are accepted for obfs4 and vanilla lines.</p>
 */
public final class BridgeLines {
    /** Maximum accepted line length. */
    public static final int MAX_LINE_LENGTH = 512;

    private static final String PREFIX = "Bridge ";

    /** A non-empty run of printable ASCII characters other than space. */
    private static final Pattern TOKEN = Pattern.compile("[!-~]+");

    /**
     * Exactly 40 uppercase hex digits; lowercase fingerprints fail here, unlike relayFingerprint.
     */
    private static final Pattern FINGERPRINT = Pattern.compile("[0-9A-F]{40}");

    /** An obfs4 certificate argument. */
    private static final Pattern CERT = Pattern.compile("cert=[A-Za-z0-9+/]{70}");

    private static final Pattern IAT_MODE = Pattern.compile("iat-mode=[012]");

    /**
     * The octet and port groups only bound digit counts, so values above 255 or 65535 are rejected
     * after parsing; leading zeros never match, so "010" cannot be read as octal.
     */
    private static final Pattern IPV4_PORT = Pattern.compile(
            "(0|[1-9][0-9]{0,2})\\.(0|[1-9][0-9]{0,2})\\.(0|[1-9][0-9]{0,2})\\.(0|[1-9][0-9]{0,2})"
            + ":([1-9][0-9]{0,4})");

    /**
     * Special-purpose IPv4 ranges that are not public address space, packed as the four octets
     * of the network address followed by the prefix length.
     */
    private static final int[][] NOT_PUBLIC = {
            {0, 0, 0, 0, 8},        // 0.0.0.0/8: "this network"
            {10, 0, 0, 0, 8},       // 10.0.0.0/8: private use
            {100, 64, 0, 0, 10},    // 100.64.0.0/10: carrier-grade NAT
            {127, 0, 0, 0, 8},      // 127.0.0.0/8: loopback
            {169, 254, 0, 0, 16},   // 169.254.0.0/16: link local, cloud metadata
            {172, 16, 0, 0, 12},    // 172.16.0.0/12: private use
            {192, 0, 0, 0, 24},     // 192.0.0.0/24: IETF protocol assignments
            {192, 0, 2, 0, 24},     // 192.0.2.0/24: documentation
            {192, 88, 99, 0, 24},   // 192.88.99.0/24: deprecated 6to4 relay anycast
            {192, 168, 0, 0, 16},   // 192.168.0.0/16: private use
            {198, 18, 0, 0, 15},    // 198.18.0.0/15: benchmarking
            {198, 51, 100, 0, 24},  // 198.51.100.0/24: documentation
            {203, 0, 113, 0, 24},   // 203.0.113.0/24: documentation
            {224, 0, 0, 0, 4},      // 224.0.0.0/4: multicast
            {240, 0, 0, 0, 4},      // 240.0.0.0/4: reserved (incl 255.255.255.255)
    };

    private BridgeLines() {
    }

    /**
     * A line's fingerprint token, or null when the line is neither a valid vanilla nor a valid
     * obfs4 line. Accepts lines with or without the {@code Bridge } prefix.
     */
    public static String fingerprint(final String line) {
        // Stripping the prefix lets the token indexes below be fixed positions.
        final String start = line.startsWith(PREFIX) ? line.substring(PREFIX.length()) : line;
        if (isObfs4Line(start)) {
            // For obfs4 the order is transport, address, fingerprint, so the fingerprint is token
            // 2.
            return start.split(" ")[2];
        } else if (isVanillaLine(start)) {
            // For vanilla the order is address, fingerprint, so the fingerprint is token 1.
            return start.split(" ")[1];
        } else {
            return null;
        }
    }

    /** Whether the line is a complete and syntactically valid obfs4 bridge line. */
    public static boolean isObfs4Line(final String line) {
        final String[] args = tokens(line);
        return args != null && args.length == 5
                && args[0].equals("obfs4")
                && isPublicIpv4Address(args[1])
                && FINGERPRINT.matcher(args[2]).matches()
                && CERT.matcher(args[3]).matches()
                && IAT_MODE.matcher(args[4]).matches();
    }

    /**
     * Whether the address is a public IPv4 address with port: four decimal octets without
     * leading zeros, a port from 1 to 65535, and none of the special-purpose ranges. No DNS
     * lookups are made.
     */
    static boolean isPublicIpv4Address(final String address) {
        final Matcher matcher = IPV4_PORT.matcher(address);
        if (!matcher.matches()) {
            return false;
        }

        final int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            // At most three digits per group, so the parse cannot overflow an int.
            octets[i] = Integer.parseInt(matcher.group(i + 1));
            if (octets[i] > 255) {
                return false;
            }
        }

        // port must fit in 16 bits
        if (Integer.parseInt(matcher.group(5)) > 65535) {
            return false;
        }

        long value = 0;
        for (int octet : octets) {
            value = value << 8 | octet;
        }
        for (int[] entry : NOT_PUBLIC) {
            // Only the first octet is widened to long; the shifted later octets stay below 2^24
            // and fit an int.
            final long network = (long) entry[0] << 24 | entry[1] << 16 | entry[2] << 8 | entry[3];
            // Keeps the top prefix-length bits, e.g. /10 gives 0xFFC00000; the final AND drops the
            // bits shifted past 32.
            final long mask = (0xffffffffL << 32 - entry[4]) & 0xffffffffL;
            // A match on the masked network means the address lies inside a special-purpose range.
            if ((value & mask) == (network & mask)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Whether the line is a complete and syntactically valid vanilla bridge line: a public
     * ip:port then the fingerprint, nothing else.
     */
    public static boolean isVanillaLine(final String line) {
        final String[] args = tokens(line);
        return args != null && args.length == 2
                && isPublicIpv4Address(args[0]) && FINGERPRINT.matcher(args[1]).matches();
    }

    /**
     * Whether the line is non-empty, bounded in length, and made of single-space separated
     * printable ASCII tokens with no quote or backslash. No check on transport or arguments.
     */
    public static boolean isWellFormed(final String line) {
        return tokens(line) != null;
    }

    /**
     * The upper-cased fingerprint from a relay identifier of the form {@code $} followed by 40
     * hex digits, optionally followed by {@code ~} or {@code =} and more text, or null when the
     * string is not of that form.
     *
     * @param line the relay identifier
     */
    public static String relayFingerprint(final String line) {
        // Needs at least the '$' and 40 hex characters, so 41 characters is the minimum.
        if (line.length() < 41 || line.charAt(0) != '$') {
            return null;
        }

        // Anything after the fingerprint must start with a nickname separator.
        if (line.length() > 41 && line.charAt(41) != '~' && line.charAt(41) != '=') {
            return null;
        }

        final String fingerprint = line.substring(1, 41);
        for (int i = 0; i < fingerprint.length(); i++) {
            final char c = fingerprint.charAt(i);
            final boolean hex = c >= '0' && c <= '9'
                    || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f';
            if (!hex) {
                return null;
            }
        }

        // Mixed-case hex is accepted and returned uppercase; Locale.US keeps case mapping
        // independent of the device locale.
        return fingerprint.toUpperCase(Locale.US);
    }

    private static String[] tokens(final String line) {
        // An empty line would split into one empty token, so it is rejected before splitting; the
        // length cap also bounds regex work.
        if (line.isEmpty() || line.length() > MAX_LINE_LENGTH) {
            return null;
        }

        // split(" ", -1) keeps trailing empty tokens, so double spaces shape-check as invalid
        final String[] args = line.split(" ", -1);
        for (String arg : args) {
            // Requires each token to be non-empty printable ASCII without spaces, which rejects
            // leading, trailing and doubled spaces.
            if (!TOKEN.matcher(arg).matches()) {
                return null;
            }
            // Quotes and backslashes are rejected.
            if (arg.indexOf('"') >= 0 || arg.indexOf('\\') >= 0) {
                return null;
            }
        }
        // A null return means malformed; callers rely on a non-null array holding at least one
        // token.
        return args;
    }
}
