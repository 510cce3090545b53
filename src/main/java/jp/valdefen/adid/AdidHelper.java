/*
 * Reads the device advertising ID off the main thread and posts it with the given uid to the
 * server's adid URL. Each call makes its own one-thread executor, submits one task and shuts the
 * executor down right away, so its thread ends once that task is done.
 */
package jp.valdefen.adid;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.quizwiz.NetworkHelper;

/**
 * 広告IDをユーザIDと一緒にサーバへ送る。
 */
public class AdidHelper {

	private static final String TAG = "AdidHelper";

	public enum BuildMode {
		DEBUG,
		RELEASE
	}

	/**
	 * 広告IDの取得はメインスレッドではできないため、別スレッドで取得してから送る。
	 */
	public static void sendAdidWithUid(final Context context, final String uid, final BuildMode mode) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new Runnable() {
			public void run() {
				String adid;
				try {
					adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
				} catch (IOException e) {
					Log.e(TAG, "advertising id: " + e.getMessage());
					// When the ID can't be read, nothing is sent and the failure is only logged.
					return;
				}
				if (mode == BuildMode.DEBUG) {
					Log.d(TAG, "adid=" + adid + " uid=" + uid);
				}

				Map<String, String> params = new HashMap<String, String>();
				params.put("adid", adid);
				params.put("uid", uid);
				new HttpPostAsyncTask(context, NetworkHelper.getUrlForAdid(), params).execute();
			}
		});
		executor.shutdown();
	}
}
