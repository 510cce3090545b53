/*
 * Wraps a Google+ API client held in static fields for calls from Unity. An init overload builds
 * the client or takes one and records the activity, and every static method needs it to have run
 * first. signin starts connecting, and the activity must route connection callbacks and results
 * here. These report success or failure to the Unity object Panel SNS. A failed connection that
 * has a resolution launches it with REQUEST_CODE_RESOLVE_ERR, and RESULT_OK for that code
 * reconnects.
 */
package jp.valdefen.quizwiz;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GooglePlusHelper {

	/**
	 * REQUEST ID
	 */
	public static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	public static final int ACTIVITY_REQUEST_CODE = 3343259;

	/**
	 * PLUS CLIENT
	 */
	private static GoogleApiClient mPlusClient = null; //GooglePlusClient
	private static Activity activity = null; // Activity実態

	/**
	 * The activity must implement both connection callback interfaces, or these casts throw
	 * ClassCastException.
	 */
	public void init(Activity initActivity) {
	    activity = initActivity;
        //プラスクライアント作成
	    mPlusClient = new GoogleApiClient.Builder(activity,
	    		(GoogleApiClient.ConnectionCallbacks) activity,
	    		(GoogleApiClient.OnConnectionFailedListener) activity) // Connectionチェックはアクティビティ側
	    .addApi(Plus.API) // APIを使う
	    .addScope(Plus.SCOPE_PLUS_LOGIN)
	    .build();
	}

	public void init(Activity initActivity, GoogleApiClient plusClient) {
	    activity = initActivity;
        mPlusClient = plusClient;
	}

	/**
	 * Check Google+ Application
	 * @return boolean
	 */
	public static boolean isEnableGooglePlus() {
		PackageManager pm = activity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (null != list) {
			for (ResolveInfo info : list) {
				String label = info.loadLabel(pm).toString();
				// Matches the displayed label of each launcher activity exactly, so a localized or
				// renamed label gives false.
				if (label.equals("Google+")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * サインイン
	 */
	public static void signin() {
		try {
			// Before init it returns quietly and any exception is swallowed. The outcome arrives
			// later through onConnected or onConnectionFailed.
			if (mPlusClient == null) {
				return;
			}

			if (!mPlusClient.isConnected()) {
				mPlusClient.connect(); // 接続開始
			}
		} catch (Exception e) {
		}
	}

	/**
	 * サインアウト
	 */
	public static void signout() {
		if (mPlusClient.isConnected()) {
			mPlusClient.disconnect(); // 接続終了
		}
	}

	/**
	 * 解除
	 */
	public static void disconnected() {
		// Does nothing unless connected. The default account is cleared before access is revoked
		// and the client disconnected.
		if (mPlusClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mPlusClient);
			Plus.AccountApi.revokeAccessAndDisconnect(mPlusClient);
		}
	}

	/**
	 * ログインチェック
	 * @return boolean ログイン状態 true:ログイン false:ログアウト状態
	 */
	public static boolean getConnectedGooglePlus() {
		return mPlusClient.isConnected();
	}

	/**
	 * Google+シェア
	 * @param cap キャプション
	 */
	public static void share(String cap) {
		try {
			PlusShare.Builder builder = new PlusShare.Builder(activity);

			// The call-to-action and the content link both point to this app's store page, and the
			// shared post carries the deep link id /join/.
			String urlStr = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
			builder.addCallToAction("INSTALL", Uri.parse(urlStr), "/join/");
			builder.setContentUrl(Uri.parse(urlStr));

			builder.setContentDeepLinkId("/join/", null, null, null);

			builder.setText(cap);
			// The result returns to the activity under ACTIVITY_REQUEST_CODE, which
			// onActivityResult here ignores.
			activity.startActivityForResult(builder.getIntent(), ACTIVITY_REQUEST_CODE);
		} catch (Exception e) {
		}
	}

	public void onConnected() {
		// ログインしてたら、Panel SNSに通知
		UnityPlayer.UnitySendMessage("Panel SNS", "OnSuccessSigninGooglePlus", "");
	}

	public void onDisconnected() {
	}

	public void onConnectionFailed(ConnectionResult result) {
		// Unity hears of the failure before any resolution starts, even when one is then launched.
		UnityPlayer.UnitySendMessage("Panel SNS", "OnFailedSigninGooglePlus", "");

		// 認証失敗時は解決処理を開始
		if (result != null) {
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
				}
			}
		}
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Only a successful resolution reconnects; a cancelled one or any other request code is
		// ignored.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == Activity.RESULT_OK) {
			if (!mPlusClient.isConnected()) {
				mPlusClient.connect();
			}
		}
	}

	/**
	 * Returns the shorter of the family and given names, and the given name on a tie: a
	 * 6-character family name and a 4-character given name give the given name. A missing name
	 * gives the other one. Returns an empty string when not connected, when no profile is available
	 * or when both names are missing.
	 */
	public static String getUserName() {
		String userName = "";
		if (mPlusClient == null) {
			return userName;
		}
		if (!mPlusClient.isConnected()) {
			return userName;
		}
		if (Plus.PeopleApi.getCurrentPerson(mPlusClient) == null) {
			return userName;
		}
		userName = Plus.PeopleApi.getCurrentPerson(mPlusClient).getName().getFamilyName();
		String givenName = Plus.PeopleApi.getCurrentPerson(mPlusClient).getName().getGivenName();
		if (userName == null || givenName != null && userName.length() >= givenName.length()) {
			userName = givenName;
		}
		return userName != null ? userName : "";
	}
}
