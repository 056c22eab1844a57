/*
 * Tests profile editing from the profile tab of the home screen. openEditProfile signs a user in,
 * opens the fifth tab, waits for its Edit button and follows it to ProfileSettingActivity. One
 * test saves edited fields, first failing on a bad email, and then finds them on the profile and
 * on the server. The other changes the password, checking the local mismatch error, the server's
 * wrong-password error, and the token swap that must follow.
 */
package com.sollavan.android.cobo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.ProfileSettingActivity;
import com.sollavan.android.cobo.activity.ProfileSettingPWActivity;
import com.sollavan.android.cobo.controller.EmailLoginController;
import com.sollavan.android.cobo.util.CurrentUserHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProfileSettingTest extends AppTest {
    /**
     * The signed-in user's id from signIn, used to find the user's server record and to check
     * which tokens map to it.
     */
    private String ann;
    /**
     * Kept so the saving test can bring the same home screen back to the front after the editor
     * closes.
     */
    private ActivityController<HomeTabbedActivity> home;

    /** From the app's start, the own profile's Edit button, once the profile has loaded. */
    private ProfileSettingActivity openEditProfile() throws Exception {
        ann = signIn("ann@example.com", "Ann");
        home = Robolectric.buildActivity(HomeTabbedActivity.class).setup();
        HomeTabbedActivity screen = home.get();
        // Opens the fifth tab, the own profile, without a click event.
        screen.actionFifthTab(null);
        TextView edit = (TextView) screen.findViewById(R.id.profile_middle_btn);
        // The button reads Edit only once the own profile has loaded.
        await(() -> edit.getText().toString().equals(screen.getString(R.string.edit)));
        edit.performClick();
        ProfileSettingActivity settings = follow(screen, ProfileSettingActivity.class);
        // The change-password link shows once the editor has its data, so the fields are filled
        // before a test reads them.
        await(() -> settings.findViewById(R.id.gotochangepassword).getVisibility() == View.VISIBLE);
        return settings;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void theEditedProfileIsSavedAndShownOnTheProfile() throws Exception {
        ProfileSettingActivity edit = openEditProfile();
        assertEquals("Ann", text(edit, R.id.profile_setting_first_name));
        assertEquals("ann@example.com", text(edit, R.id.profile_setting_email));
        type(edit, R.id.profile_setting_displayname, "Ann the Collector");
        type(edit, R.id.profile_setting_i_collect, "Ink paintings");
        type(edit, R.id.profile_setting_bio, "Lives with ink.");
        // "ann@" is not a valid email, so saving must show the error and keep the editor open.
        type(edit, R.id.profile_setting_email, "ann@");
        edit.findViewById(R.id.profile_setting_save).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.profile_setting_email_err).getVisibility());
        assertFalse(edit.isFinishing());

        type(edit, R.id.profile_setting_email, "news@example.com");
        edit.findViewById(R.id.profile_setting_save).performClick();
        // The second save goes to the server, and the editor finishes only after it answers.
        await(edit::isFinishing);
        // back on the profile
        home.pause().stop().restart().start().resume();
        HomeTabbedActivity screen = home.get();
        await(() -> text(screen, R.id.profile_collector_collects).equals("Ink paintings"));
        assertEquals("Ann the Collector", text(screen, R.id.profile_pic_display_name));
        assertEquals("Lives with ink.", text(screen, R.id.profile_bio));
        // The server record must hold the new email.
        assertTrue(server.get(ann).getString("email").contains("news@example.com"));
    }

    @Test
    public void aChangedPasswordGivesANewTokenAndTheOldOneNoLongerSignsIn() throws Exception {
        ProfileSettingActivity edit = openEditProfile();
        edit.findViewById(R.id.gotochangepassword).performClick();
        ProfileSettingPWActivity pw = follow(edit, ProfileSettingPWActivity.class);
        String oldToken = CurrentUserHelper.getInstance().getToken();

        type(pw, R.id.profile_setting_current_pw, "secret1");
        type(pw, R.id.profile_setting_new_pw, "newsecret1");
        type(pw, R.id.profile_setting_confirm_pw, "newsecret2");
        pw.findViewById(R.id.profile_setting_save_pw).performClick();
        // The mismatch is caught before any request, so the error is there at once without
        // waiting.
        assertEquals(pw.getString(R.string.passwords_do_not_match), text(pw, R.id.profile_setting_confirm_pw_err));

        type(pw, R.id.profile_setting_current_pw, "wrong-one");
        type(pw, R.id.profile_setting_confirm_pw, "newsecret1");
        pw.findViewById(R.id.profile_setting_save_pw).performClick();
        // A wrong current password is refused by the server, so its error shows only after an
        // answer arrives.
        await(() -> pw.findViewById(R.id.profile_setting_current_pw_err).getVisibility() == View.VISIBLE);
        // A refused change leaves the old token mapped to the user.
        assertEquals(ann, server.tokens.get(oldToken));

        type(pw, R.id.profile_setting_current_pw, "secret1");
        pw.findViewById(R.id.profile_setting_save_pw).performClick();
        await(pw::isFinishing);
        String newToken = CurrentUserHelper.getInstance().getToken();
        // A successful change stores a new token in the app, maps it on the server and drops the
        // old one.
        assertNotEquals(oldToken, newToken);
        assertEquals(ann, server.tokens.get(newToken));
        assertFalse(server.tokens.containsKey(oldToken));
        boolean[] refused = {false};
        // Signing in with the old password must fail; the last argument runs on refusal and sets
        // the flag the wait checks.
        new EmailLoginController().login(pw, "email", "ann@example.com", "secret1", null, pw, () -> refused[0] = true);
        await(() -> refused[0]);
    }
}
