/*
 * Hosts a Unity player as the app's full-screen activity and connects it to Android services.
 * Lifecycle, focus, configuration and key events are forwarded to the embedded UnityPlayer, and
 * native results go back through UnitySendMessage to game objects such as ItemShop, SoundManager
 * and GooglePlayGameService. In-app purchases run as a chain of asynchronous callbacks guarded by
 * mBillingRunning: an inventory query, then either recovery of leftover purchases or a terms
 * dialog, then deposit preparation, the purchase flow, consumption and a deposit post, with every
 * exit calling finishBillingRunning. onCreate must run first because it builds the helpers,
 * receivers and system-service references the other methods use. Static wrappers expose Play Games
 * sign-in and achievements, and alarm methods schedule and cancel local notifications.
 */
package jp.valdefen.quizwiz;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.support.Loader;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.iab.IabBroadcastReceiver;
import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;

/**
 * Public methods such as inappbillingStart, restoreInventory, setNotificationAlarm and the static
 * Play Games wrappers have no caller in this class, so they are entry points for other code and
 * their names and signatures form that interface.
 */
public class StartActivity extends ValdefenActivity
{
    /**
     * Log Tag
     */
    private static final String TAG = "QuizStartActivity";

    //------------------------------------ 定数・変数

    // インナーチャレンジ
    public static final int REQUEST_SHOW_ITEM_LIST = 10;	// アイテム一覧に遷移

    // メニュー
    private enum EOptionsMenu {
        /**
         * QUIT is the only constant, so every loop over values() in the menu code handles exactly
         * one entry.
         */
        QUIT	// アプリの終了
    };

    private static final int MENU_ID_APP_END = 1;	// アプリ終了

    /**
     * Request code checked in onActivityResult; a RESULT_CANCELED result carrying this code ends
     * the process through AppHelper.ProcessKillCommit.
     */
    public static final int AFFILIATE_BROWSER_REQUEST_CODE = 556677;

    // オプションメニュー用
    private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID = new EnumMap<>(EOptionsMenu.class);
    /**
     * Icon resource for each menu entry, applied when onCreateOptionsMenu adds the item.
     */
    private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<>(EOptionsMenu.class);
    /**
     * onOptionsItemSelected uses this map both to recognise an item as one of this menu's entries
     * and to turn its ID back into the enum for the switch.
     */
    private static final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();

    // インストールチェック
    private boolean enableAdView = true;			// 広告表示可能か(ブラウザインストールお勧めUI)

    // ショップ状態
    private static boolean isAlreadyInitialized = false;	// すでに初期化済みか

    /**
     * Milliseconds. onKeyDown treats a repeated MENU key-down arriving more than this long after
     * the recorded one as a long press and consumes it.
     */
    private static final long LONG_PRESS_TIME = 200;	// 長押し判定時間

    public boolean isBootBrowserForAffiliate;	// アフィリエイトブラウザの起動フラグ

    /**
     * Stays null when the power service is unavailable; AcquireWakeLock and ReleaseWakeLock both
     * check for that before touching it.
     */
    private PowerManager.WakeLock mWakeLock;	// アプリのWakeLockを管理するオブジェクト
    /**
     * Written by the loop in onCreateOptionsMenu, so afterwards it holds the ID of the last entry
     * added; onPrepareOptionsMenu looks up only that one item.
     */
    private int menuID;							// OptionsMenuの表示で使う
    /**
     * Static so the static Play Games wrappers at the end can reach it. Each onCreate replaces it,
     * and until the first onCreate it is null, in which case the wrappers do nothing or return
     * false.
     */
    private static GooglePlayHelper googlePlayHelper = null;

    /**
     * ゲームデータ
     */
    private Config config;

    /**
     * OPTIONS_MENU_VALUE is the reverse of OPTIONS_MENU_ID, so menu IDs must be unique. Each ID is
     * also used as an index into the OptionsMenuLabels array.
     */
    static
    {
        // OPTIONS_MENU_IDの初期化
        OPTIONS_MENU_ID.put(EOptionsMenu.QUIT, 0);

        // OPTIONS_MENU_ICONの初期化
        OPTIONS_MENU_ICON.put(EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel);

        // OPTIONS_MENU_VALUEの初期化
        for (EOptionsMenu menu : EOptionsMenu.values())
            OPTIONS_MENU_VALUE.put(OPTIONS_MENU_ID.get(menu), menu);
    }

    /**
     * Created in onCreate and used unguarded by the lifecycle, focus, key and configuration
     * callbacks, which therefore assume onCreate has already run.
     */
    public UnityPlayer mUnityPlayer;

    /**
     * Queried in resumeUnitySound to tell whether the lock screen is still restricting input.
     */
    private KeyguardManager keyGuardMng;
    /**
     * Shared by setNotificationAlarm and cancelNotificationAlarm.
     */
    private AlarmManager mAlarmMng;

    /**
     * Registered once in initPromoCodeReceiver and unregistered in onDestroy only when non-null.
     */
    IabBroadcastReceiver mBroadcastReceiver;	// プロモーションコード監視用
    /**
     * Registered on each resume in resumeUnitySound and unregistered on each pause, so it is
     * registered only while the activity is resumed.
     */
    private BroadcastReceiver receiver;			// 画面ロック解除の監視用
    private TextView purchaseStatusText;


