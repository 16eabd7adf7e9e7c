/*
 * Runs the one-time startup: it opens the database, lets each registered hook write in a single
 * transaction, asks for a purge through the event bus, then starts each registered service. Hooks
 * and services take part only if they are registered before startServices iterates them. Other
 * threads can block in waitForStartup until startup ends however it ends, and can read the state
 * meanwhile.
 */
package org.melrano.core.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.event.PurgeRequestedEvent;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.lifecycle.LifecycleManager;

import static java.util.logging.Level.WARNING;
import static java.util.logging.Logger.getLogger;
import static org.melrano.core.api.lifecycle.LifecycleManager.LifecycleState.CREATED;
import static org.melrano.core.api.lifecycle.LifecycleManager.LifecycleState.FAILED;
import static org.melrano.core.api.lifecycle.LifecycleManager.LifecycleState.RUNNING;
import static org.melrano.core.api.lifecycle.LifecycleManager.LifecycleState.STARTING;

class LifecycleManagerImpl implements LifecycleManager {

    private static final Logger LOG = getLogger(LifecycleManagerImpl.class.getName());

    private final DatabaseComponent db;
    private final EventBus eventBus;
    /**
     * Run in registration order; copy-on-write, so registering from another thread needs no lock.
     */
    private final List<OpenDatabaseHook> openDatabaseHooks = new CopyOnWriteArrayList<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();
    /**
     * Counted down once, in the finally block, so waiters are released however startServices ends.
     */
    private final CountDownLatch startupLatch = new CountDownLatch(1);
    /**
     * Volatile so getLifecycleState sees changes made under the startServices lock without taking
     * it.
     */
    private volatile LifecycleState state = CREATED;

    LifecycleManagerImpl(DatabaseComponent db, EventBus eventBus) {
        this.db = db;
        this.eventBus = eventBus;
    }

    @Override
    public void registerOpenDatabaseHook(OpenDatabaseHook hook) {
        openDatabaseHooks.add(hook);
    }

    @Override
    public void registerService(Service s) {
        services.add(s);
    }

    @Override
    public synchronized void startServices() {
        // Only the first call does anything; a concurrent call waits for the lock, then sees a
        // state other than CREATED and returns.
        if (state != CREATED) return;
        state = STARTING;
        try {
            db.open();
            db.transaction(false, txn -> {
                // All hooks share one transaction; a DbException from any hook ends startup as
                // FAILED before the purge event and before any service starts.
                for (OpenDatabaseHook hook : openDatabaseHooks) hook.onDatabaseOpened(txn);
            });
            // Content deleted before the last shutdown may not have been purged yet
            eventBus.broadcast(new PurgeRequestedEvent());
            // Services start in registration order, only after every hook has run.
            for (Service s : services) s.startService();
            state = RUNNING;
        } catch (DbException e) {
            LOG.log(WARNING, "Database could not be opened", e);
            // Once FAILED, startServices never runs again, since only CREATED lets it proceed.
            state = FAILED;
        } finally {
            startupLatch.countDown();
        }
    }

    @Override
    public void waitForStartup() throws InterruptedException {
        startupLatch.await();
    }

    @Override
    public LifecycleState getLifecycleState() {
        return state;
    }
}
