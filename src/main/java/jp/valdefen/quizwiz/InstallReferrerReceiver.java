package jp.valdefen.quizwiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ストアがインストール時に送る com.android.vending.INSTALL_REFERRER を受け、リファラ(extra "referrer")を
 * Config.getReferrerAtInstalled が読む値として保存する。アプリの初回起動前にも届くので、
 * NetworkHelper.init を待たずに共有の保存先へ直接書く。
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null) {
			return;
		}
		context.getSharedPreferences(NetworkHelper.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(NetworkHelper.KEY_REFERRER, referrer).commit();
	}
}
