/*
 * Starts LifecycleManagerImpl over a real database, recording in order the database-open hook, any
 * PurgeRequestedEvent on the bus and the service start. A healthy folder reaches RUNNING with all
 * three in that order. A zero-filled database file ends FAILED with none of them.
 */
package org.melrano.core.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.core.api.db.event.PurgeRequestedEvent;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.lifecycle.LifecycleManager.LifecycleState;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;

public class LifecycleManagerImplTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final EventBus eventBus = new EventBusImpl();
    private final List<String> calls = new ArrayList<>();

    private LifecycleManagerImpl start(File dir) throws Exception {
        DatabaseComponentImpl db = new DatabaseComponentImpl(dir, eventBus);
        LifecycleManagerImpl lifecycle = new LifecycleManagerImpl(db, eventBus);
        // Hook, service and listener are all registered before startServices, so none of the
        // start-up steps is missed.
        lifecycle.registerOpenDatabaseHook(txn -> calls.add("hook"));
        lifecycle.registerService(() -> calls.add("service started"));
        eventBus.addListener((Event e) -> {
            if (e instanceof PurgeRequestedEvent) calls.add("purge requested");
        });
        lifecycle.startServices();
        // The state and the call list are only read after startup has finished.
        lifecycle.waitForStartup();
        return lifecycle;
    }

    @Test
    public void opensDatabaseRunsHooksRequestsPurgeAndStartsServices() throws Exception {
        LifecycleManagerImpl lifecycle = start(folder.getRoot());
        assertEquals(LifecycleState.RUNNING, lifecycle.getLifecycleState());
        // Hooks run before the purge request, and services start last.
        assertEquals(List.of("hook", "purge requested", "service started"), calls);
    }

    @Test
    public void databaseThatCannotBeOpenedFailsTheStart() throws Exception {
        // 4096 zero bytes in db.mv.db make the database unopenable.
        Files.write(new File(folder.getRoot(), "db.mv.db").toPath(), new byte[4096]);
        LifecycleManagerImpl lifecycle = start(folder.getRoot());
        assertEquals(LifecycleState.FAILED, lifecycle.getLifecycleState());
        // A failed open stops the start before any hook, purge request or service.
        assertTrue(calls.isEmpty());
    }
}
