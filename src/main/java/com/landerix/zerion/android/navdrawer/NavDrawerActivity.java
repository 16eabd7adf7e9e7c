/*
 * The launcher activity. It first checks that the platform keystore loads, then shows the layout
 * and injects itself. After that it ties two view models to the screen: connection status values
 * become the status line's text, and helper-transport prompts become a dialog. The user's answer
 * returns through onHelperTransportsChoice to the same view model. On a fresh start it puts the
 * vault screen into the fragment container.
 */
package com.landerix.zerion.android.navdrawer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.R;
import com.landerix.zerion.android.ZerionApplication;
import com.landerix.zerion.android.security.KeystoreUnavailableActivity;
import com.landerix.zerion.android.vault.ui.XmrWalletFragment;

import java.security.KeyStore;

import javax.inject.Inject;

/** The launcher: a connection status line above the fragment container, which opens the vault. */
public class NavDrawerActivity extends AppCompatActivity {

    @Inject ViewModelProvider.Factory viewModelFactory;

    private HelperTransportsViewModel helperTransports;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the keystore cannot be loaded, the activity hands over to KeystoreUnavailableActivity
        // and returns before the layout, injection or view models are set up.
        try {
            // The secure preferences rest on the platform keystore.
            KeyStore.getInstance("AndroidKeyStore").load(null);
        } catch (Exception e) {
            startActivity(new Intent(this, KeystoreUnavailableActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_nav_drawer);
        TextView status = findViewById(R.id.connection_status);
        // Placeholder text until the status LiveData delivers its first value.
        status.setText(R.string.status_starting);
        ((ZerionApplication) getApplication()).getApplicationComponent().activityComponent()
                .inject(this);
        // Needs viewModelFactory, so it must come after inject. The view model is keyed to this
        // activity, so it survives recreation.
        ConnectionStatusViewModel connection = new ViewModelProvider(this, viewModelFactory)
                .get(ConnectionStatusViewModel.class);
        @SuppressWarnings("unchecked")
        LiveData<ConnectionStatusResolver.Status> line = connection.getStatus();
        // getString fills the status text's format with its percentage; for example,
        // Status.bootstrapping(40) gives 40, and other statuses pass 0.
        line.observe(this, s -> status.setText(getString(s.getText(), s.getPercentage())));
        helperTransports = new ViewModelProvider(this, viewModelFactory)
                .get(HelperTransportsViewModel.class);
        // Every prompt value, null included, goes to showHelperTransportsPrompt.
        helperTransports.getPrompt().observe(this, c -> showHelperTransportsPrompt((String) c));
        // Only on a fresh start, because after recreation the fragment manager restores the shown
        // screen and replacing it would discard that state.
        if (savedInstanceState == null) {
            XmrWalletFragment vault = XmrWalletFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, vault, vault.getFragmentTag()).commit();
        }
    }

    /** Raises the prompt for the country, unless it is up already; null means no prompt. */
    private void showHelperTransportsPrompt(String country) {
        FragmentManager fm = getSupportFragmentManager();
        if (country == null) return;
        // The tag lookup prevents a second dialog, for example when LiveData delivers the prompt
        // again after recreation while the restored dialog is still up.
        if (fm.findFragmentByTag(HelperTransportsDialogFragment.CLASS_NAME) != null) return;
        HelperTransportsDialogFragment.newInstance(country)
                .show(fm, HelperTransportsDialogFragment.CLASS_NAME);
    }

    /** The user's answer to the helper-transports prompt. */
    void onHelperTransportsChoice(String country, boolean accepted) {
        // helperTransports is set in onCreate after the keystore check, so this relies on onCreate
        // having run that far.
        helperTransports.chooseHelperTransports(country, accepted);
    }
}
