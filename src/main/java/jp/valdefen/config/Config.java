/*
 * Reads version data from the package manager, and the session ID and install referrer from the
 * "network" preferences that NetworkHelper also writes. Each getter reads fresh values and nothing
 * is cached.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.valdefen.quizwiz.NetworkHelper;

/**
 * アプリの設定。バージョン情報と、NetworkHelper の保存先の値 (ゲームが保存したセッションID、
 * InstallReferrerReceiver が保存したインストール時のリファラ) を読む。
 */
public class Config {

	private final Context context;

	public Config(Context context) {
		// Keeps the application context so this object holds no Activity.
		this.context = context.getApplicationContext();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(NetworkHelper.PREF_NAME, Context.MODE_PRIVATE);
	}

	private PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// An empty PackageInfo has a null versionName and a zero version code, so the getters
			// fall back to "" and 0.
			return new PackageInfo();
		}
	}

	public String getVersionName() {
		String versionName = getPackageInfo().versionName;
		return (versionName == null) ? "" : versionName;
	}

	public int getVersionCode() {
		// The long code is cast, which keeps only its low 32 bits.
		return (int) getPackageInfo().getLongVersionCode();
	}

	public Session getSession() {
		return new Session(getPreferences().getString(NetworkHelper.KEY_SID, ""));
	}

	/** インストール時に保存されたリファラ。保存されるまでは空文字。 */
	public String getReferrerAtInstalled() {
		return getPreferences().getString(NetworkHelper.KEY_REFERRER, "");
	}

	public static class Session {

		private final String sid;

		Session(String sid) {
			this.sid = sid;
		}

		public String getSid() {
			return sid;
		}
	}
}
