/*
 * Measures a DialogPanelLayout at exactly 500 by 1000 pixels. The layout holds a header, a message
 * panel wrapping a text field, and a button bar, each tagged with a PanelIds id. Together they ask
 * for more height than there is. The tests check that the field keeps its 100 pixels and that the
 * buttons get at most 600. They also check that side margins narrow a panel, and that a child with
 * an id outside PanelIds makes the layout measure as a plain linear layout.
 */
package com.landerix.zerion.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.PanelIds;

@RunWith(RobolectricTestRunner.class)
public class DialogPanelLayoutTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each panel spans the full width at the given height, and its id tells the layout which role
     * it plays.
     */
    private static void panel(DialogPanelLayout layout, View view, int id, int height) {
        view.setId(id);
        layout.addView(view, new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, height));
    }

    /** A header, a tall message that holds a text field, and a tall button bar. */
    private DialogPanelLayout dialog(EditText field) {
        DialogPanelLayout layout = new DialogPanelLayout(context, null);
        layout.setOrientation(LinearLayoutCompat.VERTICAL);
        panel(layout, new TextView(context), PanelIds.header, 450);
        LinearLayout message = new LinearLayout(context);
        message.setOrientation(LinearLayout.VERTICAL);
        message.addView(field, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 100));
        message.addView(new TextView(context), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 800));
        // The message wraps its content, asking for 100 + 800 = 900; with the header's 450 and the
        // buttons' 900, the total of 2250 is far above 1000.
        panel(layout, message, PanelIds.message,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        panel(layout, new View(context), PanelIds.buttons, 900);
        return layout;
    }

    private static void measure(View layout) {
        // Exact specs force the layout to 500 by 1000, whatever its children ask for.
        layout.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
    }

    @Test
    public void inAShortHeightTheFieldKeepsItsHeightAndButtonsGetAtMostSixtyPercent() {
        EditText field = new EditText(context);
        DialogPanelLayout layout = dialog(field);
        measure(layout);
        View message = layout.findViewById(PanelIds.message);
        assertEquals(100, field.getMeasuredHeight());
        assertTrue(message.getMeasuredHeight() >= 100);
        // Sixty percent of the 1000-pixel height is 600, so the 900 asked for is cut to at most
        // that.
        assertTrue(layout.findViewById(PanelIds.buttons).getMeasuredHeight() <= 600);
        assertEquals(1000, layout.getMeasuredHeight());
    }

    @Test
    public void aPanelKeepsItsHorizontalMargins() {
        DialogPanelLayout layout = dialog(new EditText(context));
        LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams)
                layout.findViewById(PanelIds.header).getLayoutParams();
        params.leftMargin = 20;
        params.rightMargin = 30;
        measure(layout);
        // The margins come out of the width: 500 - 20 - 30 = 450, while the buttons, with no
        // margins, stay at 500.
        assertEquals(450, layout.findViewById(PanelIds.header).getMeasuredWidth());
        assertEquals(500, layout.findViewById(PanelIds.buttons).getMeasuredWidth());
    }

    @Test
    public void unknownChildIdFallsBackToPlainLinearMeasuring() {
        DialogPanelLayout layout = dialog(new EditText(context));
        panel(layout, new View(context), View.generateViewId(), 10);
        measure(layout);
        // Once an unrecognised id is present, no panel is cut down, so the buttons keep their
        // requested 900 pixels.
        assertEquals(900, layout.findViewById(PanelIds.buttons).getMeasuredHeight());
    }
}
