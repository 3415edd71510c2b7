/*
 * Checks ReminderSettings and the reminder broadcasts against Robolectric's alarm and notification
 * shadows. The tests cover the settings dialog, how permission results turn the reminder on or
 * off, the daily alarm's notification and re-arming, re-arming at boot, and the bounds on the
 * saved time.
 */
package com.ixrovia.app;

import static com.ixrovia.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * peekNextScheduledAlarm leaves the alarm queued, while getNextScheduledAlarm removes it; the
     * tests use the removal to act as if the alarm fired.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void settingsDialogAsksForThePermissionAndArmsOnceGranted() {
        MainActivity activity = start(null);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_REMINDER);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Turning the switch on, setting 7:45 and pressing OK without permission asks for it under
        // the reminder's own code, shows a toast and arms nothing.
        find(dialog.getWindow().getDecorView(), Switch.class).setChecked(true);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        time.setHour(7);
        time.setMinute(45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ReminderSettings.NOTIFICATION_PERMISSION_REQUEST_CODE,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("Bildirim izni verilirse hatırlatıcı çalışır.", ShadowToast.getTextOfLatestToast());
        assertNull(alarms.peekNextScheduledAlarm());

        grantNotifications();
        // The result passes through the activity, which then arms the saved 7:45.
        activity.onRequestPermissionsResult(ReminderSettings.NOTIFICATION_PERMISSION_REQUEST_CODE,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, trigger.get(Calendar.MINUTE));
        // The trigger is the next 7:45 after now, either today or tomorrow.
        assertTrue(trigger.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void permissionResultsOnlyCountForTheReminderAndDenialTurnsItOff() {
        ReminderSettings.enable(context, 9, 0);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
        // A result under the poller's code returns false and leaves the reminder on.
        assertFalse(ReminderSettings.onNotificationPermissionResult(context, ServerNotificationPoller.PERMISSION_REQUEST_CODE, asked, denied));
        assertTrue(ReminderSettings.isEnabled(context));
        // Empty grant results under the reminder's code count as a denial and turn the reminder
        // off.
        assertFalse(ReminderSettings.onNotificationPermissionResult(context, ReminderSettings.NOTIFICATION_PERMISSION_REQUEST_CODE, asked, new int[0]));
        assertFalse(ReminderSettings.isEnabled(context));
    }

    @Test
    public void dailyAlarmPostsTheReminderWhoseTapOpensTheAttendancePage() {
        grantNotifications();
        ReminderSettings.enable(context, 18, 0);
        // Takes the scheduled alarm off the queue as if it had fired.
        alarms.getNextScheduledAlarm();
        new ReminderReceiver().onReceive(context, new Intent(ReminderSettings.REMINDER_ACTION + ".ALARM"));

        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Yevmiye zamanı", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ReminderSettings.REMINDER_CHANNEL_ID, posted.getChannelId());
        // After posting, the receiver arms the next day's alarm.
        assertNotNull(alarms.peekNextScheduledAlarm());

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Starting the activity with the tap intent loads the attendance page.
        assertEquals(ReminderSettings.ATTENDANCE_URL, webView(startWith(tap)).getUrl());
    }

    @Test
    public void disabledReminderPostsNothingAndStopsTheChain() {
        grantNotifications();
        ReminderSettings.enable(context, 18, 0);
        ReminderSettings.disable(context);
        assertNull(alarms.peekNextScheduledAlarm());
        // With the reminder off, any intent posts nothing and arms nothing.
        new ReminderReceiver().onReceive(context, new Intent());
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootReArmsOnlyAnEnabledReminder() {
        grantNotifications();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();
        // A boot with no reminder enabled arms nothing.
        assertNull(alarms.peekNextScheduledAlarm());

        ReminderSettings.enable(context, 6, 15);
        alarms.getNextScheduledAlarm(); // the alarm is gone after a reboot
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void callersSetTheTimeWithoutBeingAskedAndBadTimesSaveNothing() {
        // enable returns false when the time is saved but not armed.
        assertFalse(ReminderSettings.enable(context, 6, 30)); // no permission: saved, not armed
        assertNull(alarms.peekNextScheduledAlarm());
        grantNotifications();
        // setTime stores and arms the time without a dialog or a permission request.
        ReminderSettings.setTime(context, 8, 15);
        assertEquals(8, ReminderSettings.getHour(context));
        assertEquals(15, ReminderSettings.getMinute(context));
        assertNotNull(alarms.peekNextScheduledAlarm());

        // An hour of 24 and a minute of 60 both throw, and the stored 8:15 is left untouched.
        assertThrows(IllegalArgumentException.class, () -> ReminderSettings.setTime(context, 24, 0));
        assertThrows(IllegalArgumentException.class, () -> ReminderSettings.enable(context, 7, 60));
        assertEquals(8, ReminderSettings.getHour(context));
        assertEquals(15, ReminderSettings.getMinute(context));

        ReminderSettings.disable(context);
        assertFalse(ReminderSettings.isEnabled(context));
        // A negative hour throws too, leaving the reminder off with nothing armed.
        assertThrows(IllegalArgumentException.class, () -> ReminderSettings.enable(context, -1, 0));
        assertFalse(ReminderSettings.isEnabled(context));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
