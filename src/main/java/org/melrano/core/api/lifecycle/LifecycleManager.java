package org.melrano.core.api.lifecycle;

import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;

/** Opens the database at start. */
public interface LifecycleManager {

    /**
     * startServices() moves the state from CREATED through STARTING to RUNNING or FAILED.
     */
    enum LifecycleState {
        CREATED, STARTING, RUNNING, FAILED
    }

    /** Registers a hook to run once the database is opened; call before startServices(). */
    void registerOpenDatabaseHook(OpenDatabaseHook hook);

    /** Registers a service to start once the database is open; call before startServices(). */
    void registerService(Service s);

    /**
     * Opens the database, runs the open-database hooks in one transaction and starts the
     * services.
     */
    void startServices();

    /** Waits until startServices() has finished, whether or not it succeeded. */
    void waitForStartup() throws InterruptedException;

    LifecycleState getLifecycleState();

    /** Runs in the transaction that follows the opening of the database. */
    interface OpenDatabaseHook {

        /**
         * All hooks share one transaction, so a throwing hook rolls back every hook's changes.
         */
        void onDatabaseOpened(Transaction txn) throws DbException;
    }

    /** Something that runs by itself while the program runs. */
    interface Service {

        /**
         * Called only after the database is open.
         */
        void startService();
    }
}
