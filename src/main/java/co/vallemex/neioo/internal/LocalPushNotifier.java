/*
 * Posts a local notification for a campaign action of type local_push. The notification shows the
 * app's name and the action's push_text, and tapping it opens the app's launch activity with the
 * campaign id attached. pause and resume toggle a flag; while it is set, notifications are
 * dropped, not queued.
 */
package co.vallemex.neioo.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import co.vallemex.neioo.model.NeiooAction;
import co.vallemex.neioo.model.NeiooCampaign;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushNotifier {
	private Context context;
	private boolean paused = false;
	
	public LocalPushNotifier(Context context){
		this.context = context;
	}
	
	/**
	 * Returns without doing anything while paused.
	 */
	private void showLocalPush(NeiooCampaign campaign, NeiooAction action){
		if (!isPaused()) {
			NotificationManager notificationManager;
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo = null;
			
			try {
				appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Falls back to an empty title when the package lookup fails.
			final String appName = appInfo != null ? (String) packageManager.getApplicationLabel(appInfo) : "";
			
			JSONObject actionDetail = action.getDetail();
			try {
				// Throws JSONException when push_text is missing. The catch below then skips the
				// notification entirely.
				String pushText = actionDetail.getString("push_text");
				// The current time cut down to an int serves as both the notification id and the
				// request code of the PendingIntent. This gives each notification its own tap
				// intent.
				final int notificationId = (int) Calendar.getInstance().getTimeInMillis();
				final Intent notificationIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
				// Carries the campaign id so the opened activity can tell which campaign was
				// tapped.
				notificationIntent.putExtra("campaign_id", campaign.getId());
				// Reuses an existing instance of the launch activity that is already in the task,
				// instead of stacking a new copy.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context.getApplicationContext(), 
						notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification.Builder(context.getApplicationContext())
		        .setSmallIcon(context.getApplicationInfo().icon)
		        .setDefaults(Notification.DEFAULT_SOUND)
		        .setVibrate(new long[]{300})
		        .setContentTitle(appName)
		        .setContentText(pushText)
		        .setContentIntent(pendingNotificationIntent)
		        .setAutoCancel(true)
		        .build();
				notificationManager.notify(notificationId, notification);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean isPaused() {
		return this.paused;
	}
	
	public void pause(){
		this.paused = true;
	}
	
	public void handleAction(NeiooCampaign campaign, NeiooAction action) {
		String actionType = action.getType();
		
		
		// Any other action type is ignored.
		if (actionType.equals("local_push")) {
			showLocalPush(campaign, action);
		}
	}
	
	public void resume(){
		this.paused = false;
	}
}
