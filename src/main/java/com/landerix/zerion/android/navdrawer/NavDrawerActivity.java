package com.landerix.zerion.android.navdrawer;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landerix.zerion.android.R;

/** The launcher: a connection status line above the fragment container. */
public class NavDrawerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer);
        TextView status = findViewById(R.id.connection_status);
        status.setText(R.string.status_starting);
    }
}
