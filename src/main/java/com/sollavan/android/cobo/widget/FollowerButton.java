/*
 * Renders a follow/unfollow button for one attached User and sends the server calls that change
 * that follow relationship. initButton stores the activity, user, optional callback and style,
 * then calls refresh. refresh maps the user's follow status string to a label, a background, a
 * text color and one of three click listeners. Those listeners send a POST, a confirmed DELETE, or
 * a DELETE of a pending request to paths under /me/followings, showing the shared LoadingScreen
 * while they wait. Each RESP_OKAY response passes the new status to updateStatus, which closes the
 * loading screen, writes the status into the User, fires the callback and calls refresh again.
 */
package com.sollavan.android.cobo.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.menu.CoboConfirmMenu;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowerButton extends Button {
	private static final String TAG = FollowerButton.class.getName();

	private final int FOLLOW_ACTION = 1;
	private final int UNFOLLOW_ACTION = 2;
	/**
	 * cancelFollowClick turns this value into a DELETE request; any other action value selects
	 * GET.
	 */
	private final int CANCEL_FOLLOW_ACTION = 3;
	
	private Activity activity;
	/**
	 * Each FollowerButton keeps its own menu. unFollowClick hides and replaces it each time, so
	 * at most one confirm menu per button is live.
	 */
	private CoboConfirmMenu followConfirmMenu;

	/**
	 * Values for the style index. refresh uses the style as the row of its color and background
	 * tables, which have three rows, so only 0 to 2 avoid an ArrayIndexOutOfBoundsException.
	 */
	public final static int RED_BUTTON = 0;
	public final static int WHITE_BUTTON = 1;

	private FollowBtnCallback callback;

	private String userFollowStatus;

	private User attachedUser;
	private String userID;
	/**
	 * Defaults to 0, the RED_BUTTON row; only the four-argument initButton changes it.
	 */
	private int BUTTONSTYLE = 0;

	/**
	 * None of the constructors calls refresh, so the button shows no follow state and has no
	 * follow listener until initButton is called.
	 */
	public FollowerButton(Context context) {
		super(context);
	}

	public FollowerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FollowerButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Invoked by updateStatus after the User's status has been rewritten and before the button
	 * redraws, so a listener already sees the new status in the model.
	 */
	public interface FollowBtnCallback {
		void onUpdatedStatus();
	}

	public void initButton(Activity activity, User attachedUser){
		initButton(activity, attachedUser, null);
	}
	
	/**
	 * activity and attachedUser must be non-null, because refresh and every click path dereference
	 * them. This overload keeps the current style.
	 */
	public void initButton(Activity activity, User attachedUser,
			FollowBtnCallback callback) {
		this.activity = activity;
		this.attachedUser = attachedUser;
		this.callback = callback;
		refresh();
	}
	
	public void initButton(Activity activity, User attachedUser, int style,
			FollowBtnCallback callback) {
		this.activity = activity;
		this.attachedUser = attachedUser;
		this.callback = callback;
		this.BUTTONSTYLE = style;
		refresh();
	}

	/**
	 * Receives either the status returned by the server or one derived from an error code. It
	 * closes the LoadingScreen that the request methods opened.
	 */
	public void updateStatus(String userFollowStatus) {
		LoadingScreen.getInstance(activity).close();
		attachedUser.updateFollowStatus(userFollowStatus);
		if(callback!=null)callback.onUpdatedStatus();
		refresh();
	}

	private void refresh() {
		setTypeface(Util.getInstance().AvenirNextDemiBold);
		super.setTextSize(12.0f);

		// The comparison is by reference, so the button hides only when attachedUser is the same
		// object that CurrentUserHelper holds. INVISIBLE still reserves layout space.
		if (CurrentUserHelper.getInstance().getCurrentUser() == attachedUser) {
			super.setVisibility(View.INVISIBLE);
		} else {
			// A button its owner set to GONE stays GONE; refresh only turns other states back to
			// VISIBLE.
			if(getVisibility() != View.GONE){
				super.setVisibility(View.VISIBLE);
			}
			String followerActionButtonText = "API MISS VAR";
			// Rows are styles. Column 0 is the look for followed, pending and any other status,
			// and column 1 the look for not_followed. For style 0, a not_followed user gets black
			// text on R.drawable.follow.
			int text_colors[][] = {
					{ Color.rgb(255, 255, 255), Color.rgb(0, 0, 0) },
					{ Color.rgb(255, 255, 255), Color.rgb(255, 255, 255) },
					{ Color.rgb(255, 255, 255), Color.rgb(255, 255, 255) } };
			int bgs[][] = {
					{ R.drawable.following, R.drawable.follow },
					{ R.drawable.following, R.drawable.follow },
					{ R.drawable.following, R.drawable.follow } };

			int text_color = text_colors[BUTTONSTYLE][0];
			int bg = bgs[BUTTONSTYLE][0];

			// A null or unrecognized status shows placeholder text and clears the click listener,
			// so tapping does nothing.
			if (attachedUser.getFollowStatus() == null) {
				followerActionButtonText = "API MISS VAR";
				super.setOnClickListener(null);
			} else if ("not_followed".equals(attachedUser
					.getFollowStatus())) {
				followerActionButtonText = FollowerButton.this.getContext()
						.getString(R.string.follow);
				bg = bgs[BUTTONSTYLE][1];
				text_color = text_colors[BUTTONSTYLE][1];

				super.setOnClickListener(followClick);
			} else if ("followed".equals(attachedUser.getFollowStatus())) {
				followerActionButtonText = FollowerButton.this.getContext()
						.getString(R.string.following);
				super.setOnClickListener(unfollowClick);
			} else if ("pending".equals(attachedUser.getFollowStatus())) {
				followerActionButtonText = FollowerButton.this.getContext()
						.getString(R.string.pending);
				super.setOnClickListener(cancelFollowClick);
			} else {
				followerActionButtonText = "API UNHANDLE";
				super.setOnClickListener(null);
			}
			invalidate();
			super.setBackgroundResource(bg );
			super.setText(followerActionButtonText);
			super.setTextColor(text_color);
			super.setGravity(Gravity.CENTER);
			
		}
	}
	
	/**
	 * Each listener reads attachedUser.id at click time, so re-initializing with another user
	 * retargets the request without replacing the listener.
	 */
	private View.OnClickListener followClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			followClick(FollowerButton.this, attachedUser.id);
		}
	};
	
	private View.OnClickListener unfollowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			unFollowClick(FollowerButton.this, attachedUser.id);
		}
	};
	
	private View.OnClickListener cancelFollowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancelFollowClick(FollowerButton.this, attachedUser.id, CANCEL_FOLLOW_ACTION);

		}
	};
	
	/**
	 * Menu item ids are the string resource ids themselves, which is what the selection listener
	 * in unFollowClick compares against R.string.ok. followConfirmMenu must be non-null, so this
	 * is called only after unFollowClick creates the menu.
	 */
	private void loadMenuItems() {
		ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();

		CoboMenuTxtItem cmi = new CoboMenuTxtItem();
		cmi.setCaption(activity.getString(R.string.ok));
		cmi.setId(R.string.ok);
		menuItems.add(cmi);

		cmi = new CoboMenuTxtItem();
		cmi.setCaption(activity.getString(R.string.cancel));
		cmi.setId(R.string.cancel);
		menuItems.add(cmi);
		
		// Title and items are set only on a menu that is not on screen. Any exception from the
		// menu is shown in a plain AlertDialog rather than thrown.
		if (!followConfirmMenu.isShowing()) {
			try {
				followConfirmMenu.setMenuTitle(activity.getString(R.string.are_you_sure_to_unfollow_this_user));
				followConfirmMenu.setMenuItems(menuItems);
			} catch (Exception e) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("Egads!");
				alert.setMessage(e.getMessage());
				alert.show();
			}
		}
	}
	
	/**
	 * Sends DELETE /me/followings/{collectorId} once the user has confirmed. Every response branch
	 * below closes the LoadingScreen shown here.
	 */
	private void unFollowConfirmed(final FollowerButton button, final String collectorId){
		LoadingScreen.getInstance(activity).show(activity);
		String url = CoboApp.SERVER_URL + "/me/followings/" + collectorId;
		final ApiRequest apiRequest = new ApiRequest(Request.Method.DELETE, url, null, new Response.Listener<ApiResponse>() {
			@Override
			public void onResponse(final ApiResponse response) {
				final Context mContext = CoboApp.getInstance().getApplicationContext();
				
				ApiManager apiManager = ApiManager.getInstance(mContext);
				apiManager.processResponseData(response,
						new ApiManager.CompletionHandler() {
							@Override
							public void holdDataObjects() {
								try {
									// The new status is data.follow_status keyed by the target's
									// id; {"follow_status":{"42":"not_followed"}} yields
									// "not_followed". A missing key throws, and the catch only
									// closes the loading screen.
									if (response.getMetaCode().equals("RESP_OKAY")) {
										JSONObject followStatus = response.getData()
												.getJSONObject("follow_status");
										String followerStatus = followStatus
												.getString(collectorId);
										button.updateStatus(followerStatus);
									} else {
										LoadingScreen.getInstance(activity).close();
										if (response.getMetaMessage() != null) {
											AlertUtil
													.showAlert(
															mContext,
															response.getMetaCode(),
															response.getMetaMessage());
										}
									}
								} catch (Exception e) {
									LoadingScreen.getInstance(activity).close();
									e.printStackTrace();
								}
							}
						});
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LoadingScreen.getInstance(activity).close();
				
				String json = "";
			    String errCode = "";
			    try {
			        // With no networkResponse, the NullPointerException branch shows a connection
			        // alert and json stays empty. The parse below then fails, errCode stays empty,
			        // and Util.volleyError runs as well.
			        json = new String(error.networkResponse.data, "UTF-8");
			    } catch (UnsupportedEncodingException e) {
			        e.printStackTrace();
			    } catch (NullPointerException ne) {
					AlertUtil.showAlert(getContext(), getContext().getString(R.string.network_error), getContext().getString(R.string.please_check_your_internet_connection));
				}
			    
			    try {
			    	JSONObject jObj = new JSONObject(json);
					errCode = jObj.getJSONObject("meta")
							.getString("code");
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			    
			    // FOLW_0001 and FOLW_0003 are not reported as errors. They set the button to
			    // followed and not_followed respectively and refresh it.
			    if(errCode.equals("FOLW_0001")){
			    	button.updateStatus("followed");
			    }else if(errCode.equals("FOLW_0003")){
			    	button.updateStatus("not_followed");
			    }else{
			    	Util.volleyError(error, activity);
			    }
			}
		});
		ApiManager.getInstance(CoboApp.getInstance().getApplicationContext()).addToRequestQueue(apiRequest);
	}
	
	/**
	 * Unfollow needs confirmation, and only the OK item sends the DELETE. The old menu is
	 * dropped so its listener, bound to an earlier id, cannot fire.
	 */
	private void unFollowClick(final FollowerButton button, final String collectorId) {
		Log.e(TAG, "unfollowClick action");

		// Only the OK item leads to unFollowConfirmed; selecting any other item sends nothing.
		CoboConfirmMenu.OnMenuItemSelectedListener onMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
			@Override
			public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
				if (selection.getId() == R.string.ok) {
					unFollowConfirmed(button, collectorId);
				}
			}
		};
		if (followConfirmMenu != null) {
			followConfirmMenu.hide();
			followConfirmMenu = null;
		}

		followConfirmMenu = new CoboConfirmMenu(
				activity,
				onMenuItemSelectedListener, activity.getLayoutInflater());
		followConfirmMenu.setHideOnSelect(true);
		// One item per line in both orientations stacks OK above Cancel.
		followConfirmMenu.setItemsPerLineInPortraitOrientation(1);
		followConfirmMenu.setItemsPerLineInLandscapeOrientation(1);

		loadMenuItems();

		// loadMenuItems must run first, so the menu has its title and items when it is shown over
		// this button's root view.
		if (followConfirmMenu.isShowing()) {
			followConfirmMenu.hide();
		} else {
			followConfirmMenu.show(getRootView());
		}
	}
	
	/**
	 * Follows without confirmation via POST /me/followings/{collectorId}. Response and error
	 * handling match unFollowConfirmed, including mapping FOLW_0001 and FOLW_0003 to a status.
	 */
	private void followClick(final FollowerButton button, final String collectorId){
		Log.e(TAG, "followClick action");

		LoadingScreen.getInstance(activity).show(activity);
		String url = CoboApp.SERVER_URL + "/me/followings/" + collectorId;
		final ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, null, new Response.Listener<ApiResponse>() {
			@Override
			public void onResponse(final ApiResponse response) {
				final Context mContext = CoboApp.getInstance().getApplicationContext();
				ApiManager apiManager = ApiManager.getInstance(mContext);
				apiManager.processResponseData(response,
						new ApiManager.CompletionHandler() {
							@Override
							public void holdDataObjects() {
								try {
									if (response.getMetaCode().equals(
											"RESP_OKAY")) {
										JSONObject followStatus = response
												.getData().getJSONObject(
														"follow_status");
										String followerStatus = followStatus
												.getString(collectorId);
										button.updateStatus(followerStatus);
									} else {
										LoadingScreen.getInstance(activity).close();
										if (response.getMetaMessage() != null) {
											AlertUtil
													.showAlert(
															mContext,
															response.getMetaCode(),
															response.getMetaMessage());
										}
									}

								} catch (Exception e) {
									LoadingScreen.getInstance(activity).close();
									e.printStackTrace();
								}
							}

						});

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LoadingScreen.getInstance(activity).close();
				
				String json = "";
			    String errCode = "";
			    try {
			        json = new String(error.networkResponse.data, "UTF-8");
			    } catch (UnsupportedEncodingException e) {
			        e.printStackTrace();
			    } catch (NullPointerException ne) {
					AlertUtil.showAlert(getContext(), getContext().getString(R.string.network_error), getContext().getString(R.string.please_check_your_internet_connection));
				}
			    
			    try {
			    	JSONObject jObj = new JSONObject(json);
					errCode = jObj.getJSONObject("meta")
							.getString("code");
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			    
			    if(errCode.equals("FOLW_0001")){
			    	button.updateStatus("followed");
			    }else if(errCode.equals("FOLW_0003")){
			    	button.updateStatus("not_followed");
			    }else{
			    	Util.volleyError(error, activity);
			    }
			}
		});
		ApiManager.getInstance(CoboApp.getInstance().getApplicationContext()).addToRequestQueue(apiRequest);
	}
	
	/**
	 * Targets /me/followings/request/{collectorId}. The cancelFollowClick listener always passes
	 * CANCEL_FOLLOW_ACTION, so from a click this is a DELETE.
	 */
	private void cancelFollowClick(final FollowerButton button, final String collectorId, final int action){
		LoadingScreen.getInstance(activity).show(activity);
		Log.e(TAG, "cancelFollowClick");
		String url;
		int REQUEST_METHOD;
		
		if(action == CANCEL_FOLLOW_ACTION){
			REQUEST_METHOD = Request.Method.DELETE;
		}else{
			REQUEST_METHOD = Request.Method.GET;
		}
		
		url = CoboApp.SERVER_URL + "/me/followings/request/" + collectorId;
		
		final ApiRequest apiRequest = new ApiRequest(REQUEST_METHOD, url, null, new Response.Listener<ApiResponse>() {
			@Override
			public void onResponse(final ApiResponse response) {
				do {
					final Context mContext = CoboApp.getInstance().getApplicationContext();
					ApiManager apiManager = ApiManager.getInstance(mContext);
					apiManager.processResponseData(response, new ApiManager.CompletionHandler() {
						@Override
						public void holdDataObjects() {
							System.out.println("response = "+response.getRawResponse());
							try{
								// On RESP_OKAY the status is read from follow_status keyed by
								// collectorId, the same as in the other requests.
								if (response.getMetaCode().equals("RESP_OKAY")) {
									JSONObject followStatus = response.getData().getJSONObject("follow_status");
									String followerStatus = followStatus.getString(collectorId);
									button.updateStatus(followerStatus);
								} else {
									LoadingScreen.getInstance(activity).close();
									if (response.getMetaMessage() != null) {
										AlertUtil.showAlert(mContext, response.getMetaCode(), response.getMetaMessage());
									}
								}
							}catch(Exception e){
								LoadingScreen.getInstance(activity).close();
								e.printStackTrace();
							}
						}
					});
				} while (false);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Unlike the follow and unfollow paths, an error here only closes the loading
				// screen. No status change or alert follows, so the button keeps its pending look.
				LoadingScreen.getInstance(activity).close();
				System.out.println("On Error response = "+error);
				String json = null;
				// no response body when the request failed before reaching the server
				if (error.networkResponse != null) {
					try {
						json = new String(error.networkResponse.data,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
		ApiManager.getInstance(CoboApp.getInstance().getApplicationContext()).addToRequestQueue(apiRequest);
		
	}

}
