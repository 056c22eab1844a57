package com.sollavan.android.cobo;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.sollavan.android.cobo.application.CoboApp;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CoboApp);
        assertEquals("1.0.0", CoboApp.getVersionName());
    }
}
