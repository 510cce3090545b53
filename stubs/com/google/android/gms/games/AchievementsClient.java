/*
 * Stand-in for Play Games' achievements client: unlocked achievements are kept for this install;
 * the achievements screen is an intent.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class AchievementsClient
{
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private static final Set<String> unlocked = new LinkedHashSet<>();

    public void unlock(String achievementId)
    {
        synchronized (unlocked) {
            // The id goes into one set shared by every client, while the library sends it to Play
            // Games.
            unlocked.add(achievementId);
        }
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
    }

    /** The achievements unlocked on this install. */
    public static Set<String> getUnlockedAchievements()
    {
        synchronized (unlocked) {
            return new LinkedHashSet<>(unlocked);
        }
    }
}
