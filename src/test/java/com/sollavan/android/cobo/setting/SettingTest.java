/*
 * Checks that settings toggled in SettingActivity are saved to the server and shown again on the
 * next open, and that choosing another language relaunches the app in that language. openSettings
 * opens Settings from item 0 of the home screen's lower drawer. It waits until any of the three
 * language radio buttons is checked, which is how the test knows the settings have arrived from
 * the server.
 */
package com.sollavan.android.cobo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.SettingActivity;
import com.sollavan.android.cobo.application.CoboApp;

import java.util.Locale;

import org.junit.Test;

public class SettingTest extends AppTest {

    private static CompoundButton button(SettingActivity settings, int id) {
        return (CompoundButton) settings.findViewById(id);
    }

    /** The side menu's settings entry, once the settings have come from the server. */
    private SettingActivity openSettings(HomeTabbedActivity home) {
        ((ListView) home.findViewById(R.id.left_drawer_lower_list_view)).performItemClick(null, 0, 0);
        SettingActivity settings = follow(home, SettingActivity.class);
        // No language button is checked until the server's settings are in, so switches read
        // earlier would not reflect the server.
        await(() -> button(settings, R.id.menu_setting_language_eng).isChecked()
                || button(settings, R.id.menu_setting_language_zh).isChecked()
                || button(settings, R.id.menu_setting_language_cn).isChecked());
        return settings;
    }

    @Test
    public void settingsAreSavedOnTheServerAndAnotherLanguageRelaunchesTheApp() throws Exception {
        signIn("ann@example.com", "Ann");
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        SettingActivity settings = openSettings(home);
        // The account starts in English with privacy off.
        assertTrue(button(settings, R.id.menu_setting_language_eng).isChecked());
        assertFalse(button(settings, R.id.menu_setting_privacy_switch).isChecked());
        button(settings, R.id.menu_setting_privacy_switch).performClick();
        button(settings, R.id.menu_setting_news_switch).performClick();
        // Back saves the toggled switches and finishes the screen.
        settings.onBackPressed();
        await(settings::isFinishing);

        SettingActivity again = openSettings(home);
        // The reopened screen loads from the server, so checked switches show both changes were
        // stored.
        assertTrue(button(again, R.id.menu_setting_privacy_switch).isChecked());
        assertTrue(button(again, R.id.menu_setting_news_switch).isChecked());
        // Picking Traditional Chinese saves the setting and then relaunches the home screen, which
        // the wait below detects.
        button(again, R.id.menu_setting_language_zh).performClick();
        // once the setting is saved
        await(() -> {
            Intent next = shadowOf(again).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(HomeTabbedActivity.class.getName());
        });
        HomeTabbedActivity relaunched = follow(again, HomeTabbedActivity.class);
        // The relaunched home uses the Traditional Chinese locale, and the stored language code is
        // "tc".
        assertEquals(Locale.TRADITIONAL_CHINESE, relaunched.getResources().getConfiguration().getLocales().get(0));
        assertEquals("tc", CoboApp.getInstance().getCoboPrefs().getString("language", ""));
        assertTrue(button(openSettings(relaunched), R.id.menu_setting_language_zh).isChecked());
    }
}
