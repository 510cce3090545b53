/*
 * Robolectric tests for the helper calls the game reaches through AppHelper and KumaApiHelper: the
 * screen-lock wake lock, the install-referrer browser launch, the unique install ID, state
 * queries, and sending the advertising ID. Each test launches StartActivity through the base
 * class. When the server matters, the test first points the app at the local game server. Several
 * tests relaunch the activity to show that values survive in stored preferences.
 */
package jp.valdefen.quizwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

import jp.valdefen.util.Crypto;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;

public class AppHelperTest extends AppTestCase {

	/**
	 * Reads the most recent wake lock the shadow power manager saw, so it reflects the latest
	 * launch or mode change.
	 */
	private boolean wakeLockHeld() {
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	// 画面ロック設定
	@Test
	public void screenLockModePersistsAndDrivesWakeLock() {
		// With no stored lock mode, the launch holds the wake lock; setting "true" releases it,
		// and that setting must survive a relaunch.
		launch();
		assertTrue(wakeLockHeld());

		AppHelper.setScreenLockMode("true");
		assertFalse(wakeLockHeld());

		controller.pause().stop().destroy();
		launch();
		assertEquals("true", AppHelper.getScreenLockMode());
		assertFalse(wakeLockHeld());

		AppHelper.setScreenLockMode("false");
		assertEquals("false", AppHelper.getScreenLockMode());
		assertTrue(wakeLockHeld());
	}

	// ストアがインストール時に送るリファラでアフィリエイトブラウザを起動する
	@Test
	public void referrerOpensAffiliateBrowserOnce() {
		// Sent before launch, as a store install would send it; idle delivers the broadcast so the
		// referrer is already stored when the activity starts.
		context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context().getPackageName())
				.putExtra("referrer", "src=mail77&c=4%3501&camp=w"));
		idle();
		launch();

		assertEquals("src=mail77&c=4%3501&camp=w", AppHelper.GetInstallReferrerAtInstall());
		// The browser URL carries the whole referrer percent-encoded, so the %35 already inside it
		// becomes %2535.
		assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
		Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://referrer.example/ad/cnt_quiz.php?referrer=src%3Dmail77%26c%3D4%253501%26camp%3Dw", browser.getDataString());

		// A second check returns false and starts nothing, so the browser opens only once.
		assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Cancelling the browser's result finishes the activity.
		shadowOf(activity).receiveResult(browser, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void referrerOutsideAffiliateRangeStartsNothing() {
		// c=3999 and c=5000 lie just outside the accepted range, and the other values have a
		// non-numeric c, no c, nothing at all, or a broken percent escape, so none of them opens
		// the browser.
		for (String referrer : new String[] { "c=abc", "c=3999", "c=5000", "b=4123", "", "c=%4" }) {
			putShared(NetworkHelper.KEY_REFERRER, referrer);
			launch();
			assertFalse(referrer, AppHelper.CheckReferrerSendToAppBrowser());
			assertNull(referrer, shadowOf(activity).getNextStartedActivity());
		}
	}

	// 端末ID: 権限が無ければ保存した UUID から、あれば端末IDから作る
	@Test
	public void uniqueIdIsStableForTheInstall() throws Exception {
		launch();
		ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
		// Without phone-state permission, the ID comes from a value stored for the install, so it
		// stays the same across calls and relaunches.
		telephony.setReadPhoneStatePermission(false);
		String id = KumaApiHelper.getUniqueId();
		assertNotEquals("", id);
		assertEquals(id, KumaApiHelper.getUniqueId());
		launch();
		assertEquals(id, KumaApiHelper.getUniqueId());

		// With permission, the ID is the MD5 of the device ID plus a fixed suffix, prefixed with
		// APP_ID and a colon, then AES-encrypted into Base64.
		telephony.setReadPhoneStatePermission(true);
		telephony.setDeviceId("356938035643809");
		assertEquals(Crypto.encrypt(KumaApiHelper.APP_ID + ":" + Crypto.encryptMD5("356938035643809:SALT_PLACEHOLDER")),
				KumaApiHelper.getUniqueId());
	}

	// ゲームへの情報
	@Test
	public void infoCallsAnswerFromState() throws Exception {
		// The daily-present flag is asked for after launch and again after pause and resume;
		// waitUntil polls because each answer comes back over the network.
		server.setDailyPresent(true);
		long before = System.currentTimeMillis();
		launchWithServer();
		// Boot time is stored as a millisecond string during launch, so it must fall between the
		// two clock readings.
		long bootTime = Long.parseLong(AppHelper.getApplicationBootTime());
		assertTrue(before <= bootTime && bootTime <= System.currentTimeMillis());
		waitUntil(() -> AppHelper.isDailyPresentEnable() == 1);

		server.setDailyPresent(false);
		controller.pause().resume();
		waitUntil(() -> AppHelper.isDailyPresentEnable() == 0);

		assertEquals(0, AppHelper.isAdsRemoved());
		// Ads count as removed once enable_ad_view in the config preferences is false; commit
		// writes the value before the check runs.
		context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("enable_ad_view", false).commit();
		assertEquals(1, AppHelper.isAdsRemoved());

		// The flag is passed as a string; idle lets the UI change posted to the main thread run
		// before visibility is checked.
		AppHelper.setProgressBar("true");
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		AppHelper.setProgressBar("false");
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.textView1).getVisibility());

		// An old numbered cache folder with nested content must be removed whole, not just
		// emptied.
		File old = new File(activity.getCacheDir(), "assets47/sub");
		assertTrue(old.mkdirs() && new File(old, "a.dat").createNewFile());
		AppHelper.deleteOldCacheDirectory();
		assertFalse(new File(activity.getCacheDir(), "assets47").exists());
	}

	// 広告IDをサーバへ送る
	@Test
	public void advertisingIdReachesServerWithUid() throws Exception {
		launchWithServer();
		// Sending happens in the background, so the test waits for the request and checks the last
		// one, since the static server also keeps requests from earlier tests.
		AppHelper.sendAdidWithUid("uid1", false);

		waitUntil(() -> !server.received(GameServer.PATH_ADID).isEmpty());
		List<Map<String, String>> received = server.received(GameServer.PATH_ADID);
		Map<String, String> last = received.get(received.size() - 1);
		assertEquals("uid1", last.get("uid"));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), last.get("adid"));
	}
}
