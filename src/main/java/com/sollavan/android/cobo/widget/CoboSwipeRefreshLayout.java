/*
 * Makes SwipeRefreshLayout's pull-to-refresh gesture switchable at run time. While
 * disableBubble(true) is in effect, canChildScrollUp always reports that the content can scroll
 * up, so a downward pull never starts a refresh.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class CoboSwipeRefreshLayout extends SwipeRefreshLayout {
    private static final String TAG = CoboSwipeRefreshLayout.class.getName();

    // Properties
    private boolean isDisableRefresh = false;

    public CoboSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CoboSwipeRefreshLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // Reporting true makes the parent treat the pull as scrolling the child, so the refresh
        // indicator never appears.
        return isDisableRefresh ? true : super.canChildScrollUp();
    }

    public void disableBubble(boolean disable) {
        this.isDisableRefresh = disable;
    }
}
