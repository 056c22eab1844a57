/*
 * Shrinks a TextView's font to fit. Changes to the text, size or minimum set a dirty flag and
 * request layout. onLayout then calls resizeText with the space inside the compound padding. That
 * method steps down from the maximum 1 px at a time, measuring on a copied paint, and applies the
 * first size that fits or else the minimum.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, down to the minimum text size, until it fits the view's bounds:
 * on one line for a single-line view, else in the view's height. The size set with setTextSize
 * is the largest it uses.
 */
public class AutoResizeTextView extends TextView {

    // in px
    private float mMaxTextSize;
    /**
     * Default floor of 20 px until setMinTextSize is called.
     */
    private float mMinTextSize = 20;
    private boolean mNeedsResize = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from XML or the theme becomes the starting, largest size.
        mMaxTextSize = getTextSize();
    }

    /** The smallest size, in px, the text may shrink to. */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // resizeText calls super.setTextSize, bypassing this override, so shrinking never lowers
        // the maximum.
        mMaxTextSize = getTextSize();
        mNeedsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || mNeedsResize) {
            mNeedsResize = false;
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) return;
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // Example: with max 30, min 20 and a fit only at 26, it tries 30, 29, 28, 27 and 26, then
        // stops; if nothing fits, it ends at 20, which is used even though the text overflows.
        while (size > mMinTextSize && !fits(text, paint, size, width, height)) {
            size = Math.max(mMinTextSize, size - 1);
        }
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        if (getMaxLines() == 1) {
            // A single-line view checks the full text width and one line's height.
            return paint.measureText(text, 0, text.length()) <= width && paint.getFontSpacing() <= height;
        }
        // Wraps to the view width with the view's own line spacing; the total height must fit the
        // space left.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight() <= height;
    }
}
