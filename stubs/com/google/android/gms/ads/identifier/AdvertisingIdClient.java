/*
 * Stand-in for Play services' advertising id: the id is made once for this install and kept.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
    private static Info info;

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException
    {
        // This answers on any thread, while the library throws IllegalStateException on the main
        // thread.
        if (info == null) {
            info = new Info(UUID.randomUUID().toString());
        }
        return info;
    }

    public static class Info
    {
        private final String id;

        Info(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }
}
