package com.landerix.zerion.android.channel;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives a channel invite link (zerion://channel/...) as its intent data, routed here by
 * ExternalLinkActivity. Acting on the invite comes with channels; until then it only receives it.
 */
public class ChannelInviteHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Finishes in onCreate, so no screen ever appears for the invite.
        finish();
    }
}
