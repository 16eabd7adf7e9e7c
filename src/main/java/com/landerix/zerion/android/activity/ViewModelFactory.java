package com.landerix.zerion.android.activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.vault.ui.XmrViewModel;

import javax.inject.Inject;
import javax.inject.Provider;

/** Makes the view models from their providers. */
public class ViewModelFactory implements ViewModelProvider.Factory {

    private final Provider<XmrViewModel> xmrViewModel;

    @Inject
    public ViewModelFactory(Provider<XmrViewModel> xmrViewModel) {
        this.xmrViewModel = xmrViewModel;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass == XmrViewModel.class) return (T) xmrViewModel.get();
        throw new IllegalArgumentException("no view model " + modelClass.getName());
    }
}
