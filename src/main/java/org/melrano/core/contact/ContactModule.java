package org.melrano.core.contact;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.contact.ContactManager;
import org.melrano.crypto.SettingsStreamCounterStore;
import org.melrano.crypto.StreamCounterContactHook;
import org.melrano.wire.ZwfStreamCounter;

/**
 * Only one provider lives here, and it adds the hook to the contact manager.
 */
@Module
public class ContactModule {

    /**
     * Singleton, so the hook is added to the one manager once rather than on every injection.
     */
    @Provides
    @Singleton
    ContactManager provideContactManager(ContactManagerImpl contactManager,
            ZwfStreamCounter counter, SettingsStreamCounterStore store) {
        // Adding or removing a contact retires its stream counter and clears its high-water mark.
        contactManager.registerContactHook(new StreamCounterContactHook(counter, store));
        return contactManager;
    }
}
