/*
 * Runs the email sign-up screen: `onCreate` replaces the action bar with a custom back icon and
 * title, and `onViewCreated` wires the form. Pressing the action button checks every field, shows
 * an animated error label under each one that fails, and only when all pass hands the values to a
 * new `RegisterController`. The fragment passes itself as that controller's listener, so
 * `loginSuccessful` runs next: it fetches a WordPress cookie through `CookieUtil` and, on success,
 * opens `HomeTabbedActivity` as a fresh task. `onCreate` must run before the click handlers fire,
 * because they use the `activity` and `coboApp` fields it sets.
 */
package com.sollavan.android.cobo.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.RegisterController;
import com.sollavan.android.cobo.util.CookieUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.SlidingRelativeLayout;

import javax.annotation.Nullable;

import roboguice.inject.InjectView;

public class RegisterFragment extends BaseFragment implements RegisterController.LoginSuccessfulListener{

    private static final String TAG = RegisterFragment.class.getName();

    /**
     * Kept so the anonymous click listener can pass the fragment to `RegisterController.register`,
     * because inside that listener `this` is the listener object, not the fragment.
     */
    private RegisterFragment registerFragment = this;

    @InjectView(R.id.fragment_register_back)
    AlphaStateButton backButton;

    @Override
    public String getTagText() {
        return TAG;
    }

    @InjectView(R.id.reg_layout)
    RelativeLayout rootLayout;

    @InjectView(R.id.reg_first_name)
    EditText firstNameTxt;
    @InjectView(R.id.reg_last_name)
    EditText lastNameTxt;
    @InjectView(R.id.reg_email)
    EditText emailTxt;
    @InjectView(R.id.reg_password)
    EditText passTxt;
    @InjectView(R.id.reg_confirm_password)
    EditText confirmPassTxt;

    @InjectView(R.id.reg_first_name_err)
    TextView firstNameErrTxt;
    @InjectView(R.id.reg_last_name_err)
    TextView lastNameErrTxt;
    @InjectView(R.id.reg_email_err)
    TextView emailErrTxt;
    @InjectView(R.id.reg_pass_err)
    TextView passErrTxt;
    @InjectView(R.id.reg_confirm_pass_err)
    TextView confirmPassErrTxt;

    @InjectView(R.id.reg_news_chk)
    CheckBox reg_news_chk;

    @InjectView(R.id.reg_action_btn)
    Button actionBtn;

