/*
 * Static helpers that Unity calls for the friend-invite screen and related links. They show
 * invite-code and message dialogs, send messages to the Menu_Friend Unity object, build an
 * encrypted per-device ID, and open store pages or URLs. init must be called first, because every
 * method uses the stored activity. getUniqueId tries telephony identifiers in turn, then falls
 * back to a UUID kept in default SharedPreferences. It then hashes the result and encrypts it
 * together with APP_ID.
 */
package jp.valdefen.quizwiz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import jp.valdefen.util.Crypto;

public class KumaApiHelper {
	public static final String TAG = "KumaApiHelper";

	/**
	 * アプリ固有のアプリID文字列
	 */
	public static final String APP_ID = "5";
	
	/** 招待コード関連セッティングKey群 */
	public static final String SETTING_KEY_INVITE_CODE = "KUMA_API_INVITE_CODE";
	public static final String SETTING_KEY_INVITE_ALREADY = "KUMA_API_INVITED_ALREADY";
	public static final String SETTING_KEY_INVITE_COUNT = "KUMA_API_INVITE_COUNT";
	public static final String SETTING_KEY_INVITE_LIMIT = "KUMA_API_INVITE_LIMIT";
	public static final String SETTING_KEY_INVITE_USED = "KUMA_API_INVITE_USED";

	public static final String UNITY_GAME_OBJECT = "Menu_Friend";
	public static final String UNITY_METHOD_INVITATION = "GetInvitationCode";
	
	public static final String URL_MAIN = "http://invite-api.example/";
	
	private static StartActivity activity;
	private static String mInviteCode;
	private static String mEndpointURL;

	//---------------------------------------------------------------------------------------
	public static void init(StartActivity _activity) {
		
		// The endpoint is always URL_MAIN; no other value is ever selected.
		mEndpointURL = URL_MAIN; // デバッグの概念はなし
		
		activity = _activity;
	}
	
	//--------------------------------------------------------------------------------------
	/**
	 * 招待コードが生成できたダイアログ表示	
	 * @param _InviteCode
	 */
	public static void ShowInviteCodeCreateDialog(final String _InviteCode) {
		
		// Dialog building is posted to the UI thread, so callers on other threads can use this
		// method.
		activity.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
			
				 final EditText et = new EditText(activity);
				 et.setText(_InviteCode);
				 // The code is still shown in the field and is also formatted into the mail body
				 // below.
				 et.setKeyListener(null); // 編集不能にする
			
				 AlertDialog.Builder b = 
					 new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme))
					  .setTitle(R.string.invite_title)
					  .setMessage(R.string.invite_description)
					  .setView(et)
					  .setNegativeButton(R.string.dialog_button_cancel, null)
				      .setPositiveButton(R.string.invite_mail_button, new DialogInterface.OnClickListener()
				        {
				          public void onClick(DialogInterface dialog, int which)
				          {
				          	// A send intent wrapped in a chooser lets the user pick any app that
				          	// handles it; invite_mail_body receives the code as its format
				          	// argument.
				          	Intent intent = new Intent(Intent.ACTION_SEND);
				          	intent.setType("plain/text");
				          	intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_mail_title));
				          	intent.putExtra(Intent.EXTRA_TEXT,String.format(activity.getString(R.string.invite_mail_body), _InviteCode));
				          	
				          	activity.startActivity( Intent.createChooser( intent, "Mail" ) );
				          	
				          }
				        });
				 b.create().show();
			 }
		});
	}
	
	
	/* <メッセージダイアログ表示> */
	public static void ShowMessageDialog(final String _Message, final String _DialogButton) {
		
		// Also posted to the UI thread; the button has no listener, so it only closes the dialog.
		activity.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {

				 AlertDialog.Builder b = 
					 new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme))
					  .setTitle(R.string.invite_title)
					  .setMessage(_Message)
				      .setPositiveButton(_DialogButton,null);
				      
				 b.create().show();
			 }
		});

	}
	
	/* <unity側メソッドコール> */
	public static void UnitySendMessage(String _method, String _msg) {
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, _method, _msg);
	}
	
	/*
	 * <DeviceUniqueID取得>
	 */
	public static String getUniqueId() {
		TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing telephony service returns an empty string immediately, skipping the UUID
		// fallback.
		if (manager == null) {
			return "";
		}
		
		// 端末ごとにIDが取得できるAPIがまちまちのため、可能なものは順次適用する。
		String id = null;
		// Each getter may return null, and without READ_PHONE_STATE they throw SecurityException.
		// The chain ends in the stored UUID, so id is never null past this point.
		try {
			id = manager.getDeviceId();
			if (id == null) id = manager.getSimSerialNumber();
			if (id == null) id = manager.getSubscriberId();
			if (id == null) id = manager.getLine1Number();
		} catch (SecurityException e) {
			Log.i(TAG, "READ_PHONE_STATE not granted: " + e.getMessage());
		}
		if (id == null) id = getDeviceIdFromUUID();
		
		String uniqueId = "";
		try {
			// An ID "X" becomes MD5 of "X" plus the fixed suffix, is prefixed with "5:", and is
			// then encrypted; any exception leaves the result as an empty string.
			uniqueId = Crypto.encrypt(APP_ID + ":" + Crypto.encryptMD5(id + ":SALT_PLACEHOLDER"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueId;
	}
	
	/**
	 * 端末固有IDが取得できない場合、UUIDで一時IDを発行し、SharedPreferenceにストアしておき、こちらを其の代わりとする。
	 */
	private static String getDeviceIdFromUUID () {
		// The UUID is generated once and stored under a fixed key, so later calls return the same
		// value.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		String key = "KUMA_API_DEVICE_ID_UUID";
		String value = prefs.getString(key, "");
		if (0 == value.length()) {
		
			String metaSeed = Crypto.getGuestSeed(); // シードを取得
			 // A random UUID followed by the seed from Crypto.getGuestSeed.
			 value = UUID.randomUUID().toString() + metaSeed;
			 // commit writes synchronously, so an immediate second call already finds the stored
			 // value.
			 prefs.edit().putString(key, value).commit();
		}
		return value;
	}

	/* <GooglePlayMyselfLINK> */
	public static void GoGooglePlayMyself() {
		// Opens this app's own store page, looked up by its package name.
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + activity.getPackageName()));
		activity.startActivity(intent);
	}
	
	/* <AmazonAppStoreMyselfLINK> */
	public static void GoAmazonAppStoreMyself() {
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("amzn://apps/android?p=" + activity.getPackageName()));
		activity.startActivity(intent);
	}
	
	/* <AUスマートパスLINK> */
		public static void GoAuSmartPassMyself() {
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://pass.auone.jp/app/detail?app_id=APP_ID_PLACEHOLDER&referer=4033"));
		activity.startActivity(intent);
	}
	
	/* <GooglePlayLINK> */
	public static void OpenGooglePlay(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}
	
	/* <URLLINK> */
	public static void OpenURL(String url) {
		// Any failure to parse or launch is caught and ignored, so the caller gets no feedback;
		// OpenGooglePlay has no such guard.
		try{
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
		catch (Exception e){
		}
	}


	class InviteCode {
		Boolean status;
		String message;
		String reward_key;
		
	}
	
	
	class InviteOwnerStatus {
		Boolean status;
		String message;
		int reward_count;
		int reward_limit;
		
	}
	
	
	class Reward {
		Boolean status;
		String message;
	}
}