    /**
     * Builds everything the other callbacks rely on, in a fixed order: window features and flags
     * before setContentView, Config before AppHelper and HttpHelper receive it, the UnityPlayer
     * before its view is attached, and billing state before the billing helpers are created. A
     * failure while attaching the Unity view is logged and skipped, leaving isAlreadyInitialized
     * as it was, and the later steps still run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Loader.Start(this);

        // AsyncTask.execute()の呼び出しに失敗する問題対応
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Class.forName("android.os.AsyncTask");
            } catch (Throwable ignore) {
                // ignored
            }
        }

        // Window features must be requested before content is added, so this call has to stay
        // ahead of super.onCreate's content handling and setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().takeSurface(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        // RGBX_8888 is a 32-bit surface format with no alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        // Applied here, again on resume, on focus gain and whenever the listener below sees the
        // status bar return, because the system can clear these immersive flags at any time.
        setFullScreen();
        setContentView(R.layout.main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibily) {
                            // Only a cleared FULLSCREEN bit, for example after the user swipes the
                            // status bar in, triggers re-hiding; other visibility changes are
                            // ignored.
                            if ((visibily & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                // status bar is shown again
                                setFullScreen();
                            }
                        }
                    }
            );
        }

        // 事前処理
        config = new Config(this.getApplicationContext());

        // WakeLock管理の初期化
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        if(pm != null) {
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held; the class
            // name serves as the lock's tag.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
            // onStart と onResume の両方で取得するため、一度の解除で外れるよう参照カウントしない
            mWakeLock.setReferenceCounted(false);
        }

        // Helper系初期化
        AppHelper.init(this);
        // AppHelper receives the same Config instance created above, so settings read through
        // either one agree.
        AppHelper.setConfig(config);
        // A new helper replaces the static one on every creation, so the static wrappers always
        // act through the most recently created activity.
        googlePlayHelper = new GooglePlayHelper(this);
        KumaApiHelper.init(this);
        KumaInstallChecker.Init(this);
        NetworkHelper.init(this);

        //Unity
        mUnityPlayer = new UnityPlayer(this);

        try
        {
            // The boolean comes from Unity's own settings; the default true applies when the key
            // is absent, so the status bar is hidden unless Unity says otherwise.
            if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            FrameLayout mainFrameLayout = this.findViewById(R.id.UnityLayout);
            // The Unity view fills the UnityLayout frame from the layout set above, so
            // setContentView must come before this lookup.
            mainFrameLayout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            // Reached only when the view was attached without an exception; the flag is static, so
            // once true it stays true for later activity instances.
            isAlreadyInitialized = true;
        }
        catch(Exception ex)
        {
            Log.i(TAG, "onCreate");
            ex.printStackTrace();
        }

        // The running flag is reset before any billing call can start; initBilling then creates
        // mColoDepositHelper and mBillingHelper, which every billing listener dereferences without
        // a null check.
        initPurcahseInfo();
        initPromoCodeReceiver();
        initBilling();

        // Looked up and hidden at once, so whatever visibility the layout gives it does not
        // matter.
        purchaseStatusText = findViewById(R.id.text_purchase_status);
        purchaseStatusText.setVisibility(View.GONE);

        // Set up here so it is ready before onResume calls HttpHelper.runDailyPresentChecker.
        HttpHelper.init(this, config);

        // Restores game BGM after the device is unlocked. onPause sets soundResume to 1 and this
        // receiver clears it after sending the restore message, so the restore happens at most
        // once per pause.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ACTION_USER_PRESENT is registered for this receiver (in resumeUnitySound),
                // so other actions never reach it.
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    if (AppHelper.soundResume == 1) {
                        UnityPlayer.UnitySendMessage("SoundManager", "RestoreBgmFromNative", "");
                        AppHelper.soundResume = 0;
                    }
                }
            }
        };

        keyGuardMng = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

        // Google FCM プッシュ通知情報の処理
        ValdefenFCMHelper.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the FCM helper sets up its own channel, separate from the app
            // channel created further down.
            ValdefenFCMHelper.createNotificationChannel(this);
        }
        // 起動時に遷移反映する処理
        // (backgroundの場合、タップで遷移することができる)
        Bundle bd = getIntent().getExtras();
        // getExtras returns null when the launching intent carries no extras; the helper receives
        // whatever is there, including an FCM payload when the app was opened from a notification.
        ValdefenFCMHelper.saveFcmMessageIfAvailable(bd);

        // チーターアプリチェック
        CheatAppsChecker.init(this);

        // アラーム設定クラス
        mAlarmMng = (AlarmManager)getSystemService(ALARM_SERVICE);

        // 通知チャンネル
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelID = getString(R.string.notification_channel_id);
            String channelName = "お知らせ";
            // Creating a channel that already exists does not reset it, so repeated launches keep
            // any importance the user changed; the ID must match the one notifications are posted
            // with.
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // AppLovin
        Context appContext = getApplicationContext();
        // The creative debugger is turned off and MAX is set as mediation provider before
        // initializeSdk is called.
        AppLovinSdk.getInstance(appContext).getSettings().setCreativeDebuggerEnabled(false);
        AppLovinSdk.getInstance(appContext).setMediationProvider(AppLovinMediationProvider.MAX);
        // The initialization callback body is empty, so no ad loading starts from this class once
        // the SDK is ready.
        AppLovinSdk.initializeSdk(appContext, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                // AppLovin SDK is initialized, start loading ads here.
            }
        });
    }

    // パミッション許可後の処理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // QuizSettingDialog用
        if (requestCode == PermissionCheckerForUnity.REQUEST_PERMISSION)
        {
            // Two request codes are handled differently: REQUEST_PERMISSION only re-asks or guides
            // the user and reports nothing, while REQUEST_PERMISSION_UNITY reports "true" or
            // "false" to Unity in every branch.
            if (PermissionCheckerForUnity.checkResponsePermissions(grantResults))
            {
                return; // 許可されているのでなにもしない
            }

            // 拒否された
            Log.d(TAG, "onRequestPermissionsResult:DENIED");

            // 許可を取るために拒否済理由を表示
            if (PermissionCheckerForUnity.checkRationalePermissions())
            {
                // 再度要求する
                String[] permissionList = PermissionCheckerForUnity.getNeedPermissionsList();
                // A true rationale check means the system will still show the prompt, so the same
                // list is requested with the same code and the answer comes back into this method.
                requestPermissions(permissionList, PermissionCheckerForUnity.REQUEST_PERMISSION);
            }
            else
            {
                // 完全拒否されていて設定から許可する説明を表示
                Log.d(TAG, "[show app settings guide]");

                // Otherwise the system will no longer prompt, so a dialog explains the situation
                // and its OK button opens the app's settings page through openSettings.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));

                builder.setTitle(PermissionCheckerForUnity.PERMISSION_TITLE);
                builder.setMessage(PermissionCheckerForUnity.PERMISSION_DESCRIPTION);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        openSettings();
                    }
                });

                // ダイアログボックスを表示
                builder.create().show();
            }
        }
        // 以下Unity利用場合
        else if (requestCode == PermissionCheckerForUnity.REQUEST_PERMISSION_UNITY)
        {
            if (PermissionCheckerForUnity.checkResponsePermissions(grantResults))
            {
                // 許可されている
                Log.d(TAG, "onRequestPermissionsResult:GRANTED");
                // Unity receives the string "true", not a boolean.
                PermissionCheckerForUnity.CallbackPermissionForUnity("true");
            }
            else
            {
                // 拒否された
                Log.d(TAG, "onRequestPermissionsResult:DENIED");
                // 完全拒否されていて設定から許可する説明を表示
                if (!PermissionCheckerForUnity.checkRationalePermissions())
                {
                    // The settings guide is shown only when the system will not prompt again; a
                    // denial that can still be re-asked just reports false.
                    Log.d(TAG, "[show app settings guide]");

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));

                    builder.setTitle(PermissionCheckerForUnity.PERMISSION_TITLE);
                    builder.setMessage(PermissionCheckerForUnity.PERMISSION_DESCRIPTION);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openSettings();
                        }
                    });

                    // ダイアログボックスを表示
                    builder.create().show();
                }

                // Sent on every denial, right after the guide dialog is shown and without waiting
                // for the user's choice in it.
                PermissionCheckerForUnity.CallbackPermissionForUnity("false");
            }
        }
    }

    // アプリ設定画面へ
    private void openSettings()
    {
        //アプリ情報画面に遷移する
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI built from this app's package name makes
        // ACTION_APPLICATION_DETAILS_SETTINGS open this app's info screen.
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(intent);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would keep returning the intent that first
        // created the activity instead of this newer one.
        setIntent(intent);
    }

    /**
     * Called from onResume. When the keyguard is not restricting input the flag is cleared here,
     * so the receiver will not act on it; while the device is still locked the flag stays 1 for
     * the USER_PRESENT receiver registered below.
     */
    private void resumeUnitySound() {
        if (!keyGuardMng.inKeyguardRestrictedInputMode()) {
            if (AppHelper.soundResume == 1) {
                AppHelper.soundResume = 0;
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered on every resume; onPause unregisters it, keeping registration and
        // unregistration paired one to one.
        registerReceiver(receiver, filter);
    }

    // ====================================
    // Activityライフサイクル
    // ====================================

    // アプリ終了時
    @Override
    protected void onDestroy()
    {
        // プロモーションコード監視用開放
        if ( mBroadcastReceiver != null ) {
            // The promo receiver is registered once in onCreate, so it is released here rather
            // than in onPause.
            unregisterReceiver(mBroadcastReceiver);
        }

        // WakeLockを解除する
        ReleaseWakeLock();

        // Disposes and nulls mBillingHelper and drops mColoDepositHelper, after which billing
        // methods cannot be used.
        disposeBilling();

        super.onDestroy();
    }

    // アプリ再起動時
    @Override
    protected void onResume()
    {
        // Unity is resumed in both onStart and onResume and paused in both onPause and onStop, so
        // each pair of transitions reaches the player.
        super.onResume();
        setFullScreen();

        // The daily present check runs on every resume, not only at launch.
        HttpHelper.runDailyPresentChecker();

        try
        {
            // Wrapped so an exception from Unity is logged instead of stopping the sound and
            // wake-lock steps below.
            mUnityPlayer.resume();
        }
        catch(Exception ex)
        {
            Log.i(TAG, "onCreate");
            ex.printStackTrace();
        }

        // BGM
        resumeUnitySound();

        // 起動時にWakeLockする
        AcquireWakeLock();
    }

    // アプリ一時停止時
    @Override
    protected void onPause()
    {
        // Pairs with the registerReceiver in resumeUnitySound; unregistering a receiver that is
        // not registered throws IllegalArgumentException, so both calls must stay in onResume and
        // onPause.
        unregisterReceiver(receiver);

        // BGMを一時停止
        AppHelper.soundResume = 1;
        // Together with soundResume = 1 above, this pauses BGM and marks it for restoration by the
        // USER_PRESENT receiver after the device is unlocked.
        UnityPlayer.UnitySendMessage("SoundManager", "PauseBgmFromNative", "false");

        // 非起動時にWakeLockを解除する
        ReleaseWakeLock();

        // Unity is paused after the native side has sent its pause message and released the wake
        // lock.
        mUnityPlayer.pause();
        super.onPause();
    }

    // アプリ開始時
    @Override
    protected void onStart()
    {
        super.onStart();
        try
        {
            // A Unity exception here is logged and onStart continues to take the wake lock.
            mUnityPlayer.resume();
        }
        catch(Exception ex)
        {
            Log.i(TAG, "onStart");
            ex.printStackTrace();
        }

        // 起動時にWakeLockする
        AcquireWakeLock();

        Math.random();
    }

    // アプリ停止時
    @Override
    protected void onStop()
    {
        // 非起動時にWakeLockを解除する
        ReleaseWakeLock();

        // The wake lock was released just before; releasing it again after onPause does nothing
        // because ReleaseWakeLock checks isHeld.
        mUnityPlayer.pause();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback only fires for configuration changes the activity handles itself without
        // being recreated, so Unity must be told about them directly.
        mUnityPlayer.configurationChanged(newConfig);

    }

    /**
     * プロモーションコード実装のためのコード.
     */
    private void initPromoCodeReceiver() {
        Log.e("PromoCode", "Called initPromoCodeReceiver");

        Intent updatedIntent = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // setPackage restricts delivery of this broadcast to components of this app.
        updatedIntent.setPackage(getPackageName());
        sendBroadcast(updatedIntent);

        // create the broadcast receiver
        mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
            @Override
            public void receivedBroadcast() {
                Log.e( "PromoCode", "Receive API Code !!!!");
            }
        });

        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        // Listens for the same action sent above; unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, filter);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is re-applied only when focus returns, since dialogs or the notification
        // shade can reset it; Unity is told about both gains and losses.
        if (hasFocus)
        {
            setFullScreen();
        }
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent (KeyEvent event)
    {
        // Only ACTION_MULTIPLE events, which carry repeated or composed key input, go straight to
        // Unity; every other event follows normal dispatch into onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);

        return super.dispatchKeyEvent(event);
    }


    /**
     * Time in milliseconds of the last accepted MENU key-down, 0 when no press is in progress;
     * onKeyUp clears it.
     */
    private static long timer = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back presses go to Unity, and its return value decides whether the event is
            // consumed.
            return mUnityPlayer.onKeyDown(keyCode, event);
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            // Unityでは難しいためAndroidで処理
            if (timer == 0)
            {
                // The first key-down of a press records the time and returns false, so default
                // handling goes on to show the options menu.
                timer = System.currentTimeMillis();
                return false;
            }
            else if (System.currentTimeMillis() - timer > LONG_PRESS_TIME)	// 一定時間押しっぱなら
            {
                // For example, with a key-down recorded at t=1000, a repeat at t=1250 is 250 ms
                // later, above 200, and is consumed; a repeat at t=1100 is only 100 ms later and
                // moves the stored time to 1100.
                return true;	// ロングタップは無視する
            }
            else
            {
                timer = System.currentTimeMillis();
                return false;	// ここでメニュー表示
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Releasing MENU resets the timer so the next press starts fresh.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            timer = 0;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return mUnityPlayer.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Labels are indexed by menu ID, so the array needs an entry at every ID in
        // OPTIONS_MENU_ID, index 0 for QUIT.
        String[] menuArray = getResources().getStringArray(R.array.OptionsMenuLabels);

        // OPTIONS_MENU_IDに登録されているmenuに応じてMenuイベントを生成していく
        for (EOptionsMenu value : EOptionsMenu.values())
        {
            menuID = OPTIONS_MENU_ID.get(value);
            menu.add(Menu.NONE, menuID, Menu.NONE, menuArray[menuID]).setIcon(OPTIONS_MENU_ICON.get(value));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // With a single entry, menuID is QUIT's ID 0, and this item is retitled every time the
        // menu opens.
        MenuItem item = menu.findItem(menuID);

        // In shop mode the item reads as purchase history, and selecting it then does nothing,
        // because the QUIT branch in onOptionsItemSelected skips shop mode.
        if(AppHelper.getShopMode())
            item.setTitle(getString(R.string.menu_purchased_history));
        else
            item.setTitle(getString(R.string.menu_quit_app));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Only IDs in the reverse map are handled and consumed by returning true; any other item
        // is passed to the superclass.
        if (OPTIONS_MENU_VALUE.containsKey(id))
        {
            switch(OPTIONS_MENU_VALUE.get(id))
            {
                case QUIT:

                    // ショップモード中は何もしない
                    if(!AppHelper.getShopMode())
                    {
                        // Outside shop mode, selecting QUIT asks AppHelper to prepare ending the
                        // process.
                        AppHelper.PrepareKillProcess();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ====================================
    // WakeLock関連
    // ====================================

    /** WakeLockを取得する */
    public void AcquireWakeLock()
    {
        // 設定で切られていたら何もしない
        if(config.getScreenLockMode())
            return;

        // A true screen-lock mode from Config means no lock is taken and the normal screen timeout
        // applies. Acquire is called from both onStart and onResume, but the lock is not reference
        // counted, so the second call adds nothing and a single release frees it.
        if(null != mWakeLock)
            mWakeLock.acquire();
    }

    /** WakeLockを解除する
     * @return 成功可否が返って来る(上手く取得できていなかった場合は失敗扱いになる)
     */
    public boolean ReleaseWakeLock()
    {
        // isHeld is checked because releasing an unheld wake lock throws; false is returned when
        // there is no lock or it is already released, as on the second call of an onPause/onStop
        // pair.
        if(null != mWakeLock && mWakeLock.isHeld())
        {
            mWakeLock.release();
            return true;
        }
        return false;
    }

    // ====================================
    // プログレスバー関連の実装
    // ====================================

    // ハンドラーオブジェクト
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * プログレスバーの表示を変更する
     * @param visible プログレスバーを表示するかどうか
     */
    public void setProgressBar(final boolean visible)
    {
        // Posted to the main looper so callers on any thread can toggle the views; the change
        // happens later, not before this method returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Views are looked up on each run and skipped when the current layout lacks them.
                TextView progressText = findViewById(R.id.textView1);
                ProgressBar progressBar = findViewById(R.id.progressBar1);

                if (progressText != null)
                {
                    if (visible)
                        progressText.setVisibility(View.VISIBLE);
                    else
                        progressText.setVisibility(View.GONE);
                }

                if (progressBar != null)
                {
                    if (visible)
                        progressBar.setVisibility(View.VISIBLE);
                    else
                        progressBar.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * メーラーを起動する
     * @param address 送信先メールアドレス
     * @param subject 件名
     * @param text 本文
     * @param chooser ダイアログのタイトル
     */
    public void sendMail(String[] address, String subject, String text, String chooser)
    {
        // ACTION_SEND is wrapped in a chooser so the user picks the app; EXTRA_EMAIL takes an
        // array of recipients.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, address);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // メーラー起動
        startActivity(Intent.createChooser(intent,chooser));
    }


    /**
     * 課金処理関連メンバ変数
     */
    private boolean mBillingRunning = false;		// アプリの課金処理状態変数
    /**
     * Play billing helper: null before initBilling and again after disposeBilling.
     */
    private IabHelper mBillingHelper = null;		// 課金ヘルパークラス
    /**
     * Deposit helper that keeps undeposited purchases and prepares and posts deposits
     * asynchronously.
     */
    private ValdefenDepositHelper mColoDepositHelper = null;	// 課金ヘルパークラス

    /**
     * Counts failed consumes in the current run. Reset at the start of each run and on success;
     * with the limit of 3, a first failure makes it 1 and retries, a second makes it 2 and
     * retries, and a third reaches 3 and shows an error, giving three attempts in total.
     */
    private int consumptionRetry = 0;
    /**
     * Counts failed deposit posts the same way, so a purchase is posted at most three times in a
     * row before the error dialog.
     */
    private int depositRetry = 0;
    private static int IABV3_API_RETRY_LIMIT = 3;

    /**
     * Unconsumed purchases from the latest inventory query; consumed and then cleared when a
     * recovery dialog's execute button is pressed.
     */
    ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();
    /**
     * Undeposited purchases from the deposit helper that passed the payload check; posted and
     * cleared by showDepositDialog's execute button.
     */
    ArrayList<Purchase> mUndepositedPurcahseList = new ArrayList<Purchase>();
    /**
     * Spinner shown by restoreInventory; finishBillingRunning dismisses it.
     */
    ProgressDialog mProgressDialog = null;

    /**
     * First step of inappbillingStart. It picks one path in priority order: undeposited purchases
     * first (recovery dialog that posts them), then unconsumed purchases (recovery dialog that
     * consumes them), and only when neither exists the terms dialog that starts a new purchase. A
     * failed query ends the run at once.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.e(TAG, "[IABV3] onQueryInventoryFinished problem : " + result);
                finishBillingRunning();
                return;
            }

            boolean isConsume = false;
            // Cleared on each query so only this inventory's purchases are consumed.
            mPurchaseList.clear();

            // 1 Check unconsumed item finish current consume execute, recovery application killed status.
            List<Purchase> listPurchase = inventory.getAllPurchases();
            if (null != listPurchase && listPurchase.size() > 0) {
                // SKUs containing the point tag string are skipped, so this path never consumes
                // them; restoreInventory's listener has no such skip.
                String pointItemSuffix = StartActivity.this.getResources().getString(R.string.point_tag);
                for (Purchase purchase : listPurchase) {
                    //Point Item is Skip.
                    if (purchase.getSku().indexOf(pointItemSuffix) != -1) {
                        Log.e(TAG, "Skip Point Item");
                        continue;
                    }
                    // Is verify developer payload?
                    if (verifyDeveloperPayload(purchase)) {
                        // Only purchases with a non-empty developer payload are collected, since
                        // verifyDeveloperPayload rejects the rest.
                        isConsume = true;
                        mPurchaseList.add(purchase);
                    }
                }
            }

            // 2 Chekc deposit failed item, exec request deposit. ( Send finished request. )
            // Received failed request, execute again.
            mUndepositedPurcahseList.clear();
            // A null or empty result both mean there is nothing to deposit.
            ArrayList<Purchase> purchaseHistory = mColoDepositHelper.getUndepositedPurchase();

            if (null != purchaseHistory && purchaseHistory.size() > 0) {
                for (Purchase purchase : purchaseHistory) {
                    if (verifyDeveloperPayload(purchase)) {
                        mUndepositedPurcahseList.add(purchase);
                    }
                }
            }

            // deposit
            if (mUndepositedPurcahseList.size() > 0) {
                // The dialog names only the first purchase, while its execute button posts every
                // purchase in the list.
                String sku = mUndepositedPurcahseList.get(0).getSku();
                String title = AppConsts.getProductNameById(sku, StartActivity.this);
                showDepositDialog(title);

            }
            // consume
            else if (isConsume) {
                // The title comes from the inventory's SKU details for the first unconsumed
                // purchase; every listed purchase is consumed on confirm.
                String title = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
                showConsumeDialog(title);
            }
            // nothing failed item, start payment flow
            else {
                // into payment flow with information acquisition result.
                UnityPlayer.UnitySendMessage("ItemShop", "buyItemStart", "START");
                // The product name shown here and the product ID used on continue are both read
                // from InAppBillingHelper.
                String strMessage = String.format(getString(R.string.dialog_message_terms_conditions), InAppBillingHelper.productName);

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(StartActivity.this, R.style.DialogTheme));
                builder.setTitle(R.string.dialog_title_terms_conditions);
                builder.setMessage(strMessage);
                // Each way out of this dialog other than continue sends Unity its own error code
                // and ends the run, so mBillingRunning never stays set after a dismissal.
                builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 購入エラー
                        UnityPlayer.UnitySendMessage("ItemShop", "buyItemError", "USER_CANCEL");
                        finishBillingRunning();
                    }
                });
                builder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening the terms page also abandons the purchase; the user has to start
                        // it again.
                        Uri uri = Uri.parse(getString(R.string.url_terms));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                        UnityPlayer.UnitySendMessage("ItemShop", "buyItemError", "CHECK_CONTRACT");
                        finishBillingRunning();
                    }
                });

                builder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue first prepares a deposit; the purchase flow is launched only
                        // from mDepositPrepareListener once that preparation succeeds.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mColoDepositHelper.prepareDepositAsync(InAppBillingHelper.getProductId(), mDepositPrepareListener);
                            }
                        });
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back-key dismissal is reported as TAP_BACK_KEY.
                        UnityPlayer.UnitySendMessage("ItemShop", "buyItemError", "TAP_BACK_KEY");
                        finishBillingRunning();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    /**
     * コンシューム完了時のデリゲート
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // On success the purchase is recorded as undeposited before the deposit is posted, so
            // if the post never completes, getUndepositedPurchase can return it in a later
            // inventory check.
            if (result.isSuccess()) {
                consumptionRetry = 0;

                final Purchase p = purchase;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mColoDepositHelper.addUndepositedPurchase(p);
                        mColoDepositHelper.postDepositAsync(p, mDepositPostListener);
                    }
                });
            } else {
                Log.e(TAG, "[IABV3] Consumption failed. consume item " + result);

                // レスポンスコード 8 (アイテム未所持) は購入反映待ちとしてエラー表示する
                if (result.getResponse() == BillingResponseCode.ITEM_NOT_OWNED) {
                    // ITEM_NOT_OWNED is treated as a purchase not yet reflected: a delay message
                    // is shown and no retry is made.
                    showSimpleDialog( R.string.network_error, R.string.network_purchase_delay, R.string.ok );
                    finishBillingRunning();
                } else {
                    consumptionRetry++;
                    // A null purchase cannot be retried, so it ends the run on the first failure.
                    if (consumptionRetry >= IABV3_API_RETRY_LIMIT || purchase == null) {
                        showSimpleDialog( R.string.network_error, R.string.network_error_occurred, R.string.ok );
                        finishBillingRunning();
                    } else {
                        Log.e(TAG, "[IABV3] Consumption finished. retry " + purchase + "  retry=" + consumptionRetry);
                        final Purchase p = purchase;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The retry reuses this same listener, so its result comes back
                                // here with the updated count.
                                mBillingHelper.consumeAsync(p, mConsumeFinishedListener);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * 購入完了時のデリゲート
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

            // Called after launchPurchaseFlow. A failed purchase or one without a payload ends the
            // run; anything else moves on to consumption, which leads to the deposit post.
            if (result.isFailure()) {
                // 購入エラー
                showSimpleDialog( R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok );
                UnityPlayer.UnitySendMessage("ItemShop", "buyItemError", "IAB_PURCHASE_ERROR");
                finishBillingRunning();
                return;
            }
            // Is verify developer payload?
            else if (!verifyDeveloperPayload(purchase)) {
                // 購入エラー
                showSimpleDialog( R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok );
                UnityPlayer.UnitySendMessage("ItemShop", "buyItemError", "INVALIDE_ITEM");
                finishBillingRunning();
                return;
            }
            // 消費処理
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            });
        }
    };

    /**
     * 入金準備完了時のデリゲート
     */
    ValdefenDepositHelper.PrepareDepositFinishedListener mDepositPrepareListener = new ValdefenDepositHelper.PrepareDepositFinishedListener() {
        @Override
        public void onPrepareDepositFinished(ValdefenDepositHelper.PrepareResult result) {
            // The payload from deposit preparation is passed to launchPurchaseFlow, so purchases
            // made through this flow carry a developer payload that verifyDeveloperPayload
            // accepts. 10001 is the request code whose result onActivityResult hands to
            // handleActivityResult.
            if (result.getSuccess()) {
                // pre-deposit finished.
                mBillingHelper.launchPurchaseFlow(StartActivity.this, result.getItemId(), IabHelper.ITEM_TYPE_INAPP, 10001, mPurchaseFinishedListener, result.getPayload());
            } else {
                // The error title and message shown come from the preparation result itself.
                Log.e(TAG, "[IABV3] Prepare deposit failed. Show Error.");
                // show deposit error message.
                showSimpleDialog( result.getErrorTitle(), result.getErrorMessage(), R.string.ok );
                // finish purchase
                UnityPlayer.UnitySendMessage("ItemShop", "buyItemError", "PREPARE_DEPOSIT_ERROR");
                finishBillingRunning();
            }
        }
    };

    /**
     * 入金完了時のデリゲート
     */
    ValdefenDepositHelper.PostDepositFinishedListener mDepositPostListener = new ValdefenDepositHelper.PostDepositFinishedListener() {
        @Override
        public void onPostDepositFinished(ValdefenDepositHelper.PostDepositResult result) {

            // Three outcomes: success with a valid status reports the item to Unity and shows a
            // toast and a dialog; success marked already cancelled shows only a toast; anything
            // else retries the same purchase up to the limit.
            if (result.getSuccess() && result.isValidStatusCode()) {
                depositRetry = 0;
                String message = null;
                // Falls back to a generic message when no short name exists for the purchased SKU.
                String itemAbbreviationName = AppConsts.getProductNameById(result.getPurchasedSku(), StartActivity.this);
                if (itemAbbreviationName != null) {
                    message = String.format(getString(R.string.notification_purchase_item), itemAbbreviationName);
                } else {
                    message = getString(R.string.notification_purchase_item_default);
                }
                Toast.makeText(StartActivity.this, message, Toast.LENGTH_LONG).show();

                // Unity receives the product ID held by InAppBillingHelper, not the SKU from this
                // result.
                UnityPlayer.UnitySendMessage("ItemShop", "buyItem", InAppBillingHelper.getProductId());

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(StartActivity.this, R.style.DialogTheme));
                builder.setTitle(R.string.notification_purchase_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();

                // When several deposits are posted together from showDepositDialog, each result
                // arrives here and each ends by calling finishBillingRunning.
                finishBillingRunning();
            } else if (result.getSuccess() && result.isAlreadyCancelled()) {

                String message = getString(R.string.notification_purchase_already_cancelled);
                Toast.makeText(StartActivity.this, message, Toast.LENGTH_LONG).show();

                finishBillingRunning();
            } else {
                depositRetry++;
                Log.e(TAG, "[IABV3] Post deposit failed. retrying... : " + depositRetry);
                // A result without a purchase cannot be posted again, so it ends the run
                // immediately.
                if (depositRetry >= IABV3_API_RETRY_LIMIT || result.getPurchase() == null) {
                    showSimpleDialog( R.string.network_error, R.string.network_error_occurred, R.string.dialog_button_ok );
                    finishBillingRunning();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The retry posts the purchase carried by the failed result back
                            // through this same listener.
                            mColoDepositHelper.postDepositAsync(result.getPurchase(), mDepositPostListener);
                        }
                    });
                }
            }
        }
    };


    // 他ストア用の空実装
    public void amazonPurchaseStart( String id )
    {

    }

    public void amazonRestoreStart( boolean b )
    {
    }

    public void auPurchaseStart( String id )
    {

    }

    public void auRestoreStart( boolean b )
    {
    }

    /**
     * 課金処理状態を初期化する
     */
    private void initPurcahseInfo()
    {
        // Called from onCreate so no run is considered active after the activity is created.
        mBillingRunning = false;
    }

    /**
     * 課金処理ヘルパーを初期化する
     */
    private void initBilling()
    {
        // Both helpers are created here, before startSetup begins, because every billing listener
        // uses them without null checks.
        mColoDepositHelper = new ValdefenDepositHelper(this);
        // 課金ヘルパー初期化
        mBillingHelper = new IabHelper(this, AppConsts.getAppLicenseKey());
        mBillingHelper.enableDebugLogging(false);

        // InAppBillingHelper gets the same IabHelper instance used in this class.
        InAppBillingHelper.init(mBillingHelper, this);

        consumptionRetry = 0;
        depositRetry = 0;

        // Is google play service available?
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup is only logged; no flag is set, and later calls still go through
                // the helper.
                if (!result.isSuccess()) {
                    Log.e(TAG, "[IABV3] initBilling problem : " + result);
                }
            }
        });
    }

    /**
     * 課金処理ヘルパーを破棄する
     */
    private void disposeBilling()
    {
        // 課金ヘルパーを破棄
        if (mBillingHelper != null) {
            // dispose is called before the reference is dropped.
            mBillingHelper.dispose();
            mBillingHelper = null;
        }
        if (mColoDepositHelper != null) {
            mColoDepositHelper = null;
        }
    }

    /**
     * アイテム課金を開始する
     */
    public void inappbillingStart( String sku )
    {
        // 1 Check running billing, return if not nil
        if (mBillingRunning) {
            return;
        }
        // mBillingRunning is the guard shared with restoreInventory: a call while a run is active
        // returns without doing anything, and only finishBillingRunning clears it.
        mBillingRunning = true;
        // Both retry counters restart for each run.
        consumptionRetry = 0;
        depositRetry = 0;

        // 2 Check Purchase or Recovery and payment start
        checkInventory();
    }

    /**
     * Runs the same recovery as the purchase path without offering a new purchase, and without
     * skipping point items. With isShowProgresDialog true it shows a spinner first and reports a
     * failed query or an empty result in dialogs; with false those outcomes end the run silently.
     */
    public void restoreInventory( boolean isShowProgresDialog ) {
        // 1 Check running billing, return if not nil
        if (mBillingRunning) {
            return;
        }
        mBillingRunning = true;
        consumptionRetry = 0;
        depositRetry = 0;

        IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    // The caller's flag decides whether a failed query is shown to the user.
                    if (isShowProgresDialog) {
                        showSimpleDialog(R.string.payment_check_inventory_error_title
                                , R.string.payment_check_inventory_error_message
                                , R.string.dialog_button_ok);
                    }
                    finishBillingRunning();
                    return;

                }

                boolean isConsume = false;
                mPurchaseList.clear();

                // 1 Check unconsumed item finish current consume execute, recovery application killed status.
                List<Purchase> listPurchase = inventory.getAllPurchases();
                if (null != listPurchase && listPurchase.size() > 0) {
                    for (Purchase purchase : listPurchase) {

                        // Is verify developer payload?
                        if (verifyDeveloperPayload(purchase)) {
                            isConsume = true;
                            mPurchaseList.add(purchase);
                        }
                    }
                }

                // 2 Chekc deposit failed item, exec request deposit. ( Send finished request. )
                // Received failed request, execute again.
                mUndepositedPurcahseList.clear();
                ArrayList<Purchase> purchaseHistory = mColoDepositHelper.getUndepositedPurchase();

                if (null != purchaseHistory && purchaseHistory.size() > 0) {
                    for (Purchase purchase : purchaseHistory) {
                        if (verifyDeveloperPayload(purchase)) {
                            mUndepositedPurcahseList.add(purchase);
                        }
                    }
                }

                // deposit
                if (mUndepositedPurcahseList.size() > 0) {
                    String sku = mUndepositedPurcahseList.get(0).getSku();
                    String title = AppConsts.getProductNameById(sku, StartActivity.this);
                    showDepositDialog(title);

                }
                // consume
                else if (isConsume) {
                    String title = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
                    showConsumeDialog(title);
                }
                // nothing failed item
                else {
                    // Reached when there is nothing to deposit or consume; with the flag set, the
                    // user is told no purchased item was found.
                    if (isShowProgresDialog) {
                        showSimpleDialog(R.string.payment_no_purchased_item_title
                                , R.string.payment_no_purchased_item_message
                                , R.string.dialog_button_ok);
                    }
                    finishBillingRunning();
                }
            }
        };

