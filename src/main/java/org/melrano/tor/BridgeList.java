/*
 * Reads a signed bridge list in two separate steps. parse turns raw bytes into an immutable
 * BridgeList or null, and signingKey/signatureValid check an Ed25519 signature over a fixed
 * context prefix followed by the same bytes. Parsing runs the nested Parser, which yields
 * LinkedHashMap, ArrayList, String and Long values. fromDocument then checks the top-level fields,
 * the date window and each group's lines, sorting lines of the three known groups into their
 * lists. parse never checks the signature, so a caller that needs authenticity must also call
 * signingKey or signatureValid on the same byte array.
 */
package org.melrano.tor;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Base64;

/**
 * Parses and verifies the signed bridge list. The document is read by a small
 * hand-written recursive-descent parser rather than a JSON library.
 */
public final class BridgeList {

    /** Group names whose lines are kept; other groups are validated and skipped. */
    public static final String OBFS4_DEFAULT = "obfs4-default";
    public static final String OBFS4_NON_DEFAULT = "obfs4-non-default";
    public static final String VANILLA = "vanilla";

    /** The only delivery context a v1 list may claim. */
    public static final String CONTEXT = "zerion-bridge-list-v1";

    // Size limits.
    public static final int MAX_LINES = 256;
    /**
     * Caps one group; MAX_LINES above caps the sum over all groups, and MAX_GROUPS caps how many
     * groups the bridges object may hold.
     */
    public static final int MAX_GROUP_LINES = 64;
    public static final int MAX_GROUPS = 16;
    /**
     * Largest allowed gap in days between expires and issued; equal days, a zero-length window,
     * are accepted.
     */
    public static final int MAX_VALIDITY_DAYS = 366;
    /** Oversize lists are refused before parsing. */
    public static final int MAX_FILE_BYTES = 64 * 1024;
    /**
     * Signature files above this size are refused before any decoding; a valid one is 88 base64
     * characters plus optional surrounding whitespace.
     */
    public static final int MAX_SIGNATURE_FILE_BYTES = 256;
    private static final int SIGNATURE_BYTES = 64;

    /**
     * Used for the signed prefix and for turning parsed byte ranges into strings; Parser has
     * already limited the bytes to printable ASCII, tab and newline.
     */
    private static final Charset ASCII = Charset.forName("US-ASCII");

    /** Prefix binding the signature to its context. */
    private static final byte[] SIGNED_PREFIX =
            "zerion-bridge-list-v1\n".getBytes(ASCII);

    /**
     * 85 free base64 characters, then one of A, Q, g or w, then two padding signs: 88 characters
     * decoding to 64 bytes, with the unused low bits of the last group forced to zero so each
     * signature has a single accepted text form.
     */
    private static final Pattern SIGNATURE =
            Pattern.compile("[A-Za-z0-9+/]{85}[AQgw]==");

    /**
     * Always at least 1, since Parser never starts a number with 0 or a sign; no ordering check
     * happens here.
     */
    private final long seq;
    /**
     * Days since 1970-01-01 from epochDay; fromDocument guarantees expiresDay is at or after
     * issuedDay.
     */
    private final int issuedDay;
    private final int expiresDay;
    private final List<String> obfs4Default;
    private final List<String> obfs4NonDefault;
    private final List<String> vanilla;

    private BridgeList(long seq, int issuedDay, int expiresDay,
                       List<String> obfs4Default, List<String> obfs4NonDefault,
                       List<String> vanilla) {
        this.seq = seq;
        this.issuedDay = issuedDay;
        this.expiresDay = expiresDay;
        // The wrappers are read-only; the backing lists are locals of fromDocument and are not
        // reachable elsewhere once it returns.
        this.obfs4Default = Collections.unmodifiableList(obfs4Default);
        this.obfs4NonDefault = Collections.unmodifiableList(obfs4NonDefault);
        this.vanilla = Collections.unmodifiableList(vanilla);
    }

