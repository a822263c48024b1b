/*
 * Robolectric tests that send click broadcasts and check which activity starts, whether the click
 * is recorded in the events preferences and whether notification 7 is removed. Before each test,
 * reflection clears the receiver's cached creator and the EventManager singleton, and a
 * notification with id 7 is posted to match the payload's system id. The click helper builds the
 * payload bundle, and useCreator rewrites the manifest meta-data so that PushHelper finds the
 * named creator class or none.
 */
package com.ad4screen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.TaskStackBuilder;

import com.ad4screen.sdk.events.EventManager;
import com.ad4screen.sdk.service.modules.push.NotificationClientCreator;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(manifest = "main/AndroidManifest.xml")
public class NotificationActionsReceiverTest
{
    private static final String CLICK = "com.ad4screen.sdk.notification.action.CLICK";
    private static final String LINK = "https://example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * This is the same file that EventManager writes, opened in private mode (0), so the tests
     * read recorded clicks directly.
     */
    private final SharedPreferences clicks = app.getSharedPreferences("com.ad4screen.sdk.events", 0);

    @Before
    public void setUp() throws Exception
    {
        // Each test is a new app: drop the SDK's per-process state
        for (Field field : new Field[] {NotificationActionsReceiver.class.getDeclaredField("clientCreator"), EventManager.class.getDeclaredField("instance")})
        {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Id 7 matches the a4ssysid that each click payload carries, so a removal shows as the
        // manager's count dropping to 0.
        notifications.notify(7, new Notification.Builder(app, "push").build());
    }

    private static Intent click(String trackingId, String target, String falseParam)
    {
        Bundle payload = new Bundle();
        payload.putString("a4sid", trackingId);
        payload.putInt("a4ssysid", 7);
        payload.putString("a4surl", target);
        // A target containing '#' is flagged as a button action; with "x#2" the last test expects
        // button 2 to open.
        payload.putBoolean("a4sbutton", target.contains("#"));
        Bundle customParams = new Bundle();
        // The named key is stored as false. "a4sdestructive" turns off removal, while "stack" only
        // needs to be present for the creator to build a stack.
        customParams.putBoolean(falseParam, false);
        payload.putBundle("a4scustomparams", customParams);
        return new Intent(CLICK).putExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD", payload);
    }

    private void send(Intent intent)
    {
        app.sendBroadcast(intent);
        // Broadcast delivery is posted to the main looper, so idling it runs the receiver before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(String action)
    {
        // Each call consumes one recorded activity start and checks its action; if nothing
        // started, getAction throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private void useCreator(String className)
    {
        Bundle metaData = new Bundle();
        metaData.putString("com.ad4screen.sdk.NotificationClientCreator", className);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void clickOpensTargetTracksAndRemovesNotification()
    {
        // No creator can be made: the default target opens
        useCreator("com.example.Missing");
        send(click("t1", LINK, "a4sdestructive"));
        Intent started = started(Intent.ACTION_VIEW);
        assertEquals(LINK, started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(clicks.contains("t1"));
        // With a4sdestructive set to false, notification 7 stays posted.
        assertEquals(1, shadowOf(notifications).size());

        send(click("t2", LINK, null));
        // Without that flag, the same kind of click removes notification 7.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void broadcastsWithoutValidClickOpenNothing()
    {
        send(new Intent(CLICK));
        // Index 0 is the click itself, and index 1 is a close-system-dialogs broadcast sent even
        // though this intent carries no payload.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(1).getAction());

        // An explicit intent with the wrong action, and then a payload with a null a4sid that
        // fails Payload's check: neither opens anything or records a click.
        send(click("t1", LINK, null).setAction("other").setClass(app, NotificationActionsReceiver.class));
        send(click(null, LINK, null));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(clicks.getAll().isEmpty());
        assertEquals(1, shadowOf(notifications).size());
    }

    // The app's creator: a task stack when "stack" is set, else its main intent
    public static class Creator implements NotificationClientCreator
    {
        public TaskStackBuilder getTaskStackBuilderForButton(Context context, int buttonId, Bundle customParams)
        {
            return null;
        }

        public Intent getIntentForButton(Context context, int buttonId, Bundle customParams)
        {
            return new Intent("button" + buttonId);
        }

        public TaskStackBuilder getTaskStackBuilder(Context context, Bundle customParams)
        {
            // containsKey decides, not the stored value, so "stack" stored as false still produces
            // the two-intent stack.
            return !customParams.containsKey("stack") ? null : TaskStackBuilder.create(context).addNextIntent(new Intent("home")).addNextIntent(new Intent("offer"));
        }

        public Intent getMainIntent(Context context, Bundle customParams)
        {
            return new Intent("main");
        }
    }

    @Test
    public void appCreatorBuildsWhatClicksOpen()
    {
        useCreator(Creator.class.getName());
        send(click("t1", LINK, "stack"));
        started("offer");
        started("home");
        assertTrue(clicks.contains("t1"));

        // Without "stack" the creator returns no builder and its main intent opens with NEW_TASK
        // added.
        send(click("t2", LINK, null));
        assertTrue((started("main").getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(clicks.contains("t2"));

        // Because of the '#', this is a button action, and the test expects the intent that
        // getIntentForButton gives for id 2.
        send(click("t3", "x#2", null));
        started("button2");
    }
}
