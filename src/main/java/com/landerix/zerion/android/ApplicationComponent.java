package com.landerix.zerion.android;

import javax.inject.Singleton;

import dagger.Component;

/** The application's object graph; built once by {@link ZerionApplication}. */
@Singleton
@Component
public interface ApplicationComponent {

    void inject(ZerionApplication application);
}
