package org.melrano.core.util;

/**
 * Matching and handling of the {@code zerion://} deep-link scheme.
 */
public final class ZerionLinks {

    /** The URI scheme, without the {@code ://} part. */
    public static final String SCHEME = "zerion";

    private static final String PREFIX = SCHEME + "://";

    /**
     * A regex matching the scheme in any ASCII letter case.
     */
    public static final String SCHEME_PATTERN = anyAsciiCase(SCHEME);

    private ZerionLinks() {
    }

    /**
     * Builds a regex that matches {@code word} in any ASCII letter case. Only lowercase ASCII
     * letters are accepted.
     */
    private static String anyAsciiCase(final String word) {
        // Each letter becomes a two-character class, lower then upper, so "ab" yields "[aA][bB]";
        // the result carries no anchors.
        final StringBuilder pattern = new StringBuilder();
        for (int index = 0; index < word.length(); index++) {
            final char lower = word.charAt(index);
            if (lower < 'a' || lower > 'z') {
                throw new IllegalArgumentException();
            }
            // Subtracting 32 maps an ASCII lowercase letter to its uppercase form, e.g. 'z' to
            // 'Z'.
            pattern.append('[').append(lower).append((char) (lower - ('a' - 'A'))).append(']');
        }

        return pattern.toString();
    }

    /**
     * Whether {@code str} starts with the {@code zerion://} scheme, ignoring ASCII letter case.
     */
    public static boolean hasZerionScheme(final String str) {
        // Checked first so the loop below never indexes past the end of a short string.
        if (str.length() < PREFIX.length()) {
            return false;
        }

        for (int index = 0; index < PREFIX.length(); index++) {
            final char got = str.charAt(index);
            final char want = PREFIX.charAt(index);
            // Only an uppercase ASCII letter that lowercases to the wanted char is let through;
            // ':' and '/' must match exactly.
            if (got != want && (got < 'A' || got > 'Z' || (char) (got + 32) != want)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rewrites a {@code zerion://} scheme written in any letter case to lowercase.
     *
     * <p>Only the case is repaired; any other string is returned as-is.</p>
     */
    public static String normalizeScheme(final String str) {
        // A string already in lowercase is returned unchanged rather than rebuilt.
        if (hasZerionScheme(str) && !str.startsWith(PREFIX)) {
            return PREFIX + str.substring(PREFIX.length());
        }

        return str;
    }
}
