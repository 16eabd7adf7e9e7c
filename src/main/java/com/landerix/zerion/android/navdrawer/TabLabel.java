/*
 * Text view that shrinks tab label text so each label fits in at most two lines of the available
 * width. onMeasure steps the size down from a maximum toward a minimum and counts lines with a
 * greedy word wrap. setText and setPreferredTextSize request layout so the fit is redone.
 */
package com.landerix.zerion.android.navdrawer;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class TabLabel extends AppCompatTextView {

	private float maxTextSize;
	private float minTextSize;

	public TabLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float maxFontScale = Math.max(
				1, getResources().getConfiguration().fontScale);
		maxTextSize = getTextSize();
		// At font scale 1.3, a 26px size gives a 20px minimum. Font scales below 1 are treated as
		// 1.
		minTextSize = maxTextSize / maxFontScale;
	}

	static float fitTextSize(TextPaint textPaint, CharSequence text,
			int width, float maxTextSize, float minTextSize, float resolution) {
		if (text == null || text.length() == 0 || width <= 0) return maxTextSize;
		Paint p = new TextPaint(textPaint);
		String[] words = text.toString().trim().split("\\s+");
		// The 0.01 tolerance lets the minimum itself be tried despite float rounding. If no size
		// fits, the minimum is returned.
		for (float s = maxTextSize; s >= minTextSize - 0.01f; s -= resolution) {
			p.setTextSize(s);
			if (countLines(p, words, width) <= 2) return s;
		}
		return minTextSize;
	}

	static int countLines(Paint p, String[] words, int width) {
		float spaceWidth = p.measureText(" ");
		int lines = 1;
		float remaining = -1;
		for (String word : words) {
			float wordWidth = p.measureText(word);
			// A word wider than the line cannot fit at this size, so the size is rejected.
			if (wordWidth > width) return Integer.MAX_VALUE;
			if (remaining < 0) {
				remaining = wordWidth;
			} else if (remaining + spaceWidth + wordWidth <= width) {
				remaining += spaceWidth + wordWidth;
			} else {
				lines++;
				remaining = wordWidth;
			}
		}
		return lines;
	}

	@Override
	protected void onMeasure(
			int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
				&& maxTextSize > 0) {
			int widthLimit = MeasureSpec.getSize(widthMeasureSpec)
					- getCompoundPaddingLeft() - getCompoundPaddingRight();
			float fitted = fitTextSize(getPaint(), getText(),
					widthLimit, maxTextSize, minTextSize,
					0.5f * getResources().getDisplayMetrics().density);
			// The size is set only on a real change, because setting it triggers another layout
			// pass.
			if (Math.abs(fitted - getTextSize()) > 0.01f) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, fitted);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setPreferredTextSize(float preferredTextSizeSp) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		maxTextSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, preferredTextSizeSp, dm);
		// The minimum is the same value in dp, without font scaling. Math.min keeps it no larger
		// than the maximum when the font scale is below 1.
		minTextSize = Math.min(maxTextSize, TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, preferredTextSizeSp, dm));
		requestLayout();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		requestLayout();
	}
}
