/*
 * Collects a subscription email and a newsletter choice at the end of social registration, then
 * opens the home screen. onCreate builds a custom action bar with a back icon and a centred title.
 * onViewCreated wires the action button: it checks the email, shows the loading screen and sends
 * the email through Api.updateProfile. On success, setSub sends the checkbox state through
 * Api.updateSettings, and that success closes the loading screen and calls loginSuccessful. The
 * views marked @InjectView are filled by RoboGuice from their layout ids, and onViewCreated uses
 * them only after calling super.
 */
package com.sollavan.android.cobo.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.SlidingRelativeLayout;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class SubscribeFragment extends BaseFragment implements RegisterController.LoginSuccessfulListener {

    private static final String TAG = SubscribeFragment.class.getName();
    /**
     * Cached in onCreate and used afterwards by the API callbacks and by loginSuccessful.
     */
    private Activity activity;
    private CoboApp coboApp;

    private SubscribeFragment registerFragment;

    @InjectView(R.id.reg_layout)
    RelativeLayout rootLayout;
    @InjectView(R.id.reg_email)
    EditText emailTxt;
    @InjectView(R.id.reg_email_err)
    TextView emailErrTxt;
    @InjectView(R.id.reg_action_btn)
    Button actionBtn;
    @InjectView(R.id.reg_news_chk)
    CheckBox reg_news_chk;

    public static SubscribeFragment newInstance() {
        SubscribeFragment f = new SubscribeFragment();
        return f;
    }

    public SubscribeFragment () {
        this.registerFragment = this;
    }



    private void backToMain() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscribe, container, false);
        GoogleQA.getInstance().recordScreen("Registration - Social - Subscription");
        return view;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);

        // The cast assumes that the application class is CoboApp; it supplies the context used for
        // loading the animation.
        coboApp = (CoboApp) (activity.getApplication());

        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            Log.w(TAG, "Action bar is null. Please check AndroidManifest");
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.show();
            // Alpha 26 of 255 gives black at about 10% opacity.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(26, 0, 0, 0)));
            SlidingRelativeLayout actionBarLayout = new SlidingRelativeLayout(activity);
            RelativeLayout.LayoutParams lpActionBar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            actionBarLayout.setLayoutParams(lpActionBar);

            ImageView backIcon = new ImageView(activity);
            RelativeLayout.LayoutParams lpBackIcon = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A 10 pixel left margin on the back icon, which is centred vertically in the bar.
            lpBackIcon.setMargins(10, 0, 0, 0);
            lpBackIcon.addRule(RelativeLayout.CENTER_VERTICAL);

            backIcon.setImageDrawable(getResources().getDrawable(R.drawable.back));
            backIcon.setBackgroundColor(Color.TRANSPARENT);
            backIcon.setLayoutParams(lpBackIcon);
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backToMain();
                }
            });
            actionBarLayout.addView(backIcon);

            TextView titleTxt = new TextView(activity);
            titleTxt.setText(getString(R.string.register));
            titleTxt.setTextColor(Color.WHITE);
            titleTxt.setBackgroundColor(Color.TRANSPARENT);
            titleTxt.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ll.addRule(RelativeLayout.CENTER_HORIZONTAL);
            titleTxt.setLayoutParams(ll);
            actionBarLayout.addView(titleTxt);

            actionBar.setCustomView(actionBarLayout);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error is hidden at the start of each click, so it shows only when this
                // attempt fails.
                emailErrTxt.setVisibility(View.INVISIBLE);
                boolean err = false;
                Animation slideDown = AnimationUtils.loadAnimation(coboApp, R.anim.slide_down);
                if (!Util.getInstance().isVaildEmail(emailTxt.getText().toString())) {
                    emailErrTxt.setVisibility(View.VISIBLE);
                    emailErrTxt.startAnimation(slideDown);
                    err = true;
                }

                if (!err) {

                    // The loading screen is fetched with this fragment's activity but shown on the
                    // activity held by LoginFragment.getInstance(); setSub closes it.
                    LoadingScreen.getInstance(activity).show(LoginFragment.getInstance().getActivity());

                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("subscription_email", emailTxt.getText().toString());
                        // Only success is handled here: it chains on to setSub, so the settings
                        // are sent only after the profile update succeeds.
                        Api.getInstance().updateProfile(getActivity(), obj,"",false, new Api.ApiCallback() {
                        @Override
                        public void onSuccess() {
                                setSub();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    /**
     * Sends the checkbox state as receive_subscription_email, and records the confirm screen only
     * when the box is checked.
     */
    public void setSub () {
        JSONObject obj = new JSONObject();
        try {
            obj.put("receive_subscription_email", reg_news_chk.isChecked());
            if (reg_news_chk.isChecked()) {
                GoogleQA.getInstance().recordScreen("Confirm Subscription Button Page");
            }
            Api.getInstance().updateSettings(getActivity(), obj, new Api.ApiCallback() {
                @Override
                public void onSuccess() {
                    LoadingScreen.getInstance(activity).close();
                    loginSuccessful();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void loginSuccessful() {
        // CLEAR_TASK only takes effect together with NEW_TASK; together they clear the existing
        // task, so back cannot return to registration.
        Intent i = new Intent(activity, HomeTabbedActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
    }

}
