/*
 * Drives StartActivity's static Play Games entry points through the signed-in, refused and
 * not-yet-created paths. Each path checks three things: what reaches Unity, which screens are
 * started for result, and which achievements AchievementsClient records.
 * GoogleSignIn.finishSignInScreen fixes the answer the sign-in screen will give. That answer is
 * static, so each test sets it before launch, and the pre-create test sets it back to false in
 * finally so later tests do not start signed in.
 */
package jp.valdefen.quizwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class PlayGamesTest extends AppTestCase {

	/** signIn で開いたサインイン画面が signedIn と答えて閉じる */
	private IntentForResult signInWith(boolean signedIn) {
		StartActivity.signIn();
		// signIn has to start the sign-in screen for result, and this pops the next started
		// activity from the shadow queue, so nothing else may have been started in between.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1001, started.requestCode);
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
		GoogleSignIn.finishSignInScreen(signedIn);
		// The result is handed to the activity by hand, with a code matching the answer set just
		// before, so that its activity-result handling runs as if the screen had closed.
		shadowOf(activity).receiveResult(started.intent, signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		return started;
	}

	// サインインの結果が Unity に届き、プレイヤーIDが分かり、実績が解除され実績画面が開く
	@Test
	public void signInReachesUnityAndAchievementsWork() {
		// Set before launch so the activity comes up signed out and the first check sees false.
		GoogleSignIn.finishSignInScreen(false);
		launch();
		assertFalse(StartActivity.isSignedIn());

		signInWith(true);
		assertTrue(sentToUnity("GooglePlayGameService.OnSignIn(Succeeded)"));
		assertTrue(StartActivity.isSignedIn());
		assertTrue(StartActivity.existsPlayerId());

		StartActivity.unlockAchievement("ach1");
		assertTrue(AchievementsClient.getUnlockedAchievements().contains("ach1"));

		StartActivity.showAchievements();
		IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1000, shown.requestCode);
		assertEquals(AchievementsClient.ACTION_VIEW_ACHIEVEMENTS, shown.intent.getAction());
	}

	// サインインしなかった: Failed が届き、実績は解除されず画面も開かない
	@Test
	public void signInRefusedReportsFailed() {
		GoogleSignIn.finishSignInScreen(false);
		launch();

		signInWith(false);
		assertTrue(sentToUnity("GooglePlayGameService.OnSignIn(Failed)"));
		assertFalse(StartActivity.isSignedIn());
		assertFalse(StartActivity.existsPlayerId());

		StartActivity.unlockAchievement("ach-signed-out");
		assertFalse(AchievementsClient.getUnlockedAchievements().contains("ach-signed-out"));
		StartActivity.showAchievements();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	// StartActivity ができる前は、サインイン済みでも全て false か何もしない
	@Test
	public void beforeCreateEveryCallAnswersFalse() {
		// Clearing googlePlayHelper by reflection returns StartActivity to its state before
		// onCreate, while finishSignInScreen(true) would otherwise report a signed-in account.
		ReflectionHelpers.setStaticField(StartActivity.class, "googlePlayHelper", null);
		GoogleSignIn.finishSignInScreen(true);
		try {
			assertFalse(StartActivity.isSignedIn());
			assertFalse(StartActivity.existsPlayerId());
			StartActivity.signIn();
			StartActivity.showAchievements();
			StartActivity.unlockAchievement("ach-before-create");
			assertFalse(AchievementsClient.getUnlockedAchievements().contains("ach-before-create"));
			// Nothing was started even on the application, so signIn and showAchievements do
			// nothing at all without a helper.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			GoogleSignIn.finishSignInScreen(false);
		}
	}
}
