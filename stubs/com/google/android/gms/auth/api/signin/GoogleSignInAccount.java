/*
 * Stand-in for a signed-in Google account (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
    private final String id;

    GoogleSignInAccount(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
