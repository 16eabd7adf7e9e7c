/*
 * Splits a bounded height among up to four visible children, identified by the header, content,
 * message and buttons ids, instead of stacking them as LinearLayoutCompat would. onMeasure tries
 * measureDialogLayout and falls back to the base measurement in several cases: the layout is not
 * vertical, the height is unspecified, or a visible child has another id. Header, buttons and
 * message are first measured against the whole available height. The space is then shared out,
 * guarding the buttons and any editable field in the message, and content takes what is left.
 * Finally every child is measured again at one common width.
 */
package com.landerix.zerion.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;

import ui.PanelIds;

public class DialogPanelLayout extends LinearLayoutCompat {

    public DialogPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the height the message must keep so its editable text stays visible. It starts from
     * the focused editable TextView inside view, or else the first one found. It widens that to
     * the outermost single-child wrapper below view that is not a scroll container, and adds that
     * wrapper's vertical margins, capped at maximumHeight. Returns 0 when view holds no visible
     * editable text, so the message may shrink freely.
     */
    private static int clampToContentHeight(View view, int maximumHeight) {
        View target = findEditText(view.findFocus());
        if (target == null) {
            target = findEditText(view);
        }
        if (target == null) {
            return 0;
        }

        ViewParent parent = target.getParent();
        // Climbing only through ancestors with one visible child keeps the height to the field and
        // its own wrappers. Stopping at a ScrollView or NestedScrollView keeps a scrolling message
        // from claiming its full content height.
        while (parent instanceof ViewGroup && parent != view) {
            ViewGroup group = (ViewGroup) parent;
            if (group instanceof ScrollView
                    || group instanceof NestedScrollView
                    || countVisibleChildren(group) != 1) {
                break;
            }
            target = group;
            parent = target.getParent();
        }

        int height = target.getMeasuredHeight();
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            height += margins.topMargin + margins.bottomMargin;
        }
        return Math.min(maximumHeight, height);
    }

    /**
     * Shrinks an already measured child to its slot. If the child's height exceeds the slot minus
     * its vertical margins, it is measured again EXACTLY at its current width and that reduced
     * height. Returns the final height including margins, or 0 for null; e.g. a child measured at
     * 300 with 8 px margins, given a 200 slot, is re-measured at 184 and reports 200.
     */
    private int measureClampedHeight(View view, int widthMeasureSpec, int availableHeight) {
        if (view == null) {
            return 0;
        }

        LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) view.getLayoutParams();
        int availableContentHeight =
                Math.max(0, availableHeight - params.topMargin - params.bottomMargin);
        if (view.getMeasuredHeight() > availableContentHeight) {
            int widthSpec =
                    MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY);
            int heightSpec =
                    MeasureSpec.makeMeasureSpec(availableContentHeight, MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
        }
        return view.getMeasuredHeight() + params.topMargin + params.bottomMargin;
    }

    /**
     * Returns false without setting a size when a visible child has an id outside the four slots,
     * so onMeasure uses the base measurement instead. GONE children are ignored, and a later
     * visible child with a slot's id replaces an earlier one.
     */
    private boolean measureDialogLayout(int widthMeasureSpec, int heightMeasureSpec) {
        View header = null;
        View content = null;
        View message = null;
        View buttons = null;
        for (int index = 0; index < getChildCount(); index++) {
            View view = getChildAt(index);
            if (view.getVisibility() == View.GONE) {
                continue;
            }

            int id = view.getId();
            if (id == PanelIds.header) {
                header = view;
            } else if (id == PanelIds.content) {
                content = view;
            } else if (id == PanelIds.message) {
                message = view;
            } else if (id == PanelIds.buttons) {
                buttons = view;
            } else {
                return false;
            }
        }

        float density = getResources().getDisplayMetrics().density;
        int availableHeight =
                MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // Content keeps at least 48 dp when present, e.g. 96 px at density 2; without content
        // nothing is reserved.
        int minimumContentHeight = content == null ? 0 : Math.round(density * 48f);

        int headerHeight =
                measureChildHeight(header, widthMeasureSpec, availableHeight);
        int buttonsHeight =
                measureChildHeight(buttons, widthMeasureSpec, availableHeight);
        int messageHeight =
                measureChildHeight(message, widthMeasureSpec, availableHeight);
        // The message's editable field, or 0 if it has none, is the part that later steps never
        // take away.
        int effectiveMessageHeight =
                message == null ? 0 : clampToContentHeight(message, messageHeight);

        // Buttons get at most 60% of the height, or whatever the header and content leave over.
        int maximumButtonsHeight =
                Math.min(buttonsHeight, Math.max(0, availableHeight - effectiveMessageHeight));
        int buttonsShareHeight = Math.round(availableHeight * 0.60f);
        int buttonsLimitHeight =
                Math.max(
                        buttonsShareHeight,
                        availableHeight - headerHeight - minimumContentHeight);
        // Worked example at density 1: 1000 px available, header 200, buttons 700, a 500 px
        // message with a 100 px field, and content present. Buttons get min(700, 900, max(600,
        // 752)) = 700, and the header keeps 200 under its cap of 1000 - 700 - 100. That leaves a
        // 100 px slot; the message gets min(500, max(100, 52)) = 100 and content gets 0.
        maximumButtonsHeight = Math.min(maximumButtonsHeight, buttonsLimitHeight);
        int maximumHeaderHeight =
                Math.max(
                        0,
                        availableHeight - maximumButtonsHeight - effectiveMessageHeight);
        headerHeight = Math.min(headerHeight, maximumHeaderHeight);
        int contentSlotHeight = availableHeight - headerHeight - maximumButtonsHeight;
        // The message keeps its measured height if the slot allows, else shrinks to leave content
        // its minimum, but never below its editable field.
        messageHeight =
                Math.min(
                        messageHeight,
                        Math.max(effectiveMessageHeight, contentSlotHeight - minimumContentHeight));
        int remainingContentHeight = Math.max(0, contentSlotHeight - messageHeight);

        // Content has not been measured yet, so it is measured against the remainder first and
        // then clamped in case it exceeded that bound.
        int measuredHeight = measureClampedHeight(header, widthMeasureSpec, headerHeight);
        measuredHeight += measureClampedHeight(buttons, widthMeasureSpec, maximumButtonsHeight);
        measuredHeight += measureClampedHeight(message, widthMeasureSpec, messageHeight);
        if (content != null) {
            measureChildHeight(content, widthMeasureSpec, remainingContentHeight);
            measuredHeight +=
                    measureClampedHeight(content, widthMeasureSpec, remainingContentHeight);
        }

        int measuredState = 0;
        int childWidth = 0;
        View[] children = new View[] {header, content, message, buttons};
        for (View child : children) {
            if (child == null) {
                continue;
            }
            // Child state bits are merged so the parent can report that a child wanted more room.
            measuredState = combineMeasuredStates(measuredState, child.getMeasuredState());
            LinearLayoutCompat.LayoutParams params =
                    (LinearLayoutCompat.LayoutParams) child.getLayoutParams();
            childWidth = Math.max(
                    childWidth, child.getMeasuredWidth() + params.leftMargin + params.rightMargin);
        }

        int measuredWidth =
                resolveSizeAndState(
                        Math.max(
                                childWidth + getPaddingLeft() + getPaddingRight(),
                                getSuggestedMinimumWidth()),
                        widthMeasureSpec,
                        measuredState);
        // Strips the state bits from the resolved width, then forces every child whose width
        // differs to that width, less its margins, at its already settled height, so all panels
        // line up.
        int targetChildWidth =
                (measuredWidth & MEASURED_SIZE_MASK) - getPaddingLeft() - getPaddingRight();
        for (View child : children) {
            if (child == null) {
                continue;
            }
            LinearLayoutCompat.LayoutParams params =
                    (LinearLayoutCompat.LayoutParams) child.getLayoutParams();
            int width = targetChildWidth - params.leftMargin - params.rightMargin;
            if (child.getMeasuredWidth() != width) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }

        // resolveSizeAndState caps the summed height by the spec and moves the merged child state
        // into the height bits.
        measuredHeight += getPaddingTop() + getPaddingBottom();
        int resolvedHeight =
                resolveSizeAndState(
                        Math.max(measuredHeight, getSuggestedMinimumHeight()),
                        heightMeasureSpec,
                        measuredState << MEASURED_HEIGHT_STATE_SHIFT);
        setMeasuredDimension(measuredWidth, resolvedHeight);
        return true;
    }

    /**
     * Measures a child against the parent's width spec, less padding and the child's horizontal
     * margins, and against availableHeight less its vertical margins. A fixed layout height is
     * used EXACTLY but capped at that space, while MATCH_PARENT and WRAP_CONTENT both become
     * AT_MOST. Returns the height plus vertical margins, or 0 for null.
     */
    private int measureChildHeight(View view, int widthMeasureSpec, int availableHeight) {
        if (view == null) {
            return 0;
        }

        LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) view.getLayoutParams();
        int horizontalSpace =
                getPaddingLeft() + getPaddingRight() + params.leftMargin + params.rightMargin;
        int childWidthSpec =
                getChildMeasureSpec(widthMeasureSpec, horizontalSpace, params.width);
        int availableContentHeight =
                Math.max(0, availableHeight - params.topMargin - params.bottomMargin);
        int childHeightSpec;
        if (params.height >= 0) {
            childHeightSpec =
                    MeasureSpec.makeMeasureSpec(
                            Math.min(params.height, availableContentHeight),
                            MeasureSpec.EXACTLY);
        } else {
            childHeightSpec =
                    MeasureSpec.makeMeasureSpec(availableContentHeight, MeasureSpec.AT_MOST);
        }
        view.measure(childWidthSpec, childHeightSpec);
        return view.getMeasuredHeight() + params.topMargin + params.bottomMargin;
    }

    /**
     * INVISIBLE children still count, so they end the climb in clampToContentHeight.
     */
    private static int countVisibleChildren(ViewGroup parent) {
        int children = 0;
        for (int index = 0; index < parent.getChildCount(); index++) {
            if (parent.getChildAt(index).getVisibility() != View.GONE) {
                children++;
            }
        }
        return children;
    }

    /**
     * Depth-first, pre-order search for the first visible TextView with a key listener, i.e. text
     * that accepts input. A view that is not VISIBLE hides its whole subtree, and null yields
     * null.
     */
    private static TextView findEditText(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getKeyListener() != null) {
            return (TextView) view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView result = findEditText(group.getChildAt(index));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED height gives no bound to share out, so the base measurement handles it.
        if (getOrientation() != LinearLayout.VERTICAL
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || !measureDialogLayout(widthMeasureSpec, heightMeasureSpec)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
