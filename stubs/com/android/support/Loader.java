/*
 * Stand-in for the third-party loader that StartActivity starts first. It only logs.
 */
package com.android.support;

import android.content.Context;
import android.util.Log;

public class Loader
{
    public static void Start(Context context)
    {
        Log.i("Loader", "Start " + context.getPackageName());
    }
}
