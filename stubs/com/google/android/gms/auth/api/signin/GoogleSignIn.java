/*
 * Stand-in for Google sign-in as Play Games uses it. Nobody is signed in until the sign-in
 * screen's result is given by the caller (finishSignInScreen), as the real screen would store it.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import java.util.Random;

public final class GoogleSignIn
{
    private static GoogleSignInAccount account;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        // The activity and options are ignored, and every client gives the same intent.
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return account;
    }

    /** The sign-in screen's answer: the player signed in, or did not. */
    public static synchronized void finishSignInScreen(boolean signedIn)
    {
        if (!signedIn) {
            account = null;
        } else if (account == null) {
            account = new GoogleSignInAccount(String.valueOf(Math.abs(new Random().nextLong())));
        }
    }
}
