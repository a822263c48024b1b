/*
 * Wraps a notification's extras bundle and reads the SDK keys on demand. The constructor rejects a
 * bundle with no tracking id string or no system id key, so the accessors can rely on those keys
 * being present.
 */
package com.ad4screen.sdk.service.modules.push.model;

import android.content.Context;
import android.os.Bundle;

/**
 * A notification's payload; the README lists its keys
 */
public class Payload
{
    private final Bundle bundle;

    public Payload(Context context, Bundle bundle) throws ParseException
    {
        if (bundle == null || bundle.getString("a4sid") == null || !bundle.containsKey("a4ssysid"))
        {
            throw new ParseException();
        }
        this.bundle = bundle;
    }

    public String getActionTarget()
    {
        return bundle.getString("a4surl");
    }

    public boolean isButtonAction()
    {
        return bundle.getBoolean("a4sbutton");
    }

    public Bundle getCustomParams()
    {
        Bundle params = bundle.getBundle("a4scustomparams");
        // Returning an empty bundle lets callers, such as a creator calling containsKey, skip a
        // null check.
        return params == null ? new Bundle() : params;
    }

    public int getSystemId()
    {
        return bundle.getInt("a4ssysid");
    }

    public String getTrackingId()
    {
        return bundle.getString("a4sid");
    }

    public static class ParseException extends Exception
    {
    }
}
