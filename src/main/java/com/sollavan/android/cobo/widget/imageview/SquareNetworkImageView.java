/*
 * Makes the drawee square by keeping the width its parent measure chose and using it as the height
 * as well.
 */
package com.sollavan.android.cobo.widget.imageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CoboDrawee as tall as it is wide.
 */
public class SquareNetworkImageView extends CoboDrawee {

    public SquareNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Super must measure first, because getMeasuredWidth is only valid after that.
        int size = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }
}
