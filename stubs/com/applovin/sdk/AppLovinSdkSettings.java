/*
 * Stand-in for the AppLovin ad SDK's settings (see AppLovinSdk).
 */
package com.applovin.sdk;

public class AppLovinSdkSettings
{
    private boolean creativeDebuggerEnabled;

    public void setCreativeDebuggerEnabled(boolean enabled)
    {
        creativeDebuggerEnabled = enabled;
    }
}
