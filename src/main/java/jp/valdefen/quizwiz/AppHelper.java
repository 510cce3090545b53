/*
 * Static bridge to the Android activity: init stores the activity that nearly every method uses,
 * and setConfig supplies the Config that the screen-lock, ad and boot-time getters dereference, so
 * both must run first. Dialog methods wrap their work in runOnUiThread, so they can be called from
 * any thread. Two static flags limit the quit and invitation dialogs to one open copy each; every
 * button and back-key cancel clears them. Boolean values cross the bridge as the strings
 * "true"/"false" or as ints 1/0. Several methods cast the activity to StartActivity, so they only
 * work while it is that class.
 */
package jp.valdefen.quizwiz;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import jp.valdefen.adid.AdidHelper;

public class AppHelper {

	public static int soundResume;
	private static String version;
	public static Activity activity;
	private static Handler handler;
	/**
	 * Null until set; resetUrlSchemeString sets it to "" rather than null, so callers may see
	 * either.
	 */
	private static String urlSchemeString;
	public static boolean isBootBrowserNow;
	/**
	 * Set before the quit dialog is posted, so a second quit() call made before the dialog appears
	 * is ignored as well.
	 */
	public static boolean isQuitDialogOpened;

	/**
	 * Dereferenced without a null check by getScreenLockMode, setScreenLockMode, isAdsRemoved and
	 * getApplicationBootTime.
	 */
	private static Config config;
	private static boolean shopMode;

	private static boolean isShowingDialog;

	/**
	 * Both of these are filled lazily on the first getUsedMemorySize call and reused after that.
	 */
	private static ActivityManager activityManager;
    private static Context unityPlayerContext;

