/*
 * Checks that each leftward fling on a three-page SnapHorizontalView moves one page on and stops
 * at the last, reading the private mActiveFeature by reflection.
 */
package com.sollavan.android.cobo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SnapHorizontalViewTest {

    @Test
    public void aFlingLeftGoesToTheNextPageAndStopsAtTheLast() {
        Context context = RuntimeEnvironment.getApplication();
        SnapHorizontalView view = new SnapHorizontalView(context);
        LinearLayout pages = new LinearLayout(context);
        for (int i = 0; i < 3; i++) pages.addView(new View(context));
        view.addView(pages);
        // The gesture goes from x=300 to x=100 within 100 ms, a 200 px move to the left.
        MotionEvent from = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0);
        MotionEvent to = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 50, 0);
        // MyGestureDetector is an inner class, so it needs the view instance to be created.
        SnapHorizontalView.MyGestureDetector fling = view.new MyGestureDetector();
        // From page 0 the flings give pages 1 and 2; the third fling stays on 2 yet still reports
        // it handled the fling.
        for (int page : new int[]{1, 2, 2}) {
            assertTrue(fling.onFling(from, to, -1000, 0));
            assertEquals(page, (int) ReflectionHelpers.getField(view, "mActiveFeature"));
        }
    }
}
