/*
 * Robolectric test of the Application's handling of the widget update alarm. Screen off or a
 * Google Talk disconnect must leave no alarm scheduled, while screen on must schedule exactly one,
 * repeating every minute.
 */
package com.galnevel.asfedash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void theWidgetAlarmRunsOnlyWhileTheScreenIsOnAndGtalkConnected() {
        Application application = (Application) RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));

        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast to its receivers before the alarms are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());

        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 60 * 1000 ms is one minute. Index 2 is the third recorded broadcast, after the test's
        // own screen-off and screen-on, so it was sent by the Application itself.
        assertEquals(60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(Intents.INTENT_UPDATE_WIDGET, shadowOf(application).getBroadcastIntents().get(2).getAction());

        application.sendBroadcast(new Intent(Intent.ACTION_GTALK_SERVICE_DISCONNECTED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
