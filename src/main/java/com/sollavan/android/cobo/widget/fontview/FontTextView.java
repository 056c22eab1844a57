package com.sollavan.android.cobo.widget.fontview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in an asset font (see Fonts).
 */
public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fonts.apply(this, attrs);
    }
}
