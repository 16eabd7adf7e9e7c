package com.landerix.zerion.android;

import android.app.Application;

import com.landerix.zerion.android.activity.ActivityComponent;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;

/** The application's object graph; built once by {@link ZerionApplication}. */
@Singleton
@Component
public interface ApplicationComponent {

    void inject(ZerionApplication application);

    ActivityComponent activityComponent();

    @Component.Factory
    interface Factory {
        ApplicationComponent create(@BindsInstance Application application);
    }
}
