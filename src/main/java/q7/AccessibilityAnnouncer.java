package q7;

import android.view.View;
import android.widget.EditText;

/** Sets how accessibility services treat an input. */
public final class AccessibilityAnnouncer {

    private AccessibilityAnnouncer() {
    }

    /** Changes to the input are announced when {@code announce}, kept quiet otherwise. */
    public static void configureInput(EditText input, boolean announce) {
        // POLITE announces changes without interrupting current speech; NONE announces nothing.
        input.setAccessibilityLiveRegion(announce
                ? View.ACCESSIBILITY_LIVE_REGION_POLITE : View.ACCESSIBILITY_LIVE_REGION_NONE);
    }
}
