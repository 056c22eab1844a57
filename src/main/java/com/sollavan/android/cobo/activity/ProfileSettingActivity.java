/*
 * Lets the signed-in user edit display name, first and last name, collecting interests, bio and
 * subscription email. onCreate shows a loading screen, fetches the profile through meProfile and
 * fills the fields from the current user once that succeeds. Save checks the email, sends all
 * fields as JSON through updateProfile and finishes on success; back and cancel finish without
 * saving. The email field and change-password link appear only when the stored email parses and
 * canChangePW is true.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingActivity extends Activity {

    private static final String TAG = ProfileSettingActivity.class.getName();

    private TextView backIcon, settingSave,
            displayName, firstName, lastName, iCollect, email,
            bio, emailErrTxt, goToChangePw;
    private User currentUser;
    /**
     * Read from CurrentUserHelper at start and read again after meProfile succeeds, so the fields
     * show the fetched data.
     */
    private User thisProfileUser;
    private View baseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleQA.getInstance().recordScreen("Profile - Edit");
        // requestFeature has to come before setContentView, which Android enforces by throwing
        // otherwise.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_profile_setting);

        baseView = findViewById(R.id.profile_relativeLayout);
        currentUser = CurrentUserHelper.getInstance().getCurrentUser();

        if (currentUser == null) {
            // With no current user the app logs out, though onCreate still goes on to set up the
            // screen.
            Util.logout(ProfileSettingActivity.this);
        }

        displayName = (TextView) findViewById(R.id.profile_setting_displayname);
        firstName = (TextView) findViewById(R.id.profile_setting_first_name);
        lastName = (TextView) findViewById(R.id.profile_setting_last_name);
        iCollect = (TextView) findViewById(R.id.profile_setting_i_collect);
        bio = (TextView) findViewById(R.id.profile_setting_bio);
        email = (TextView) findViewById(R.id.profile_setting_email);
        emailErrTxt = (TextView) findViewById(R.id.profile_setting_email_err);
        goToChangePw = (TextView) findViewById(R.id.gotochangepassword);

        goToChangePw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileSettingActivity.this, ProfileSettingPWActivity.class);
                startActivity(i);
            }
        });

        backIcon = (TextView) findViewById(R.id.profile_setting_cancel);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });
        settingSave = (TextView) findViewById(R.id.profile_setting_save);
        settingSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        });

        // The loading screen is closed only inside meProfile's success callback.
        LoadingScreen.getInstance(
                getBaseContext())
                .show(this);

        thisProfileUser = CurrentUserHelper.getInstance().getCurrentUser();
        // Both stay hidden until the fetched profile shows whether the password may be changed.
        email.setVisibility(View.GONE);
        goToChangePw.setVisibility(View.GONE);

        Api.getInstance().meProfile(this,  new Api.ApiCallback() {
                @Override
                public void onSuccess() {
                    thisProfileUser = CurrentUserHelper.getInstance().getCurrentUser();
                    LoadingScreen.getInstance(
                            getBaseContext())
                            .close();

                    displayName.setText(thisProfileUser.displayName);
                    firstName.setText(thisProfileUser.firstName);
                    lastName.setText(thisProfileUser.lastName);
                    iCollect.setText(thisProfileUser.collects);
                    bio.setText(thisProfileUser.bio);

                    try {
                        JSONObject mail = new JSONObject(thisProfileUser.email);
                        email.setText(mail.getString("email"));
                        // canChangePW controls the email field and the change-password link
                        // together.
                        if (!thisProfileUser.canChangePW) {
                            email.setVisibility(View.GONE);
                            goToChangePw.setVisibility(View.GONE);
                        } else {
                            email.setVisibility(View.VISIBLE);
                            goToChangePw.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        // email could not be read: hide both email / go to change pw fields
                        email.setVisibility(View.GONE);
                        goToChangePw.setVisibility(View.GONE);
                        e.printStackTrace();
                    }

                }
        });

        findViewById(R.id.activity_profile_setting_scrollview).setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(ProfileSettingActivity.this);
                // Returning false leaves the event unconsumed, so the scroll view still scrolls
                // after the keyboard is hidden.
                return false;
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel: the screen closes with no save.
        cancelAction();
    }

    private void saveAction() {

        Util.hideKeyboard(this);

        boolean validEmail = true;
        // An empty email counts as valid; a non-empty one must pass isVaildEmail.
        if ((email.getText().length() > 0) && (! Util.getInstance().isVaildEmail(email.getText().toString())) ) {
            validEmail = false;
        }

        if (!validEmail) {
            Animation slideDownAnimation
                    = AnimationUtils.loadAnimation(
                    getApplication(), R.anim.slide_down);
            // An invalid email only shows the error text with a slide-down animation; nothing is
            // sent.
            emailErrTxt.setVisibility(View.VISIBLE);
            emailErrTxt.startAnimation(slideDownAnimation);
        } else {
            JSONObject obj = new JSONObject();
            try {
                obj.put("display_name", displayName.getText().toString());
                obj.put("first_name", firstName.getText().toString());
                obj.put("last_name", lastName.getText().toString());
                obj.put("collects", iCollect.getText().toString());
                obj.put("bio", bio.getText().toString());
                // The email field is sent as "subscription_email".
                obj.put("subscription_email", email.getText().toString());
                Api.getInstance().updateProfile(this, obj, "", false, new Api.ApiCallback() {
                    @Override
                    public void onSuccess() {
                        // The screen closes only after the update succeeds.
                        cancelAction();
                    }});
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the default transition with a slide in from the right and out to the left when
        // a new intent reaches this activity.
        overridePendingTransition(R.anim.page_slide_in_from_right, R.anim.page_slide_out_to_left);
    }

    private void cancelAction() {
        finish();
    }

}
