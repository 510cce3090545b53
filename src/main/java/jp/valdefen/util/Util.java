/*
 * Writes debug log lines under the caller's tag or the shared app tag.
 */
package jp.valdefen.util;

import android.util.Log;

public class Util {

	private static final String TAG = "Valdefen";

	/** デバッグログ。タグがnullならアプリ共通のタグ */
	public static void dLog(String tag, String message) {
		Log.d((tag == null) ? TAG : tag, message);
	}
}
