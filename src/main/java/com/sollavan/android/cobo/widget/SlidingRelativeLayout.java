package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout with an "xFraction" property, the horizontal offset as a fraction of its own
 * width (1 = one width to the right), for the page_slide_* object animators.
 */
public class SlidingRelativeLayout extends RelativeLayout {

    private float mXFraction = 0;

    public SlidingRelativeLayout(Context context) {
        super(context);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {
        return mXFraction;
    }

    public void setXFraction(float xFraction) {
        mXFraction = xFraction;
        setTranslationX(getWidth() * xFraction);
    }

    /** An animation may start before the first layout, while the width is still 0. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTranslationX(w * mXFraction);
    }
}
