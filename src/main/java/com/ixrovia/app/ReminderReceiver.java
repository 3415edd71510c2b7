/*
 * Handles the alarm broadcast armed by ReminderSettings. When reminders are on and notifications
 * are allowed, it posts a notification whose tap opens the attendance page, then arms the next
 * alarm. Each alarm fires once, so this call is what repeats the reminder daily. The early return
 * on a disabled setting or a missing permission skips scheduling, which leaves no alarm armed.
 */
package com.ixrovia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public final class ReminderReceiver extends BroadcastReceiver {
    /**
     * A fixed ID means each new reminder replaces an earlier one the user has not dismissed.
     */
    private static final int NOTIFICATION_ID = 7403;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ReminderSettings.isEnabled(context) ||
            !ReminderSettings.hasNotificationPermission(context)) {
            return;
        }

        ReminderSettings.ensureNotificationChannel(context);
        Notification.Builder builder = new Notification.Builder(
            context, ReminderSettings.REMINDER_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Yevmiye zamanı")
            .setContentText("Bugünkü puantajını kaydetmek için dokun.")
            .setAutoCancel(true)
            .setContentIntent(ReminderSettings.attendancePendingIntent(context));

        NotificationManager notificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Re-check the runtime permission right before posting.
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
        // Schedule the reminder for the next day.
        ReminderSettings.scheduleNext(context);
    }
}
