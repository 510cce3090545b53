/*
 * Stand-in for Play Games' players client: the player is the signed-in account.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient
{
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account)
    {
        this.account = account;
    }

    public Task<String> getCurrentPlayerId()
    {
        // The player id here is the account id, unlike Play Games.
        return Tasks.forResult(account.getId());
    }
}
