/*
 * Asks the server whether the daily present can be taken and keeps the answer in a static flag.
 * init must run first, because the request reads the session ID through the stored activity.
 */
package jp.valdefen.quizwiz;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * デイリープレゼントの受け取り可否をサーバに問い合わせる。
 */
public class HttpHelper {

	private static final String TAG = "HttpHelper";

	/**
	 * False until a reply arrives, and set back to false on any error.
	 */
	public static boolean dailyPresentEnable = false;

	private static ValdefenActivity activity;

	public static void init(ValdefenActivity _activity, Config config) {
		activity = _activity;
	}

	/**
	 * サーバの答えで dailyPresentEnable を更新する。サーバのアドレスが未設定なら問い合わせない。
	 */
	public static void runDailyPresentChecker() {
		if ("".equals(NetworkHelper.getHost())) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("mainToken", activity.getConfig().getSession().getSid());

		HttpPostAsyncTask task = new HttpPostAsyncTask(activity, NetworkHelper.getUrlForDailyPresent(), params);
		task.setListener(new HttpRequestListener() {

			@Override
			public void onReceiveResponse(HttpPostAsyncTask task, String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Example: {"code": IAB_STATUS_SUCCESS, "enable": true} gives true. The same
					// code without "enable" gives false, and a body without "code" throws and also
					// gives false.
					dailyPresentEnable = (json.getInt("code") == AppConsts.IAB_STATUS_SUCCESS) && json.optBoolean("enable");
				} catch (JSONException e) {
					Log.e(TAG, "daily present: " + e.getMessage());
					dailyPresentEnable = false;
				}
			}

			@Override
			public void onReceiveError(HttpPostAsyncTask task, Exception error) {
				Log.e(TAG, "daily present: " + error.getMessage());
				dailyPresentEnable = false;
			}
		});
		task.execute();
	}
}
