/*
 * Activity with no UI that routes one incoming link and then finishes at once. Channel links using
 * the app scheme go to the channel invite handler, and every other link goes to LinkHandler.
 */
package com.landerix.zerion.android.navdrawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.landerix.zerion.android.channel.ChannelInviteHandlerActivity;

import org.melrano.core.util.ZerionLinks;

import util.IntentChecks;

public class ExternalLinkActivity extends Activity {

	static void routeLink(Context ctx, Intent intent) {
		Uri uri = LinkHandler.normalize(intent.getData());
		// Only VIEW intents whose normalized URI has the app scheme and the channel host take the
		// invite path.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null
				&& ZerionLinks.SCHEME.equals(uri.getScheme())
				&& "channel".equals(uri.getHost())) {
			String inviteLink = uri.toString();
			// An invite link longer than 2048 characters is dropped, and no activity is started.
			if (inviteLink.length() > 2048) return;
			Intent inviteIntent = new Intent(ctx, ChannelInviteHandlerActivity.class);
			inviteIntent.setData(Uri.parse(inviteLink));
			inviteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(inviteIntent);
		} else {
			LinkHandler.open(ctx, intent);
		}
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Intent intent = getIntent();
		// A non-null state means the activity is being recreated, so the link is not routed again.
		if (state == null && intent != null) {
			IntentChecks.check(intent);
			try {
				routeLink(this, intent);
			} catch (RuntimeException brokenIntentFilter) {
			}
		}
		finish();
	}
}
