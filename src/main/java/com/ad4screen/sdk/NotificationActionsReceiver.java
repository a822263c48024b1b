/*
 * Handles taps on push notifications. On each broadcast it loads the optional client creator if
 * none is cached yet, collapses the status bar and parses the payload bundle from the intent
 * extras. For the click action it opens the notification's target and then usually cancels the
 * notification. The target opens either as a back stack built by the client creator's
 * TaskStackBuilder or as a single intent passed through PushHelper. Both paths track the click
 * with EventManager first. The creator is cached in a static field shared by every receiver
 * instance.
 */
package com.ad4screen.sdk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.ad4screen.sdk.common.annotations.API;
import com.ad4screen.sdk.events.EventManager;
import com.ad4screen.sdk.service.modules.push.NotificationClientCreator;
import com.ad4screen.sdk.service.modules.push.PushHelper;
import com.ad4screen.sdk.service.modules.push.model.Payload;

/**
 * BroadcastReceiver for all notification's actions
 */
@API
public class NotificationActionsReceiver extends BroadcastReceiver
{

    /**
     * Custom notification client class
     */
    private static NotificationClientCreator clientCreator;

    /**
     * Load the client notification creator class
     */
    private static void loadClientCreator(Context context)
    {
        // A creator is cached only once the lookup finds one, so while findClientCreator returns
        // null the lookup runs again on every broadcast.
        if (clientCreator == null)
        {
            clientCreator = PushHelper.findClientCreator(context);

            if (clientCreator != null)
            {
                // A client notification creator class has been found
                Log.info("NotificationActionsReceiver|Use client notification creator class");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Load the client notification creator class
        loadClientCreator(context);

        // Close status bar
        closeSystemDialogs(context);

        // Retrieve notification content.
        Bundle globalBundle = intent.getExtras();

        // Intents with no extras, or without the payload bundle, are ignored without logging.
        if (globalBundle != null && globalBundle.containsKey("com.ad4screen.sdk.extra.GCM_PAYLOAD"))
        {
            Bundle gcmBundle = globalBundle.getBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD");

            String action = intent.getAction();

            try
            {
                // Unbox our notification.
                Payload notification = new Payload(context, gcmBundle);

                // Handle special actions: exit notification extra information
                if ("com.ad4screen.sdk.notification.action.CLICK".equals(action))
                {
                    // Open the target of the notification
                    openNotificationTarget(context, notification);

                    // Does the user wants to destroy the notification after its click?
                    if (isDestructive(notification))
                    {
                        // Cancelling comes after the target activity has been started, so the tap
                        // still opens the target even when the notification is kept.
                        removeNotification(context, notification);
                    }
                    else
                    {
                        // Do not remove notification if "destructive" is set to false
                        Log.info("NotificationActionsReceiver|notification is not destructive, keep it");
                    }
                }
                else
                {
                    Log.warn("NotificationActionsReceiver|Action for notification unknown, click ignored");
                }
            }
            catch (final Payload.ParseException e)
            {
                Log.internal("NotificationActionsReceiver|Error during notification parsing", e);
            }
        }
    }

    private void openNotificationTarget(Context context, Payload inNotification)
    {
        // At most one of these gets set. Without a client creator both stay null, and
        // startNotificationActivity receives a null custom intent for PushHelper to handle.
        Intent intent = null;
        Intent[] intents = null;

        String target = inNotification.getActionTarget();
        if (clientCreator != null)
        {
            if (inNotification.isButtonAction())
            {
                // Retrieve button id
                String rawButtonId = target.split("#")[1];
                // The button id is the text after the first '#' in the action target, so a target
                // of "btn#2" gives button id 2.
                int buttonId = Integer.parseInt(rawButtonId);
                // Build an intent for this button
                TaskStackBuilder taskBuilder = clientCreator.getTaskStackBuilderForButton(context, buttonId, inNotification.getCustomParams());
                // A task stack from the creator takes precedence, and the single button intent is
                // only requested when the creator returns no builder.
                if(taskBuilder == null)
                {
                    intent = clientCreator.getIntentForButton(context, buttonId, inNotification.getCustomParams());
                }
                else
                {
                    intents = taskBuilder.getIntents();
                }
            }
            else
            {
                // Build an intent for the notification content
                TaskStackBuilder taskBuilder = clientCreator.getTaskStackBuilder(context, inNotification.getCustomParams());
                // Same precedence as for buttons: the stack builder is tried first, then the main
                // intent.
                if(taskBuilder == null)
                {
                    intent = clientCreator.getMainIntent(context, inNotification.getCustomParams());
                }
                else
                {
                    intents = taskBuilder.getIntents();
                }
            }
        }

        // TaskStackBuilder has been found
        if (intents != null)
        {
            Log.debug("NotificationActionsReceiver|start back stack activities");

            // The click is tracked before starting the activities, so it is recorded even when
            // startActivities throws.
            EventManager.getInstance(context).trackNotificationClick(inNotification.getTrackingId());
            // Failures to start the back stack are logged, not rethrown.
            try
            {
                context.startActivities(intents);
            }
            catch (RuntimeException re)
            {
                Log.error("NotificationActionsReceiver||exception: " + re.getMessage());
            }
        }
        // Intent has been found
        else
        {
            startNotificationActivity(context, inNotification, intent);
        }
    }

    private boolean isDestructive(Payload inNotification)
    {
        // Defaults to true when the key is absent, so notifications are removed after a click
        // unless the custom params set a4sdestructive to false.
        return inNotification.getCustomParams().getBoolean("a4sdestructive", true);
    }

    private void removeNotification(Context context, Payload inNotification)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.debug("NotificationActionsReceiver|removeNotification systemId: " + inNotification.getSystemId());
        // Cancels by the payload's system id with no tag.
        notificationManager.cancel(inNotification.getSystemId());
    }

    private void closeSystemDialogs(Context context)
    {
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so that the activity opened
        // afterwards is visible.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void startNotificationActivity(Context context, Payload inNotification, Intent inCustomIntent)
    {
        // Track the notification click.
        EventManager.getInstance(context).trackNotificationClick(inNotification.getTrackingId());

        // Handle intent flags.
        Intent intent = PushHelper.buildNotificationIntent(context, inNotification, inCustomIntent);
        // If PushHelper builds no intent, nothing is started even though the click has already
        // been tracked.
        if (intent != null)
        {
            context.startActivity(intent);
        }
    }
}
