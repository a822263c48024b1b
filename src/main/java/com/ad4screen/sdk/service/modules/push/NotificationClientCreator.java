package com.ad4screen.sdk.service.modules.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

/**
 * Implemented by an app to build what a click on its notifications opens
 */
public interface NotificationClientCreator
{
    TaskStackBuilder getTaskStackBuilderForButton(Context context, int buttonId, Bundle customParams);

    Intent getIntentForButton(Context context, int buttonId, Bundle customParams);

    TaskStackBuilder getTaskStackBuilder(Context context, Bundle customParams);

    Intent getMainIntent(Context context, Bundle customParams);
}
