/*
 * Keeps a horizontal LinearLayout as a row while every text in it fits, and stacks the children in
 * a column when some text does not. onMeasure first runs the normal row measurement, then walks
 * the view tree checking each TextView's text against its measured width. A per-view FitCache
 * avoids measuring unchanged text again. When a check fails, the wrapping flag is set and
 * measureWrapped sizes the children as a column. onLayout and onDraw read the same flag, so all
 * three follow one decision per pass.
 */
package com.landerix.zerion.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class WrapRow extends LinearLayout {
    /**
     * Set on each onMeasure and read by onLayout and onDraw until the next measure.
     */
    private boolean wrapping;
    /**
     * One FitCache per checked TextView; entries are dropped when a view shows no text and all are
     * cleared on detach.
     */
    private final Map viewCache = new HashMap();

    public WrapRow(Context context) {
        this(context, null);
    }

    public WrapRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decides whether one TextView's text fits the width it got in the row pass. Editable or empty
     * views are judged by their hint, others by the displayed text after any transformation
     * method. With nothing to show, the view counts as fitting and its entry is dropped. The
     * usable width is the measured width minus compound padding. A cached result is reused while
     * the text, paint settings, width and line mode all match.
     */
    private boolean textFitsWidth(TextView textView) {
        boolean editable = textView.getKeyListener() != null;
        CharSequence text = editable || (textView.length() == 0) ? textView.getHint() : getDisplayText(textView);
        if ((text == null) || (text.length() == 0)) {
            viewCache.remove(textView);
            return true;
        }
        int avail = textView.getMeasuredWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        // Only non-editable views limited to one line are single-line, and only those can count as
        // ellipsized.
        boolean single = (!editable) && (textView.getMaxLines() == 1);
        boolean ellip = (single) && (textView.getEllipsize() != null);
        TextPaint paint = textView.getPaint();
        FitCache entry = (FitCache)viewCache.get(textView);
        if (entry == null) {
            entry = new FitCache();
            viewCache.put(textView, entry);
        } else if (entry.matches(text, paint, avail, single, ellip)) {
            return FitCache.fits(entry);
        }
        entry.update(text, paint, avail, single, ellip,
                fitsOnLine(text, paint, avail, single, ellip));
        return FitCache.fits(entry);
    }

    private static boolean isGoneOrSpacer(View view) {
        return (view.getVisibility() == View.GONE) || ((view instanceof Space));
    }

    /**
     * Single-line text fits when it has no newline and its full width is within maxWidth.
     * Ellipsized text passes when its first word plus an ellipsis fits, so truncation still shows
     * one whole word. Other single-line text fails. Multi-line text fits when no
     * whitespace-separated word is wider than maxWidth; e.g. with maxWidth 100, words measuring 60
     * and 120 fail on the second.
     */
    private static boolean fitsOnLine(CharSequence text, Paint paint, int maxWidth, boolean singleLine, boolean ellipsized) {
        int j;
        if ((singleLine) && (TextUtils.indexOf(text, '\n') < 0)
                && (paint.measureText(text, 0, text.length()) <= maxWidth)) {
            return true;
        }
        if (ellipsized) {
            // Leading whitespace is skipped so the first word is measured; all-whitespace text
            // measures as the ellipsis alone.
            int start = 0;
            while ((start < text.length()) && (Character.isWhitespace(text.charAt(start)))) {
                start++;
            }
            int end = start;
            while ((end < text.length()) && (!Character.isWhitespace(text.charAt(end)))) {
                end++;
            }
            return paint.measureText(text, start, end) + paint.measureText("…")
                    <= maxWidth;
        }
        if (singleLine) {
            return false;
        }
        int i = 0;
        int k = text.length();
        while (i < k) {
            while ((i < k) && (Character.isWhitespace(text.charAt(i)))) {
                i++;
            }
            for (j = i; (j < k) && (!Character.isWhitespace(text.charAt(j))); j++) {

            }
            if ((j > i) && (paint.measureText(text, i, j) > maxWidth)) {
                return false;
            }
            i = j;
        }
        return true;
    }

    /**
     * Measures the children as a column, skipping GONE views and Spaces. Each child's usable width
     * is the padded width less its own end margin and the first child's start margin. MATCH_PARENT
     * or weighted zero widths fill it EXACTLY, a positive fixed width is capped at it, and any
     * other width gets it as an AT_MOST bound. Heights are exact when fixed, else unspecified.
     * They are summed with vertical margins, padding and one divider between each pair.
     */
    private void measureWrapped(int widthSpec, int heightSpec) {
        int availWidth = View.MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int firstChildMargin = getFirstMarginStart();
        int divider = getDividerHeight();

        int totalHeight = getPaddingTop() + getPaddingBottom();
        int maxWidth = 0;
        boolean first = true;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isGoneOrSpacer(child)) {
                if (!first) {
                    totalHeight += divider;
                }
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                // The first child's start margin applies to every child, matching the start offset
                // onLayout uses.
                int margin = params.getMarginEnd() + firstChildMargin;
                int usable = Math.max(0, availWidth - margin);
                int childWidthSpec = params.width == LayoutParams.MATCH_PARENT || (params.width == 0 && params.weight > 0.0F) ?
                        View.MeasureSpec.makeMeasureSpec(usable, View.MeasureSpec.EXACTLY) :
                        params.width > 0 ?
                                View.MeasureSpec.makeMeasureSpec(Math.min(params.width, usable), View.MeasureSpec.EXACTLY) :
                                View.MeasureSpec.makeMeasureSpec(usable, View.MeasureSpec.AT_MOST);
                int childHeightSpec = params.height >= 0 ?
                        View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY) :
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                child.measure(childWidthSpec, childHeightSpec);
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + margin);
                totalHeight += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
                first = false;
            }
        }

        // An EXACTLY width uses the spec size; otherwise the widest child plus its margins and
        // padding, which resolveSize then caps under AT_MOST.
        int actualContentWidth = maxWidth + getPaddingLeft() + getPaddingRight();
        int modeWidth = actualContentWidth;
        if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
            modeWidth = View.MeasureSpec.getSize(widthSpec);
        }
        modeWidth = Math.max(modeWidth, getSuggestedMinimumWidth());
        int finalHeight = Math.max(totalHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(
                View.resolveSize(modeWidth, widthSpec),
                View.resolveSize(finalHeight, heightSpec)
        );
    }

    /**
     * Start margin of the first child that is neither GONE nor a Space, or 0 when there is none.
     */
    private int getFirstMarginStart() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isGoneOrSpacer(child)) {
                return ((LayoutParams) child.getLayoutParams()).getMarginStart();
            }
        }
        return 0;
    }

    private static CharSequence getDisplayText(TextView tv) {
        TransformationMethod transf = tv.getTransformationMethod();
        CharSequence text = tv.getText();
        return transf == null ? text :
                transf.getTransformation(text, tv);
    }

    /**
     * Counts only when a divider drawable is set and middle dividers are shown, since the column
     * places dividers only between children.
     */
    private int getDividerHeight() {
        Drawable d = getDividerDrawable();
        if ((d == null) || ((getShowDividers() & SHOW_DIVIDER_MIDDLE) == 0)) return 0;
        return d.getIntrinsicHeight();
    }

    /**
     * GONE views count as fitting, but INVISIBLE ones are still checked. Groups are searched
     * recursively, stopping at the first TextView that does not fit.
     */
    private boolean allTextFits(View v) {
        if (v.getVisibility() == View.GONE) return true;
        if ((v instanceof TextView)) return textFitsWidth((TextView) v);
        if ((v instanceof ViewGroup)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                if (!allTextFits(g.getChildAt(i))) return false;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the cached references to child TextViews once the view leaves the window.
        viewCache.clear();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // LinearLayout's onDraw draws dividers at row positions, which no longer match stacked
        // children.
        if (!wrapping) {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!wrapping) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // Totals the stacked height of visible non-Space children, their margins and the dividers
        // to find leftover space for vertical gravity.
        int width = right - left;
        boolean isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int marginStart = getFirstMarginStart();
        int divider = getDividerHeight();
        int contentHeight = 0;
        int visibleCount = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (!isGoneOrSpacer(child)) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                contentHeight += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
                visibleCount++;
            }
        }
        contentHeight += Math.max(0, visibleCount - 1) * divider;
        int extraSpace = bottom - top - getPaddingTop() - getPaddingBottom() - contentHeight;
        int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int childTop = getPaddingTop();
        // Leftover space moves the column down by half for CENTER_VERTICAL or fully for BOTTOM;
        // otherwise it starts at the top padding.
        if ((extraSpace > 0) && (verticalGravity == Gravity.CENTER_VERTICAL)) {
            childTop += extraSpace / 2;
        } else if ((extraSpace > 0) && (verticalGravity == Gravity.BOTTOM)) {
            childTop += extraSpace;
        }
        int startX = isRtl ? width - getPaddingRight() :
                getPaddingLeft();
        boolean startedContent = false;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            // A visible Space gets an empty frame at the origin, so it is laid out but takes no
            // room.
            if (((child instanceof Space)) && (child.getVisibility() != View.GONE)) {
                child.layout(0, 0, 0, 0);
            }
            if (!isGoneOrSpacer(child)) {
                if (startedContent) {
                    childTop += divider;
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int gravity = params.gravity;
                // A negative layout gravity, the unset default, is treated as START.
                if (gravity < 0) {
                    gravity = Gravity.START;
                }
                // This mask keeps the RELATIVE flag, so START and END stay distinct from LEFT and
                // RIGHT. LEFT in left-to-right and RIGHT in right-to-left fall through to the
                // start branch.
                int horizontalGravity = gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
                int childLeft;
                if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                    // Centering uses the padded width and ignores margins.
                    childLeft = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight() - childWidth) / 2;
                } else if ((horizontalGravity == Gravity.END) || ((horizontalGravity == Gravity.RIGHT) && (!isRtl)) || ((horizontalGravity == Gravity.LEFT) && (isRtl))) {
                    // End-side children sit against the end padding less their end margin; e.g.
                    // width 400, right padding 16, end margin 8 and a 100 px child in
                    // left-to-right give childLeft 276.
                    childLeft = isRtl ? getPaddingLeft() + params.getMarginEnd() : width - getPaddingRight() - params.getMarginEnd() - childWidth;
                } else {
                    // Start-side children are offset by the first child's start margin, counted
                    // leftward from the right padding in right-to-left.
                    childLeft = !isRtl ? startX + marginStart : startX - marginStart - childWidth;
                }
                // The top margin is added before placing a child and the bottom margin after, so
                // neighbouring margins add up rather than overlap.
                int childY = childTop + params.topMargin;
                child.layout(childLeft, childY, childLeft + childWidth, childY + childHeight);
                childTop = childY + (childHeight + params.bottomMargin);
                startedContent = true;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row pass runs first because the fit check reads each TextView's measured width from
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Wrapping applies only to a horizontal row with a bounded width; an UNSPECIFIED width
        // gives no limit to test text against.
        wrapping = (getOrientation() == LinearLayout.HORIZONTAL) && (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) && (!allTextFits(this));
        if (wrapping) measureWrapped(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Holds the inputs and result of the last fitsOnLine call for one TextView.
     */
    private static final class FitCache {
        private CharSequence text;
        private Typeface typeface;
        private float textSize;
        private float letterSpacing;
        private int width;
        private boolean singleLine;
        private boolean ellipsized;
        private boolean fits;

        static boolean fits(FitCache cache) {
            return cache.fits;
        }

        /**
         * The typeface is compared by reference and the text by content, so an equal but distinct
         * Typeface object forces a new measurement.
         */
        boolean matches(CharSequence str, Paint paint, int avail, boolean single, boolean ellip) {
            return (width == avail) && (singleLine == single) && (ellipsized == ellip)
                    && (textSize == paint.getTextSize()) && (letterSpacing == paint.getLetterSpacing())
                    && (typeface == paint.getTypeface()) && (TextUtils.equals(text, str));
        }

        void update(CharSequence str, Paint paint, int avail, boolean single, boolean ellip, boolean result) {
            this.text = str;
            this.typeface = paint.getTypeface();
            this.textSize = paint.getTextSize();
            this.letterSpacing = paint.getLetterSpacing();
            this.width = avail;
            this.singleLine = single;
            this.ellipsized = ellip;
            this.fits = result;
        }
    }
}
