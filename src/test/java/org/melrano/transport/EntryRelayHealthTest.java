/*
 * Drives EntryRelayHealth with hand-given millisecond times: failing needs both a warning and a
 * request left unanswered for UNANSWERED_MS, and an answer or a bootstrap drop clears it. The
 * listener is called once per change of the failing flag.
 */
package org.melrano.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntryRelayHealthTest {

    @Test
    public void failsOnlyAfterWarningAndUnansweredWait() {
        List<Boolean> heard = new ArrayList<>();
        EntryRelayHealth health = new EntryRelayHealth(heard::add);
        // Of two requests with no answer between them, only the first returns true.
        assertTrue(health.onRequest(0));
        assertFalse(health.onRequest(100_000));
        health.onRecheck(200_000);
        assertFalse(health.isFailing());      // unanswered but never warned
        health.onAnswer(200_000);
        health.onWarning(200_000);
        health.onRequest(210_000);
        health.onRecheck(329_999);
        assertFalse(health.isFailing());
        // The request at 210,000 is still unanswered at 330,000, 120,000 ms later; one millisecond
        // earlier it was not yet failing.
        health.onRecheck(330_000);
        assertTrue(health.isFailing());
        health.onAnswer(330_001);
        assertFalse(health.isFailing());
        assertEquals(Arrays.asList(true, false), heard);
    }

    @Test
    public void bootstrapDropClearsIt() {
        EntryRelayHealth health = new EntryRelayHealth(failing -> { });
        health.onBootstrap(80);
        health.onWarning(0);
        health.onRequest(0);
        health.onRecheck(EntryRelayHealth.UNANSWERED_MS);
        assertTrue(health.isFailing());
        health.onBootstrap(80);
        assertTrue(health.isFailing());
        // Repeating 80 keeps the state; the drop to 10 clears failing and, as the later recheck
        // shows, the warning and the pending wait too.
        health.onBootstrap(10);
        assertFalse(health.isFailing());
        health.onRecheck(10 * EntryRelayHealth.UNANSWERED_MS);
        assertFalse(health.isFailing());     // warning and wait were both forgotten
    }
}
