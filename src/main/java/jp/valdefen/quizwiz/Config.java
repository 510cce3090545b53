/*
 * Stores three game settings in the private "config" preferences, and commits each write
 * synchronously.
 */
package jp.valdefen.quizwiz;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ゲームデータの設定。画面ロックモード、広告表示、最終起動時刻を保存する。
 * 生成した時刻をこの起動の時刻として記録する。
 */
public class Config {

	private static final String PREF_NAME = "config";
	private static final String KEY_SCREEN_LOCK_MODE = "screen_lock_mode";
	private static final String KEY_ENABLE_AD_VIEW = "enable_ad_view";
	private static final String KEY_LAST_BOOT_TIME = "last_boot_time";

	private final SharedPreferences preferences;

	public Config(Context context) {
		preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Because the time is written at construction, getLastBootTime(false) afterwards returns
		// this launch's time, not the previous one.
		getLastBootTime(true);
	}

	/** trueなら画面ロックを許可する(WakeLockしない) */
	public boolean getScreenLockMode() {
		// Defaults to false until setScreenLockMode stores a value.
		return preferences.getBoolean(KEY_SCREEN_LOCK_MODE, false);
	}

	public void setScreenLockMode(boolean isLock) {
		preferences.edit().putBoolean(KEY_SCREEN_LOCK_MODE, isLock).commit();
	}

	/** 広告表示可能か。初期値はtrue */
	public boolean getEnableAdView() {
		return preferences.getBoolean(KEY_ENABLE_AD_VIEW, true);
	}

	/**
	 * 最終起動時刻(ミリ秒)を返す。
	 * @param isUpdate trueなら現在時刻を起動時刻として記録してから返す
	 */
	public String getLastBootTime(boolean isUpdate) {
		if (isUpdate) {
			preferences.edit().putLong(KEY_LAST_BOOT_TIME, System.currentTimeMillis()).commit();
		}
		// Returned as a decimal string of epoch milliseconds; it is "0" only if nothing was ever
		// stored.
		return String.valueOf(preferences.getLong(KEY_LAST_BOOT_TIME, 0));
	}
}
