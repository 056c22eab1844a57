/*
 * Shows a password-reset screen that asks for an email address. onCreate records the screen for
 * analytics and, when the host activity has an action bar, swaps in a custom bar with a back image
 * and a centred title. onViewCreated wires the controls. The reset button checks the address
 * locally and only then passes it to ForgotPassController, whose callback closes the screen the
 * same way the back button does. The activity and coboApp fields captured in onCreate are read
 * later by these listeners.
 */
package com.sollavan.android.cobo.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.ForgotPassController;
import com.sollavan.android.cobo.thread.RefreshRunnable;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;

import roboguice.inject.InjectView;

/**
 * Password-reset fragment; its listeners rely on activity and coboApp, so onCreate must have run
 * before any of them fire.
 */
public class LoginForgetPassFragment extends BaseFragment {
    /**
     * Used as the log tag and returned by getTagText as this fragment's identifier.
     */
    private static final String TAG = LoginForgetPassFragment.class.getName();
    private Activity activity;

    @InjectView(R.id.forgot_relativeLayout)
    RelativeLayout rootLayout;

    @InjectView(R.id.forgot_email)
    EditText emailTxt;

    @InjectView(R.id.forgot_email_err)
    TextView emailErrTxt;

    @InjectView(R.id.forgot_reset_btn)
    Button resetBtn;

    @InjectView(R.id.login_forget_bar_back)
    AlphaStateButton backButton;
    private CoboApp coboApp;

    /**
     * Plain factory; no arguments bundle is set, so the fragment carries no input state.
     */
    public static LoginForgetPassFragment newInstance() {
        LoginForgetPassFragment frag = new LoginForgetPassFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, including recreation after a configuration change, so each one
        // records a screen view.
        GoogleQA.getInstance().recordScreen("Authentication - Forgot Password");
        activity = this.getActivity();
        coboApp = (CoboApp)activity.getApplication();
        ActionBar actionBar = activity.getActionBar();

        // Without an action bar the custom bar is skipped and onViewCreated adds no top padding;
        // the form still works.
        if (actionBar == null) {
            Log.w(TAG, "Action bar is null. Please check AndroidManifest");
        } else {
            // Showing only DISPLAY_SHOW_CUSTOM hides the default title and home icon, leaving just
            // the view set below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.show();
            // An alpha of 26 out of 255 gives about a 10% black tint.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(26, 0, 0, 0)));

            RelativeLayout actionBarLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams rlparam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            actionBarLayout.setLayoutParams(rlparam);

            ImageView btn = new ImageView(activity);
            RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Margins are in pixels, so the 10 px left inset looks smaller on dense screens.
            btnParam.setMargins(10, 0, 0, 0);
            btnParam.addRule(RelativeLayout.CENTER_VERTICAL);
            btn.setImageDrawable(getResources().getDrawable(R.drawable.back));
            btn.setBackgroundColor(Color.TRANSPARENT);
            btn.setLayoutParams(btnParam);
            actionBarLayout.addView(btn);

            TextView title = new TextView(activity);
            title.setText(getString(R.string.reset_password));
            title.setTextColor(Color.WHITE);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams titleP = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Centred against the full-width layout, not against the space left after the back
            // image.
            titleP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            title.setLayoutParams(titleP);

            actionBarLayout.addView(title);

            actionBar.setCustomView(actionBarLayout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login_forget_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the injected views exist only from here on
        if (activity.getActionBar() != null) rootLayout.setPadding(0, Util.getActionBarHeight(activity), 0, 0);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through the activity's back handling, so it behaves like the system back
                // key.
                LoginForgetPassFragment.this.getActivity().onBackPressed();
            }
        });

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error is hidden on every tap, so a corrected address clears an earlier
                // error.
                emailErrTxt.setVisibility(View.INVISIBLE);
                boolean error = false;
                // prepare animation
                Animation slideDownAnimation = AnimationUtils.loadAnimation(coboApp, R.anim.slide_down);

                // For example, an empty field fails this check: the error slides in and no reset
                // request is sent.
                if (!Util.getInstance().isVaildEmail(emailTxt.getText().toString())) {
                    emailErrTxt.setVisibility(View.VISIBLE);
                    emailErrTxt.startAnimation(slideDownAnimation);
                    error = true;
                }

                if (!error) {
                    // Each valid tap builds a new controller and issues its own reset call.
                    final ForgotPassController fpc = new ForgotPassController();
                    fpc.reset(activity, emailTxt.getText().toString(), new RefreshRunnable.Callback() {
                        @Override
                        public void runCode() {
                            // The callback given to reset closes this screen through the
                            // activity's back handling when the controller invokes it.
                            LoginForgetPassFragment.this.getActivity().onBackPressed();
                        }
                    });
                }

            }
        });

        // Inside onViewCreated, getView() returns the same view that was just passed in.
        getView().findViewById(R.id.forgot_scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(LoginForgetPassFragment.this.getActivity());
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls
                // after the keyboard is hidden.
                return false;
            }
        });

    }


    // Overridden methods
    @Override
    public boolean onBackPressed() {
        // Always returns false; this fragment adds no back handling of its own.
        return false;
    }

    @Override
    public String getTagText() {
        return TAG;
    }

}
