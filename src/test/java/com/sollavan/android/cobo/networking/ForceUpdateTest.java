package com.sollavan.android.cobo.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ForceUpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForceUpdateTest extends AppTest {

    private Activity checkUpdate(String minimumVersion) {
        server.configs.put("appForceUpdate", true);
        server.configs.put("appForceUpdateMsg", "Please update Cobo");
        server.configs.put("appAndroidVersion", minimumVersion);
        server.configs.put("appAndroidUpdateUrl", "http://localhost/cobo.apk");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] done = {false};
        Api.getInstance().checkUpdate(activity, new Api.ApiCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return activity;
    }

    @Test
    public void aNewerMinimumVersionForcesTheUpdate() {
        Intent started = shadowOf(checkUpdate("1.0.10")).getNextStartedActivity();
        assertEquals(ForceUpdateActivity.class.getName(), started.getComponent().getClassName());

        ForceUpdateActivity screen = Robolectric.buildActivity(ForceUpdateActivity.class, started).setup().get();
        assertEquals("Please update Cobo", ((TextView) screen.findViewById(R.id.force_text)).getText().toString());
        screen.findViewById(R.id.force_download).performClick();
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://localhost/cobo.apk", browse.getDataString());
    }

    @Test
    public void theSameOrAnOlderMinimumVersionLetsTheAppGoOn() {
        assertNull(shadowOf(checkUpdate("1.0.0")).getNextStartedActivity());
        assertNull(shadowOf(checkUpdate("0.9")).getNextStartedActivity());
    }
}
