/*
 * Checks that timeDifferenceFromNow gives a span in its largest whole unit, with "ago" or "in"
 * only when the last argument is true.
 */
package com.sollavan.android.cobo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeCalculationTest {

    private static final long MINUTE = 60 * 1000L;

    @Test
    public void spansInLargestUnitWithOrWithoutTense() {
        long now = System.currentTimeMillis();
        // The extra 500 ms keeps the span above five minutes.
        assertEquals("5 minutes ago", TimeCalculation.timeDifferenceFromNow(null, now - 5 * MINUTE - 500, true));
        assertEquals("in 1 day", TimeCalculation.timeDifferenceFromNow(null, now + 25 * 60 * MINUTE, true));
        assertEquals("2 hours", TimeCalculation.timeDifferenceFromNow(null, now - 121 * MINUTE, false));
    }
}
