package com.sollavan.android.cobo.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * Draws a coloured bar under the characters start..end of the text it is set on, thickness dp
 * thick and offset dp below the baseline, on each line they cover. The span itself is set over
 * the whole text, so several, each with its own range and colour, can underline one text; the
 * callers double the line spacing to make room. Positions are measured from the line's left
 * edge, so the text is taken to be left-aligned in its layout.
 */
public class CustomizedUnderlineSpan implements LineBackgroundSpan {

    private final int mColor;
    private final int mStart;
    private final int mEnd;
    private final float mThickness;
    private final float mOffset;

    public CustomizedUnderlineSpan(int color, int start, int end, float thickness, float offset) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        mColor = color;
        mStart = start;
        mEnd = end;
        mThickness = thickness * density;
        mOffset = offset * density;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int start, int end, int lineNumber) {
        int from = Math.max(start, mStart);
        int to = Math.min(end, mEnd);
        if (from >= to) return;
        float x0 = left + paint.measureText(text, start, from);
        float x1 = left + paint.measureText(text, start, to);
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x0, baseline + mOffset, x1, baseline + mOffset + mThickness, paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }
}
