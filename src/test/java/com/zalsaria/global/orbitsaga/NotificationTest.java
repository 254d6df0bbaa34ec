/*
 * Checks local notifications end to end. Scheduling sets one wakeup alarm on the elapsed-realtime
 * clock. Firing it makes the publisher post a notification with the given text. A later schedule
 * replaces the earlier one, and zero seconds with empty text cancels it.
 */
package com.zalsaria.global.orbitsaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private ScarletNativeActivity game;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() throws Exception {
        game = Host.launch();
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduledNotificationIsPostedWhenAlarmFires() {
        long now = SystemClock.elapsedRealtime();
        game.scheduleLocalNotification(3600, "Your fleet is back");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The trigger is now plus the seconds times 1000, so 3600 gives now + 3,600,000 ms. The
        // test clock does not advance between the two reads, so equality holds.
        assertEquals(now + 3600 * 1000, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        Host.settle();
        // Firing delivers the alarm's broadcast to the publisher. After settle, the notification
        // is posted under id 1.
        Notification posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(game.getString(R.string.app_name), shadowOf(posted).getContentTitle().toString());
        assertEquals("Your fleet is back", shadowOf(posted).getContentText().toString());
        assertEquals(R.drawable.ic_notification, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification opens ScarletNativeActivity.
        assertEquals(ScarletNativeActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void laterScheduleReplacesEarlierAndZeroEmptyCancels() {
        game.scheduleLocalNotification(60, "first");
        game.scheduleLocalNotification(120, "");
        // The second schedule replaces the first, so one alarm remains, set 120 s ahead.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 120 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Zero seconds with empty text cancels the pending alarm.
        game.scheduleLocalNotification(0, "");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
