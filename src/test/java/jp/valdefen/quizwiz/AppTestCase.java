/*
 * Base class for the app's Robolectric tests. setUpApp starts one local game server for the whole
 * test run and clears the fake Unity and billing stores before each test. Subclasses then store
 * settings, launch StartActivity and drive the main looper by hand. Because the server is static,
 * its recorded requests build up across tests, so callers compare counts taken before an action.
 */
package jp.valdefen.quizwiz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingStore;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * 各テストの土台: ゲームサーバの代役を起動し、Android が起動するように StartActivity を起動する。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static GameServer server;

	protected ActivityController<StartActivity> controller;
	protected StartActivity activity;

	@Before
	public void setUpApp() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port; the server starts once, is reused, and is
			// not stopped here.
			server = GameServer.start(0);
		}
		// Cleared for each test so message and purchase checks see only that test's activity.
		UnityPlayer.sentMessages.clear();
		BillingStore.reset();
	}

	protected Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** ゲームが保存する値(サーバのアドレスなど)を起動前に置く */
	protected void putShared(String key, String value) {
		// commit writes synchronously, so the value is in place before the next launch reads it.
		context().getSharedPreferences(NetworkHelper.PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	protected StartActivity launch() {
		// setup drives create, start and resume; idle then runs anything those steps posted.
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected StartActivity launchWithServer() {
		putShared(NetworkHelper.KEY_HOST, server.getUrl());
		return launch();
	}

	protected void idle() {
		// The main looper runs only when idled here, so posted callbacks and dialogs need this
		// call before they take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** サーバとの通信などを待つ */
	protected void waitUntil(BooleanSupplier condition) {
		// Polls every 10 ms for up to 10 seconds and idles the looper each round, so results
		// posted back from background work get delivered.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	protected boolean sentToUnity(String message) {
		return UnityPlayer.sentMessages.contains(message);
	}

	protected AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected String messageOf(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	protected void click(AlertDialog dialog, int whichButton) {
		dialog.getButton(whichButton).performClick();
		idle();
	}
}
