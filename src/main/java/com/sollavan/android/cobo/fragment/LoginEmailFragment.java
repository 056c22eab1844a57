/*
 * Email login screen. It sets up a custom translucent action bar when the screen is created and
 * wires the form once the view exists. It checks the email format and a minimum password length
 * before passing the credentials to EmailLoginController. A loading flag with a 5 second timeout
 * blocks repeated login attempts. The forgot-password link pushes LoginForgetPassFragment onto the
 * back stack.
 */
package com.sollavan.android.cobo.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.EmailLoginController;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.SlidingRelativeLayout;

import roboguice.inject.InjectView;

public class LoginEmailFragment extends BaseFragment {

    private static final String TAG = LoginEmailFragment.class.getName();
    public static LoginEmailFragment newInstance() {
        LoginEmailFragment fragment = new LoginEmailFragment();
        return fragment;
    }

    /**
     * These view fields are filled by view id injection and are read only from onViewCreated
     * onward.
     */
    @InjectView(R.id.email_login_email)
    EditText emailTxt;

    @InjectView(R.id.email_login_password)
    EditText passTxt;

    @InjectView(R.id.email_login_btn)
    Button loginBtn;

    @InjectView(R.id.email_login_email_err)
    TextView emailErrTxt;

    @InjectView(R.id.email_login_password_err)
    TextView passErrTxt;

    @InjectView(R.id.email_forgot_password)
    TextView forgotTxt;

    @InjectView(R.id.login_action_bar_back)
    AlphaStateButton backBtn;

    @InjectView(R.id.email_relativeLayout)
    RelativeLayout rootLayout;

    private CoboApp coboApp;
    private Activity activity;
    /**
     * Time of the last accepted login attempt; together with loginLoading it blocks repeated taps
     * for up to 5 seconds.
     */
    private long lastClickLoginTime;
    /** {@code true} if the user is loading for login. */
    private boolean loginLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleQA.getInstance().recordScreen("Authentication - Email Login");

        // The hosting activity is captured here and reused by onViewCreated and onBackPressed.
        activity = getActivity();

        coboApp = (CoboApp) this.getActivity().getApplication();
        ActionBar actionBar = activity.getActionBar();

// if the default action bar is not available, we return immediately.
        if (actionBar == null) {
            Log.w(TAG, "Action bar is null. Please check AndroidManifest");
            return;
        }

// fix the default action bar properties.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.show();
        // Alpha 26 out of 255 makes the action bar a faint, mostly see-through black.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(26, 0, 0, 0)));

        // The custom view holds a back icon and a centered title; the icon's click handler does
        // nothing.
        SlidingRelativeLayout actionBarLayout = new SlidingRelativeLayout(activity); // custom layout for action bar
        RelativeLayout.LayoutParams actionBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        actionBarLayout.setLayoutParams(actionBarParams);

        ImageView backIcon = new ImageView(activity); // back button icon
        RelativeLayout.LayoutParams backIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        backIconParams.setMargins(10, 0, 0, 0);
        backIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backIcon.setImageDrawable(getResources().getDrawable(R.drawable.back));
        backIcon.setBackgroundColor(Color.TRANSPARENT);
        backIcon.setLayoutParams(backIconParams);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        actionBarLayout.addView(backIcon);

        TextView titleTxt = new TextView(activity); // title text of action bar
        titleTxt.setText("Login");
        titleTxt.setTextColor(Color.WHITE);
        titleTxt.setBackgroundColor(Color.TRANSPARENT);
        titleTxt.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams titleTxtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleTxtParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleTxt.setLayoutParams(titleTxtParams);
        actionBarLayout.addView(titleTxt);

        actionBar.setCustomView(actionBarLayout);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_login_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        // Content is pushed down by the action bar height (the views exist only from here on).
        if (activity.getActionBar() != null) rootLayout.setPadding(0, Util.getActionBarHeight(activity), 0, 0);
        passTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the password keyboard runs the same login path as the button,
                // including its repeat guard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginBtn.performClick();
                    return true;
                }
                return false;
            }
        });
        String forgotTxtText = getString(R.string.email_forgot_password);
        SpannableString content = new SpannableString(forgotTxtText);
        // The custom underline span covers the whole forgot-password text.
        content.setSpan(new CustomizedUnderlineSpan(getResources().getColor(R.color.login_text_color), 0, forgotTxtText.length(), 4, 10), 0, forgotTxtText.length(), 0);

        forgotTxt.setText(content);
        forgotTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(LoginForgetPassFragment.newInstance(), "forgetEmail");
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginEmailFragment.this.getActivity().onBackPressed();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gologin();
            }
        });

        // Touching the scroll area hides the keyboard; returning false lets the scroll view still
        // handle the touch.
        getView().findViewById(R.id.email_scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(getActivity());
                return false;
            }
        });

    }

    /**
     * Use the information of the edit texts to perform an email login action.
     * */
    private void gologin() {
        long nowTime = System.currentTimeMillis();
        // An attempt that started more than 5000 ms ago no longer blocks new ones. For example,
        // with a login started at 0 ms, a tap at 3000 ms is ignored while it is still loading, but
        // a tap at 6000 ms goes through.
        if (nowTime - lastClickLoginTime > 5000) {
            loginLoading = false;
        }

        if (loginLoading) {
            return;
        }
        else {
            lastClickLoginTime = nowTime;
            loginLoading = true;
        }

        // Errors from the previous attempt are hidden first, so only the current problems slide
        // in.
        emailErrTxt.setVisibility(View.INVISIBLE);
        passErrTxt.setVisibility(View.INVISIBLE);

        boolean error = false;
        Animation slideDownAnimation = AnimationUtils.loadAnimation(coboApp, R.anim.slide_down);
        if (!Util.getInstance().isVaildEmail(emailTxt.getText().toString())) {
            emailErrTxt.setVisibility(View.VISIBLE);
            emailErrTxt.startAnimation(slideDownAnimation);
            error = true;
        }
        // A password shorter than 8 characters is rejected locally, without contacting the server.
        if (passTxt.getText().toString().length() < 8) {
            passErrTxt.setVisibility(View.VISIBLE);
            passErrTxt.startAnimation(slideDownAnimation);
            error = true;
        }

        // After a valid submit, loginLoading stays true until the failure callback clears it or
        // the 5 second timeout passes.
        if (!error) {
            EmailLoginController elc = new EmailLoginController();
            elc.login(getActivity(), "email", emailTxt.getText().toString(), passTxt.getText().toString(), null, getActivity(), new EmailLoginController.LoginFailListener() {
                @Override
                public void onLoginFail() {
                    loginLoading = false;
                }
            });

        }
        else {
            // A validation error releases the lock at once, so the user can correct the fields and
            // try again.
            loginLoading = false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the activity after the keyboard is hidden.
        Util.hideKeyboard(activity);
        return false;
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    /**
     * Replaces the content of main_container with the given fragment using slide animations, and
     * adds the change to the back stack under the given name so Back returns here.
     */
    private void openFragment(BaseFragment fragment, @Nullable String name) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(
                R.animator.page_slide_in_from_right, R.animator.page_slide_out_to_left, R.animator.page_slide_in_from_left, R.animator.page_slide_out_to_right
        );

        ft.replace(R.id.main_container, fragment);
        ft.addToBackStack(name);

        ft.commit();
    }
}
