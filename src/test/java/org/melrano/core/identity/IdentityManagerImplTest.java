/*
 * Checks that the identity manager, registered with the lifecycle through IdentityModule, creates
 * a local identity on first start and loads the same keys on a later start in the same folder.
 * start() builds a new bus, database, lifecycle, settings and crypto component each time, so only
 * what is stored in the folder carries over.
 */
package org.melrano.core.identity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.crypto.CryptoComponentImpl_Factory;
import org.melrano.core.crypto.CryptoModule;
import org.melrano.core.crypto.CryptoModule_ProvideCryptoComponentFactory;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;
import org.melrano.core.lifecycle.LifecycleModule;
import org.melrano.core.lifecycle.LifecycleModule_ProvideLifecycleManagerFactory;
import org.melrano.core.settings.SettingsModule;
import org.melrano.core.settings.SettingsModule_ProvideSettingsManagerFactory;

public class IdentityManagerImplTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private LifecycleManager lifecycleManager;
    private DatabaseComponentImpl db;

    /** Starts the lifecycle with the identity manager as the IdentityModule registers it. */
    private IdentityManager start() {
        EventBusImpl eventBus = new EventBusImpl();
        db = new DatabaseComponentImpl(folder.getRoot(), eventBus);
        lifecycleManager = LifecycleModule_ProvideLifecycleManagerFactory
                .provideLifecycleManager(new LifecycleModule(), db, eventBus);
        // IdentityModule hands the manager to the lifecycle, so its work on database open happens
        // during startServices.
        IdentityManager identityManager = new IdentityModule().provideIdentityManager(
                lifecycleManager, new IdentityManagerImpl(
                        SettingsModule_ProvideSettingsManagerFactory.provideSettingsManager(
                                new SettingsModule(), db),
                        CryptoModule_ProvideCryptoComponentFactory.provideCryptoComponent(
                                new CryptoModule(), CryptoComponentImpl_Factory.newInstance())));
        // No open() is called on the database here; startServices is left to open it before the
        // identity is read below.
        lifecycleManager.startServices();
        return identityManager;
    }

    @Test
    public void identityIsCreatedOnceAndKept() {
        IdentityManager identityManager = start();
        byte[] key = db.transactionWithResult(true,
                txn -> identityManager.getLocalAuthor(txn).getPublicKey().getEncoded());
        byte[] mlDsa = identityManager.getLocalMlDsaSigPublicKey();
        assertEquals(32, key.length);
        assertEquals(1952, mlDsa.length);
        // Closed before the second start so the new database component can open the same files.
        db.close();

        IdentityManager restarted = start();
        // Equal bytes after restart show that the identity was loaded, not created again.
        assertArrayEquals(key, db.transactionWithResult(true,
                txn -> restarted.getLocalAuthor(txn).getPublicKey().getEncoded()));
        assertArrayEquals(mlDsa, restarted.getLocalMlDsaSigPublicKey());
        db.close();
    }
}
