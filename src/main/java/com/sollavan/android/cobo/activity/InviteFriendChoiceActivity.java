/*
 * Lets the user pick how to invite friends: a Facebook feed post, the device contact list, or
 * Weibo. onCreate builds a new Facebook Session and makes it active; the Facebook button opens it
 * for read if needed and shows the feed dialog once it is open. onActivityResult forwards login
 * results to that session. A Weibo share API is created from a string resource, and its responses
 * come back through onNewIntent to onResponse.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.util.GoogleQA;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.util.Arrays;

public class InviteFriendChoiceActivity extends Activity implements IWeiboHandler.Response {
	
	private static final String TAG = InviteFriendChoiceActivity.class.getName();
	
	private SessionStatusCallback statusCallback;
    IWeiboShareAPI  mWeiboShareAPI = null;
    private void postToWall() {
    }

	/**
	 * Reached only through SessionStatusCallback. Once the session is open, it builds and shows an
	 * "apprequests" web dialog.
	 */
	private void onFbSessionStateChange(Session session, SessionState state, Exception exception) {
	    Log.d(TAG, "onSessionStateChange");
	    if (state.isOpened()) {
	        Bundle parameters = new Bundle();
	        parameters.putString("message", "Send Request");
	        parameters.putString("description", "Come join us on COBO Social");
	        parameters.putString("link", "http://google.com");

	        WebDialog.Builder builder = new WebDialog.Builder(this,
	                "YOUR_FACEBOOK_APP_ID", "apprequests",
	                parameters);
	        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	            public void onComplete(Bundle values,
	                FacebookException error) {
	            }
	        });
	        WebDialog webDialog = builder.build();
	        webDialog.show();
	    }
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	}
	
	/**
	 * Shows the feed dialog only when the active session is open; in any other state it does
	 * nothing.
	 */
	private void shareAppLinkViaFacebook()
	{
		Bundle bundle = new Bundle();
		Session session = Session.getActiveSession();
		bundle.putString("caption", "Come join us on Cobo Social");
		bundle.putString("description", "Come join us on Cobo Social");
		bundle.putString("link", "http://app.example/login");
		bundle.putString("name", "CoboSocial");
		
		if (session.isOpened()) {
			WebDialog feedDialog = (
					new WebDialog.FeedDialogBuilder(this,
							session,
							bundle))
							.build();
			
		    feedDialog.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A new Session is built and set active on each onCreate, so the button handler and
		// onActivityResult both act on this instance.
		Session session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
        Session.setActiveSession(session);
		
		setContentView(R.layout.activity_invite_friend_choice);
		
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, getString(R.string.WEIBOKEY));
		
		//Google QA
		GoogleQA.getInstance().recordScreen("Invite Friends - Select Type");
		
		
		RelativeLayout fbButton = (RelativeLayout)findViewById(R.id.invite_friend_choice_facebook_button);
		fbButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//Google QA
				GoogleQA.getInstance().recordScreen("Invite Friends - Facebook");
				
				// start Facebook Login
				Session session = Session.getActiveSession();

				// Three cases follow. With no active session, it returns. A session neither open
				// nor closed is opened for read with public_profile. An open session shares at
				// once, and a closed one is opened again.
				if (session == null) {
					return;
				}
				
				if (!session.isOpened() && !session.isClosed()) {
					session.openForRead(new Session.OpenRequest(InviteFriendChoiceActivity.this)
					.setPermissions(Arrays.asList("public_profile"))
					.setCallback(new Session.StatusCallback()
					{
						@Override
						public void call(Session session, SessionState state, Exception exception)
						{
							// The status callback can run for states other than opened;
							// shareAppLinkViaFacebook checks isOpened itself, so only an open
							// session shows the dialog.
							shareAppLinkViaFacebook();
						}
					}));
				} 
				else {
					try {
						if (session.isOpened()) {
							shareAppLinkViaFacebook();
						} else {
							session.openForRead(new Session.OpenRequest(InviteFriendChoiceActivity.this)
							.setPermissions(Arrays.asList("public_profile"))
							.setCallback(new Session.StatusCallback()
							{
								@Override
								public void call(Session session, SessionState state, Exception exception)
								{
									shareAppLinkViaFacebook();
								}
							}));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		RelativeLayout listContactButton = (RelativeLayout)findViewById(R.id.list_contact_button);
		listContactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				//Google QA
				GoogleQA.getInstance().recordScreen("Invite Friends - Contacts");
				
				// The intent is built on the application context but started from this activity,
				// so the contact list joins the current task.
				Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), ContactListActivity.class);
				InviteFriendChoiceActivity.this.startActivity(i);	
			}
		});
	}
	
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		textObject.text = "Come join us on Cobo!! TODO Message";
		
		return textObject;
	}
	
	/**
	 * Builds a Weibo message holding the text object only when hasText is true. A timestamp in
	 * milliseconds is used as the transaction id that ties the request to its response.
	 */
	private void sendMultiMessage(boolean hasText) {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		if (hasText)
			weiboMessage.textObject = getTextObj();
		
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		mWeiboShareAPI.sendRequest(this, request);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login screen returns here, and passing the result to the active session
		// lets openForRead finish.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Weibo delivers share results as a new intent to this activity; handleWeiboResponse
		// passes them to onResponse.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Every error code falls to the default branch, so no response changes the screen.
		switch (baseResp.errCode) {
		default:
			break;
		}		
	}
	
	 /**
	  * Routes Facebook session state changes to onFbSessionStateChange.
	  */
	 private class SessionStatusCallback implements Session.StatusCallback {

	        @Override
	        public void call(Session session, SessionState state, Exception exception) {
	            onFbSessionStateChange(session, state, exception);
	        }
	    }
}
