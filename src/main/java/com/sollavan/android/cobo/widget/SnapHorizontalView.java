/*
 * A horizontal scroller that snaps to whole pages of featureWidth. A fast enough fling moves one
 * page forward or back, and any other release or cancel snaps to the nearest page. Other touches
 * fall through to normal scrolling.
 */
package com.sollavan.android.cobo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.sollavan.android.cobo.util.Util;

public class SnapHorizontalView extends HorizontalScrollView {

    private GestureDetector mGestureDetector;
    private int mActiveFeature = 0;
    public int featureWidth;

    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    public SnapHorizontalView(Context context) {
        super(context);
        setFeatureItems();
    }

    public SnapHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFeatureItems();
    }

    public SnapHorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFeatureItems();
    }

    public void setFeatureWidth(int w) {
        featureWidth = w;
    }

    public void setFeatureItems() {
        // The page width defaults to the screen width recorded in Util; setFeatureWidth can change
        // it.
        featureWidth = Util.ScreenWidth;
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A handled fling has already started its own scroll, so the release snapping is
                // skipped.
                if (mGestureDetector.onTouchEvent(event)){
                	return true;
                }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    int scrollX = getScrollX();
                    // Rounds to the nearest page: a width of 1080 and scrollX of 1700 give (1700 +
                    // 540) / 1080 = 2, so the view scrolls to 2160.
                    mActiveFeature = (scrollX + (featureWidth / 2)) / featureWidth;
                    int scrollTo = mActiveFeature * featureWidth;
                    smoothScrollTo(scrollTo, 0);
                    return true;
                } else {
                    return false;
                }
            }
        });
        mGestureDetector = new GestureDetector(new MyGestureDetector());
    }
    
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // The finger moved left by more than 5 pixels at over 300 px/s. The view advances
                // one page, capped at the last child of the content group, which must be a
                // ViewGroup.
                if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    int items = ((ViewGroup) getChildAt(0)).getChildCount();
                    mActiveFeature = (mActiveFeature < (items - 1))? mActiveFeature + 1:items -1;
                    smoothScrollTo(mActiveFeature*featureWidth, 0);
                    return true;
                } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // This branch uses the view's measured width as the page width, not
                    // featureWidth.
                    int featureWidth = getMeasuredWidth();
                    // Goes back one page, stopping at 0.
                    mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
                    smoothScrollTo(mActiveFeature*featureWidth, 0);
                    return true;
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return false;
        }
    }

}
