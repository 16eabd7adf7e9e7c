package com.landerix.zerion.android;

import android.app.Application;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;

import org.melrano.core.client.ClientModule;
import org.melrano.core.crypto.CryptoModule;
import org.melrano.core.data.DataModule;

/** The application's object graph; built once by {@link ZerionApplication}. */
@Singleton
@Component(modules = {
        ClientModule.class,
        CryptoModule.class,
        DataModule.class,
})
public interface ApplicationComponent {

    void inject(ZerionApplication application);

    @Component.Factory
    interface Factory {
        ApplicationComponent create(@BindsInstance Application application);
    }
}
