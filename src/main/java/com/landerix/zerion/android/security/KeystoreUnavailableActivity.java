package com.landerix.zerion.android.security;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import screen.ScreenSecurity;

import strings.StringIds;

/**
 * Terminal screen shown when the platform keystore is unavailable.
 * Its only action closes the app.
 */
public class KeystoreUnavailableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen content out of screenshots and recents.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // FLAG_SECURE is already set above, so the apply call only adds whatever else
        // ScreenSecurity does; savedInstanceState != null tells it whether the activity is
        // being recreated.
        if (ScreenSecurity.isSecureNeeded(this, savedInstanceState != null)) {
            ScreenSecurity.apply(this, false);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 32 dp to pixels, e.g. 64 px at density 2.0; the message gets half of it above
        // and the button the full amount.
        int pad = (int) (32 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFF14151A);

        TextView title = new TextView(this);
        title.setText(StringIds.TITLE);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView message = new TextView(this);
        message.setText(StringIds.MESSAGE);
        message.setTextColor(0xFF9CA3AF);
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        messageLp.topMargin = pad / 2;
        root.addView(message, messageLp);

        Button exit = new Button(this);
        exit.setText(StringIds.BUTTON);
        // The only button on the screen: closes all activities of this task.
        exit.setOnClickListener(this::onExitClicked);
        LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        exitLp.topMargin = pad;
        exitLp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(exit, exitLp);

        setContentView(root);
    }

    /**
     * finishAffinity closes every activity in this task, not just this screen, so the user cannot
     * return to screens that need the keystore.
     */
    private void onExitClicked(View view) {
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        // Back closes the app as well.
        finishAffinity();
    }
}
