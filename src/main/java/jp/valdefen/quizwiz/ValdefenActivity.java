/*
 * Returns the shared Config from the application, which must be a ValdefenApplication for the cast
 * to work.
 */
package jp.valdefen.quizwiz;

import android.app.Activity;

import jp.valdefen.config.Config;

/**
 * StartActivity の基底。アプリの設定を返す。
 */
public class ValdefenActivity extends Activity
{
    public Config getConfig()
    {
        return ((ValdefenApplication) getApplication()).getConfig();
    }
}
