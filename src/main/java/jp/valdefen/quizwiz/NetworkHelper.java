/*
 * Keeps one static handle to the "network" preferences and builds server URLs by adding fixed
 * paths to the stored host.
 */
package jp.valdefen.quizwiz;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ゲームと共有する値の保存先と、サーバのURL。
 * サーバのアドレスはゲームが "host" に保存する。保存されるまでは空文字。
 */
public class NetworkHelper {

	public static final String PREF_NAME = "network";
	public static final String KEY_HOST = "host";
	public static final String KEY_SID = "sid";
	public static final String KEY_REFERRER = "referrer";

	/**
	 * Null until init; every read and write below needs init to have run first.
	 */
	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void setSharedString(String key, String value) {
		// commit writes synchronously, so the value is stored when this returns.
		preferences.edit().putString(key, value).commit();
	}

	public static String getSharedString(String key) {
		// Missing keys read as empty text.
		return preferences.getString(key, "");
	}

	public static String getHost() {
		return getSharedString(KEY_HOST);
	}

	public static String getUrlForPrepareDeposit() {
		// With no host saved, each URL is only its path; for example getUrlForAdid returns
		// "/ajax/adid". Callers such as HttpHelper check for an empty host first.
		return getHost() + "/ajax/payments/inappbilling/prepare";
	}

	public static String getUrlForDeposit() {
		return getHost() + "/ajax/payments/inappbilling/deposit";
	}

	public static String getUrlForDepositWithAck() {
		return getHost() + "/ajax/payments/inappbilling/depositwithack";
	}

	public static String getUrlForPoint() {
		return getHost() + "/ajax/payments/inappbilling/point";
	}

	public static String getUrlForDailyPresent() {
		return getHost() + "/ajax/present/daily";
	}

	public static String getUrlForAdid() {
		return getHost() + "/ajax/adid";
	}
}
