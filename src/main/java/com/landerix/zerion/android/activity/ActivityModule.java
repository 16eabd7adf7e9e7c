package com.landerix.zerion.android.activity;

import androidx.lifecycle.ViewModelProvider;

import dagger.Binds;
import dagger.Module;

/** Binds the view model factory the fragments are injected with. */
@Module
public abstract class ActivityModule {

    /**
     * Any request for ViewModelProvider.Factory is answered with a ViewModelFactory.
     */
    @Binds
    abstract ViewModelProvider.Factory bindViewModelFactory(ViewModelFactory factory);
}
