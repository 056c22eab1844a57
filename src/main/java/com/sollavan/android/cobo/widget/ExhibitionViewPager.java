package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The exhibition screens' pager: a StopScrollViewPager, whose swiping they switch off while an
 * inner pager or panel takes the gestures.
 */
public class ExhibitionViewPager extends StopScrollViewPager {

    public ExhibitionViewPager(Context context) {
        super(context);
    }

    public ExhibitionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
