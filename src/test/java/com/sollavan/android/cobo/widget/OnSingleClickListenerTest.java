/*
 * Checks under Robolectric that OnSingleClickListener passes on the first of two immediate clicks,
 * drops the second, and passes a click 1.5 seconds later.
 */
package com.sollavan.android.cobo.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnSingleClickListenerTest {

    @Test
    public void aQuickSecondClickIsIgnored() {
        // A one-element array lets the anonymous listener count clicks, since a captured local
        // must be effectively final.
        final int[] clicks = {0};
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                clicks[0]++;
            }
        });
        view.performClick();
        view.performClick();
        assertEquals(1, clicks[0]);
        SystemClock.sleep(1500);
        view.performClick();
        assertEquals(2, clicks[0]);
    }
}
