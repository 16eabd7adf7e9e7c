package com.landerix.zerion.android.navdrawer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        status.setText(R.string.status_starting);
        ((ZerionApplication) getApplication()).getApplicationComponent().activityComponent()
                .inject(this);
        ConnectionStatusViewModel connection = new ViewModelProvider(this, viewModelFactory)
                .get(ConnectionStatusViewModel.class);
        @SuppressWarnings("unchecked")
        LiveData<ConnectionStatusResolver.Status> line = connection.getStatus2();
        line.observe(this, s -> status.setText(getString(s.getText(), s.getPercentage())));
        if (savedInstanceState == null) {
            XmrWalletFragment vault = XmrWalletFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, vault, vault.getFragmentTag()).commit();
        }
    }
}
