/*
 * Turns an alarm's broadcast into a visible notification: onReceive takes the Notification and its
 * id from the intent extras under the two keys below and passes both to the system
 * NotificationManager.
 */
package com.zalsaria.global.orbitsaga;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification that scheduleLocalNotification put in the alarm's intent.
 */
public class ScarletNotificationPublisher extends BroadcastReceiver {
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // A missing id falls back to 0. Posting again under the same id replaces the notification
        // already shown.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);
    }
}
