package ui;

import com.landerix.zerion.android.R;

/** View ids of the panels that DialogPanelLayout shares its height between. */
public final class PanelIds {
    /**
     * Each constant is the R id of the same name; DialogPanelLayout finds its panels by these.
     */
    public static final int header = R.id.header;
    public static final int content = R.id.content;
    public static final int message = R.id.message;
    public static final int buttons = R.id.buttons;

    private PanelIds() {
    }
}
