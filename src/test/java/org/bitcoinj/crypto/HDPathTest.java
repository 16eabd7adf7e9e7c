/*
 * Parses and prints HDPath strings: a lowercase m marks a path with the private-key flag, an
 * uppercase M marks one without it, H marks a hardened step, and spaces are trimmed. Extending a
 * path keeps the receiver's flag and appends the other path's steps or the given child number.
 */
package org.bitcoinj.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HDPathTest {

    @Test
    public void parsesAndPrints() {
        HDPath path = HDPath.parsePath("m/44H/0H/1");
        assertTrue(path.hasPrivateKey());
        assertEquals(3, path.size());
        assertTrue(path.get(0).isHardened());
        assertFalse(path.get(2).isHardened());
        assertEquals("m/44H/0H/1", path.toString());
        HDPath pub = HDPath.parsePath(" M / 1 / 2 ");
        assertFalse(pub.hasPrivateKey());
        assertEquals("M/1/2", pub.toString());
    }

    @Test
    public void extendKeepsTheKeyFlag() {
        // m() carries the private-key flag, so the result prints with m even though the appended
        // path starts with M.
        HDPath extended = HDPath.m().extend(HDPath.parsePath("M/5H"));
        assertTrue(extended.hasPrivateKey());
        assertEquals("m/5H", extended.toString());
        assertEquals("M/1/2/3", HDPath.parsePath("M/1/2").extend(new ChildNumber(3)).toString());
    }
}
