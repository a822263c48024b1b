/*
 * Resolves what a notification click should launch. findClientCreator instantiates an app-supplied
 * NotificationClientCreator named in manifest meta-data, and buildNotificationIntent picks a
 * fallback intent from the payload. Both return null instead of throwing when nothing is
 * available.
 */
package com.ad4screen.sdk.service.modules.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.service.modules.push.model.Payload;

public final class PushHelper
{
    /**
     * The creator that the app's meta-data names, or null
     */
    public static NotificationClientCreator findClientCreator(Context context)
    {
        try
        {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A manifest without any meta-data gives a null bundle, which is handled like a
            // missing key.
            String className = metaData == null ? null : metaData.getString("com.ad4screen.sdk.NotificationClientCreator");
            if (className == null)
            {
                Log.debug("PushHelper|No client notification creator");
                return null;
            }
            // The class needs a no-argument constructor. A missing class, a failed construction or
            // a class that does not implement the interface lands in the catch, which returns
            // null.
            return (NotificationClientCreator) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            Log.internal("PushHelper|Client notification creator can't be created", e);
            return null;
        }
    }

    /**
     * The custom intent, else a link's, else the app's launch intent, or null
     */
    public static Intent buildNotificationIntent(Context context, Payload payload, Intent customIntent)
    {
        Intent intent = customIntent;
        String target = payload.getActionTarget();
        if (intent == null && target != null && !payload.isButtonAction() && Uri.parse(target).getScheme() != null)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        }
        if (intent == null)
        {
            // This is the last fallback and may itself be null.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        return intent == null ? null : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
