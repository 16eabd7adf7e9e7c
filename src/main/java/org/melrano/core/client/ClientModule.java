package org.melrano.core.client;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.client.ClientHelper;

@Module
public class ClientModule {

    @Provides
    ClientHelper provideClientHelper(ClientHelperImpl clientHelper) {
        return clientHelper;
    }
}
