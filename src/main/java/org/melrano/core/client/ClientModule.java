/*
 * Dagger bindings that expose the client helper and the contact-group factory through their
 * interfaces; Dagger builds both through their @Inject constructors.
 */
package org.melrano.core.client;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.client.ContactGroupFactory;

@Module
public class ClientModule {

    @Provides
    ClientHelper provideClientHelper(ClientHelperImpl clientHelper) {
        return clientHelper;
    }

    @Provides
    ContactGroupFactory provideContactGroupFactory(ContactGroupFactoryImpl factory) {
        return factory;
    }
}
