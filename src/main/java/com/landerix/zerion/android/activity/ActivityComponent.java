/*
 * Dagger subcomponent that fills the @Inject fields of the launcher and the vault fragments, using
 * ActivityModule's view model factory binding plus everything in ApplicationComponent;
 * BaseFragment.onAttach and NavDrawerActivity.onCreate call the matching overload.
 */
package com.landerix.zerion.android.activity;

import com.landerix.zerion.android.navdrawer.NavDrawerActivity;
import com.landerix.zerion.android.vault.ui.VaultWalletFragment;
import com.landerix.zerion.android.vault.ui.XmrRecoveryPhraseFragment;
import com.landerix.zerion.android.vault.ui.XmrWalletDetailFragment;
import com.landerix.zerion.android.vault.ui.XmrWalletFragment;

import dagger.Subcomponent;

/** Injects the launcher and the fragments; a subcomponent of the ApplicationComponent. */
@Subcomponent(modules = ActivityModule.class)
public interface ActivityComponent {

    void inject(XmrWalletFragment fragment);

    void inject(XmrRecoveryPhraseFragment fragment);

    void inject(XmrWalletDetailFragment fragment);

    void inject(VaultWalletFragment fragment);

    void inject(NavDrawerActivity activity);
}
