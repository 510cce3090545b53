/*
 * Stand-in for the Unity engine's UnityPlayer (the game itself runs in Unity, which is not part of
 * this repository). It is a plain view for UnityLayout with a settings Bundle; its lifecycle calls
 * do nothing. UnitySendMessage logs each message and keeps it, in order, in sentMessages as
 * "GameObject.method(message)".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout
{
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /** Every message sent to Unity, in order. */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context)
    {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x40));
        TextView label = new TextView(context);
        label.setText("Unity");
        label.setTextColor(Color.WHITE);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        String entry = gameObject + "." + method + "(" + message + ")";
        Log.i(TAG, "UnitySendMessage " + entry);
        sentMessages.add(entry);
    }

    public Bundle getSettings()
    {
        return settings;
    }

    public View getView()
    {
        return this;
    }

    public void resume() {}

    public void pause() {}

    public void configurationChanged(Configuration newConfig) {}

    public void windowFocusChanged(boolean hasFocus) {}

    /** The engine takes every event it is given. */
    public boolean injectEvent(InputEvent event)
    {
        return true;
    }
}
