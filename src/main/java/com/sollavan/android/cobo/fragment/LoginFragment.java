/*
 * Shows the login entry screen, which offers Facebook login, email login, registration and links
 * to the terms and privacy pages. onCreate activates a Facebook Session and builds a
 * UiLifecycleHelper around SessionStatusCallback, and the lifecycle methods forward to that
 * helper. Tapping the Facebook button opens the session for read. Session changes reach
 * onFbSessionStateChange, which on an opened session requests the user and hands the user and
 * session through getFacebookEmail to loginWithFb. That method calls EmailLoginController. The
 * other links swap fragments in main_container through openFragment, and sInstance exposes the
 * newest instance through getInstance.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.AuthActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.EmailLoginController;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.util.text.Piece;
import com.sollavan.android.cobo.util.text.TextViewFormatter;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.enrique.stackblur.StackBlurManager;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import roboguice.inject.InjectView;

public class LoginFragment  extends BaseFragment {

	/**
	 * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
	 */
	private Activity mActivity;
	
	/**
	 * Assigned in onCreate to the most recently created instance; nothing in this class resets it.
	 */
	private static LoginFragment sInstance;

	private final static String TAG = LoginFragment.class.getName();
	
	@InjectView(R.id.cobo_login_bg)
	ImageView background;
	
	@InjectView(R.id.reg_fb_login_btn)
	ImageButton fbLoginButton;
	
	@InjectView(R.id.login_email_reg)
	TextView regTxt;
	
	@InjectView(R.id.login_email_login)
	TextView loginTxt;
	
	@InjectView(R.id.login_agree_statement)
	TextView agreeStatement;

    private StackBlurManager _stackBlurManager;

    /**
     * Returns sInstance, or null before any instance has run onCreate.
     */
    public static synchronized LoginFragment getInstance() {
        if (sInstance == null) {
            return null;
        }
        return sInstance;
    }

	public static LoginFragment newInstance() {
	    LoginFragment frag = new LoginFragment();
	    return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate, so mActivity is already set when onCreate passes it to
		// Session.Builder.
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;

	}

	   @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        try{
	        	// Forwards the Facebook login activity's result so uiHelper can update the session
	        	// and trigger statusCallback; any exception is swallowed.
	        	uiHelper.onActivityResult(requestCode, resultCode, data);
	        }catch(Exception e){

	        }
	    }
	    
	    /**
	     * Only the activateApp call depends on the null check; a fresh session is built and made
	     * active on every call, replacing any earlier one.
	     */
	    private void resumeFunction(){
	    	if (getActivity()!= null)
	            AppEventsLogger.activateApp(getActivity(), "YOUR_FACEBOOK_APP_ID");
	            
	            Session session = new Session.Builder(mActivity).setApplicationId("YOUR_FACEBOOK_APP_ID").build(); 
	            Session.setActiveSession(session);
	            uiHelper.onResume();
	    }
	    
	    @Override
	    public void onResume() {
			super.onResume();
			resumeFunction();

	        
	    }
	    
	    @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // Lets uiHelper store session state for restoration in uiHelper.onCreate.
	        uiHelper.onSaveInstanceState(outState);
	    }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        uiHelper.onDestroy();
	    }

	@Override
	public void onPause() {
		super.onPause();
		 uiHelper.onPause();
		 // Pairs with the activateApp call in resumeFunction.
		 AppEventsLogger.deactivateApp(getActivity(), "YOUR_FACEBOOK_APP_ID");
	}
	
	@Override
	public String getTagText() {
		return TAG;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        GoogleQA.getInstance().recordScreen("Authentication");
		
		Session session = new Session.Builder(mActivity).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
		Session.setActiveSession(session);
		// Published before the helper setup, so getInstance returns this fragment from here on.
		sInstance = this;

        // statusCallback must exist before uiHelper is built with it; onResume, onPause and the
        // other lifecycle forwards need uiHelper to be non-null.
        statusCallback = new SessionStatusCallback();
        uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
        uiHelper.onCreate(savedInstanceState);
        // Logs a Base64 SHA digest of each certificate the app is signed with, under the tag
        // "KeyHash:"; lookup or algorithm failures are ignored.
        try {
		    PackageInfo info = getActivity().getPackageManager().getPackageInfo(
	                getActivity().getPackageName(),
	                PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		    }
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		fbLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
	        	// Replaces the active session with a freshly built one before it is read below.
	        	resumeFunction();
				// Disabled to block repeat taps; the failure path below and a closed session enable it again.
				fbLoginButton.setEnabled(false);
                GoogleQA.getInstance().recordScreen("Facebook Button");


                if (mActivity instanceof AuthActivity) {
                    AuthActivity activity = (AuthActivity)mActivity;
                    // Marks this open as user-initiated; onFbSessionStateChange checks the flag
                    // before logging in.
                    activity.setLastClickWasFBLogin(true);
                }

                Session session = Session.getActiveSession();
                if (session != null){
                    // A newly built session is neither opened nor closed, so after resumeFunction
                    // this branch is the usual path.
                    if (!session.isOpened() && !session.isClosed()) {
                        // Requests public_profile and email; the result arrives through
                        // onActivityResult and uiHelper at statusCallback.
                        session.openForRead(new Session.OpenRequest(LoginFragment.this.getActivity())
                                        .setPermissions(Arrays.asList("public_profile", "email"))
                                        .setCallback(statusCallback));
                    } else {
                        try{
                            if (session.isOpened()){

	    						if (getActivity()!= null)
	    				            AppEventsLogger.activateApp(getActivity(), "YOUR_FACEBOOK_APP_ID");
                                final Session fsession = new Session.Builder(mActivity).setApplicationId("YOUR_FACEBOOK_APP_ID").build(); 
                                Session.setActiveSession(fsession);
                                // The me request runs on the opened session, while fsession, the
                                // newly built one, is what getFacebookEmail receives.
                                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                                    @Override
                                    public void onCompleted(GraphUser fbuser, Response response) {
                                        if (fbuser != null) {

                                            Log.i(TAG, "calling me request completed");

                                            getFacebookEmail(fbuser, fsession);
                                        }
                                    }
                                });

                                request.executeAsync();

                            }else{
                            // Reached for a closed session; allowLoginUI true lets the SDK show
                            // its login screen again.
                            Session.openActiveSession(getActivity(), true, statusCallback);
                            }
                        } catch (Exception e) {
                            // On any failure, closes the loading screen, re-enables the button and
                            // shows a connection alert.
                            LoadingScreen.getInstance(getInstance().getActivity()).close();
                            fbLoginButton.setEnabled(true);
                            AlertUtil.showAlert(
                                    getActivity(),
                                    getString(R.string.connection_error),
                                    getString(R.string.please_check_your_internet_connection));
                        }
                    }
                }
			}
		});
		
		Util.addButtonEffect(fbLoginButton);

        CustomizedUnderlineSpan span;
		String regTxtText = getString(R.string.choose_reg);

        SpannableString content = new SpannableString(regTxtText);
        // The underline spans the whole string, from 0 to its length, in the login text colour.
        span = new CustomizedUnderlineSpan(
                getResources().getColor(R.color.login_text_color), 0, regTxtText.length(), 4.0f, 6.0f);
        content.setSpan(span, 0, regTxtText.length(), 0);
        regTxt.setText(content);

		String loginTxtText = getString(R.string.choose_login);

        SpannableString loginContent = new SpannableString(loginTxtText);
        span = new CustomizedUnderlineSpan(
                getResources().getColor(R.color.login_text_color), 0, loginTxtText.length(), 4.0f, 6.0f);
        loginContent.setSpan(span, 0, loginTxtText.length(), 0);
		loginTxt.setText(loginContent);

        loginTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag names the back-stack entry, so back returns to this screen.
                openFragment(LoginEmailFragment.newInstance(), "email");
            }
        });

        regTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(RegisterFragment.newInstance(), "register");
            }
        });

		SpannableString ss = new SpannableString(agreeStatement.getText());
		ClickableSpan termsSpan = new ClickableSpan() {
            @Override
		     public void onClick(View widget) {
		    	 openFragment(new TermsFragment(), "Terms and Conditions");
		     }
		};
		
		ClickableSpan policySpan = new ClickableSpan() {
            @Override
		     public void onClick(View widget) {
		    	 openFragment(new PrivacyFragment(), "Privacy Policy");
		     }
		};

		// replace the placeholders in the statement with clickable links
		String agreeStatementText=agreeStatement.getResources().getString(R.string.login_agree_statement);
	      // Each Piece fills its named placeholder with the localized link text and attaches the
	      // matching span.
	      TextViewFormatter.use(agreeStatement, agreeStatementText)
	      .put(Piece.put("terms_and_conditions",getActivity().getResources().getString(R.string.terms_and_conditions)).click(termsSpan))
	      .put(Piece.put("privacy_policy",getActivity().getResources().getString(R.string.privacy_policy)).click(policySpan))
	      .commit();
		

		// Forces a redraw after the formatter has changed the text.
		agreeStatement.invalidate();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.fragment_login, container, false);
	}
	
    // Facebook related
    private UiLifecycleHelper uiHelper;

    private Session.StatusCallback statusCallback;
    
   
    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onFbSessionStateChange(session, state, exception);
        }
    }
    
    public void loginSuccessful() {
        Intent intent = new Intent(CoboApp.getInstance().getApplicationContext(), HomeTabbedActivity.class);

        // CLEAR_TASK only takes effect together with NEW_TASK; with both set, the old task is
        // dropped and back cannot return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Finishes the auth activity too, in addition to the task-clearing flags.
        getActivity().finish();
    }

    public void openFragment(BaseFragment frag, @Nullable String fragmentTag) {
        FragmentManager fm = getFragmentManager();
        // The four animators are enter, exit, pop-enter and pop-exit; replace plus addToBackStack
        // lets back restore this fragment with the reverse slide.
        FragmentTransaction ft = fm.beginTransaction()
                .setCustomAnimations(R.animator.page_slide_in_from_right, R.animator.page_slide_out_to_left
                        , R.animator.page_slide_in_from_left, R.animator.page_slide_out_to_right)
                .replace(R.id.main_container, frag).addToBackStack(fragmentTag);
        ft.commit();
    }

    private String fbemail = "";
    private void loginWithFb(final GraphUser fbuser, final Session fbSession) {
        // The loading screen is tied to the activity of sInstance, the most recently created login
        // fragment.
        LoadingScreen.getInstance(getInstance().getActivity()).show(getInstance().getActivity());

        EmailLoginController elc = new EmailLoginController();

        // Passes "fb", the Facebook user id, the access token twice and the activity twice, with
        // null last; what each slot means is up to EmailLoginController.
        elc.login(getActivity(), "fb", fbuser.getId()
                , fbSession.getAccessToken(), fbSession.getAccessToken(), getActivity(), null);

    }
    
	private void onFbSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.v(TAG, "onSessionStateChange");


		if (state.isOpened()) {

		            // Defaults to true when the host is not an AuthActivity, so any opened session
		            // goes on to log in.
		            boolean isLastClickWasFBLogin = true;
		            if (mActivity instanceof AuthActivity) {
		                AuthActivity activity = (AuthActivity)mActivity;
                        isLastClickWasFBLogin = activity.isLastClickWasFBLogin();
		            }

		            if (isLastClickWasFBLogin) {
                        final Session fsession = session;
                        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser fbuser, Response response) {
                                if (fbuser != null) {
                                    getFacebookEmail(fbuser, fsession);
                                } else {
                                    Log.w(TAG, "FB User is null @onFbSessionStateChange.Request");
                                }
                            }
                        });

                        request.executeAsync();

                    } else {
                        // A session opened without a preceding button tap is closed and its token
                        // cleared, so login starts only from the button.
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }
                    }

		} else if (state.isClosed()) {
            // Only a failed login closes the loading screen, but every closed state re-enables the
            // button.
            if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                LoadingScreen.getInstance(this.mActivity).close();

                Log.w(TAG, "FB fail to login, popup warning");
            }

            Log.i(TAG, "state is closed//FB Logged out...");
            fbLoginButton.setEnabled(true);
            if (session != null) {
                session.closeAndClearTokenInformation();
            }
		}
        else {
            // Any other state except OPENING, such as CREATED, closes the session and clears its
            // token.
            if (!state.toString().equals("OPENING") && session != null) {
                session.closeAndClearTokenInformation();
            }

        }
	}

    /**
     * Passes the user and session straight to loginWithFb; no email is read here.
     */
    public void getFacebookEmail(GraphUser fbuser, Session fbSession) {
        loginWithFb(fbuser, fbSession);
    }
}