	/**
	 * If the package lookup fails, the version stays "" instead of null. The handler is bound to
	 * the main looper.
	 */
	public static void init(Activity activity) {
		AppHelper.activity = activity;

		version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Removes the "assets47" folder under the cache directory. An IOException from resolving the
	 * canonical path is only logged.
	 */
	public static void deleteOldCacheDirectory() {
        try {
        	String deleteFilePath = activity.getCacheDir().getCanonicalPath() + "/assets47";
            File oldCacheDir = new File(deleteFilePath);
            deleteDirectory(oldCacheDir);
        } catch (IOException error) {
            Log.e("OldCache", error.getMessage());
        }
	}

	/**
	 * Deletes depth-first. The results of File.delete are ignored, so a failed delete leaves files
	 * in place with no report.
	 */
	private static void deleteDirectory(File path) {
		if(path.exists()) {
			if(path.isFile()) {
				path.delete();
			} else if(path.isDirectory()) {
		    	File[] files = path.listFiles();
		        for (int i = 0; i < files.length; i ++) {
		            if (files[i].isDirectory()){
		            	deleteDirectory(files[i]);
		            } else if(files[i].isFile()) {
		            	files[i].delete();
		            }
		        }
		       // The directory goes last, after its children, because File.delete does not remove
		       // a directory that still has entries.
		       path.delete();
		    }
		}
    }

	public static void setShopMode(boolean isShopMode) {
		shopMode = isShopMode;
	}
	public static boolean getShopMode() {
		return shopMode;
	}

	public static void setConfig(Config config) {
		AppHelper.config = config;
	}

    public static void setUrlSchemeString(String scemeUrlString) {
    	urlSchemeString = scemeUrlString;
    }

    public static String getUrlSchemeString() {
    	return urlSchemeString;
    }

    public static void resetUrlSchemeString() {
    	urlSchemeString = "";
    }

	/**
	 * Confirms first. The positive button opens the store page for this app's own package, and
	 * cancel only logs.
	 */
	public static void goReview() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppHelper.activity, R.style.DialogTheme));
				alertDialog.setTitle(AppHelper.activity.getString(R.string.dialog_title_review));
				alertDialog.setMessage(AppHelper.activity.getString(R.string.dialog_message_review));
				alertDialog.setPositiveButton(AppHelper.activity.getString(R.string.dialog_button_review), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppHelper.activity.getPackageName()));
						AppHelper.activity.startActivity(i);
					}
				});
				alertDialog.setNegativeButton(AppHelper.activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(null, "Cancel");
					}
				});
				alertDialog.create().show();
			}
		});
	}

	/**
	 * Same dialog pattern as goReview. The target URL comes from a string resource.
	 */
	public static void goDeveloperSite() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppHelper.activity, R.style.DialogTheme));
				alertDialog.setTitle(AppHelper.activity.getString(R.string.dialog_title_site));
				alertDialog.setMessage(AppHelper.activity.getString(R.string.dialog_message_site));
				alertDialog.setPositiveButton(AppHelper.activity.getString(R.string.dialog_button_site), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.activity.getString(R.string.url_developer_site)));
						AppHelper.activity.startActivity(i);
					}
				});
				alertDialog.setNegativeButton(AppHelper.activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(null, "Cancel");
					}
				});
				alertDialog.create().show();
			}
		});
	}

	/**
	 * Unlike the dialog methods, this opens the developer site at once, with no confirmation and
	 * no runOnUiThread wrapper.
	 */
	public static void GoGooglePlayMyself() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url_developer_site)));
		activity.startActivity(i);
	}

	/**
	 * Same pattern, but the store page is for a fixed package id, not this app's.
	 */
	public static void goGooglePlayKTB() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppHelper.activity, R.style.DialogTheme));
				alertDialog.setTitle(AppHelper.activity.getString(R.string.dialog_title_KTB));
				alertDialog.setMessage(AppHelper.activity.getString(R.string.dialog_message_KTB));
				alertDialog.setPositiveButton(AppHelper.activity.getString(R.string.dialog_button_KTB), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.valdefen.ktbnews"));
						AppHelper.activity.startActivity(i);
					}
				});
				alertDialog.setNegativeButton(AppHelper.activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(null, "Cancel");
					}
				});
				alertDialog.create().show();
			}
		});
	}

	/**
	 * Returns the setting as the string "true" or "false", not as a boolean.
	 */
	public static String getScreenLockMode() {
        return (config.getScreenLockMode()) ? "true" : "false";
    }

    /**
     * Only the exact, case-sensitive string "true" locks. Anything else, such as "True", counts as
     * false. Locking releases the wake lock and unlocking acquires it.
     */
    public static void setScreenLockMode(String isLock) {
    	boolean isBoolValue = isLock.equals("true");
    	config.setScreenLockMode(isBoolValue);
    	StartActivity startActivity = (StartActivity)activity;
        if(isBoolValue) {
        	startActivity.ReleaseWakeLock();
        } else {
        	startActivity.AcquireWakeLock();
        }
    }

	public static int getSoundResume() {
		return soundResume;
	}

    /**
     * Returns 1 when the ad view is disabled in config and 0 otherwise.
     */
    public static int isAdsRemoved() {
        return (!config.getEnableAdView()) ? 1 : 0;
    }

    public static int isDailyPresentEnable() {
        return (HttpHelper.dailyPresentEnable) ? 1 : 0;
    }

    public static String getApplicationBootTime() {
    	return config.getLastBootTime(false);
    }

    /**
     * Parsed the same way as setScreenLockMode: only "true" shows the bar.
     */
    public static void setProgressBar(String value) {
    	boolean visibility = value.equals("true");
        ((StartActivity)activity).setProgressBar(visibility);
    }

    public static void showIncentiveInfo() {
        Log.i(null, "Incentive Dialog Request from Unity");
    }

	/**
	 * Every way out of the dialog clears the flag: quit, cancel and back-key cancel. Otherwise
	 * later calls would never show it again.
	 */
	public static void quit() {
		if(isQuitDialogOpened) {
			return;
		}
		isQuitDialogOpened = true;

		activity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppHelper.activity, R.style.DialogTheme));
				alertDialog.setTitle(AppHelper.activity.getString(R.string.dialog_title_quit_fullname));
				alertDialog.setMessage(AppHelper.activity.getString(R.string.dialog_message_quit));
				alertDialog.setPositiveButton(AppHelper.activity.getString(R.string.dialog_button_quit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isQuitDialogOpened = false;
						// The flag is cleared first. Killing the process ends it at once, without
						// finishing the activity.
						Process.killProcess(Process.myPid());
					}
				});
				alertDialog.setNegativeButton(AppHelper.activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(null, "Cancel");
						isQuitDialogOpened = false;
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Log.i(null, "Back key Cancel");
						isQuitDialogOpened = false;
					}
				});
				AlertDialog quitDialog = alertDialog.create();
				quitDialog.show();

			}
		});
	}

	public static void ShowInvitationCodeView(final String ShowText)
	{
		// Same guard as quit. Each of the three buttons and a back-key cancel clear it.
		if(isShowingDialog)
		{
			return;
		}
		isShowingDialog = true;

		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				// With no key listener the field shows the code but cannot be edited.
				EditText codeText = new EditText(activity);
				codeText.setText(ShowText);
				codeText.setKeyListener(null);

				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));
				builder.setTitle(R.string.invite_title);
				builder.setMessage(R.string.invite_description);
				builder.setView(codeText);

				builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						isShowingDialog = false;
					}
				});

				builder.setNeutralButton(R.string.dialog_button_copy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{

						// API 11 and later use the ClipData clipboard; older versions fall back to
						// the legacy text clipboard.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						    ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						    ClipData textCd = ClipData.newPlainText("InvitationCode", ShowText);
						    clip.setPrimaryClip(textCd);
						} else {
							android.text.ClipboardManager clip = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(ShowText);
						}
						isShowingDialog = false;

						Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT );
						toast.show();

						return;
					}
				});

				builder.setPositiveButton(R.string.invite_mail_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("plain/text");
						intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_mail_title));
						// The code is the only argument given to String.format for the body
						// template resource.
						intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.invite_mail_body), ShowText));
						activity.startActivity(Intent.createChooser(intent, "Mail"));
						isShowingDialog = false;
						return;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						isShowingDialog = false;
					}
				});

				AlertDialog dialog = builder.create();
				// Touching outside does not dismiss the dialog, so it closes only by a button or
				// the back key, and each of these clears isShowingDialog.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}

	/**
	 * Only sends ApplicationTerminate to the PlayerStatus object with an empty argument. Ending
	 * the process is left to ProcessKillCommit.
	 */
	public static void PrepareKillProcess() {
        final StartActivity startActivity = (StartActivity)activity;
    	startActivity.mUnityPlayer.UnitySendMessage("PlayerStatus", "ApplicationTerminate", "");
	}

	/**
	 * Finishes the activity, then kills the process.
	 */
	public static void ProcessKillCommit() {
		activity.finish();
		Process.killProcess(Process.myPid());
	}

	/**
	 * Assumes the application context is a ValdefenApplication; the cast fails otherwise.
	 */
	public static String GetInstallReferrerAtInstall() {
		ValdefenApplication app = (ValdefenApplication) activity.getApplicationContext();
		return app.getConfig().getReferrerAtInstalled();
	}

	@SuppressWarnings("deprecation")
	public static boolean CheckReferrerSendToAppBrowser() {

		// The stored referrer is an encoded query string. Only the key "c" matters, and a value
		// from 4000 to 4999 opens the browser. For example, "a=1&c=4123" opens it; "c=abc" decodes
		// to 0 and does not. A parameter with a malformed escape is skipped.
		String resultString = GetInstallReferrerAtInstall();

		Log.d("REFERRER - CHECKSTATE : ", resultString);

		// Each pair is split at "=". A part with no "=" gives a one-element array, handled below.
		String parray[] = resultString.split("&");
		for(String eParam : parray) {
			String eParamArray[] = eParam.split("=");
			try {
				String decodedKey = URLDecoder.decode(eParamArray[0], "UTF-8");
				if(! decodedKey.equals("c")) {
					continue;
				}
				int decodedValue = 0;
				// A bare "c" with no value keeps 0, so it never opens the browser.
				if(eParamArray.length > 1) {
					String stringValue = URLDecoder.decode(eParamArray[1], "UTF-8");
					try {
						decodedValue = Integer.valueOf(stringValue);
					} catch (NumberFormatException e1) {
						decodedValue = 0;
					}
				}
				if(4000 <= decodedValue && decodedValue <= 4999) {
					// Returns on the first matching "c" even when BootAffiliateBrowser returns
					// false because the referrer was already sent.
					return BootAffiliateBrowser();
				}
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {}
		}
		return false;
	}

	/**
	 * Works once per install: the ALREADY_REFERRER_SENT preference blocks any later call. If
	 * encoding fails, the referrer parameter is sent empty.
	 */
	public static boolean BootAffiliateBrowser() {
		boolean referredResult = false;
		Context halperContext = activity.getApplicationContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(halperContext);
		boolean alreadySent = prefs.getBoolean("ALREADY_REFERRER_SENT", false);
		if(! alreadySent) {
			String referrer = GetInstallReferrerAtInstall();
			String encodedUrl;
			try {
				encodedUrl = URLEncoder.encode(referrer, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				encodedUrl = "";
			}
			String uri = "http://referrer.example/ad/cnt_quiz.php?referrer=" + encodedUrl;
			if(uri != null) {
				// Committed synchronously before the browser starts, so a call made right after
				// this one returns false.
				prefs.edit().putBoolean("ALREADY_REFERRER_SENT", true).commit();

				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				activity.startActivityForResult(intent, StartActivity.AFFILIATE_BROWSER_REQUEST_CODE);

				referredResult = true;
			}
		}
		return referredResult;
	}

	public static void BootBrowserIntent(String uri) {
	  final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	  activity.startActivity(intent);
	}

	/**
	 * Returns 1 if a non-system app has exactly this package name, else 0. FLAG_SYSTEM is bit
	 * value 1, so the masked value differs from 1 only for non-system apps.
	 */
	public static int checkInstallPackage(String nameOfPackage) {
		int result = 0;
		PackageManager manager = activity.getPackageManager();
		List<ApplicationInfo> installedPackages = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : installedPackages) {
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
            	if(nameOfPackage.equals(applicationInfo.packageName)) {
                    result = 1;
                    break;
            	}
            }
        }
		return result;
	}
	/**
	 * Does nothing unless the current activity is a StartActivity; the same holds for
	 * cancelNotificationAlarm and sendAdidWithUid.
	 */
	public static void setNotificationAlarm(int ID, int limitTime, String title, String message, String currentTime) {
    	Activity attachedActivity = AppHelper.activity;
    	if(attachedActivity instanceof StartActivity) {
    		((StartActivity)attachedActivity).setNotificationAlarm(ID, limitTime, title, message, currentTime);
    	}
	}

	public static void cancelNotificationAlarm(int ID) {
    	Activity attachedActivity = AppHelper.activity;
    	if(attachedActivity instanceof StartActivity) {
    		((StartActivity)attachedActivity).cancelNotificationAlarm(ID);
    	}
	}

    public static void OpenLocationSetting() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }
    /**
     * Always returns 0.
     */
    public static int getPurchaseType() {
    	return 0;
    }

	public static void sendAdidWithUid(String previousUid, boolean isDebug) {
		Activity attachedActivity = AppHelper.activity;
	    if(attachedActivity instanceof StartActivity) {
	    	StartActivity activity = (StartActivity)attachedActivity;
	    	AdidHelper.sendAdidWithUid(activity.getApplication(), previousUid, (isDebug) ? AdidHelper.BuildMode.DEBUG : AdidHelper.BuildMode.RELEASE);
	    }
	}

	/**
	 * Takes its context from UnityPlayer.currentActivity rather than from the stored activity.
	 * Only this process's pid is queried, so the loop sums one entry: its total PSS in kilobytes.
	 */
	public static long getUsedMemorySize() {
	    long memSize = 0;
		if (unityPlayerContext == null) {
			unityPlayerContext =  UnityPlayer.currentActivity.getApplication().getApplicationContext();
		}

	    if (activityManager == null) {
	    	activityManager = (ActivityManager)unityPlayerContext.getSystemService(Context.ACTIVITY_SERVICE);
	    }

	    int pid[] =  new int[1];
	    pid[0] = android.os.Process.myPid();
	    Debug.MemoryInfo[] info = activityManager.getProcessMemoryInfo(pid);

	    for( Debug.MemoryInfo mi : info ){
	        memSize += mi.getTotalPss();
	    }

	    return memSize;
	}
}
