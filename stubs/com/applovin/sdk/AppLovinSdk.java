/*
 * Stand-in for the AppLovin ad SDK: it keeps its settings and mediation provider, and
 * initializeSdk marks it initialised and calls the listener back. It shows no ads.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk
{
    public interface SdkInitializationListener
    {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private String mediationProvider;
    private boolean initialized;

    public static synchronized AppLovinSdk getInstance(Context context)
    {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener)
    {
        getInstance(context).initialized = true;
        // The listener is called at once on the calling thread, while the SDK initialises in the
        // background and calls back later.
        if (listener != null) {
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        }
    }

    public AppLovinSdkSettings getSettings()
    {
        return settings;
    }

    public void setMediationProvider(String provider)
    {
        mediationProvider = provider;
    }

    public String getMediationProvider()
    {
        return mediationProvider;
    }

    public boolean isInitialized()
    {
        return initialized;
    }
}
