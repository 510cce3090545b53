/*
 * Receives FCM messages in a Firebase service, picks a title and body, forwards them to
 * ValdefenFCMHelper for logging, and posts a system notification that opens StartActivity. Title
 * and body come from the notification payload when present, else from a JSON string under the data
 * key "message", and the title finally falls back to the app name. Each notification gets a random
 * ID, so new ones do not replace earlier ones.
 */
package jp.valdefen.libs.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

import jp.valdefen.quizwiz.R;
import jp.valdefen.quizwiz.StartActivity;

import org.json.JSONObject;

/**
 * FCM接続へのリモートメッセージハンドラ
 */
public class ValdefenFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "ValdefenFirebaseMessagingService";

    /**
     * FCMからメッセージを受信した時のハンドラ
     *
     * @param remoteMessage 通知メッセージ
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // data dictionaryがなければログだけ出してなにもしない
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Map<String, String> data = remoteMessage.getData();
        if (data == null)
        {
            return;
        }

        // Notification fields may be null; the checks below treat null like empty.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = "";
        String body = "";
        if (notification != null)
        {
            title = notification.getTitle();
            body = notification.getBody();
        }

        // A missing or malformed "message" entry throws, is caught, and leaves title and body as
        // they were. Example: no notification and message {"subject":"S","message":"M"} gives
        // title S and body M.
        try
        {
            // dataの"message"キーのJSONを読む
            JSONObject msgJson = new JSONObject(data.get("message"));

            // notification.title/bodyが無い場合はdata側の値を使う
            if (title == null || title.isEmpty())
            {
                title = msgJson.getString("subject");
            }
            if (body == null || body.isEmpty())
            {
                body = msgJson.getString("message");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // タイトルが無ければアプリ名をセット
        if (title == null || title.isEmpty())
        {
            // The body has no such fallback and may stay empty.
            title = getString(R.string.app_name);
        }

        // RemoteMessageの送信情報をdataに補う
        data.put("google.sent_time", String.valueOf(remoteMessage.getSentTime()));
        // These added entries do not reach the helper's JSON, which keeps only title, body and
        // key.
        data.put("google.message_id", String.valueOf(remoteMessage.getMessageId()));
        data.put("from", String.valueOf(remoteMessage.getFrom()));

        ValdefenFCMHelper.onMessageReceived(title, body, data);

        sendNotification(title, body);
    }

    private void sendNotification(String title, String messageBody)
    {
        // CLEAR_TOP brings an existing StartActivity forward and closes activities above it
        // instead of stacking a new one.
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens StartActivity. Android 12 and later require a mutability flag. Every
        // notification shares this intent, so it is not one-shot: each one still opens the app.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;
        // Channel IDs exist from API 26; this ID must match the channel registered by
        // ValdefenFCMHelper.createNotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
        }
        else
        {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

        style.setBigContentTitle(title);
        style.bigText(messageBody);

        notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notify_msg)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A random ID per notification keeps posts from overwriting each other; two collide only
        // if their hash values match.
        int messageId  = UUID.randomUUID().hashCode();
        notificationManager.notify(messageId /* ID of notification */, notificationBuilder.build());
    }
}
