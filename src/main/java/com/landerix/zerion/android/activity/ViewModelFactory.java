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

    private final Provider<XmrViewModel> xmrViewModel;
    private final Provider<ConnectionStatusViewModel> connectionStatusViewModel;
    private final Provider<HelperTransportsViewModel> helperTransportsViewModel;

    @Inject
    public ViewModelFactory(Provider<XmrViewModel> xmrViewModel,
            Provider<ConnectionStatusViewModel> connectionStatusViewModel,
            Provider<HelperTransportsViewModel> helperTransportsViewModel) {
        this.xmrViewModel = xmrViewModel;
        this.connectionStatusViewModel = connectionStatusViewModel;
        this.helperTransportsViewModel = helperTransportsViewModel;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass == XmrViewModel.class) return (T) xmrViewModel.get();
        if (modelClass == ConnectionStatusViewModel.class) {
            return (T) connectionStatusViewModel.get();
        }
        if (modelClass == HelperTransportsViewModel.class) {
            return (T) helperTransportsViewModel.get();
        }
        throw new IllegalArgumentException("no view model " + modelClass.getName());
    }
}
