/*
 * Checks the settings manager against a real database in a temporary folder: merging, reading,
 * listing and deleting namespaced string settings, both through calls that run on their own and
 * through calls that join a transaction the test opens. The shared event list shows how many
 * settings-updated events reach the bus and when. Each test must call open() before touching the
 * manager, and the @After method closes the database that open() created.
 */
package org.melrano.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.event.SettingsUpdatedEvent;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;

/** Settings kept in the database, with and without the caller's transaction. */
public class SettingsManagerImplTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The database is built on this same bus, so events it posts reach the listener that fills the
     * events list.
     */
    private final EventBus eventBus = new EventBusImpl();
    /**
     * Every event posted on the bus after open() lands here; the tests assert on its size and
     * order.
     */
    private final List<Event> events = new ArrayList<>();
    private DatabaseComponentImpl db;
    private SettingsManagerImpl settingsManager;

    /**
     * The listener is added only after db.open(), so events posted while opening are not recorded
     * and the counts start from zero.
     */
    private SettingsManagerImpl open() {
        db = new DatabaseComponentImpl(folder.getRoot(), eventBus);
        db.open();
        eventBus.addListener(events::add);
        return new SettingsManagerImpl(db);
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Arguments are read in pairs as key then value, so ("a", "1", "b", "2") gives {a=1, b=2}; an
     * odd count throws at keysAndValues[i + 1].
     */
    private static Settings settings(String... keysAndValues) {
        Settings s = new Settings();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            s.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return s;
    }

    @Test
    public void mergeReadAndDeleteWithoutTransaction() {
        settingsManager = open();
        // Four merges, each run on its own, give the four events counted below; "c" is stored with
        // an empty value.
        settingsManager.mergeSettings(settings("a", "1", "b", "2", "c", ""), "ns.one");
        // The second merge overwrites b with 3 but leaves a in place, so merging does not replace
        // the whole namespace.
        settingsManager.mergeSettings(settings("b", "3"), "ns.one");
        settingsManager.mergeSettings(settings("x", "y"), "ns.two");
        settingsManager.mergeSettings(settings("x", "y"), "other");

        // The namespace's map leaves out c, whose value is empty, and b holds the later value.
        assertEquals(settings("a", "1", "b", "3"), settingsManager.getSettings("ns.one"));
        assertEquals("3", settingsManager.getSetting("ns.one", "b"));
        // An empty value reads as absent
        assertNull(settingsManager.getSetting("ns.one", "c"));
        assertNull(settingsManager.getSetting("ns.one", "missing"));
        // The prefix "ns." matches both ns namespaces but not "other".
        assertEquals(Set.of("ns.one", "ns.two"),
                new HashSet<>(settingsManager.getNamespaces("ns.")));
        // Index 1 is the event from the second merge, which wrote to ns.one.
        SettingsUpdatedEvent e = (SettingsUpdatedEvent) events.get(1);
        assertEquals("ns.one", e.getNamespace());
        assertEquals(4, events.size());

        // Deleting c, which already reads as absent, is accepted alongside deleting a present key.
        settingsManager.deleteSettings("ns.one", List.of("a", "c"));
        assertEquals(settings("b", "3"), settingsManager.getSettings("ns.one"));
        settingsManager.deleteNamespaces(List.of("ns.one", "ns.two"));
        assertTrue(settingsManager.getSettings("ns.one").isEmpty());
        assertTrue(settingsManager.getNamespaces("ns.").isEmpty());
    }

    @Test
    public void mergeReadAndDeleteInTransaction() {
        settingsManager = open();
        // The lambda runs inside one transaction that commits when it returns, and the manager's
        // txn overloads join it.
        db.transaction(false, txn -> {
            settingsManager.mergeSettings(txn, settings("a", "1", "b", "2"), "ns");
            // A read in the same transaction sees the merge before it is committed.
            assertEquals(settings("a", "1", "b", "2"), settingsManager.getSettings(txn, "ns"));
            settingsManager.deleteSettings(txn, "ns", List.of("a"));
            // Broadcast only once the transaction commits
            assertTrue(events.isEmpty());
        });
        assertEquals(settings("b", "2"), settingsManager.getSettings("ns"));
        // A merge and a delete in one transaction give a single event, posted after the commit.
        assertEquals(1, events.size());
    }

    @Test
    public void transactionThatThrowsLeavesNothingBehind() {
        settingsManager = open();
        // The key is seeded outside the transaction, and the events are cleared so that only
        // events from the failing transaction would count.
        settingsManager.mergeSettings(settings("a", "1"), "ns");
        events.clear();
        try {
            db.transaction(false, txn -> {
                settingsManager.mergeSettings(txn, settings("b", "2"), "ns");
                settingsManager.deleteSettings(txn, "ns", List.of("a"));
                // The exception leaves transaction() and is caught below; fail() runs only if it
                // were swallowed.
                throw new IllegalStateException();
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        // Both the merge of b and the delete of a are rolled back.
        assertEquals(settings("a", "1"), settingsManager.getSettings("ns"));
        assertTrue(events.isEmpty());
    }
}
