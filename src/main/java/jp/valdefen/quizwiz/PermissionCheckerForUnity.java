/*
 * Checks and requests runtime permissions on behalf of Unity. There are two master lists: a
 * general one, empty here, and a startup one holding POST_NOTIFICATIONS. The check methods rebuild
 * the shared NEED_PERMISSIONS_LIST with whatever is missing. RequestPermission asks for that list,
 * and checkResponsePermissions compares grant results against it, so the list must not be rebuilt
 * between the request and its result. GetPermission and GetStartUpPermission set isStartUp, which
 * picks the list that checkRationalePermissions inspects. Init must set the activity first.
 */
package jp.valdefen.quizwiz;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class PermissionCheckerForUnity{
    public static int REQUEST_PERMISSION = 1;
    /**
     * Request code used by RequestPermission, so the activity's result callback can match on it.
     */
    public static int REQUEST_PERMISSION_UNITY = 2;

    /**
* 許可を取得する必要のある配列
*/
    public static String[] NEED_PERMISSIONS_LIST_MASTER = new String[]{
    };

    /**
     * Replaced by an empty array on Android versions below 13 inside CheckStartUpAllowPermissions.
     */
    public static String[] NEED_START_UP_PERMISSIONS_LIST_MASTER = new String[]{
        Manifest.permission.POST_NOTIFICATIONS,
    };

    /**
* 必要な権限が許可されなかった時のタイトル文言
*/
    public static String PERMISSION_TITLE = "パーミッションが許可されていません";

    /**
* 必要な権限が許可されなかった時の説明文言
*/
    public static String PERMISSION_DESCRIPTION = "許可が必要です。アプリ設定>許可の項目をONにしてください。";

    /**
     * Unity object that receives onPermissionAllow.
     */
    private static String GAMEOBJECT_NAME="AndroidPermissionChecker";

    /**
* 許可を取得する必要のある配列
*/
    public static ArrayList<String> NEED_PERMISSIONS_LIST;
    /**
     * Requires NEED_PERMISSIONS_LIST to exist, created by Init or by a check method.
     */
    public static String[] getNeedPermissionsList() {
        return NEED_PERMISSIONS_LIST.toArray(new String[NEED_PERMISSIONS_LIST.size()]);
    }

    /**
* 要求しているActivity
*/
    private static Activity activity;

    /**
     * Instance form for calls from Unity, taking the activity from UnityPlayer; the static
     * overload takes it explicitly, and both reset the list to empty.
     */
    public void Init() {
        NEED_PERMISSIONS_LIST = new ArrayList<>(4);

        activity = UnityPlayer.currentActivity;
    }

    public static void Init(Activity _activity) {
        NEED_PERMISSIONS_LIST = new ArrayList<>(4);

        activity = _activity;
    }


    public boolean GetPermission()
    {
        // Clearing the flag makes checkRationalePermissions inspect the general list.
        isStartUp = false;
        return PermissionCheckerForUnity.checkAllowPermissions();
    }

    public void RequestPermission()
    {
        // An empty list means nothing is missing, so no system dialog is shown.
        if (getNeedPermissionsList().length <= 0) {
            return;
        }
        ActivityCompat.requestPermissions(activity, getNeedPermissionsList(), REQUEST_PERMISSION_UNITY);
    }

    public static void CallbackPermissionForUnity(String _callback){
        UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, "onPermissionAllow", _callback);
    }

    /**
     * Returns true exactly when no general permission is missing; with the empty master list
     * shown, that is always true. The overload below differs only in which activity performs the
     * check.
     */
    public static boolean checkAllowPermissions() {
        if (NEED_PERMISSIONS_LIST == null) {
            NEED_PERMISSIONS_LIST = new ArrayList<>();
        } else {
            NEED_PERMISSIONS_LIST.clear();
        }

        for (int i = 0; i < NEED_PERMISSIONS_LIST_MASTER.length; i++) {
            // 許可が取れているかをチェック
            if (ContextCompat.checkSelfPermission(activity, NEED_PERMISSIONS_LIST_MASTER[i]) != PackageManager.PERMISSION_GRANTED) {
                // 許可が取れていないものを要求リストに追加
                NEED_PERMISSIONS_LIST.add(NEED_PERMISSIONS_LIST_MASTER[i]);
            }
        }

        // すでに取得ができている場合は開始
        if (NEED_PERMISSIONS_LIST.size() == 0) {
            return true;
        }

        return false;
    }

    public static boolean checkAllowPermissions(Activity targetActivity) {
        if (NEED_PERMISSIONS_LIST == null) {
            NEED_PERMISSIONS_LIST = new ArrayList<>();
        } else {
            NEED_PERMISSIONS_LIST.clear();
        }

        for (int i = 0; i < NEED_PERMISSIONS_LIST_MASTER.length; i++) {
            // 許可が取れているかをチェック
            if (ContextCompat.checkSelfPermission(targetActivity, NEED_PERMISSIONS_LIST_MASTER[i]) != PackageManager.PERMISSION_GRANTED) {
                // 許可が取れていないものを要求リストに追加
                NEED_PERMISSIONS_LIST.add(NEED_PERMISSIONS_LIST_MASTER[i]);
            }
        }

        // すでに取得ができている場合は開始
        if (NEED_PERMISSIONS_LIST.size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * 権限要求のonPermissionsResultを受け取った時に
     * 全ての許可を得ているかを判定する
     * @param grantResults 各アプリ側でonPermissionsResultで受け取ったgrantResults
     * @return  要求した全権限の許可を貰っていたらtrue
     */
    public static boolean checkResponsePermissions(int[] grantResults){

        // 結果の数が要求した数と異なる時
        if(grantResults.length != NEED_PERMISSIONS_LIST.size()){
            return false;
        }

        // 許可されなかった権限がある時
        for(int i=0; i<NEED_PERMISSIONS_LIST.size(); i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * 対象の権限それぞれについて、許可済みか根拠 (Rationale) の表示対象かをチェックする
     *
     * @return 許可されておらず根拠も表示されない権限が一つでもあればfalse
     */
    public static boolean checkRationalePermissions(){
        String[] targetNeedPermissionsList;
        if (isStartUp) {
            targetNeedPermissionsList = NEED_START_UP_PERMISSIONS_LIST_MASTER;
        } else {
            targetNeedPermissionsList = NEED_PERMISSIONS_LIST_MASTER;
        }

        for(int i=0; i<targetNeedPermissionsList.length; i++){
            if((ContextCompat.checkSelfPermission(activity, targetNeedPermissionsList[i]) != PackageManager.PERMISSION_GRANTED) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, targetNeedPermissionsList[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Static, so the most recent getter call decides which list later rationale checks use.
     */
    private static boolean isStartUp = false;
    public boolean GetStartUpPermission()
    {
        isStartUp = true;
        return PermissionCheckerForUnity.CheckStartUpAllowPermissions();
    }

    public static boolean CheckStartUpAllowPermissions()
    {
        if (NEED_PERMISSIONS_LIST == null) {
            NEED_PERMISSIONS_LIST = new ArrayList<>();
        } else {
            NEED_PERMISSIONS_LIST.clear();
        }

        // Android 13未満では起動時に要求する権限は無い
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Reassigns the static master list for the rest of the process, so later rationale
            // checks also see it empty.
            NEED_START_UP_PERMISSIONS_LIST_MASTER = new String[]{
            };
        }

        for (int i = 0; i < NEED_START_UP_PERMISSIONS_LIST_MASTER.length; i++) {
            // 許可が取れているかをチェック
            if (ContextCompat.checkSelfPermission(activity, NEED_START_UP_PERMISSIONS_LIST_MASTER[i]) != PackageManager.PERMISSION_GRANTED) {
                // Unlike checkAllowPermissions, a missing permission that still has a rationale to
                // show is left out. For example, POST_NOTIFICATIONS denied once is not added, so
                // the method returns true.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, NEED_START_UP_PERMISSIONS_LIST_MASTER[i])) {
                    // 許可が取れていないものを要求リストに追加
                    NEED_PERMISSIONS_LIST.add(NEED_START_UP_PERMISSIONS_LIST_MASTER[i]);
                }
            }
        }

        // すでに取得ができている場合は開始
        if (NEED_PERMISSIONS_LIST.size() == 0) {
            return true;
        }

        return false;
    }
}
