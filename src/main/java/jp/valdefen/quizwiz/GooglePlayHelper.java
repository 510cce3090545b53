/*
 * Uses the last signed-in Google account for every Games call. signIn opens the sign-in screen,
 * onSignIn fetches the player ID afterwards, and the achievement methods do nothing while no
 * account is signed in.
 */
package jp.valdefen.quizwiz;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Google Play ゲームサービスのサインインと実績。
 * サインイン画面の結果は StartActivity.onActivityResult(RC_SIGN_IN) に返る。
 */
public class GooglePlayHelper
{
    public static final int RC_ACHIEVEMENT_UI = 1000;
    public static final int RC_SIGN_IN = 1001;

    private final Activity activity;
    /**
     * Null until onSignIn's request succeeds; a failed request keeps whatever value was there.
     */
    private String currentPlayerId;

    public GooglePlayHelper(Activity activity)
    {
        this.activity = activity;
    }

    public boolean isSignedIn()
    {
        // Checks only for a cached account and makes no network call.
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    public void signIn()
    {
        Intent intent = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent();
        // The result arrives in the activity's onActivityResult with RC_SIGN_IN.
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    /** サインイン後にプレイヤーIDを取得する */
    public void onSignIn()
    {
        // Without an account there is no Games client to ask, so the call returns quietly.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null)
            return;

        // The ID is set asynchronously, so getCurrentPlayerId called right after this may still
        // return null.
        Games.getPlayersClient(activity, account).getCurrentPlayerId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task)
            {
                if (task.isSuccessful())
                    currentPlayerId = task.getResult();
            }
        });
    }

    public void showAchievement()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null)
            return;

        Games.getAchievementsClient(activity, account).getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task)
            {
                if (task.isSuccessful())
                    activity.startActivityForResult(task.getResult(), RC_ACHIEVEMENT_UI);
            }
        });
    }

    public void unlockAchievement(String achievementId)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // When no account is signed in, the unlock is skipped and not retried.
        if (account != null)
            Games.getAchievementsClient(activity, account).unlock(achievementId);
    }

    public String getCurrentPlayerId()
    {
        return currentPlayerId;
    }
}
