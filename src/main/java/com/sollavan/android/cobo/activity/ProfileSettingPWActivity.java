/*
 * Lets the signed-in user change their password. When the save label is tapped, the three fields
 * are read and checked locally by checkERR, and only if that passes are they sent through
 * Api.changePassword. On success the token returned by the server replaces the stored one in
 * CurrentUserHelper and the screen closes. A wrong-password reply is shown under the
 * current-password field, and a success reply without a token logs the user out. Both error labels
 * share one slide-down animation loaded in onCreate, so linkXmlToObject and that load must run
 * before any listener can fire.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AutoResizeTextView;

public class ProfileSettingPWActivity extends Activity {

    private static final String TAG = ProfileSettingPWActivity.class.getName();

    private TextView cancel;
    private TextView savePw;

    private EditText currentPWEditText;
    private EditText newPwEditText;
    private EditText confirmPwEditText;

    private AutoResizeTextView currentPwErrMsg;
    private AutoResizeTextView confirmPwErrMsg;
    /**
     * Shared by both error labels and loaded once in onCreate; checkERR and the failure callback
     * both start it, so they rely on onCreate having run first.
     */
    private Animation slideDownAnimation;
    /**
     * Same object as this, kept so the anonymous API callback can hand the activity to
     * Util.logout.
     */
    private Activity mActivity;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; called
     * earlier, every field would be null and the listener setup in onCreate would throw.
     */
    private void linkXmlToObject() {
        // link button
        cancel = (TextView) findViewById(R.id.profile_setting_cancel);
        savePw = (TextView) findViewById(R.id.profile_setting_save_pw);

        // link edit text
        currentPWEditText = (EditText) findViewById(R.id.profile_setting_current_pw);
        newPwEditText = (EditText) findViewById(R.id.profile_setting_new_pw);
        confirmPwEditText = (EditText) findViewById(R.id.profile_setting_confirm_pw);

        // err msg
        currentPwErrMsg = (AutoResizeTextView) findViewById(R.id.profile_setting_current_pw_err);
        confirmPwErrMsg = (AutoResizeTextView) findViewById(R.id.profile_setting_confirm_pw_err);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleQA.getInstance().recordScreen("Change Password");

        mActivity = this;

        setContentView(R.layout.activity_profile_setting_pw);

        linkXmlToObject();

        // Loaded once and reused by every error display instead of being loaded per error.
        slideDownAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.slide_down);

        // setup click listener
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel behaves like the back key, so nothing is sent to the server.
                onBackPressed();
            }
        });


        savePw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentPw = currentPWEditText.getText().toString();
                String newPw = newPwEditText.getText().toString();
                String confirmPw = confirmPwEditText.getText().toString();

                // The request is sent only when all local checks pass; otherwise checkERR has
                // already shown the reason under the confirmation field.
                if(checkERR(currentPw, newPw, confirmPw)) {
                    Api.getInstance().changePassword(ProfileSettingPWActivity.this, currentPw, newPw, confirmPw,
                            new Api.ApiCallback() {
                                @Override
                                public void onResultReturnID(String newToken) {
                                    // The token returned on success replaces the stored one before
                                    // the screen closes.
                                    CurrentUserHelper.getInstance().setToken(newToken);
                                    onBackPressed();
                                }

                                @Override
                                public void onFailWithErrMsg(String internalCode, String serverCode, String serverMsg) {

                                    // A null internal code is only logged, so the user sees no
                                    // message and stays on the screen.
                                    if (internalCode == null) {
                                        Log.d(TAG, "ProfileSettingPWActivity.savePw.setOnClickListener.changePassword.onFailWithErrMsg.internalCode==null");
                                    } else if (internalCode.equals("FailApiResponse")) {

                                        // Only server code SECU_0005 produces a visible message,
                                        // placed under the current-password field; any other
                                        // server failure code leaves the screen unchanged.
                                        if(serverCode.equals("SECU_0005")) {
                                            currentPwErrMsg.setText(getString(R.string.wrong_password));
                                            currentPwErrMsg.setVisibility(View.VISIBLE);
                                            currentPwErrMsg.startAnimation(slideDownAnimation);
                                        }
                                    } else if (internalCode.equals("SuccessResponseWithoutToken")) {
                                        // A success reply that carries no new token ends the
                                        // session instead of keeping the old token.
                                        Util.getInstance().logout(mActivity);
                                    }
                                }
                            });
                }
            }
        });

        // Any touch on the scroll view hides the soft keyboard; returning false leaves the event
        // unconsumed, so the scroll view still scrolls.
        this.findViewById(R.id.activity_profile_setting_pw_scrollview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(ProfileSettingPWActivity.this);
                return false;
            }
        });

    }


    /**
     * Returns true only if the new password is at least 8 characters, differs from the current
     * one, and equals the confirmation, tested in that order. The first failing test writes its
     * message under the confirmation field and returns false. Example: current "secret12", new
     * "secret12" passes the length test but fails as same-as-current; new "abc" fails on length
     * even if the confirmation differs.
     */
    private boolean checkERR(String currentPw, String newPw, String confirmPw) {
        boolean cpTest = true;

        // clear err
        currentPwErrMsg.setVisibility(View.INVISIBLE);
        confirmPwErrMsg.setVisibility(View.INVISIBLE);

        // Length counts characters of the Java string, so 7 characters fail and 8 pass.
        if(newPw.length()<8) {
            confirmPwErrMsg.setText(getString(R.string.password_is_too_short));
            confirmPwErrMsg.setVisibility(View.VISIBLE);
            confirmPwErrMsg.startAnimation(slideDownAnimation);
            return false;
        } else if(currentPw.equals(newPw)) {
            confirmPwErrMsg.setText(getString(R.string.current_password_is_same_as_new_password));
            confirmPwErrMsg.setVisibility(View.VISIBLE);
            confirmPwErrMsg.startAnimation(slideDownAnimation);
            return false;
        } else if(!newPw.equals(confirmPw)) {
            confirmPwErrMsg.setText(getString(R.string.passwords_do_not_match));
            confirmPwErrMsg.setVisibility(View.VISIBLE);
            confirmPwErrMsg.startAnimation(slideDownAnimation);
            return false;
        }


        // Reaching this point means all three tests passed; cpTest is never changed, so this
        // returns true.
        return cpTest;
    }


}
