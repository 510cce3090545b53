/*
 * Handles GCM callbacks for the Unity game. Registration and unregistration are forwarded to the
 * BattleDataManager object. Each pushed message is URL-decoded, parsed as JSON and shown as a
 * notification that opens the start activity with the message's url. Its sender id comes from
 * RegistrarHelper, so both use the same sender.
 */
package jp.valdefen.quizwiz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.valdefen.gcm.RegistrarHelper;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * REQUEST ID
	 */
	public static final int NOTIFICATION_REQUEST_CODE = 100;

    public GCMIntentService() {
    	super(RegistrarHelper.GCM_SENDER_ID);
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
    	try {
    		// UnsatisfiedLinkError is caught, so a missing Unity native bridge only prints a trace
    		// and does not end the callback.
    		UnityPlayer.UnitySendMessage("BattleDataManager", "setGCMRegistrationId", registrationId);
    	} catch (UnsatisfiedLinkError e) {
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	try {
    		UnityPlayer.UnitySendMessage("BattleDataManager", "deleteGCMRegistrationId", "");
    	} catch (UnsatisfiedLinkError e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void onError(Context context, String errorId) {
    	// nothing
    }

	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			String message = null;
			try {
				// The message extra must be URL-encoded JSON: subject becomes the title, message
				// the body and url the extra, and a missing key gives an empty string.
				message = URLDecoder.decode(intent.getStringExtra("message"), "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if (message != null) {
				JSONObject json = new JSONObject(message);
				String title = "";
				if (json.has("subject")) {
					title = json.optString("subject");
				}
				String desc = "";
				if (json.has("message")) {
					desc = json.optString("message");
				}
				String url = json.optString("url");
				sendNotification(title, desc, url);
			}
		} catch (Exception e) {
			// Any parse or notification failure is only logged, so a malformed push shows nothing.
			Log.w(null, e.getMessage());
		}
	}

	private void sendNotification(String title, String desc, String url) {
		long when = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setClassName("jp.valdefen.quizwiz", "jp.valdefen.quizwiz.StartActivity");
		intent.putExtra("notification_id", R.string.app_name);
		intent.putExtra("GCMString", url);
		intent.putExtra("GCMSceneString", 1);
		// FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent and overwrites its
		// extras, so the newest url wins.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(R.drawable.ic_stat_notify_msg, title, when);
		notification.setLatestEventInfo(this, "クイズRPG 魔法使いと黒猫のウィズ", desc, pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// Notification
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling and then notifying under the same id replaces an earlier push, so at most one
		// of these notifications is shown.
		notificationManager.cancel(R.string.app_name);
		notificationManager.notify(R.string.app_name, notification);
	}
}
