/*
 * Static bridge between Firebase Cloud Messaging and the Unity player: it fetches the registration
 * token and sends it to Unity, subscribes to a sandbox or production topic, and stores the latest
 * push message and URL for the game to read once. init must be called first; while the shared
 * activity is null, every method that uses preferences returns early or returns "".
 * requestGetToken records the sandbox flag in the default SharedPreferences, and subscribeOshirase
 * and unsubscribeOshirase read it later to pick a topic. saveFcmMessageIfAvailable turns FCM
 * bundle data into JSON through extractMessageFromBundle and convertMessageToJson; getSavedMessage
 * and getSavedUrl read and clear it.
 */
package jp.valdefen.libs.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.valdefen.quizwiz.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdefenFCMHelper
{
    private static final String TAG = "ValdefenFCMHelper";
    /**
     * Preference keys; renaming any of these strings leaves values saved under the old key unread.
     */
    private static final String PREF_KEY_FCM_IS_SANDBOX = "PREF_KEY_FIREBASE_IS_SANDBOX";
    private static final String PREF_KEY_FCM_SAVED_MESSAGE = "PREF_KEY_FCM_SAVED_MESSAGE";
    private static final String PREF_KEY_FCM_SAVED_KEY_URL = "PREF_KEY_FCM_SAVED_KEY_URL";

    /**
     * Topic names; the saved sandbox flag chooses between them.
     */
    private static final String TOPIC_OSHIRASE = "android.oshirase";
    private static final String TOPIC_OSHIRASE_SANDBOX = "sandbox.android.oshirase";

    /**
     * Shared by all static methods and set only by init; its application context is used for
     * preferences.
     */
    private static Activity activity;

    public static void init(Activity activity)
    {
        ValdefenFCMHelper.activity = activity;
    }

    public static void requestGetToken(boolean isSandbox)
    {
        // Returns before saving the flag when init has not run.
        if (activity == null) { return; }

        // save sandbox pref
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_KEY_FCM_IS_SANDBOX, isSandbox);
        // Saved before the Play services check, so the flag is kept even when no token is fetched.
        editor.apply();

        // Without Play services, no token is requested and no topic is subscribed.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) { return; }

        if (FirebaseMessaging.getInstance() == null) { return; }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                Log.d(TAG, "FCMTOKEN:" + token);
                // Sends the token to the Unity object "PlayerStatus" via its
                // "OnCompleteGetFcmToken" method; topic subscription follows only after a
                // successful fetch.
                UnityPlayer.UnitySendMessage("PlayerStatus", "OnCompleteGetFcmToken", token);

                subscribeOshirase();
            }
        });
    }

    public static void subscribeOshirase()
    {
        if (activity == null) { return; }

        // topic "android.oshirase"をsubscribe
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Defaults to false, so without a saved flag the production topic is used.
        boolean isSandbox = pref.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false);
        if (isSandbox==true)
        {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE_SANDBOX);
            Log.d(TAG, "subscribe TOPIC OSHIRASE for SANDBOX");
        }
        else {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE);
            Log.d(TAG, "subscribe TOPIC OSHIRASE for Production");
        }
    }

    public static void unsubscribeOshirase()
    {
        if (activity == null) { return; }

        // topic "android.oshirase"をunsubscribe
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Reads the current flag, so if it changed since subscribing, this unsubscribes from the
        // other topic and the earlier subscription stays.
        boolean isSandbox = pref.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false);
        if (isSandbox==true)
        {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE_SANDBOX);
        }
        else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE);
        }
    }

    public static String getSavedMessage()
    {
        // Read-and-clear: a second call returns "" until a new message is saved.
        if (activity == null) { return ""; }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String message = pref.getString(PREF_KEY_FCM_SAVED_MESSAGE, "");

        // 保存したメッセージデータをクリア
        pref.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, "").apply();

        return message;
    }

    public static String getSavedUrl()
    {
        if (activity == null) { return ""; }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String url = pref.getString(PREF_KEY_FCM_SAVED_KEY_URL, "");

        // 保存したURLデータをクリア
        pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").apply();

        return url;
    }


    /**
     * Only logs; the refreshed token is not sent to Unity here.
     */
    public static void onTokenRefresh(String token)
    {
        Log.d(TAG, "onTokenRefresh token=" + token);
    }

    /**
     * Builds the JSON only to log it; nothing is stored, so getSavedMessage does not see messages
     * passed through here.
     */
    public static void onMessageReceived(String title, String body, Map<String, String> data)
    {
        /** data message
         * [title] same to notification.title
         * [body] same to notification.body
         * title string
         * body string
         * key string
         * url string
        */
        String message = convertMessageToJson(title, body, data);

        Log.d(TAG, "onMessageReceived(title, body, data) message=" + message);
    }

    /**
     * Only logs; unlike saveFcmMessageIfAvailable it stores nothing.
     */
    public static void handleReceivedMessage(Bundle bundle)
    {
        String message = extractMessageFromBundle(bundle);

        Log.d(TAG, "onMessageReceived(bundle) message=" + message);
    }

    /**
     * extractMessageFromBundle returns "" for a bundle without FCM data. Then only the saved URL is
     * cleared, and the saved message stays.
     */
    public static void saveFcmMessageIfAvailable(Bundle bundle)
    {
        if (activity == null) { return; }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        String message = extractMessageFromBundle(bundle);
        if (message.isEmpty())
        {
            // Fcmメッセージが無い場合はurl以前のpushを消す
            pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").apply();
            return;
        }

        if (bundle == null)
        {
            return;
        }

        // extract url from bundle

        String url = bundle.getString("url", "");

        // メッセージ・URLデータを保存
        pref.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, message).apply();
        // Written with two separate apply calls; a bundle without "url" stores "", clearing any
        // earlier URL.
        pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, url).apply();

        Log.d(TAG, "onMessageReceived message=" + message);
    }

    /**
     * The "google.message_id" key marks the bundle as an FCM push; every entry is copied as a
     * string, but only title, body and key reach the JSON.
     */
    private static String extractMessageFromBundle(Bundle bundle)
    {
        // バンドルのデータをJSONに変換して返す

        if (bundle == null || bundle.containsKey("google.message_id") == false)
        {
            // FCMデータが含まれていないため空文字を返す
            return "";
        }

        /** data message
         * [title] same to notification.title
         * [body] same to notification.body
         * title string
         * body string
         * key string
         * url string
        */

        Map<String,String> data = new HashMap();

        // iterate bundle and fill data map
        Iterator<String> iter = bundle.keySet().iterator();
        while (iter.hasNext())
        {
            String key = iter.next();
            // Each value is stored in its toString form, so non-string extras become text.
            data.put(key, bundle.get(key).toString());
        }

        // Passes null title and body, so only values from the bundle can fill them.
        return convertMessageToJson(null, null, data);
    }

    /**
     * Values in data override the title and body arguments. Example: title "A" with data
     * {"title":"B","key":"k1","url":"u"} gives {"title":"B","key":"k1"}; body is absent because
     * JSONObject.put with null removes the name, and url is never copied.
     */
    private static String convertMessageToJson(String title, String body, Map<String, String> data)
    {
        /** data message
         * [title] same to notification.title
         * [body] same to notification.body
         * title string
         * body string
         * key string
         * url string
        */

        // titleにdataで渡されたstringがあれば上書き
        if (data.containsKey("title"))
        {
            title = data.get("title");
        }
        // bodyにdataで渡されたstringがあれば上書き
        if (data.containsKey("body"))
        {
            body = data.get("body");
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("title", title);
            json.put("body", body);
            if (data != null && data.containsKey("key"))
            {
                json.put("key", data.get("key"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // "" is also what saveFcmMessageIfAvailable treats as no message, so a failed
            // conversion clears the saved URL.
            return "";
        }

        return json.toString();
    }

    /**
     * NotificationChannel exists only from API 26, and no version check is made here, so callers
     * must guard the call. The id must match the one ValdefenFirebaseMessagingService posts to.
     */
    public static void createNotificationChannel(Context context)
    {
        // NotificationChannels are required for Notifications on O (API 26) and above.
        {
            // Create the NotificationChannel with all the parameters.
            String notificationChannelId = context.getString(R.string.notification_channel_id);
            // Fixed user-visible channel name, shown with default importance and an app badge.
            String notificationChannelName = "お知らせ";
            int notificationImportance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel =
                    new NotificationChannel(notificationChannelId, notificationChannelName, notificationImportance);

            notificationChannel.setShowBadge(true);

            // Adds NotificationChannel to system. Attempting to create an
            // existing notification channel with its original values performs
            // no operation, so it's safe to perform the below sequence.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Registration is skipped if the service lookup returns null.
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

}
