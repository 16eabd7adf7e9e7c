/*
 * A Robolectric test that works as a launcher program. It adds a security provider, creates the
 * launcher activity and drives it through its lifecycle while it polls the connection status line.
 * Afterwards it prints every visible text and saves a 1080×1920 PNG of the window. The status line
 * is printed once after creation and again each time it changes. The main looper is drained
 * between 20 ms sleeps, and polling ends when the line shows the connected string or after 30
 * seconds. Text printing walks the view tree depth first and skips any subtree that is not
 * visible.
 */
package com.landerix.zerion.android;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landerix.zerion.android.navdrawer.NavDrawerActivity;
import com.landerix.zerion.android.security.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;

/**
 * The README's start command: runs the launcher as the device would, prints the texts on the
 * screen and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // Added before the activity is built, so any key store lookup made while the activity is
        // created can find a provider.
        Security.addProvider(new AndroidKeyStoreStandIn());
        ActivityController<NavDrawerActivity> controller =
                Robolectric.buildActivity(NavDrawerActivity.class).create();
        NavDrawerActivity activity = controller.get();
        // The status line as it moves while Tor starts, until connected (or 30 s have passed).
        TextView status = activity.findViewById(R.id.connection_status);
        String connected = activity.getString(R.string.status_connected);
        String shown = status.getText().toString();
        System.out.println("status line: " + shown);
        // Only create() has run before this point, so the status printed above is the text as set
        // during creation; the rest of the lifecycle starts here.
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        // contentEquals compares the connected string with the CharSequence from getText, which
        // need not be a String.
        for (long end = System.currentTimeMillis() + 30_000;
                !connected.contentEquals(status.getText()) && System.currentTimeMillis() < end; ) {
            // Prints only on change, so a status that holds for many 20 ms steps appears once.
            if (!status.getText().toString().equals(shown)) {
                shown = status.getText().toString();
                System.out.println("status line: " + shown);
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Needed because the loop exits as soon as the connected text appears, before its own
        // print can run; on timeout this may repeat the last line.
        System.out.println("status line: " + status.getText());
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // Measured and laid out at a fixed 1080×1920 with EXACTLY specs, so the screenshot size
        // does not depend on the emulated display; draw relies on this layout having run.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Relative path, so the file goes under target in the working directory, and
        // FileOutputStream throws if that directory does not exist.
        File out = new File("target/screenshot.png");
        try (OutputStream os = new FileOutputStream(out)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View v) {
        // Returning here for an invisible or gone view also skips all its children, which would
        // not be drawn either.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
