/*
 * Saves the referrer extra of the install broadcast into the shared network preferences.
 */
package jp.valdefen.quizwiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ストアがインストール時に送る com.android.vending.INSTALL_REFERRER を受け、リファラ(extra "referrer")を
 * Config.getReferrerAtInstalled が読む値として保存する。アプリの初回起動前
 * (StartActivity が NetworkHelper.init を呼ぶ前) にも届くので、ここでも init してから書く。
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null) {
			// A broadcast without a referrer extra stores nothing and leaves any earlier value in
			// place.
			return;
		}
		NetworkHelper.init(context);
		NetworkHelper.setSharedString(NetworkHelper.KEY_REFERRER, referrer);
	}
}
