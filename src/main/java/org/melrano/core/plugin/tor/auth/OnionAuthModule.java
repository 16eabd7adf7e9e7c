/*
 * Dagger module that builds the onion client auth manager and its message validator as singletons
 * and attaches each to the services that call back into it; it includes the optional debug-hooks
 * binding, and the EagerSingletons holder forces both objects to be created so their registrations
 * take effect.
 */
package org.melrano.core.plugin.tor.auth;

import dagger.Provides;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.data.MetadataEncoder;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.plugin.OnionClientAuthManager;
import org.melrano.core.api.sync.validation.ValidationManager;
import org.melrano.core.api.system.Clock;
import org.melrano.core.api.versioning.ClientVersioningManager;

@dagger.Module(includes = OnionAuthHooksModule.class)
public class OnionAuthModule {

	/**
	 * The Impl arrives already injected; this method only attaches it to the lifecycle,
	 * validation, contact, versioning and event services under one client ID and major version,
	 * with minor version 0, and returns the same object.
	 */
	@Provides @Singleton
	OnionClientAuthManager getOnionClientAuthManager(
			LifecycleManager lifecycleManager,
			ValidationManager validationManager,
			ContactManager contactManager,
			EventBus eventBus,
			ClientVersioningManager clientVersioningManager,
			OnionClientAuthManagerImpl manager) {
		lifecycleManager.registerOpenDatabaseHook(manager);
		validationManager.registerIncomingMessageHook(OnionAuthRecords.CLIENT_ID,
				OnionClientAuthManagerImpl.MAJOR_VERSION, manager);
		contactManager.registerContactHook(manager);
		clientVersioningManager.registerClient(OnionAuthRecords.CLIENT_ID,
				OnionClientAuthManagerImpl.MAJOR_VERSION, 0, manager);
		eventBus.addListener(manager);
		return manager;
	}

	/**
	 * Built with new rather than injected, then registered under the same client ID and major
	 * version that the manager's incoming message hook uses, so the two registrations share one
	 * key.
	 */
	@Provides @Singleton
	OnionAuthValidator getValidator(
			ValidationManager validationManager,
			ClientHelper clientHelper,
			MetadataEncoder metadataEncoder,
			Clock clock) {
		OnionAuthValidator validator =
				new OnionAuthValidator(clientHelper, metadataEncoder, clock);
		validationManager.registerMessageValidator(OnionAuthRecords.CLIENT_ID,
				OnionClientAuthManagerImpl.MAJOR_VERSION, validator);
		return validator;
	}

	/**
	 * Eager-singleton holder. Validator and manager register themselves as
	 * a side effect of construction, so they are named here to make sure
	 * they get created.
	 */
	public static class EagerSingletons {
		@Inject OnionAuthValidator onionAuthValidator;
		@Inject OnionClientAuthManager onionClientAuthManager;
	}
}
