package screen;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/** Keeps an activity's content out of screenshots and the recent-apps list. */
public final class ScreenSecurity {

    private ScreenSecurity() {
    }

    /**
     * Whether {@link #apply} still has to run: always on first creation; a recreated activity
     * keeps what was applied to it unless its window lost FLAG_SECURE.
     */
    public static boolean isSecureNeeded(Activity activity, boolean recreated) {
        // Reads the window's current flags, so a recreated activity whose flag was cleared gets
        // apply run again.
        return !recreated || (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) == 0;
    }

    /**
     * Hides the activity's recents thumbnail (API 33 and later) and, when secure is true, also
     * sets FLAG_SECURE on its window.
     */
    public static void apply(Activity activity, boolean secure) {
        if (secure) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This call exists only from API 33. Below that, only FLAG_SECURE keeps content out,
            // and it is set only when secure is true.
            activity.setRecentsScreenshotEnabled(false);
        }
    }
}
