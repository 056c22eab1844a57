/*
 * Acts as the shared base for the app's activities. Each activity registers a receiver for the
 * "MSG_Changed" broadcast in onCreate and unregisters it in onDestroy. When that receiver gets a
 * CONTENT string, updateNotification updates the launcher badge count and shows a custom toast
 * across the top of the screen. The toast is built from the JSON payload, and its details are
 * loaded asynchronously for message and notification types. Back presses go to the fragment
 * registered through setSelectedFragment before the default handling, and every resume triggers an
 * update check through Api.
 */
package com.sollavan.android.cobo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.controller.MessageController;
import com.sollavan.android.cobo.controller.NotificationController;
import com.sollavan.android.cobo.fragment.BaseFragment;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Message;
import com.sollavan.android.cobo.model.Notification;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends RoboActivity implements BaseFragment.BackHandlerInterface {

    private static final String TAG = BaseActivity.class.getName();
    /**
     * Set by fragments through BackHandlerInterface; while it is null, back presses go straight to
     * the default behavior.
     */
    private BaseFragment selectedFragment;

    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy; the receiver field is initialized before
        // onCreate runs, so it is non-null here.
        registerReceiver(broadcastReceiver, new IntentFilter("MSG_Changed"));
    	super.onCreate(savedInstanceState);
    }
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

    @Override
    public void setSelectedFragment(BaseFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }
    public void showToast()
    {

    }

    //receive message
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    String content = bundle.getString("CONTENT");

                    if(content != null){
                        Log.v(TAG, "BroadcastReceiver onReceive content=" + content);
                        updateNotification(content);
                    } else {
                        Log.d(TAG, "BroadcastReceiver onReceive content=null");
                    }
                } else {
                    Log.d(TAG, "BroadcastReceiver onReceive bundle=null");
                }
            } else {
                Log.d(TAG, "BroadcastReceiver onReceive intent=null");
            }
          }
    };

    /**
     * The same inflated layout is filled in and used as the view of whichever toast gets shown,
     * including toasts shown later from async callbacks.
     */
    public void updateNotification(String content){
        //inflate the view
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.notification_toast,
                (ViewGroup) findViewById(R.id.notification_toast));
        //use shared preference to keep the badge count
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(),MODE_PRIVATE);

        //get unread count
        int badge = 1;
        // With no current user the count is the stored value, or 1 if nothing is stored. With a
        // user it is the unread notification count plus one if any messages are unread. Example: 2
        // notifications and 3 messages give 3.
        badge = mPrefs.getInt("notification", badge);
        if(CurrentUserHelper.getInstance().getCurrentUser()!=null) {
            int msg  = CurrentUserHelper.getInstance().getCurrentUser().unreadMsgCount;
            int noti = CurrentUserHelper.getInstance().getCurrentUser().unreadNotiCount;
            if(msg>0){
                badge = noti+1;
            }else badge = noti;
        }



        try {
            mPrefs = getSharedPreferences(getPackageName(),MODE_PRIVATE);
            // The stored value is badge+1 when the launcher badge is set, and afterward it is
            // overwritten with badge. In the example, the launcher shows 4 and prefs end at 3.
            mPrefs.edit().putInt("notification",badge+1).commit();
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ShortcutBadger.setBadge(getApplicationContext(), mPrefs.getInt("notification", 1));
        }catch (ShortcutBadgeException e){}
        try {
            mPrefs.edit().putInt("notification",badge).commit();
        }catch (Exception e){e.printStackTrace();}

        try{
            JSONObject objects = new JSONObject(content);

            TextView contentText = (TextView)layout.findViewById(R.id.notification_content_text);
            final String contentMsg = objects.getString("description");
            Log.v("Push Notification", objects.getString("description"));
            contentText.setText(contentMsg);

            final TextView timeText = (TextView) layout.findViewById(R.id.notification_time_text);
            final CoboDrawee avatar = (CoboDrawee) layout.findViewById(R.id.notification_avatar);
            final CoboDrawee targetImage = (CoboDrawee) layout.findViewById(R.id.target_image_view);

            // The payload type picks the branch: "message_notification" loads a message by mid,
            // "story" and "link" show the app logo right away, and any other type loads a
            // notification by nid.
            JSONObject cobo_payload = objects.getJSONObject("cobo_payload");
            String type = cobo_payload.getString("type");
            if(type.equals("message_notification")){    //read message
                String messageId = cobo_payload.getString("mid");

                MessageController mc = new MessageController();
                mc.getSingleMessage(this, messageId, new MessageController.MessageResultHandler() {
                    @Override
                    public void holdMessageResultObjects(ArrayList<Message> m, String timestamp) {
                        // Only the first returned message is used; its time is always shown as
                        // "just now" rather than computed.
                        Message mm = m.get(0);
                        //set message time
                        String timeAgo = getResources().getString(R.string.just_now);
                        timeText.setText(timeAgo);

                        //set create user image
                        if(mm.owner.getTargetImageURL() != null) {
                            avatar.setResizeImageURLWithScreenOption(mm.owner.getTargetImageURL(), CoboDrawee.SIZE_QUARTER_SCREEN);
                        }else{
                            avatar.setVisibility(View.INVISIBLE);
                        }

                        //no target image
                        targetImage.setVisibility(View.GONE);

                        final Toast toast = new Toast(getApplicationContext());
                        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout);
                        toast.show();
                        //cancel toast after tap
                        toast.getView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toast.cancel();
                            }
                        });
                    }
                });
            }else if (type.equals("story") || type.equals("link")){     //news push
                //set avatar to cobo_logo
                avatar.setImageResource(R.drawable.cobo_logo);
                //no target image
                targetImage.setVisibility(View.GONE);

                final Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
                //cancel toast after tap
                toast.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toast.cancel();
                    }
                });
            }else{  //else notification
                String notification_id= cobo_payload.getString("nid");
                NotificationController nc = new NotificationController();
                nc.getSingleNotification(this, notification_id, new NotificationController.NotificationResultHandler() {
                    @Override
                    public void notificationError() {

                    }

                    @Override
                    public void holdNotificationObjects(ArrayList<Notification> n, String maxCreatedAt) {

                        //only hold one
                        Notification currentNotifiction = n.get(0);
                        String timeAgo = Util.getTimeAgo(currentNotifiction.updatedAt, getBaseContext());
                        timeText.setText(timeAgo);

                        //set create user image
                        if(currentNotifiction.triggers.size()>0&&currentNotifiction.triggers.get(0).getTargetImageURL() != null) {
                            avatar.setImageURI(Uri.parse(currentNotifiction.triggers.get(0).getTargetImageURL()));
                        }else{
                            avatar.setVisibility(View.INVISIBLE);
                        }

                        // Only an ActivityTarget carries a target image; any other or null target
                        // removes the image view from the layout.
                        if(currentNotifiction.target!=null && (currentNotifiction.target instanceof BaseModel.ActivityTarget)) {
                            targetImage.setResizeImageURLWithScreenOption(((BaseModel.ActivityTarget) currentNotifiction.target).getTargetImageURL(), CoboDrawee.SIZE_QUARTER_SCREEN);
                        }else{
                            targetImage.setVisibility(View.GONE);
                        }

                        Toast toast = new Toast(getApplicationContext());
                        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout);
                        toast.show();
                    }
                });
            }

        }catch(JSONException e){
            e.printStackTrace();
            TextView contentText = (TextView)layout.findViewById(R.id.notification_content_text);
            contentText.setText(content);
            final Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }
    
    /**
     * Takes a View so it matches the click-handler signature and can send a view click to the back
     * handling.
     */
    public void onBack(View view) {
    	onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it consumed the press; only otherwise does the activity
        // pop or finish.
        if(selectedFragment == null || !selectedFragment.onBackPressed()){
            // selected fragment did not consume the back press event
            super.onBackPressed();
        }
        if (selectedFragment != null) {
        	Log.d(TAG, selectedFragment.getClass().getName());  
        }
    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated; returning true still lets the menu be shown.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check for update
        Api.getInstance().checkUpdate(this, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void attachActionBar() {
        // Like any window feature request, it has to be made before the content view is set.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }
}
