/*
 * Builds one group manager and hooks it into database opening, message validation,
 * incoming-message delivery, client versioning and the event bus before handing it out. The
 * provider is @Singleton, so these registrations run once per component. The EagerSingletons field
 * makes the component run the provider when that holder is injected, not on first use elsewhere.
 */
package org.melrano.app.grouptr;

import static org.melrano.app.api.messaging.MessagingManager.CLIENT_ID;
import static org.melrano.app.api.messaging.MessagingManager.MAJOR_VERSION;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.app.api.messaging.MessagingManager;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.client.ContactGroupFactory;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.lifecycle.IoExecutor;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.sync.validation.ValidationManager;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.system.TaskScheduler;
import org.melrano.core.api.versioning.ClientVersioningManager;

@Module
public class GroupTrModule {

    /** The manager, joined to the database opening, messages, versions and events. */
    @Provides @Singleton
    GroupTrManagerImpl provideGroupTrManager(DatabaseComponent db,
            SettingsManager settingsManager, CryptoComponent crypto, ClientHelper clientHelper,
            ContactGroupFactory contactGroupFactory, ContactManager contactManager,
            MessagingManager messagingManager, IdentityManager identityManager,
            EventBus eventBus, Clock clock,
            TaskScheduler scheduler, @IoExecutor Executor ioExecutor,
            LifecycleManager lifecycleManager, ValidationManager validationManager,
            ClientVersioningManager clientVersioningManager) {
        // The constructor takes twelve of the fifteen parameters; the lifecycle, validation and
        // versioning managers are used only to register the new instance below.
        GroupTrManagerImpl manager = new GroupTrManagerImpl(db, settingsManager, crypto,
                clientHelper, contactGroupFactory, contactManager, messagingManager,
                identityManager, eventBus, clock, scheduler, ioExecutor);
        lifecycleManager.registerOpenDatabaseHook(manager);
        // The validator and the incoming hook use the same client id and major version from
        // MessagingManager, so both handle the same stream of messages.
        validationManager.registerMessageValidator(CLIENT_ID, MAJOR_VERSION, manager);
        validationManager.registerIncomingMessageHook(CLIENT_ID, MAJOR_VERSION, manager);
        // This also advertises the manager's minor version for that client.
        clientVersioningManager.registerClient(CLIENT_ID, MAJOR_VERSION,
                GroupTrManagerImpl.CLIENT_MINOR_VERSION, manager);
        eventBus.addListener(manager);
        return manager;
    }

    /** Makes the manager at start, so it is joined before the database opens. */
    public static class EagerSingletons {
        /**
         * Injecting this field makes Dagger build GroupTrManagerImpl, which runs the provider and
         * all its registrations.
         */
        @Inject GroupTrManagerImpl groupTrManager;
    }
}
