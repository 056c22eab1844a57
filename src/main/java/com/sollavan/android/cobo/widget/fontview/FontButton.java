package com.sollavan.android.cobo.widget.fontview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in an asset font (see Fonts).
 */
public class FontButton extends Button {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fonts.apply(this, attrs);
    }
}
