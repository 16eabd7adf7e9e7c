/*
 * Checks that the application starts up. Its component exists and the lifecycle manager reaches
 * RUNNING after waitForStartup. The launcher activity, set up fully by Robolectric, then shows an
 * action bar titled Zerion, a non-empty status line and a fragment container. The security
 * provider is added first, as in the launcher program.
 */
package com.landerix.zerion.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.landerix.zerion.android.navdrawer.NavDrawerActivity;
import com.landerix.zerion.android.security.AndroidKeyStoreStandIn;

import org.melrano.core.api.lifecycle.LifecycleManager.LifecycleState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherComesUpWithActionBarAndStatusLine() throws Exception {
        Security.addProvider(new AndroidKeyStoreStandIn());
        ZerionApplication app = (ZerionApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getApplicationComponent());
        // Blocks until startup has finished, so the RUNNING check that follows does not race the
        // services as they start.
        app.lifecycleManager.waitForStartup();
        assertEquals(LifecycleState.RUNNING, app.lifecycleManager.getLifecycleState());
        NavDrawerActivity activity = Robolectric.setupActivity(NavDrawerActivity.class);
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Zerion", activity.getSupportActionBar().getTitle().toString());
        TextView status = activity.findViewById(R.id.connection_status);
        // Only non-emptiness is checked, because the text follows the Tor state at the moment of
        // the check.
        assertTrue(status.getText().length() > 0);
        assertNotNull(activity.findViewById(R.id.fragment_container));
    }
}
