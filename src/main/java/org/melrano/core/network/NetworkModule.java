/*
 * Exposes the Android network manager as the app's single NetworkManager.
 */
package org.melrano.core.network;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.network.NetworkManager;

@Module
public class NetworkModule {

    @Provides @Singleton
    NetworkManager provideNetworkManager(AndroidNetworkManager networkManager) {
        // The instance comes from its @Inject constructor.
        return networkManager;
    }
}
