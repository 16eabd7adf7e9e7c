/*
 * Checks two text-fitting helpers with native graphics, so text measurement is real. The first is
 * the TabLabel search for the largest text size that wraps a label into at most two lines of a
 * given width, stopping at a floor. The second is the WrapRow layout, which keeps children side by
 * side when they fit and stacks them when they don't.
 */
package com.landerix.zerion.android.navdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landerix.zerion.android.view.WrapRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFittingTest {

    private static final String LABEL = "Channels and group transmitters nearby";

    @Test
    public void tabLabelShrinksToTwoLinesAndStopsAtTheFloor() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(40);
        // The width is the label's single-line width at size 40 divided by 2.5, so at size 40 the
        // label needs about three lines and the size must drop.
        int width = (int) (paint.measureText(LABEL) / 2.5f);
        // The arguments are the label, the width, a start size of 40, a floor of 10 and a step of
        // 0.5, as the assertions below bear out.
        float fitted = TabLabel.fitTextSize(paint, LABEL, width, 40, 10, 0.5f);
        assertTrue(fitted < 40 && fitted >= 10);
        paint.setTextSize(fitted);
        assertTrue(TabLabel.countLines(paint, LABEL.split(" "), width) <= 2);
        // A size one step larger needs more than two lines, so the result is within one step of
        // the largest size that fits.
        paint.setTextSize(fitted + 0.5f);
        assertTrue(TabLabel.countLines(paint, LABEL.split(" "), width) > 2);
        // At width 5 nothing fits, so the result stops at the floor of 30, while empty text fits
        // at once and keeps the start size of 40.
        assertEquals(30f, TabLabel.fitTextSize(paint, LABEL, 5, 40, 30, 0.5f), 0.001f);
        assertEquals(40f, TabLabel.fitTextSize(paint, "", 5, 40, 30, 0.5f), 0.001f);
    }

    @Test
    public void wrapRowStacksChildrenWhenTextCannotFit() {
        Context context = RuntimeEnvironment.getApplication();
        WrapRow row = new WrapRow(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView first = new TextView(context);
        TextView second = new TextView(context);
        row.addView(first);
        row.addView(second);

        first.setText("Short");
        second.setText("Text");
        layout(row, 200);
        // Short texts share a row: their tops match and the second starts at or after the right
        // edge of the first.
        assertEquals(first.getTop(), second.getTop());
        assertTrue(second.getLeft() >= first.getRight());

        first.setText("A label that is much too long to share a narrow row");
        second.setText("Another long label beside it");
        layout(row, 200);
        // Long texts at width 200 make the row stack, so the second begins below the first and
        // both share a left edge.
        assertTrue(second.getTop() >= first.getBottom());
        assertEquals(first.getLeft(), second.getLeft());
    }

    private static void layout(View view, int width) {
        // An exact width with an unspecified height lets the row take its height from its content,
        // and layout then places it at that measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
