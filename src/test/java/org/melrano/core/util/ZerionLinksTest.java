/*
 * Checks that the zerion scheme is recognised in any letter case and rewritten in lowercase, while
 * near-misses are neither matched nor changed.
 */
package org.melrano.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ZerionLinksTest {

    @Test
    public void schemeInAnyCaseIsMatchedAndNormalised() {
        assertTrue(ZerionLinks.hasZerionScheme("ZeRiOn://channel/x"));
        // Only the scheme is lowercased; the path keeps its capital X.
        assertEquals("zerion://channel/X", ZerionLinks.normalizeScheme("ZERION://channel/X"));
        assertTrue("ZERION".matches(ZerionLinks.SCHEME_PATTERN));
        String lower = "zerion://a";
        // assertSame shows that input already in lowercase comes back as the same instance and not
        // as a copy.
        assertSame(lower, ZerionLinks.normalizeScheme(lower));
    }

    @Test
    public void otherStringsAreLeftAlone() {
        // Each sample differs by one detail: a single slash, a shortened name, another scheme, a
        // semicolon, or backslashes.
        for (String s : new String[] {"zerion:/x", "zerio", "https://zerion", "zerion;//x", "Zerion:\\\\x"}) {
            assertFalse(s, ZerionLinks.hasZerionScheme(s));
            assertSame(s, ZerionLinks.normalizeScheme(s));
        }
    }
}
