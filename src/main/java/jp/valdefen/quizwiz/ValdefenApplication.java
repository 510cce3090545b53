/*
 * Creates the Config on the first request and returns that one instance afterwards.
 */
package jp.valdefen.quizwiz;

import android.app.Application;

import jp.valdefen.config.Config;

/**
 * アプリケーション。アプリの設定を一つ持つ。
 */
public class ValdefenApplication extends Application
{
    private Config config;

    public Config getConfig()
    {
        if (config == null) {
            config = new Config(this);
        }
        return config;
    }
}
