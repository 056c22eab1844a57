/*
 * A ScrollView whose touch scrolling can be switched off with setScrollingEnabled; while it is
 * off, both touch hooks answer false, so the view neither takes a drag from its children nor
 * scrolls itself.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose touch scrolling can be switched off; smoothScrollTo still moves it.
 */
public class LockableScrollView extends ScrollView {

    private boolean mScrollingEnabled = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The flag is tested first, so while scrolling is off the superclass never sees the event
        // at all.
        return mScrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScrollingEnabled && super.onTouchEvent(event);
    }
}
