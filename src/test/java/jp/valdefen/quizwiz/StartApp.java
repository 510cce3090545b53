/*
 * Runs the app for inspection instead of asserting anything. The output is what it prints and the
 * PNG, so it is read by hand.
 */
package jp.valdefen.quizwiz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * アプリの起動 (README の起動コマンド): ゲームサーバの代役を 127.0.0.1 で動かし、サーバの
 * アドレスをそこに向けて、Android が起動するように StartActivity を create, start, resume する。
 * Unity へ送ったメッセージを表示し、画面を target/screenshot.png に書き出す。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		GameServer server = GameServer.start(0);
		// commit writes synchronously, so the host is in place before the activity is built and
		// reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(NetworkHelper.PREF_NAME, Context.MODE_PRIVATE)
				.edit().putString(NetworkHelper.KEY_HOST, server.getUrl()).commit();

		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Polls every 10 ms for up to 5000 ms until the daily present request arrives; on timeout
		// it carries on and prints whatever did arrive.
		long end = System.currentTimeMillis() + 5000;
		while (server.received(GameServer.PATH_DAILY_PRESENT).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// The pause gives the answer time to come back, and idle then runs whatever was posted to
		// the main looper, before anything is read.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("StartActivity resumed; game server stand-in at " + server.getUrl());
		System.out.println("Daily present enabled: " + AppHelper.isDailyPresentEnable());
		System.out.println("Messages sent to Unity: " + UnityPlayer.sentMessages.size());
		for (String message : UnityPlayer.sentMessages) {
			System.out.println("  " + message);
		}

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the
		// drawing real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
		server.stop();
	}
}
