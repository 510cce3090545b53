/*
 * Turns a broadcast carrying SUBJECT, MESSAGE and TAG extras into a status-bar notification that
 * opens StartActivity when tapped. Broadcasts without a SUBJECT are ignored. A missing or empty
 * TAG becomes "NotificationAlarm", which is handed to the activity as the notifytag extra.
 */
package jp.valdefen.quizwiz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "QuizWizNotificationAlarmReceiver";
	private static final String NOTIFICATION_ALARM_TAG = "NotificationAlarm";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("SUBJECT");
		String message = intent.getStringExtra("MESSAGE");
		String tag = intent.getStringExtra("TAG");
		
		if(title == null){
			return;
		}
		
		if(tag == null || tag.length() == 0){
			tag = NOTIFICATION_ALARM_TAG;
		}
		
        sendNotification(context, title, message, tag, intent);
	}
	
    private void sendNotification(final Context context, final String titleStr, final String msgStr, final String tag, final Intent intent) {
    	NotificationManager notificationManager;

		Notification notification;
		Notification.Builder builder;
		
		// From Android 8 every notification must name a channel, so the builder there takes the
		// channel ID from resources.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = context.getString(R.string.notification_channel_id);
			builder = new Notification.Builder(context, channelId);
		}
		else{
			builder = new Notification.Builder(context);
		}

		builder.setContentIntent(createPendingIntent(context, tag))
		.setSmallIcon(R.drawable.ic_stat_notify_msg)
		.setTicker("クイズRPG 魔法使いと黒猫のウィズ")
		.setContentTitle(titleStr)
		.setContentText(msgStr)
		.setWhen(System.currentTimeMillis());
		
		notification = builder.build();
		// Assignment replaces all other flags with auto-cancel, so tapping removes the
		// notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ID is always R.string.app_name, so each new notification replaces the previous one
		// instead of stacking.
		notificationManager.notify(R.string.app_name, notification);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		}
	}
    
	private PendingIntent createPendingIntent(Context context, String tag) {
		Intent i = new Intent(context, StartActivity.class);
		// notifyid matches the ID passed to notify, so the activity can identify the notification
		// that launched it.
		i.putExtra("notifyid", R.string.app_name);
		i.putExtra("notifytag", tag);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces its
		// extras with the latest tag; FLAG_IMMUTABLE is required for PendingIntents from Android
		// 12.
		return PendingIntent.getActivity(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

}
