package com.sollavan.android.cobo.widget.fontview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in an asset font (see Fonts).
 */
public class FontEditText extends EditText {

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fonts.apply(this, attrs);
    }
}
