package clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/** Puts text on the clipboard for a while. */
public final class ClipboardHelper {

    private ClipboardHelper() {
    }

    /**
     * Copies the text, and clears the clipboard after {@code timeoutMs} if it still holds that
     * text.
     */
    public static void copyWithTimeout(Context context, String label, String text, long timeoutMs) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        // Runs on the main thread after timeoutMs. Only a first item still equal to text is
        // cleared, so anything the user copied since then stays.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0
                    || !text.contentEquals(String.valueOf(clip.getItemAt(0).getText()))) return;
            // clearPrimaryClip exists only from API 28; before that, an empty clip overwrites the
            // text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboard.clearPrimaryClip();
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            }
        }, timeoutMs);
    }
}
