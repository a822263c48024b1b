/*
 * Records notification clicks in a private preferences file through one process-wide instance,
 * storing the click time in milliseconds under each tracking id.
 */
package com.ad4screen.sdk.events;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tracks the SDK's events in its SharedPreferences file: click time by tracking id
 */
public class EventManager
{
    private static EventManager instance;

    private final SharedPreferences preferences;

    private EventManager(Context context)
    {
        preferences = context.getSharedPreferences("com.ad4screen.sdk.events", Context.MODE_PRIVATE);
    }

    public static synchronized EventManager getInstance(Context context)
    {
        if (instance == null)
        {
            // The application context is held so the shared instance does not keep whichever
            // activity or receiver called first.
            instance = new EventManager(context.getApplicationContext());
        }
        return instance;
    }

    public void trackNotificationClick(String trackingId)
    {
        // A second click with the same tracking id overwrites the earlier time.
        preferences.edit().putLong(trackingId, System.currentTimeMillis()).apply();
    }
}
