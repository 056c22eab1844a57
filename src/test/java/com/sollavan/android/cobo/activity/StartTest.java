/*
 * Drives the app from its launcher screen in two cases. In the first, the test goes through the
 * splash and, after ten seconds of main-looper time, expects the authentication screen with a
 * login fragment in its main container. In the second, first_run is stored as false first, and the
 * test expects home to lead straight to the authentication screen.
 */
package com.sollavan.android.cobo.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.fragment.LoginFragment;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void aFirstRunPlaysTheSplashThenOpensTheLogin() {
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        SplashActivity splash = follow(home, SplashActivity.class);
        // Ten seconds of simulated main-looper time are advanced, so delayed messages posted
        // within that span run before the next screen is looked for, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AuthActivity auth = follow(splash, AuthActivity.class);
        assertTrue(auth.getFragmentManager().findFragmentById(R.id.main_container) instanceof LoginFragment);
    }

    @Test
    public void aLaterRunWithNoTokenOpensTheLogin() {
        CoboApp.getInstance().getCoboPrefs().edit().putBoolean("first_run", false).commit();
        follow(launch(HomeTabbedActivity.class, null), AuthActivity.class);
    }
}
