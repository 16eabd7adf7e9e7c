package com.landerix.zerion.android.navdrawer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.melrano.core.util.ZerionLinks;

/** Incoming zerion:// links that are not channel invites. */
public final class LinkHandler {

    private LinkHandler() {
    }

    /** Rewrites a zerion:// scheme in any letter case to lowercase; other links stay as they are. */
    public static Uri normalize(Uri uri) {
        // Null passes through, so an intent without data opens the launcher without data.
        if (uri == null) return null;
        String link = uri.toString();
        String normalized = ZerionLinks.normalizeScheme(link);
        // The original Uri is returned when the scheme was already lowercase.
        return normalized.equals(link) ? uri : Uri.parse(normalized);
    }

    /** Hands the link to the running program: the launcher, started with the link as its data. */
    public static void open(Context ctx, Intent intent) {
        // Copying the incoming intent carries its extras and flags along. Only the data, the
        // target class and NEW_TASK change.
        Intent launcher = new Intent(intent);
        launcher.setData(normalize(intent.getData()));
        launcher.setClass(ctx, NavDrawerActivity.class);
        // NEW_TASK is needed because ctx may not be an activity context.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(launcher);
    }
}
