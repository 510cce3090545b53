/*
 * Tests local notification alarms and Firebase push handling: scheduling and firing an alarm,
 * delivering the token to Unity with topic subscription, showing pushed messages, and saving
 * launch extras from a tapped push. Notifications are read from the shadow notification manager
 * and alarms from the shadow alarm manager, so nothing leaves the test process.
 */
package jp.valdefen.quizwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import jp.valdefen.libs.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.fcm.ValdefenFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends AppTestCase {

	private List<Notification> notifications() {
		// Returns every notification posted in the app context, across all tags and ids.
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Notification onlyNotification() {
		// Fails unless exactly one notification was posted.
		assertEquals(1, notifications().size());
		return notifications().get(0);
	}

	// ローカル通知のアラーム
	@Test
	public void alarmPostsNotificationThatOpensTheGame() {
		launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		long now = System.currentTimeMillis();

		// Two alarms with the same id 7 leave only one, and the later title and text win.
		AppHelper.setNotificationAlarm(7, 60, "前のタイトル", "前の本文", "tag");
		AppHelper.setNotificationAlarm(7, 60, "タイトル", "本文", "tag");
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// A delay of 60 means 60 seconds: the trigger is about now + 60000 ms, allowing 5 seconds
		// of slack.
		assertTrue(Math.abs(alarm.triggerAtTime - (now + 60000)) < 5000);

		alarms.fireAlarm(alarm);
		idle();
		Notification n = onlyNotification();
		assertEquals("タイトル", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("本文", n.extras.getString(Notification.EXTRA_TEXT));
		// Tapping opens StartActivity with the tag passed as the notifytag extra.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("tag", open.getStringExtra("notifytag"));

		// Cancelling with the same id removes the scheduled alarm.
		AppHelper.cancelNotificationAlarm(7);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	// プッシュ通知 (FCM)
	@Test
	public void tokenReachesUnityAndTopicFollowsSandbox() {
		launch();
		FirebaseMessaging fcm = FirebaseMessaging.getInstance();
		// Starts unsubscribed, so the check below shows that requestGetToken itself subscribed.
		ValdefenFCMHelper.unsubscribeOshirase();

		// false selects the normal topic; true later switches to the topic with the sandbox
		// prefix.
		ValdefenFCMHelper.requestGetToken(false);
		assertTrue(sentToUnity("PlayerStatus.OnCompleteGetFcmToken(" + fcm.getToken().getResult() + ")"));
		assertTrue(fcm.getSubscribedTopics().contains("android.oshirase"));

		ValdefenFCMHelper.requestGetToken(true);
		ValdefenFCMHelper.subscribeOshirase();
		assertTrue(fcm.getSubscribedTopics().contains("sandbox.android.oshirase"));
		ValdefenFCMHelper.unsubscribeOshirase();
		assertFalse(fcm.getSubscribedTopics().contains("sandbox.android.oshirase"));
	}

	@Test
	public void messageShowsNotification() {
		launch();
		Bundle bundle = new Bundle();
		bundle.putString("from", "/topics/android.oshirase");
		bundle.putString("google.message_id", "m1");
		// The message value is JSON whose subject and message become the notification's title and
		// text.
		bundle.putString("message", "{\"subject\":\"件名\",\"message\":\"本文\"}");

		Robolectric.setupService(ValdefenFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
		Notification n = onlyNotification();
		assertEquals("件名", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("本文", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(StartActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	// 通知ブロックが data より優先され、タイトルが無ければアプリ名
	@Test
	public void notificationBlockWinsAndTitleFallsBackToAppName() {
		launch();
		ValdefenFirebaseMessagingService service = Robolectric.setupService(ValdefenFirebaseMessagingService.class);
		// Two messages are sent: one with both a notification block and data JSON, and one with
		// only broken JSON; the loop does not rely on the order in which they were posted.
		Bundle bundle = new Bundle();
		bundle.putString("gcm.notification.title", "お知らせ");
		bundle.putString("gcm.notification.body", "通知の本文");
		bundle.putString("message", "{\"subject\":\"件名\",\"message\":\"本文\"}");
		service.onMessageReceived(new RemoteMessage(bundle));

		Bundle noTitle = new Bundle();
		noTitle.putString("message", "壊れたJSON");
		service.onMessageReceived(new RemoteMessage(noTitle));

		List<Notification> all = notifications();
		assertEquals(2, all.size());
		boolean fromBlock = false, appName = false;
		for (Notification n : all) {
			fromBlock |= "お知らせ".equals(n.extras.getString(Notification.EXTRA_TITLE))
					&& "通知の本文".equals(n.extras.getString(Notification.EXTRA_TEXT));
			appName |= activity.getString(R.string.app_name).equals(n.extras.getString(Notification.EXTRA_TITLE));
		}
		assertTrue(fromBlock && appName);
	}

	@Test
	public void launchExtrasAreSavedAndReadOnce() throws Exception {
		// Extras from a tapped push; the url is kept apart from the saved message.
		Intent push = new Intent(context(), StartActivity.class);
		push.putExtra("google.message_id", "m1");
		push.putExtra("title", "タイトル");
		push.putExtra("body", "本文");
		push.putExtra("key", "event");
		push.putExtra("url", "https://www.valdefen.example/event");
		controller = Robolectric.buildActivity(StartActivity.class, push).setup();

		JSONObject message = new JSONObject(ValdefenFCMHelper.getSavedMessage());
		assertEquals("タイトル", message.getString("title"));
		assertEquals("本文", message.getString("body"));
		assertEquals("event", message.getString("key"));
		assertFalse(message.has("url"));
		assertEquals("https://www.valdefen.example/event", ValdefenFCMHelper.getSavedUrl());
		// Each getter returns its value once and returns empty after that.
		assertEquals("", ValdefenFCMHelper.getSavedMessage());
		assertEquals("", ValdefenFCMHelper.getSavedUrl());
	}

	// FCM のデータが無い起動は前のプッシュの URL を消す
	@Test
	public void launchWithoutPushClearsSavedUrl() {
		// Written to the default preferences under the key that getSavedUrl reads.
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString("PREF_KEY_FCM_SAVED_KEY_URL", "https://www.valdefen.example/old").commit();
		launch();
		assertEquals("", ValdefenFCMHelper.getSavedUrl());
	}
}
