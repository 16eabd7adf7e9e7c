package com.landerix.zerion.android.vault.ui;

import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.activity.ActivityComponent;
import com.landerix.zerion.android.fragment.BaseFragment;

import javax.inject.Inject;

/** A wallet of the vault; holds the view model factory it is injected with. */
public class VaultWalletFragment extends BaseFragment {

    /**
     * Filled by component.inject in injectInto and null until that has run.
     */
    @Inject ViewModelProvider.Factory viewModelFactory;

    @Override
    public void injectInto(ActivityComponent component) {
        component.inject(this);
    }

    @Override
    public String getFragmentTag() {
        return "VaultWalletFragment";
    }
}
