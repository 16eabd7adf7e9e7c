package com.landerix.zerion.android;

import android.app.Application;

import org.melrano.app.channel.ChannelModule;
import org.melrano.app.grouptr.GroupTrModule;
import org.melrano.core.api.connection.ContactConnectionDiagnostics;
import org.melrano.core.api.db.DatabaseExecutor;
import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.db.DatabaseExecutorModule;
import org.melrano.core.identity.IdentityModule;
import org.melrano.core.plugin.PluginModule;
import org.melrano.transport.BridgeModule;
import org.melrano.core.plugin.tor.auth.OnionAuthModule;
import org.melrano.transport.ZtpPollerFactory;

import java.util.concurrent.Executor;

import javax.inject.Inject;

/** The program's start: builds the object graph and starts the lifecycle. */
public class ZerionApplication extends Application {

    @Inject LifecycleManager lifecycleManager;
    @Inject @DatabaseExecutor Executor dbExecutor;
    /** Made at start, so the Tor dialer starts with the services. */
    @Inject ZtpPollerFactory ztpPollerFactory;
    /** Made at start, so it follows the contacts' connections from the start. */
    @Inject ContactConnectionDiagnostics contactConnectionDiagnostics;

    private ApplicationComponent applicationComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because getApplicationComponent returns null until this line has run.
        applicationComponent = DaggerApplicationComponent.factory().create(this);
        // Building these fields creates the lifecycle manager, the database executor and the two
        // services documented above.
        applicationComponent.inject(this);
        // Every EagerSingletons object is injected and then dropped. Its module's services are
        // thereby built before startServices is queued below.
        applicationComponent.inject(new DatabaseExecutorModule.EagerSingletons());
        applicationComponent.inject(new IdentityModule.EagerSingletons());
        applicationComponent.inject(new ChannelModule.EagerSingletons());
        applicationComponent.inject(new GroupTrModule.EagerSingletons());
        applicationComponent.inject(new PluginModule.EagerSingletons());
        applicationComponent.inject(new AppModule.EagerSingletons());
        applicationComponent.inject(new BridgeModule.EagerSingletons());
        applicationComponent.inject(new OnionAuthModule.EagerSingletons());
        // Opened on the database thread, so database tasks queued after this find it open
        dbExecutor.execute(lifecycleManager::startServices);
    }

    /**
     * Activities and fragments reach the graph through this, which is safe because
     * Application.onCreate runs before any of them.
     */
    public ApplicationComponent getApplicationComponent() {
        return applicationComponent;
    }
}
