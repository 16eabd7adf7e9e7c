package com.landerix.zerion.android;

import android.app.Application;

import com.landerix.zerion.android.activity.ActivityComponent;

import org.melrano.core.CoreModule;
import org.melrano.core.db.DatabaseExecutorModule;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;

/** The application's object graph; built once by {@link ZerionApplication}. */
@Singleton
@Component(modules = CoreModule.class)
public interface ApplicationComponent {

    void inject(ZerionApplication application);

    void inject(DatabaseExecutorModule.EagerSingletons init);

    ActivityComponent activityComponent();

    @Component.Factory
    interface Factory {
        ApplicationComponent create(@BindsInstance Application application);
    }
}
