/*
 * Static bridge that lets a Unity game drive a GameHelper for sign-in and achievements through one
 * shared instance. init builds that instance, registers it as the GameHelper listener and hands
 * the helper's Plus client to a GooglePlusHelper. login starts user sign-in at most once at a
 * time, and the two listener callbacks clear that guard and notify the Unity object
 * "GooglePlayGameService". logout, isSignedIn and isProccess use the instance unchecked, so init
 * must run first.
 */
package jp.valdefen.services.social;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.quizwiz.GooglePlusHelper;

public class GooglePlusNative implements GameHelper.GameHelperListener
{
    private GameHelper mHelper;
    private String[] mAdditionalScopes;
    private Achievements achievements;

    private GooglePlusHelper mGPHelper;
    /**
     * True from a started sign-in until either callback fires; it keeps login from starting a
     * second sign-in meanwhile.
     */
    private boolean mIsProcess;

    private static GooglePlusNative INSTANCE;

    /**
     * Answers null before init.
     */
    public static GameHelper getInterface() {
        return INSTANCE != null ? INSTANCE.mHelper : null;
    }

    public static void init(Activity ac) {
        INSTANCE = new GooglePlusNative();
        INSTANCE.mHelper = new GameHelper(ac);
        // Registers this instance as listener, so the sign-in callbacks below reach it.
        INSTANCE.mHelper.setup(INSTANCE, 3, INSTANCE.mAdditionalScopes);
        INSTANCE.achievements = new Achievements();

        INSTANCE.mGPHelper = new GooglePlusHelper();
        // Must follow setup, since the Plus client is taken from the configured helper.
        INSTANCE.mGPHelper.init(ac, INSTANCE.mHelper.getPlusClient());

        INSTANCE.mIsProcess = false;
    }

    public static void login() {
        if (INSTANCE != null && !isSignedIn() && !INSTANCE.mIsProcess)
        {
            getInterface().beginUserInitiatedSignIn();
            INSTANCE.mIsProcess = true;
        }
    }

    public static void logout() {
        getInterface().signOut();
    }

    public static boolean isSignedIn() {
        return getInterface().isSignedIn();
    }

    public static boolean isProccess() {
        return INSTANCE.mIsProcess;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getInterface() != null) {
            // Only request 100 with result 10001 drops the connections; every other result goes to
            // the helper.
            if (requestCode == 100 && resultCode == 10001) getInterface().killConnections();
            else getInterface().onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void unlockAchievement(String achieve_id) {
        if(INSTANCE != null && isSignedIn() == true) {
            INSTANCE.achievements.unlockAchievement(achieve_id);
        }
    }

    public static void showAchievements() {
        if(INSTANCE != null && isSignedIn() == true) {
            INSTANCE.achievements.showAchievements();
        }
    }

    @Override
    public void onSignInFailed() {
        INSTANCE.mIsProcess = false;
        // The empty string is the message argument; Unity only needs the method name.
        UnityPlayer.UnitySendMessage("GooglePlayGameService", "OnSignInFailed", "");
    }

    @Override
    public void onSignInSucceeded() {
        INSTANCE.mIsProcess = false;
        UnityPlayer.UnitySendMessage("GooglePlayGameService", "OnSignInSucceeded", "");
    }
}
