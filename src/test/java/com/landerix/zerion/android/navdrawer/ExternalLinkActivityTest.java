/*
 * Checks how ExternalLinkActivity forwards incoming VIEW links. Each case builds the activity with
 * a link intent, requires it to finish at once, and inspects the intent it started. Channel
 * invites go to ChannelInviteHandlerActivity and other links go to NavDrawerActivity, both with
 * the scheme lowercased; for other links the sender's extras and grant flags are dropped.
 * Over-long links and restored instances start nothing.
 */
package com.landerix.zerion.android.navdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.landerix.zerion.android.channel.ChannelInviteHandlerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkActivityTest {

    /** Opens the link in ExternalLinkActivity and returns the activity it started, or null. */
    private static Intent route(Intent view, Bundle state) {
        ExternalLinkActivity activity =
                Robolectric.buildActivity(ExternalLinkActivity.class, view).create(state).get();
        // The activity must be finishing right after onCreate whatever it routes, including the
        // cases where it starts nothing, so it never stays on the back stack.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void channelInviteInAnySchemeCaseReachesTheInviteHandler() {
        // Manifest resolution is checked with the lowercase link, showing ExternalLinkActivity is
        // the declared target, before the mixed-case link is routed directly.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view("zerion://channel/x"), 0);
        assertEquals(ExternalLinkActivity.class.getName(), resolved.activityInfo.name);
        Intent next = route(view("zErIoN://channel/x"), null);
        assertEquals(ChannelInviteHandlerActivity.class.getName(),
                next.getComponent().getClassName());
        // The forwarded data has its scheme lowercased, so "zErIoN" becomes "zerion" while
        // "channel/x" is kept.
        assertEquals("zerion://channel/x", next.getDataString());
    }

    @Test
    public void otherLinkReachesTheLauncherWithoutWhatTheSenderAdded() {
        Intent view = view("Zerion://contact/abc");
        view.putExtra("extra", "smuggled");
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent next = route(view, null);
        assertEquals(NavDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("zerion://contact/abc", next.getDataString());
        // Null extras shows the "extra" key on the incoming intent was not copied, and a zero mask
        // shows the read-URI grant flag was not passed on.
        assertNull(next.getExtras());
        assertEquals(0, next.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void overLongInviteAndRestoredActivityRouteNothing() {
        StringBuilder link = new StringBuilder("zerion://channel/");
        while (link.length() <= 2048) link.append('x');
        assertNull(route(view(link.toString()), null));
        // A non-null saved state means the activity is being re-created, and even a valid invite
        // must then start nothing.
        assertNull(route(view("zerion://channel/x"), new Bundle()));
    }
}
