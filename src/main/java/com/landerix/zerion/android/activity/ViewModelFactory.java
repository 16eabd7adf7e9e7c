/*
 * Makes view models for ViewModelProvider by choosing the Dagger provider that matches the
 * requested class exactly. ViewModelProvider keeps the result in its owner's store, so the same
 * owner gets that object back later without another create call.
 */
package com.landerix.zerion.android.activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.navdrawer.ConnectionStatusViewModel;
import com.landerix.zerion.android.navdrawer.HelperTransportsViewModel;
import com.landerix.zerion.android.vault.ui.XmrViewModel;

import javax.inject.Inject;
import javax.inject.Provider;

/** Makes the view models from their providers. */
public class ViewModelFactory implements ViewModelProvider.Factory {

    private final Provider<XmrViewModel> xmrViewModelProvider;
    private final Provider<ConnectionStatusViewModel> connectionStatusViewModelProvider;
    private final Provider<HelperTransportsViewModel> helperTransportsViewModelProvider;

    @Inject
    public ViewModelFactory(Provider<XmrViewModel> xmrViewModelProvider,
            Provider<ConnectionStatusViewModel> connectionStatusViewModelProvider,
            Provider<HelperTransportsViewModel> helperTransportsViewModelProvider) {
        this.xmrViewModelProvider = xmrViewModelProvider;
        this.connectionStatusViewModelProvider = connectionStatusViewModelProvider;
        this.helperTransportsViewModelProvider = helperTransportsViewModelProvider;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Classes are compared by identity, so a subclass of XmrViewModel is not matched and falls
        // through to the exception.
        if (modelClass == XmrViewModel.class) return (T) xmrViewModelProvider.get();
        if (modelClass == ConnectionStatusViewModel.class) {
            return (T) connectionStatusViewModelProvider.get();
        }
        if (modelClass == HelperTransportsViewModel.class) {
            return (T) helperTransportsViewModelProvider.get();
        }
        // A view model class with no provider and branch here makes ViewModelProvider.get throw
        // this.
        throw new IllegalArgumentException("no view model " + modelClass.getName());
    }
}