    /**
     * Only the shape is checked here; epochDay does the calendar and range checks.
     */
    private static final Pattern DATE =
            Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})");

    /**
     * 1 to 32 lowercase letters, digits or hyphens; all three known group names pass.
     */
    private static final Pattern GROUP =
            Pattern.compile("[a-z0-9-]{1,32}");

    /** Parses a YYYY-MM-DD date to days since 1970-01-01, or -1. */
    public static int epochDay(String value) {
        // matches() needs the whole string, so a leading space or trailing text gives -1.
        Matcher m = DATE.matcher(value);
        if (!m.matches()) {
            return -1;
        }
        int y = Integer.parseInt(m.group(1));
        int mo = Integer.parseInt(m.group(2));
        int d = Integer.parseInt(m.group(3));
        // Years are limited to 2020 through 2999, which keeps every result positive and far from
        // int overflow; daysInMonth rejects dates such as 2023-02-29 or 2024-04-31.
        if (y < 2020 || y > 2999 || mo < 1 || mo > 12
                || d < 1 || d > daysInMonth(y, mo)) {
            return -1;
        }
        // Days-from-civil computation over March-based years, exact for the whole range.
        y -= mo <= 2 ? 1 : 0;
        int era = y / 400;
        int yoe = y - era * 400;
        // The month term maps March to 0 and February to 11 so the leap day falls at year end;
        // (153*m+2)/5 gives the days before that month, e.g. April gives 31.
        int doe = yoe * 365 + yoe / 4 - yoe / 100 + (153 * (mo + (mo > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        // Example for 2020-01-01: y becomes 2019, era 5, yoe 19, doe 6935 + 4 + 306 = 7245, so 5 ×
        // 146097 + 7245 - 719468 = 18262.
        return era * 146097 + doe - 719468;
    }

    private static int daysInMonth(int y, int mo) {
        if (mo == 2) {
            // Gregorian rule: 2024 is a leap year, 2100 is not, 2400 is.
            boolean leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
            return leap ? 29 : 28;
        }
        return (mo == 4 || mo == 6 || mo == 9 || mo == 11) ? 30 : 31;
    }

    /**
     * Parses and validates a bridge list document. Returns {@code null} for
     * anything unusable; no error detail is collected.
     */
    public static BridgeList parse(byte[] bytes) {
        // Refuses empty or oversize input before any Parser is built or any byte is scanned.
        if (bytes.length == 0 || bytes.length > MAX_FILE_BYTES) {
            return null;
        }
        try {
            Parser parser = new Parser(bytes);
            return fromDocument(parser.document());
        } catch (Malformed e) {
            return null;
        }
    }

    private static BridgeList fromDocument(Map<String, Object> doc) throws Malformed {
        // Top-level shape is fixed: no unknown, missing, or duplicate fields.
        if (!doc.keySet().equals(FIELDS)) {
            throw new Malformed();
        }
        // Calling equals on the constant gives false for a missing, numeric or misspelled context.
        if (!CONTEXT.equals(doc.get("context"))) {
            throw new Malformed();
        }
        Object seqNode = doc.get("seq");
        if (!(seqNode instanceof Long)) {
            throw new Malformed();
        }
        int issued = day(doc.get("issued"));
        int expires = day(doc.get("expires"));
        // Example: issued 2024-01-01 and expires 2025-01-01 are 366 days apart and accepted; one
        // more day, or expires before issued, is refused.
        if (expires < issued || expires - issued > MAX_VALIDITY_DAYS) {
            throw new Malformed();
        }
        Object bridgesNode = doc.get("bridges");
        if (!(bridgesNode instanceof Map)) {
            throw new Malformed();
        }
        Map<?, ?> groups = (Map<?, ?>) bridgesNode;
        if (groups.size() > MAX_GROUPS) {
            throw new Malformed();
        }
        // seen covers raw line text across every group, known or unknown; fingerprints covers only
        // stored lines.
        Set<String> seen = new HashSet<>();
        Set<String> fingerprints = new HashSet<>();
        List<String> obfs4Default = new ArrayList<>();
        List<String> obfs4NonDefault = new ArrayList<>();
        List<String> vanilla = new ArrayList<>();
        int total = 0;
        for (Map.Entry<?, ?> entry : groups.entrySet()) {
            // Parser only produces String keys, so this cast holds.
            String name = (String) entry.getKey();
            // Groups are validated against their names and category but never
            // otherwise interpreted.
            if (!GROUP.matcher(name).matches()) {
                throw new Malformed();
            }
            if (!(entry.getValue() instanceof List)) {
                throw new Malformed();
            }
            List<?> lines = (List<?>) entry.getValue();
            // Checked before the loop, so an oversize group is refused without validating any of
            // its lines.
            if (lines.size() > MAX_GROUP_LINES) {
                throw new Malformed();
            }
            // The total line budget counts lines as received, before dedup, so a
            // document cannot smuggle work past it by duplicating entries.
            total += lines.size();
            if (total > MAX_LINES) {
                throw new Malformed();
            }
            // null for any group other than the three known names.
            List<String> bucket = target(name, obfs4Default, obfs4NonDefault, vanilla);
            for (Object item : lines) {
                if (!(item instanceof String)) {
                    throw new Malformed();
                }
                String line = (String) item;
                // Duplicates are errors, not merges.
                if (!seen.add(line)) {
                    throw new Malformed();
                }
                // valid picks the check by group name: obfs4 groups need obfs4 lines, vanilla
                // needs vanilla lines, and unknown groups only need a well-formed line.
                if (!valid(name, line)) {
                    throw new Malformed();
                }
                if (bucket == null) {
                    // Unknown group: validated but not stored.
                    continue;
                }
                // Two stored lines for the same bridge fingerprint are also an
                // error, not a merge.
                if (!fingerprints.add(BridgeLines.fingerprint(line))) {
                    throw new Malformed();
                }
                bucket.add(line);
            }
        }
        // A list with only unknown groups, or with empty known groups, is refused even though
        // every line was valid.
        if (obfs4Default.isEmpty() && obfs4NonDefault.isEmpty() && vanilla.isEmpty()) {
            throw new Malformed();
        }
        // seqNode was checked to be a Long above, so this cast and unboxing cannot fail.
        return new BridgeList((Long) seqNode, issued, expires,
                obfs4Default, obfs4NonDefault, vanilla);
    }

    private static List<String> target(String name, List<String> obfs4Default,
                                       List<String> obfs4NonDefault, List<String> vanilla) {
        if (name.equals(OBFS4_DEFAULT)) {
            return obfs4Default;
        }
        if (name.equals(OBFS4_NON_DEFAULT)) {
            return obfs4NonDefault;
        }
        if (name.equals(VANILLA)) {
            return vanilla;
        }
        return null;
    }

    private static boolean valid(String name, String line) {
        if (name.equals(OBFS4_DEFAULT) || name.equals(OBFS4_NON_DEFAULT)) {
            return BridgeLines.isObfs4Line(line);
        }
        if (name.equals(VANILLA)) {
            return BridgeLines.isVanillaLine(line);
        }
        return BridgeLines.isWellFormed(line);
    }

    private static int day(Object node) throws Malformed {
        if (!(node instanceof String)) {
            throw new Malformed();
        }
        // epochDay gives -1 for a bad shape or out-of-range date and a positive value for any
        // accepted date, so d < 0 catches exactly the failures.
        int d = epochDay((String) node);
        if (d < 0) {
            throw new Malformed();
        }
        return d;
    }

    /**
     * Decodes a signature file: base64 text, with surrounding whitespace
     * trimmed, whose raw decode is exactly {@link #SIGNATURE_BYTES} bytes.
     * Returns {@code null} for anything else.
     */
    static byte[] decodeSignature(byte[] bytes) {
        if (bytes.length == 0 || bytes.length > MAX_SIGNATURE_FILE_BYTES) {
            return null;
        }
        // trim strips leading and trailing characters up to a space, including CR and LF;
        // non-ASCII bytes decode to replacement characters and then fail the pattern.
        String text = new String(bytes, ASCII).trim();
        if (!SIGNATURE.matcher(text).matches()) {
            return null;
        }
        byte[] raw;
        try {
            // The pattern already fixes alphabet, length and padding; the catch turns any decoder
            // exception into null.
            raw = Base64.decode(text);
        } catch (RuntimeException e) {
            return null;
        }
        return raw.length == SIGNATURE_BYTES ? raw : null;
    }

    /** The exact bytes a valid signature must cover: {@link #SIGNED_PREFIX} + the document. */
    public static byte[] signedMessage(byte[] document) {
        // Produces the same bytes that signingKey feeds to the verifier in its two update calls.
        byte[] msg = new byte[SIGNED_PREFIX.length + document.length];
        System.arraycopy(SIGNED_PREFIX, 0, msg, 0, SIGNED_PREFIX.length);
        System.arraycopy(document, 0, msg, SIGNED_PREFIX.length, document.length);
        return msg;
    }

    /**
     * Whether an Ed25519 signature over {@link #SIGNED_PREFIX} + {@code document}
     * verifies against any of {@code keys}.
     */
    public static boolean signatureValid(byte[] document, byte[] signature,
                                         List<byte[]> keys) {
        return signingKey(document, signature, keys) != null;
    }

    /**
     * Like {@link #signatureValid} but returns a copy of the trusted key that
     * verified, or {@code null}.
     */
    public static byte[] signingKey(byte[] document, byte[] signature,
                                    List<byte[]> keys) {
        // Same size bounds as parse, so a document parse would refuse is never verified either.
        if (document.length == 0 || document.length > MAX_FILE_BYTES) {
            return null;
        }
        // signature is the raw signature file contents; decodeSignature trims it and decodes the
        // base64.
        byte[] sig = decodeSignature(signature);
        if (sig == null) {
            return null;
        }
        // Keys are tried in list order and the first that verifies wins; keys not 32 bytes long
        // are skipped instead of failing the whole check.
        for (byte[] key : keys) {
            if (key.length != 32) {
                continue;
            }
            try {
                // A new signer for each key, so no buffered message carries over from a failed
                // attempt.
                Ed25519Signer verifier = new Ed25519Signer();
                verifier.init(false, new Ed25519PublicKeyParameters(key, 0));
                // Feeding the prefix before the document binds the signature to this context; a
                // signature over the bare document does not verify.
                verifier.update(SIGNED_PREFIX, 0, SIGNED_PREFIX.length);
                verifier.update(document, 0, document.length);
                if (verifier.verifySignature(sig)) {
                    // A clone, so the result does not share the array held in keys.
                    return key.clone();
                }
            } catch (RuntimeException e) {
                // Try the next key.
            }
        }
        // Reached for a bad document size, a bad signature file, an empty key list or no verifying
        // key.
        return null;
    }

    // --- accessors ----------------------------------------------------------

    public long getSeq() {
        return seq;
    }

    public int getIssuedDay() {
        return issuedDay;
    }

    public int getExpiresDay() {
        return expiresDay;
    }

    /** Known-group bridge lines for a bridge type, or the empty list for types with no group. */
    public List<String> lines(CircumventionProvider.BridgeType type) {
        // A null type throws NullPointerException from the switch; the returned lists are this
        // instance's read-only views.
        switch (type) {
            case DEFAULT_OBFS4:
                return obfs4Default;
            case NON_DEFAULT_OBFS4:
                return obfs4NonDefault;
            case VANILLA:
                return vanilla;
            default:
                return Collections.<String>emptyList();
        }
    }

    /** The exact set of top-level fields a document must have. */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "context", "seq", "issued", "expires", "bridges"));

    /**
     * Carries no message or cause; it only unwinds parsing to the catch in parse.
     */
    private static final class Malformed extends Exception {
    }

    /**
     * Strict JSON reader for objects, arrays, strings without escapes, and
     * positive integers. Rejects everything else.
     */
    private static final class Parser {
        /**
         * Depth counts from 0 at the top object: bridges object at 1, group arrays at 2; any
         * container at depth 3, such as an array inside a group, is refused.
         */
        private static final int MAX_CONTAINER_DEPTH = 2;
        /**
         * A string of 1024 bytes passes and one of 1025 fails.
         */
        private static final int MAX_STRING_LENGTH = 1024;
        /**
         * At most 15 digits, so Long.parseLong cannot overflow; a 16th digit throws Malformed.
         */
        private static final int MAX_DIGITS = 15;

        private final byte[] in;
        /**
         * Shared cursor for every read method; each leaves pos just past what it consumed.
         */
        private int pos = 0;

        private Parser(byte[] in) {
            this.in = in;
        }

        private Map<String, Object> document() throws Malformed {
            // Only printable ASCII, tab and newline are allowed anywhere.
            for (byte b : in) {
                // Bytes are signed, so any byte of 0x80 or more is negative and fails; carriage
                // return is also refused.
                if (b != '\n' && b != '\t' && (b < 0x20 || b > 0x7e)) {
                    throw new Malformed();
                }
            }
            skipSpace();
            // A top-level array, string or number is refused; empty input peeks -1.
            if (peek() != '{') {
                throw new Malformed();
            }
            Map<String, Object> map = object(0);
            skipSpace();
            // Any content after the closing brace, such as a second object, is refused.
            if (pos != in.length) {
                throw new Malformed();
            }
            return map;
        }

        private Object value(int depth) throws Malformed {
            int c = peek();
            if (c == '{') {
                return object(depth);
            }
            if (c == '[') {
                return array(depth);
            }
            if (c == '"') {
                return string();
            }
            // Numbers must start with 1 to 9, so 0, negative numbers and leading zeros never
            // parse; true, false and null are refused too.
            if (c >= '1' && c <= '9') {
                return number();
            }
            throw new Malformed();
        }

        private Map<String, Object> object(int depth) throws Malformed {
            if (depth > MAX_CONTAINER_DEPTH) {
                throw new Malformed();
            }
            // Skips the brace that the caller already peeked.
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            skipSpace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            for (;;) {
                skipSpace();
                if (peek() != '"') {
                    throw new Malformed();
                }
                String key = string();
                if (map.containsKey(key)) {
                    throw new Malformed();
                }
                skipSpace();
                // next gives -1 at end of input, which fails this test like a wrong character.
                if (next() != ':') {
                    throw new Malformed();
                }
                skipSpace();
                map.put(key, value(depth + 1));
                skipSpace();
                // After a comma the loop demands a quote, so a trailing comma such as {"a":1,}
                // fails.
                int c = next();
                if (c == '}') {
                    return map;
                }
                if (c != ',') {
                    throw new Malformed();
                }
            }
        }

        private List<Object> array(int depth) throws Malformed {
            if (depth > MAX_CONTAINER_DEPTH) {
                throw new Malformed();
            }
            pos++;
            List<Object> list = new ArrayList<>();
            skipSpace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            for (;;) {
                skipSpace();
                // A comma followed by a closing bracket fails inside value, so trailing commas are
                // refused.
                list.add(value(depth + 1));
                skipSpace();
                int c = next();
                if (c == ']') {
                    return list;
                }
                if (c != ',') {
                    throw new Malformed();
                }
            }
        }

        private String string() throws Malformed {
            // No escapes of any kind.
            pos++;
            int start = pos;
            for (;;) {
                if (pos >= in.length) {
                    throw new Malformed();
                }
                int b = in[pos];
                if (b == '"') {
                    String s = new String(in, start, pos - start, ASCII);
                    pos++;
                    return s;
                }
                // Tab is below 0x20, so it is refused inside strings though allowed between
                // tokens.
                if (b == '\\' || b < 0x20) {
                    throw new Malformed();
                }
                pos++;
                if (pos - start > MAX_STRING_LENGTH) {
                    throw new Malformed();
                }
            }
        }

        private Long number() throws Malformed {
            // No leading zeros, no sign, no fraction.
            int start = pos;
            // Stops at the first non-digit; for 12a, pos stays on the letter and the caller's
            // separator check fails.
            while (pos < in.length && in[pos] >= '0' && in[pos] <= '9') {
                pos++;
                if (pos - start > MAX_DIGITS) {
                    throw new Malformed();
                }
            }
            // At least one digit is present because value only calls this on 1 to 9.
            return Long.parseLong(new String(in, start, pos - start, ASCII));
        }

        private void skipSpace() {
            while (pos < in.length && (in[pos] == ' ' || in[pos] == '\t' || in[pos] == '\n')) {
                pos++;
            }
        }

        private int peek() {
            // -1 means end of input; document already refused the byte 0xFF, the one byte that
            // reads as -1.
            return pos < in.length ? in[pos] : -1;
        }

        private int next() {
            if (pos < in.length) {
                return in[pos++];
            }
            return -1;
        }
    }
}
