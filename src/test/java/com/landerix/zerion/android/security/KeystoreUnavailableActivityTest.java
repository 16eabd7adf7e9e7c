/*
 * Checks the path taken when no AndroidKeyStore provider is registered. The launcher finishes at
 * once and starts KeystoreUnavailableActivity, which is then built from that intent. The test
 * checks that screen for the secure window flag, its title and its Close button, and shows that
 * both the button and Back finish it.
 */
package com.landerix.zerion.android.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.landerix.zerion.android.navdrawer.NavDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Provider;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class KeystoreUnavailableActivityTest {

    @Test
    public void withoutPlatformKeystoreThisScreenShowsAndItsButtonAndBackFinishTheTask() {
        // The registered provider is saved before removal and added back in finally, since JCA
        // providers are process-wide and later tests in the same JVM rely on it.
        Provider standIn = Security.getProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStore");
        try {
            NavDrawerActivity launcher = Robolectric.setupActivity(NavDrawerActivity.class);
            assertTrue(launcher.isFinishing());
            Intent next = shadowOf(launcher).getNextStartedActivity();
            assertEquals(KeystoreUnavailableActivity.class.getName(),
                    next.getComponent().getClassName());

            KeystoreUnavailableActivity screen =
                    Robolectric.buildActivity(KeystoreUnavailableActivity.class, next).setup().get();
            // A nonzero FLAG_SECURE bit keeps the screen out of screenshots and off non-secure
            // displays.
            assertNotEquals(0, screen.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_SECURE);
            // The layout is read by position: the content view's first child is the root, whose
            // child 0 is the title and child 2 the Close button, so reordering those views breaks
            // these casts.
            ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content))
                    .getChildAt(0);
            assertEquals("Keystore unavailable", ((TextView) root.getChildAt(0)).getText());
            Button exit = (Button) root.getChildAt(2);
            assertEquals("Close", exit.getText());
            exit.performClick();
            assertTrue(screen.isFinishing());

            // A fresh instance from the same intent is used because the first is already
            // finishing, and Back must finish it too.
            KeystoreUnavailableActivity again =
                    Robolectric.buildActivity(KeystoreUnavailableActivity.class, next).setup().get();
            again.onBackPressed();
            assertTrue(again.isFinishing());
        } finally {
            if (standIn != null) Security.addProvider(standIn);
        }
    }
}
