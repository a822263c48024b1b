package com.ad4screen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.ad4screen.sdk.events.EventManager;
import com.ad4screen.sdk.service.modules.push.model.Payload;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
@Config(manifest = "main/AndroidManifest.xml")
public class NotificationActionsReceiverTest
{
    private static final String CLICK = "com.ad4screen.sdk.notification.action.CLICK";

    private Application app;
    private NotificationManager notifications;
    private SharedPreferences clicks;

    @Before
    public void setUp() throws Exception
    {
        // The SDK keeps its creator and event manager for the process; each test is a new app.
        for (Field field : new Field[] {NotificationActionsReceiver.class.getDeclaredField("clientCreator"), EventManager.class.getDeclaredField("instance")})
        {
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(7, new Notification.Builder(app, "push").build());
        clicks = app.getSharedPreferences("com.ad4screen.sdk.events", 0);
    }

    private static Bundle payload(String trackingId, Bundle customParams)
    {
        Bundle payload = new Bundle();
        payload.putString("a4sid", trackingId);
        payload.putInt("a4ssysid", 7);
        payload.putString("a4surl", "https://example.com/offer");
        payload.putBundle("a4scustomparams", customParams);
        return payload;
    }

    private void send(Intent intent, Bundle payload)
    {
        app.sendBroadcast(payload == null ? intent : intent.putExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD", payload));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clickOpensTargetTracksAndRemovesNotification()
    {
        send(new Intent(CLICK), payload("t1", null));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/offer", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(clicks.contains("t1"));
        assertEquals(0, shadowOf(notifications).size());

        notifications.notify(7, new Notification.Builder(app, "push").build());
        Bundle keep = new Bundle();
        keep.putBoolean("a4sdestructive", false);
        send(new Intent(CLICK), payload("t2", keep));
        assertTrue(clicks.contains("t2"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void broadcastsWithoutValidClickOpenNothing()
    {
        send(new Intent(CLICK), null);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())));

        send(new Intent("other").setClass(app, NotificationActionsReceiver.class), payload("t1", null));
        send(new Intent(CLICK), payload(null, null));

        List<LogItem> logs = ShadowLog.getLogsForTag("NotificationActionsReceiver");
        assertTrue(logs.stream().anyMatch(log -> log.type == android.util.Log.WARN));
        assertTrue(logs.stream().anyMatch(log -> log.throwable instanceof Payload.ParseException));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(clicks.getAll().isEmpty());
        assertEquals(1, shadowOf(notifications).size());
    }
}
