package com.landerix.zerion.android.activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.navdrawer.ConnectionStatusViewModel;
import com.landerix.zerion.android.vault.ui.XmrViewModel;

import javax.inject.Inject;
import javax.inject.Provider;

/** Makes the view models from their providers. */
public class ViewModelFactory implements ViewModelProvider.Factory {

    private final Provider<XmrViewModel> xmrViewModel;
    private final Provider<ConnectionStatusViewModel> connectionStatusViewModel;

    @Inject
    public ViewModelFactory(Provider<XmrViewModel> xmrViewModel,
            Provider<ConnectionStatusViewModel> connectionStatusViewModel) {
        this.xmrViewModel = xmrViewModel;
        this.connectionStatusViewModel = connectionStatusViewModel;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass == XmrViewModel.class) return (T) xmrViewModel.get();
        if (modelClass == ConnectionStatusViewModel.class) {
            return (T) connectionStatusViewModel.get();
        }
        throw new IllegalArgumentException("no view model " + modelClass.getName());
    }
}