    /**
     * Both are set in `onCreate`; the click handler, `onBackPressed` and `loginSuccessful` read
     * them, so they are null before that callback.
     */
    private Activity activity;
    private CoboApp coboApp;

    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        return fragment;
    }


  

    private void backToMain() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register, container, false);






        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleQA.getInstance().recordScreen("Authentication - Email Register");

        activity = getActivity();

        setHasOptionsMenu(true);

        coboApp = (CoboApp) activity.getApplication();

        // customize the action bar menu
        ActionBar actionBar = activity.getActionBar();
        // `getActionBar` returns null when the activity's theme has no action bar; the whole
        // custom header is then skipped and only a warning is logged.
        if (actionBar == null) {
            Log.w(TAG, "Action bar is null. Please check AndroidManifest");
        } else {

            // Passing only `DISPLAY_SHOW_CUSTOM` clears the other display flags, so the default
            // title, home and logo are hidden and only the custom view set below is shown.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.show();

            // An alpha of 26 out of 255 gives black at roughly 10% opacity, a faint tint over the
            // screen behind it.
            int color = Color.argb(26, 0, 0, 0);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));

            SlidingRelativeLayout actionBarLayout = new SlidingRelativeLayout(activity);
            RelativeLayout.LayoutParams actionBarLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            actionBarLayout.setLayoutParams(actionBarLayoutParams);

            ImageView backIcon = new ImageView(activity);
            RelativeLayout.LayoutParams backIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // `setMargins` takes pixels, so the 10-pixel left inset varies in physical size with
            // screen density.
            backIconParams.setMargins(10, 0, 0, 0);
            backIconParams.addRule(RelativeLayout.CENTER_VERTICAL);

            backIcon.setImageDrawable(getResources().getDrawable(R.drawable.back));
            backIcon.setBackgroundColor(Color.TRANSPARENT);
            backIcon.setLayoutParams(backIconParams);
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backToMain();
                }
            });
            actionBarLayout.addView(backIcon);

            TextView titleTxt = new TextView(activity);
            titleTxt.setText(getString(R.string.register));
            titleTxt.setTextColor(Color.WHITE);
            titleTxt.setBackgroundColor(Color.TRANSPARENT);
            titleTxt.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams titleTxtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            titleTxtParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            titleTxt.setLayoutParams(titleTxtParams);
            actionBarLayout.addView(titleTxt);

            // Apply the layout to the ActionBar's view
            actionBar.setCustomView(actionBarLayout);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set background to transparent
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        // the injected views exist only from here on
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToMain();
            }
        });

        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag accumulates rather than returning early, so every check runs and all
                // failing fields show their labels together.
                boolean error = false;

                // remove error messages
                firstNameErrTxt.setVisibility(View.INVISIBLE);
                lastNameErrTxt.setVisibility(View.INVISIBLE);
                passErrTxt.setVisibility(View.INVISIBLE);
                confirmPassErrTxt.setVisibility(View.INVISIBLE);
                emailErrTxt.setVisibility(View.INVISIBLE);

                // One `Animation` instance, loaded with the application context, is started on
                // each failing label.
                Animation slideDownAnimation = AnimationUtils.loadAnimation(coboApp, R.anim.slide_down);

                // first check password and confirm_password
                String localPassword = passTxt.getText().toString();
                // The comparison is exact and case-sensitive. Two empty fields pass here but are
                // caught by the length check further down.
                if (!localPassword.equals(confirmPassTxt.getText().toString())) {
                    confirmPassErrTxt.setVisibility(View.VISIBLE);
                    confirmPassErrTxt.startAnimation(slideDownAnimation);
                    error = true;
                }
                if (!Util.getInstance().isVaildEmail(emailTxt.getText().toString())) {
                    emailErrTxt.setVisibility(View.VISIBLE);
                    emailErrTxt.startAnimation(slideDownAnimation);
                    error = true;
                }
                // Only a length of zero fails, so a name made of spaces is accepted.
                if (firstNameTxt.getText().toString().length() == 0) {
                    firstNameErrTxt.setVisibility(View.VISIBLE);
                    firstNameErrTxt.startAnimation(slideDownAnimation);
                    error = true;
                }
                if (lastNameTxt.getText().toString().length() == 0) {
                    lastNameErrTxt.setVisibility(View.VISIBLE);
                    lastNameErrTxt.startAnimation(slideDownAnimation);
                    error = true;
                }
                // Passwords must have at least 8 characters: "abc12345" (8) passes, while
                // "abc1234" (7) shows the error.
                if (passTxt.getText().toString().length() < 8) {
                    passErrTxt.setVisibility(View.VISIBLE);
                    passErrTxt.startAnimation(slideDownAnimation);
                    error = true;
                }

                // if there are not errors
                if (!error) {

                    // This analytics screen is recorded only when the form is valid and the
                    // subscription box is ticked.
                    if(reg_news_chk.isChecked()){
                        GoogleQA.getInstance().recordScreen("Confirm Subscription Button Page");

                    }

                    // The password sent is the one read before validation. The checkbox state is
                    // sent as the subscription flag, and this fragment is the listener that
                    // receives `loginSuccessful`.
                    RegisterController rc = new RegisterController();
                    rc.register(registerFragment, activity,
                            firstNameTxt.getText().toString(),
                            lastNameTxt.getText().toString(),
                            emailTxt.getText().toString(),
                            localPassword,
                            CoboApp.getInstance().getDeviceID(),
                            reg_news_chk.isChecked());
                }
            }
        });

        // Touching the scroll area hides the soft keyboard. Returning false leaves the event
        // unconsumed, so the scroll view still scrolls.
        getView().findViewById(R.id.fragment_register_scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(getActivity());
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public boolean onBackPressed() {
        // Hides the keyboard when back is pressed; the false result is returned to the caller of
        // this `BaseFragment` hook.
        Util.hideKeyboard(activity);
        return false;
    }


    /**
     * Credentials come from the saved preferences and, for the password, from memory, not from the
     * form fields; an absent one yields an empty string.
     */
    @Override
    public void loginSuccessful() {
        SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
        // The username comes from the "cookie_username" preference, and the password comes from
        // `CurrentUserHelper`.
        String username = mPrefs.getString("cookie_username", "");
        String password = CurrentUserHelper.getInstance().getPassword();


        // get wordpress cookie then go to home activity
        CookieUtil.getWordpressCookie(username, password, activity, new CookieUtil.Callback() {
            @Override
            public void onSuccess() {

                // go to the home activity
                Util.hideKeyboard(activity);
                // The intent is built with the application context but started from the host
                // activity.
                Intent i = new Intent(CoboApp.getInstance().getApplicationContext(),HomeTabbedActivity.class);
                // `FLAG_ACTIVITY_CLEAR_TASK` takes effect only together with
                // `FLAG_ACTIVITY_NEW_TASK`. The existing task is cleared, so `HomeTabbedActivity`
                // becomes its root and back cannot return to registration.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                activity.finish();
            }
        });

    }
}
