/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled; while it is off, both touch
 * hooks answer false, so the pager neither claims a swipe from its pages nor turns pages itself.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still moves it.
 */
public class StopScrollViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public StopScrollViewPager(Context context) {
        super(context);
    }

    public StopScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The flag is tested first, so while paging is off the superclass never sees the event.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
