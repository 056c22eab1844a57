/*
 * Animates a view's height by writing a new layout height on each frame and asking for a relayout.
 * setParams must be called before the animation starts, or both heights stay 0.
 */
package com.sollavan.android.cobo.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from one value to another (setParams, in px).
 */
public class ResizeAnimation extends Animation {

    private final View mView;
    private int mFromHeight;
    private int mToHeight;

    public ResizeAnimation(View view) {
        mView = view;
    }

    public void setParams(int fromHeight, int toHeight) {
        mFromHeight = fromHeight;
        mToHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend of the two heights: from 100 to 300 at interpolatedTime 0.25 gives 100 +
        // 200 × 0.25 = 150, truncated to int.
        mView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
