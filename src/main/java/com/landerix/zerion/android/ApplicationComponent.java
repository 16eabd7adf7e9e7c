/*
 * The root Dagger component, joining the core, transport and app modules into one singleton-scoped
 * graph. ZerionApplication builds it through Factory with the Application bound, then calls inject
 * on itself and on each module's EagerSingletons. Activities and fragments reach their bindings
 * through activityComponent(), which sees every singleton made here.
 */
package com.landerix.zerion.android;

import android.app.Application;

import com.landerix.zerion.android.activity.ActivityComponent;
import com.landerix.zerion.android.i2p.I2pStackModule;
import com.landerix.zerion.android.login.LoginModule;
import com.landerix.zerion.android.settings.LifecycleTestsModule;

import org.melrano.core.CoreModule;
import org.melrano.core.db.DatabaseExecutorModule;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;

import org.melrano.app.channel.ChannelModule;
import org.melrano.app.grouptr.GroupTrModule;
import org.melrano.app.messaging.MessagingModule;
import org.melrano.core.client.ClientModule;
import org.melrano.core.contact.ContactModule;
import org.melrano.core.crypto.CryptoModule;
import org.melrano.core.data.DataModule;
import org.melrano.core.identity.IdentityModule;
import org.melrano.core.network.NetworkModule;
import org.melrano.core.plugin.PluginModule;
import org.melrano.core.plugin.tor.auth.OnionAuthModule;
import org.melrano.core.properties.PropertiesModule;
import org.melrano.core.socks.SocksModule;
import org.melrano.transport.BridgeModule;
import org.melrano.transport.TorModule;
import org.melrano.transport.ZerionTransportModule;
import org.melrano.core.validation.ValidationModule;
import org.melrano.core.versioning.VersioningModule;

/** The application's object graph; built once by {@link ZerionApplication}. */
@Singleton
@Component(modules = {
        CoreModule.class,
        ChannelModule.class,
        ClientModule.class,
        ContactModule.class,
        CryptoModule.class,
        DataModule.class,
        GroupTrModule.class,
        IdentityModule.class,
        MessagingModule.class,
        ValidationModule.class,
        VersioningModule.class,
        NetworkModule.class,
        PluginModule.class,
        PropertiesModule.class,
        SocksModule.class,
        TorModule.class,
        ZerionTransportModule.class,
        AppModule.class,
        LoginModule.class,
        I2pStackModule.class,
        BridgeModule.class,
        OnionAuthModule.class,
        LifecycleTestsModule.class,
})
public interface ApplicationComponent {

    // Fills ZerionApplication's @Inject fields, such as the lifecycle manager and the database
    // executor used in its onCreate.
    void inject(ZerionApplication application);

    // Each EagerSingletons overload lets ZerionApplication force one module's services to be built
    // at start. A module's EagerSingletons class with no overload here cannot be passed to inject.
    void inject(DatabaseExecutorModule.EagerSingletons init);

    void inject(IdentityModule.EagerSingletons init);

    void inject(ChannelModule.EagerSingletons init);

    void inject(GroupTrModule.EagerSingletons init);

    void inject(PluginModule.EagerSingletons init);

    void inject(AppModule.EagerSingletons init);

    void inject(BridgeModule.EagerSingletons init);

    void inject(OnionAuthModule.EagerSingletons init);

    // Each call makes a new ActivityComponent; its bindings share this graph's singletons.
    ActivityComponent activityComponent();

    @Component.Factory
    interface Factory {
        ApplicationComponent create(@BindsInstance Application application);
    }
}