        if (isShowProgresDialog) {
            // The spinner has to be created on the main thread, so it is shown and the query
            // started from the same posted Runnable, spinner first.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog2(0, R.string.payment_checking_inventory);
                    mBillingHelper.queryInventoryAsync(gotInventoryListener);
                }
            });
        } else {
            mBillingHelper.queryInventoryAsync(gotInventoryListener);
        }
    }

    /**
     * Dismisses any existing spinner before creating the new one, so spinners never stack. A zero
     * ID skips that text, so (0, payment_checking_inventory) shows a message with no title. The
     * spinner cannot be cancelled by the user, so only dismissProgressDialog2 closes it.
     */
    public void showProgressDialog2(int titleId, int messageId) {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        if (titleId != 0) {
            mProgressDialog.setTitle(titleId);
        }
        if (messageId != 0) {
            mProgressDialog.setMessage(getString(messageId));
        }
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Returns false when no spinner is shown; otherwise dismisses it and clears the reference, so
     * a second call returns false.
     */
    public boolean dismissProgressDialog2() {
        if (null == mProgressDialog) {
            return false;
        }

        mProgressDialog.dismiss();
        mProgressDialog = null;
        return true;
    }

    /**
     * Recovery dialog for undeposited purchases. Close, terms and back all end the run; execute
     * posts every purchase in mUndepositedPurcahseList and leaves ending the run to
     * mDepositPostListener.
     */
    public void showDepositDialog( String title ) {
        String message = String.format( getString( R.string.dialog_message_terms_recovery ), title );

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(StartActivity.this, R.style.DialogTheme));
        builder.setTitle(R.string.dialog_title_terms_recovery);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishBillingRunning();
            }
        });
        builder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse( getString( R.string.url_terms ) );
                Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                startActivity( intent );
                finishBillingRunning();
            }
        });
        builder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for( final Purchase p : mUndepositedPurcahseList ) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mColoDepositHelper.postDepositAsync( p, mDepositPostListener );
                        }
                    });
                }
                // Each queued Runnable captured its purchase when it was created, so clearing the
                // list here does not affect the posts queued above.
                mUndepositedPurcahseList.clear();
            }
        });
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishBillingRunning();
            }
        } );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Recovery dialog for unconsumed purchases, built like showDepositDialog: execute consumes
     * every purchase in mPurchaseList, and the consume listener then deposits each one.
     */
    public void showConsumeDialog(String title) {

        String message = String.format( getString( R.string.dialog_message_terms_recovery ), title );

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(StartActivity.this, R.style.DialogTheme));
        builder.setTitle(R.string.dialog_title_terms_recovery);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishBillingRunning();
            }
        });
        builder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse( getString( R.string.url_terms ) );
                Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                startActivity( intent );
                finishBillingRunning();
            }
        });
        builder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for( final Purchase p : mPurchaseList ) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mBillingHelper.consumeAsync(p, mConsumeFinishedListener);
                        }
                    });
                }
                // As in showDepositDialog, the queued Runnables already hold their purchases, so
                // clearing the list is safe for them.
                mPurchaseList.clear();
            }
        });
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishBillingRunning();
            }
        } );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 購入済みアイテムを確認する
     */
    public void checkInventory()
    {
        // The result is handled by mGotInventoryListener; inappbillingStart sets the running flag
        // and resets the counters before calling this.
        mBillingHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /**
     * ダイアログを表示する
     * @param titleId
     * @param messageId
     * @param lastButtonId
     */
    private void showSimpleDialog( int titleId, int messageId, int lastButtonId  )
    {
        // The single button has no listener, so pressing it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper( this, R.style.DialogTheme ) );
        builder.setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(lastButtonId, null)
                .create()
                .show();
    }

    /**
     * アイテム課金中フラグをOFFにする
     */
    private void finishBillingRunning()
    {
        // Every billing path ends here: the spinner is closed if present, Unity's ItemShop
        // receives buyItem with an empty string, and the guard is cleared so the next
        // inappbillingStart or restoreInventory can proceed.
        dismissProgressDialog2();
        UnityPlayer.UnitySendMessage( "ItemShop", "buyItem", "" );
        mBillingRunning = false;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Affiliate and Play Games codes are checked first; every other code, including the
        // purchase flow's 10001, is offered to the billing helper below.
        if (requestCode == AFFILIATE_BROWSER_REQUEST_CODE){

            // ブラウザキャンセルはゲーム終了
            if (resultCode == RESULT_CANCELED){
                Log.i(TAG, "Referrer browser result");
                // A cancelled affiliate browser ends the app; any other result for this code falls
                // through to the billing helper.
                AppHelper.ProcessKillCommit();
                return;
            }

        }
        else if(requestCode == GooglePlayHelper.RC_SIGN_IN)
        {
            // RC_SIGN_IN carries the Play Games sign-in result. Unity gets "Succeeded" or
            // "Failed" either way.
            if(googlePlayHelper.isSignedIn()) {
                // After a successful sign-in the helper runs its sign-in handling before Unity is
                // told "Succeeded".
                googlePlayHelper.onSignIn();
                UnityPlayer.UnitySendMessage("GooglePlayGameService", "OnSignIn", "Succeeded");
            }
            else
                UnityPlayer.UnitySendMessage("GooglePlayGameService", "OnSignIn", "Failed");
            return;
        }
        else if(requestCode == GooglePlayHelper.RC_ACHIEVEMENT_UI)
            return;

        // handleActivityResult returns true when the code belongs to a pending purchase flow,
        // which then completes through mPurchaseFinishedListener; otherwise the superclass handles
        // the result.
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    public static boolean verifyDeveloperPayload( Purchase p )
    {
        // Only checks that a payload exists and is non-empty; its content is never compared. A
        // null purchase, a null payload and "" all give false.
        if (null == p) {
            return false;
        }
        String payload = p.getDeveloperPayload();
        if (null == payload || payload.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    // ====================================
    // アラーム設定メソッド
    // ====================================
    public void setNotificationAlarm(int notificatoinId, int diffTime, String title, String content, String tag)
    {
        Log.d("setNotificationAlarm", "*********************setNotificationAlarm 2*********************");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The fire time is now plus diffTime seconds, so 3600 schedules the alarm one hour ahead;
        // a negative value gives a past time, and AlarmManager fires such alarms right away.
        calendar.add(Calendar.SECOND, diffTime);

        Intent intent = new Intent(this, NotificationAlarmReceiver.class);

        // 受信側で取り出してプッシュ通知に反映する
        intent.putExtra("SUBJECT", title);
        intent.putExtra("MESSAGE", content);
        intent.putExtra("TAG", tag);

        // notificatoinId is the request code, so each ID holds one alarm: FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier alarm with the same ID, and an explicit mutability
        // flag is required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificatoinId, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setAndAllowWhileIdle lets the alarm fire while the device is dozing on Android 6 and
            // later; older releases use plain set.
            mAlarmMng.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            mAlarmMng.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /** 配信したアラームをキャンセルする */
    public void cancelNotificationAlarm(int notificationId)
    {

        Intent intent = new Intent(this, NotificationAlarmReceiver.class);
        // An intent with the same component and request code as in setNotificationAlarm matches
        // the scheduled PendingIntent, since extras are not part of the match, so cancel removes
        // that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mAlarmMng.cancel(pendingIntent);
    }

    public void setFullScreen()
    {
        // Below KitKat nothing is done, because immersive sticky mode does not exist there.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            //ステータスバーを非表示にする（全画面表示にする）
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // The window-level FULLSCREEN flag is set alongside the system UI flags, so the status
            // bar also stays hidden when the system UI visibility is reset.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static boolean isSignedIn()
    {
        // Like the wrappers below, it checks for a null helper, which is the state before any
        // StartActivity has been created.
        if (googlePlayHelper != null)
            return googlePlayHelper.isSignedIn();
        else
            return false;
    }

    public static void signIn()
    {
        Log.d(TAG, "Native Call signIn.");
        if (googlePlayHelper != null)
            googlePlayHelper.signIn();
    }

    public static void showAchievements()
    {
        Log.d(TAG, "Native Call showAchievements.");
        if (googlePlayHelper != null)
            googlePlayHelper.showAchievement();
    }

    public static void unlockAchievement(String achievementId)
    {
        Log.d(TAG, "Native Call unlockAchievement.");
        if (googlePlayHelper != null)
        {
            googlePlayHelper.unlockAchievement(achievementId);
        }
    }

    public static boolean existsPlayerId()
    {
        if (googlePlayHelper != null)
        {
            String playerId = googlePlayHelper.getCurrentPlayerId();
            // A null or empty player ID both count as no player.
            return playerId != null && !playerId.isEmpty();
        }
        else
            return false;
    }
}
