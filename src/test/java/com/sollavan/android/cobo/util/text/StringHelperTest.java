/*
 * Checks that replaceNeedlesWithValues fills {n} by index, leaves {3} without a value as is, and
 * never re-reads inserted text like "{1}$".
 */
package com.sollavan.android.cobo.util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringHelperTest {

    @Test
    public void fillsNeedlesByIndexWithoutReadingInsertedValues() {
        assertEquals("Ann and {1}$ reddotted Vase {3}",
                StringHelper.replaceNeedlesWithValues("{0} and {1} reddotted {2} {3}",
                        new String[] {"Ann", "{1}$", "Vase"}));
    }
}
