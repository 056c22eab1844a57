/*
 * Checks the forced-update gate. The test sets the server's app info configs, launches the home
 * screen, and watches Volley's request queue to learn when the /app/info answer has arrived. While
 * the minimum version equals the app's own, nothing is started. Once it is higher, the home screen
 * starts ForceUpdateActivity. That screen shows the server's message, ignores back, and opens the
 * download URL in a browser view intent.
 */
package com.sollavan.android.cobo.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ForceUpdateActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.application.CoboApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ForceUpdateTest extends AppTest {

    /** The next screen of that type the activity started, skipping others; null if none. */
    private static Intent started(Activity from, Class<?> type) {
        // Each call consumes the intents it reads, so screens skipped on the way are gone for any
        // later check on the same activity.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    @Test
    public void aScreenResumingBelowTheMinimumVersionIsBlockedByTheUpdate() throws Exception {
        signIn("ann@example.com", "Ann");
        // These configs turn the forced update on and give the message and download URL that the
        // update screen must show.
        server.configs.put("appForceUpdate", true);
        server.configs.put("appForceUpdateMsg", "Please update Cobo");
        server.configs.put("appAndroidUpdateUrl", "http://localhost/cobo.apk");
        // A synchronized list, because the await condition reads it while the queue's finish
        // listener adds each finished request's URL.
        List<String> answered = Collections.synchronizedList(new ArrayList<>());
        VolleySingleton.getInstance(CoboApp.getInstance()).getRequestQueue()
                .addRequestFinishedListener(request -> answered.add(request.getUrl()));

        server.configs.put("appAndroidVersion", "1.0.0"); // the app's own version: it goes on
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        // Waiting for the /app/info answer ensures the version check has run, so the null result
        // below means nothing was started, not that it was still pending.
        await(() -> answered.contains(CoboApp.SERVER_URL + "/app/info"));
        assertNull(started(home, ForceUpdateActivity.class));

        // Raised above the app's own version, so the next launch must be blocked.
        server.configs.put("appAndroidVersion", "1.0.10");
        HomeTabbedActivity later = launch(HomeTabbedActivity.class, null);
        Intent[] update = {null};
        // The array slot lets the lambda keep the intent that satisfied the wait.
        await(() -> (update[0] = started(later, ForceUpdateActivity.class)) != null);
        ForceUpdateActivity screen = launch(ForceUpdateActivity.class, update[0]);
        assertEquals("Please update Cobo", ((TextView) screen.findViewById(R.id.force_text)).getText().toString());
        // Back must not close the update screen, or the user could slip past it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.force_download).performClick();
        // The download button starts a view intent for the configured URL.
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://localhost/cobo.apk", browse.getDataString());
    }
}
