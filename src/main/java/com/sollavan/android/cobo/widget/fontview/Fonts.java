package com.sollavan.android.cobo.widget.fontview;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sollavan.android.cobo.R;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Gives a font view its asset font: the layout's fontPath if it sets one, else AvenirNext-DemiBold
 * for bold text and AvenirNext-Regular otherwise. Fonts are loaded through Calligraphy's cache,
 * which then leaves the view's font as it is.
 */
final class Fonts {

    private Fonts() {
    }

    static void apply(TextView view, AttributeSet attrs) {
        String path = null;
        if (attrs != null) {
            TypedArray a = view.getContext().obtainStyledAttributes(attrs, new int[] {R.attr.fontPath});
            path = a.getString(0);
            a.recycle();
        }
        if (path == null) {
            Typeface current = view.getTypeface();
            path = current != null && current.isBold()
                    ? "fonts/AvenirNext-DemiBold.ttf" : "fonts/AvenirNext-Regular.ttf";
        }
        Typeface typeface = TypefaceUtils.load(view.getContext().getAssets(), path);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }
}
