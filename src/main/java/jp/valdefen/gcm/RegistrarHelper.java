/*
 * Bridges GCM registration to Unity: init stores the activity that every later call needs.
 * CreateRegistrationId either forwards a stored id to Unity at once or starts registration, and
 * the new id then arrives through the intent service.
 */
package jp.valdefen.gcm;

import android.app.Activity;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class RegistrarHelper
{
    public static final String GCM_SENDER_ID = "1034730382993";
    public static Activity activity;

    public static void init(Activity initActivity) {
        activity = initActivity;
    }

    /**
     * Returns 1 when a stored id was sent to Unity right away, and 2 when registration was started
     * and the id comes later.
     */
    public static int CreateRegistrationId() {
        int result = 1;
        GCMRegistrar.checkDevice(activity);
        GCMRegistrar.checkManifest(activity);
        final String id = GCMRegistrar.getRegistrationId(activity);
        if (id.equals(""))
        {
            GCMRegistrar.register(activity, GCM_SENDER_ID);
            result = 2;
        } else {
            UnityPlayer.UnitySendMessage("BattleDataManager", "setGCMRegistrationId", id);
        }

        Log.w("Helper registration id:", id);
        return result;
    }

    public static void DeleteRegistrationId() {
        GCMRegistrar.unregister(activity);
    }
}
