/*
 * Exercises the Unity-facing static helpers of AppHelper, KumaApiHelper,
 * PermissionCheckerForUnity, KumaInstallChecker and CheatAppsChecker against a launched
 * StartActivity. Each test calls a helper as the game would and then reads what it left behind:
 * the next started Intent, the latest dialog, messages sent to Unity, the clipboard or a toast.
 * Dialog buttons are pressed through click, so a test checks both the texts and what a button
 * does. AppHelper keeps static flags that outlive a test, and resetStatics clears them before each
 * one.
 */
package jp.valdefen.quizwiz;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScreensTest extends AppTestCase {

	/**
	 * Expected inside the store and settings URIs, so it has to equal the package the activity
	 * runs as.
	 */
	private static final String PKG = "jp.valdefen.quizwiz";
	private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
	/**
	 * answer always reports with this code, the one RequestPermission is expected to ask with.
	 */
	private static final int UNITY = PermissionCheckerForUnity.REQUEST_PERMISSION_UNITY;

	@Before
	public void resetStatics() {
		// These statics survive from test to test; a quit or dialog guard left set would stop the
		// next dialog from opening, and shop mode would change the menu label. isShowingDialog is
		// written by reflection because the test cannot reach it directly.
		AppHelper.soundResume = 0;
		AppHelper.isQuitDialogOpened = false;
		AppHelper.setShopMode(false);
		ReflectionHelpers.setStaticField(AppHelper.class, "isShowingDialog", false);
	}

	private String s(int id) {
		return activity.getString(id);
	}

	private Intent started() {
		// Pops the next started Intent, so each call consumes one, and it gives null once nothing
		// more was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertView(String uri) {
		Intent i = started();
		// Action and data are joined into one string so a failure shows both; an empty queue fails
		// with a NullPointerException on i instead.
		assertEquals(Intent.ACTION_VIEW + " " + uri, i.getAction() + " " + i.getDataString());
	}

	private Intent mailIn(Intent chooser) {
		// Mail goes out through a chooser, and the ACTION_SEND intent itself travels as its
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	private AlertDialog dialog(int title, int message) {
		return dialog(s(title), s(message));
	}

	private AlertDialog dialog(String title, String message) {
		// The most recent dialog must be showing with exactly this title and message, and it is
		// returned so a button can be pressed on it.
		AlertDialog d = latestDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(message, messageOf(d));
		return d;
	}

	private void answer(int grant) {
		// Reports one answer, for the notification permission alone, as if the system permission
		// dialog had just closed.
		activity.onRequestPermissionsResult(UNITY, new String[] {NOTIFY}, new int[] {grant});
	}

	private void install(String pkg, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// flags lets a test mark the package as a system app with FLAG_SYSTEM, which the checkers
		// are expected to skip.
		info.applicationInfo.flags = flags;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	// 一時停止と再開 (BGM・WakeLock・キー)
	@Test
	public void pauseAndResumeDriveSoundWakeLockAndKeys() {
		launch();
		var wakeLock = ShadowPowerManager.getLatestWakeLock();

		// pause tells Unity to pause the BGM and raises the sound-resume count to 1, and a plain
		// resume brings it back to 0.
		controller.pause();
		assertTrue(sentToUnity("SoundManager.PauseBgmFromNative(false)"));
		assertEquals(1, AppHelper.getSoundResume());
		controller.resume();
		assertEquals(0, AppHelper.getSoundResume());

		controller.pause();
		// With the keyguard in restricted input mode, resume leaves the count at 1; the BGM is
		// restored only after ACTION_USER_PRESENT, once idle has run the receiver.
		shadowOf(activity.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		controller.resume();
		assertEquals(1, AppHelper.getSoundResume());
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertTrue(sentToUnity("SoundManager.RestoreBgmFromNative()"));
		assertEquals(0, AppHelper.getSoundResume());

		// A full back press, down then up, must not finish the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		// This constructor builds an ACTION_MULTIPLE event carrying characters, and it is expected
		// to be reported as handled.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0L, "abc", 0, 0)));
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Getting the same instance back shows the rotation reached the running activity instead
		// of recreating it.
		controller.configurationChange(turned);
		assertSame(activity, controller.get());

		controller.pause();
		// The wake lock taken at launch must be released on pause.
		assertFalse(wakeLock.isHeld());
	}

	// オプションメニューの終了
	@Test
	public void optionsMenuQuitFollowsShopMode() {
		launch();
		activity.openOptionsMenu();
		idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		String label = activity.getResources().getStringArray(R.array.OptionsMenuLabels)[0];
		assertEquals(label, menu.getItem(0).getTitle().toString());
		// The id is kept because clicks go by id while the title of item 0 changes with shop mode.
		int id = menu.getItem(0).getItemId();

		// In shop mode onPrepareOptionsMenu renames item 0 to the purchase history, and the same
		// click no longer asks Unity to terminate.
		AppHelper.setShopMode(true);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(s(R.string.menu_purchased_history), menu.getItem(0).getTitle().toString());
		shadowOf(activity).clickMenuItem(id);
		assertFalse(sentToUnity("PlayerStatus.ApplicationTerminate()"));

		AppHelper.setShopMode(false);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(label, menu.getItem(0).getTitle().toString());
		shadowOf(activity).clickMenuItem(id);
		assertTrue(sentToUnity("PlayerStatus.ApplicationTerminate()"));

		// The activity is finishing only after ProcessKillCommit, which the game is expected to
		// call after termination.
		AppHelper.ProcessKillCommit();
		assertTrue(activity.isFinishing());
	}

	// ゲームから出すダイアログ
	@Test
	public void gameDialogsShowTextsAndButtonsAct() {
		launch();
		// Each go helper first opens a confirmation dialog, and the VIEW intent is checked after
		// its positive button.
		AppHelper.goReview();
		click(dialog(R.string.dialog_title_review, R.string.dialog_message_review), BUTTON_POSITIVE);
		assertView("market://details?id=" + PKG);

		AppHelper.goDeveloperSite();
		click(dialog(R.string.dialog_title_site, R.string.dialog_message_site), BUTTON_POSITIVE);
		assertView(s(R.string.url_developer_site));

		AppHelper.goGooglePlayKTB();
		click(dialog(R.string.dialog_title_KTB, R.string.dialog_message_KTB), BUTTON_POSITIVE);
		assertView("market://details?id=jp.valdefen.ktbnews");

		// The invite dialog's view is an EditText that holds the code; the neutral button copies
		// it to the clipboard with a toast, and the positive one mails it.
		AppHelper.ShowInvitationCodeView("CODE1");
		var invite = dialog(R.string.invite_title, R.string.invite_description);
		assertEquals("CODE1", ((EditText) shadowOf(invite).getView()).getText().toString());
		click(invite, BUTTON_NEUTRAL);
		assertEquals("CODE1", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
		assertEquals(s(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast());
		AppHelper.ShowInvitationCodeView("CODE1");
		click(latestDialog(), BUTTON_POSITIVE);
		// The expected body is the mail template formatted with the code, and both invite paths
		// must send this same text.
		String body = String.format(s(R.string.invite_mail_body), "CODE1");
		assertEquals(body, mailIn(started()).getStringExtra(Intent.EXTRA_TEXT));

		// KumaApiHelper's invite dialog reuses the invite title and description and mails the same
		// body.
		KumaApiHelper.ShowInviteCodeCreateDialog("CODE1");
		click(dialog(R.string.invite_title, R.string.invite_description), BUTTON_POSITIVE);
		assertEquals(body, mailIn(started()).getStringExtra(Intent.EXTRA_TEXT));

		KumaApiHelper.ShowMessageDialog("msg", "OK");
		// ShowMessageDialog shows the invite title with the given message, and the button text is
		// taken from the second argument.
		assertEquals("OK", dialog(s(R.string.invite_title), "msg").getButton(BUTTON_POSITIVE).getText().toString());

		AppHelper.quit();
		var quit = dialog(R.string.dialog_title_quit_fullname, R.string.dialog_message_quit);
		// While the quit dialog is open a second quit() opens nothing new; after the negative
		// button closes it, quit() opens a fresh one.
		AppHelper.quit();
		assertSame(quit, latestDialog());
		click(quit, BUTTON_NEGATIVE);
		AppHelper.quit();
		assertNotSame(quit, latestDialog());
	}

	// 終了ダイアログと招待コードの二重表示ガードは、ボタンでも戻るキーでも解ける
	@Test
	public void quitAndInviteGuardsClearWhenClosed() {
		launch();
		AppHelper.quit();
		var quit = latestDialog();
		// cancel is what the back key does to a dialog, and it must clear the guard too; idle lets
		// the cancel handling run before quit() is called again.
		quit.cancel();
		idle();
		AppHelper.quit();
		assertNotSame(quit, latestDialog());

		AppHelper.ShowInvitationCodeView("CODE1");
		var invite = latestDialog();
		// A second code while the dialog is open is ignored, so the first dialog stays the latest.
		AppHelper.ShowInvitationCodeView("CODE2");
		assertSame(invite, latestDialog());
		click(invite, BUTTON_NEGATIVE);
		AppHelper.ShowInvitationCodeView("CODE2");
		assertNotSame(invite, latestDialog());
		latestDialog().cancel();
		idle();
		// Once the guard is clear, the new dialog shows the newest code.
		AppHelper.ShowInvitationCodeView("CODE3");
		assertEquals("CODE3", ((EditText) shadowOf(latestDialog()).getView()).getText().toString());
	}

	// ストア・ブラウザ・設定・メールの Intent、開けない URL、インストール確認
	@Test
	public void linksStartRightIntentsAndInstalledAppsAreFound() {
		launch();
		// AppHelper's version opens the developer site, while KumaApiHelper's version below opens
		// the store page of this package.
		AppHelper.GoGooglePlayMyself();
		assertView(s(R.string.url_developer_site));
		AppHelper.BootBrowserIntent("https://quiz.example/news");
		assertView("https://quiz.example/news");
		AppHelper.OpenLocationSetting();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
		activity.sendMail(new String[] {"a@quiz.example"}, "subj", "text", "メール");
		Intent mail = mailIn(started());
		assertEquals("a@quiz.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("text", mail.getStringExtra(Intent.EXTRA_TEXT));

		KumaApiHelper.GoGooglePlayMyself();
		assertView("market://details?id=" + PKG);
		KumaApiHelper.GoAmazonAppStoreMyself();
		assertView("amzn://apps/android?p=" + PKG);
		KumaApiHelper.GoAuSmartPassMyself();
		assertTrue(started().getDataString().startsWith("http://pass.auone.jp/app/detail?"));
		KumaApiHelper.OpenGooglePlay("market://details?id=x.y");
		assertView("market://details?id=x.y");
		KumaApiHelper.OpenURL("https://quiz.example/");
		assertView("https://quiz.example/");
		// With checkActivities on, starting an intent no activity resolves throws
		// ActivityNotFoundException, so OpenURL must handle the unknown scheme and start nothing.
		// It is switched off again so later starts are not checked.
		shadowOf(activity.getApplication()).checkActivities(true);
		KumaApiHelper.OpenURL("nothing://opens/this");
		assertNull(started());
		shadowOf(activity.getApplication()).checkActivities(false);

		// checkInstallPackage answers 1 or 0, not a boolean.
		assertFalse(KumaInstallChecker.checkInstallKumaHome());
		install("jp.valdefen.ktbnews", 0);
		assertTrue(KumaInstallChecker.checkInstallKumaHome());
		assertEquals(1, AppHelper.checkInstallPackage("jp.valdefen.ktbnews"));
		assertEquals(0, AppHelper.checkInstallPackage("jp.valdefen.missing"));
	}

	// システムアプリとして入っているものは数えない
	@Test
	public void systemPackagesAreNotCounted() {
		launch();
		// All three are system packages, so none counts; even the one that
		// cheatCheckNamesWhatItFinds treats as root leaves checkRooted at 0.
		install("jp.valdefen.ktbnews", ApplicationInfo.FLAG_SYSTEM);
		install("com.cih.game_cih", ApplicationInfo.FLAG_SYSTEM);
		install("eu.chainfire.supersu", ApplicationInfo.FLAG_SYSTEM);
		assertFalse(KumaInstallChecker.checkInstallKumaHome());
		assertEquals(0, AppHelper.checkInstallPackage("jp.valdefen.ktbnews"));
		assertEquals(0, CheatAppsChecker.checkRooted());
	}

	// ゲームの権限確認
	@Test
	public void permissionResultReachesUnityAndDenialGuidesToSettings() {
		launch();
		var checker = new PermissionCheckerForUnity();
		checker.Init();
		// Before any request GetPermission is true while GetStartUpPermission is false.
		assertTrue(checker.GetPermission());
		assertFalse(checker.GetStartUpPermission());
		checker.RequestPermission();
		assertEquals(UNITY, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(NOTIFY, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// A denial with no rationale, which the shadow gives by default, sends false to Unity and
		// opens a dialog whose positive button leads to this app's page in Settings.
		answer(PackageManager.PERMISSION_DENIED);
		assertTrue(sentToUnity("AndroidPermissionChecker.onPermissionAllow(false)"));
		click(dialog(PermissionCheckerForUnity.PERMISSION_TITLE, PermissionCheckerForUnity.PERMISSION_DESCRIPTION), BUTTON_POSITIVE);
		Intent settings = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + PKG, settings.getDataString());

		assertFalse(checker.GetStartUpPermission());
		checker.RequestPermission();
		// The grant is placed before the answer arrives, and after that GetStartUpPermission turns
		// true.
		shadowOf(activity.getApplication()).grantPermissions(NOTIFY);
		answer(PackageManager.PERMISSION_GRANTED);
		assertTrue(sentToUnity("AndroidPermissionChecker.onPermissionAllow(true)"));
		assertTrue(checker.GetStartUpPermission());
	}

	// 一度目の拒否 (理由表示あり) では設定案内を出さず false だけ返す
	@Test
	public void denialWithRationaleShowsNoSettingsGuide() {
		launch();
		var checker = new PermissionCheckerForUnity();
		checker.Init();
		assertFalse(checker.GetStartUpPermission());
		checker.RequestPermission();
		// With a rationale to show, the denial counts as a first refusal: Unity still gets false,
		// but no settings dialog opens.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
		answer(PackageManager.PERMISSION_DENIED);
		assertTrue(sentToUnity("AndroidPermissionChecker.onPermissionAllow(false)"));
		assertNull(latestDialog());
	}

	// チート・root 検出
	@Test
	public void cheatCheckNamesWhatItFinds() {
		launch();
		assertEquals(0, CheatAppsChecker.checkRooted());
		assertEquals("", CheatAppsChecker.getDetectedList());

		install("com.hexview.android.memspector", 0);
		install("eu.chainfire.supersu", 0);
		// Both mask bits are set, and the list names each find with a trailing comma, the root
		// find first even though it was installed second.
		assertEquals(CheatAppsChecker.MASK_ROOTED | CheatAppsChecker.MASK_HAS_MEMSPECTOR, CheatAppsChecker.checkRooted());
		assertEquals("SuperSU,Memspector,", CheatAppsChecker.getDetectedList());

		String tags = Build.TAGS;
		// test-keys in Build.TAGS also counts as root. After the relaunch the list starts empty,
		// and the build tag is now named in place of the root package. TAGS is restored in finally
		// because Build is shared by every test that follows.
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
		try {
			launch();
			assertEquals("", CheatAppsChecker.getDetectedList());
			assertEquals(CheatAppsChecker.MASK_ROOTED | CheatAppsChecker.MASK_HAS_MEMSPECTOR, CheatAppsChecker.checkRooted());
			assertEquals("build-tag,Memspector,", CheatAppsChecker.getDetectedList());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
		}
	}
}
