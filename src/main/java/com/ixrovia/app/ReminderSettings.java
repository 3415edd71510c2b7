/*
 * Stores the reminder's on/off flag and time in a private SharedPreferences file and turns them
 * into one pending AlarmManager alarm. Enabling saves the time and flag first, then schedules only
 * when notification permission is present. On Android 13 and later, enableFromActivity asks for
 * the permission, and onNotificationPermissionResult finishes the job: it schedules if the
 * permission was granted and disables the reminder otherwise. Each alarm fires ReminderReceiver,
 * which posts the notification built with attendancePendingIntent and calls scheduleNext again.
 * showSettingsDialog is the in-app UI over enableFromActivity and disable.
 */
package com.ixrovia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/** Local, on-device daily attendance reminders. */
public final class ReminderSettings {
    /**
     * The activity must pass results for this code to onNotificationPermissionResult. Other codes
     * return false.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 7401;
    public static final String ATTENDANCE_URL = "https://portal.example/defter/takvim";
    /**
     * The tap intent uses this action. The alarm broadcast uses it with an ".ALARM" suffix.
     */
    public static final String REMINDER_ACTION =
        "com.ixrovia.app.OPEN_ATTENDANCE";
    public static final String REMINDER_CHANNEL_ID = "daily_attendance_reminders";

    private static final String PREFS_NAME = "local_reminder_settings";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_HOUR = "hour";
    private static final String KEY_MINUTE = "minute";
    /**
     * Shared by the activity and broadcast PendingIntents. These are different kinds, so they
     * don't replace each other.
     */
    private static final int ALARM_REQUEST_CODE = 7402;
    /**
     * Used when no time has been saved: 18:00.
     */
    private static final int DEFAULT_HOUR = 18;
    private static final int DEFAULT_MINUTE = 0;

    private ReminderSettings() { }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void ensureScheduled(Context context) {
        if (!isEnabled(context) || !hasNotificationPermission(context)) return;
        ensureNotificationChannel(context);
        scheduleNext(context);
    }

    public static int getHour(Context context) {
        return prefs(context).getInt(KEY_HOUR, DEFAULT_HOUR);
    }

    public static int getMinute(Context context) {
        return prefs(context).getInt(KEY_MINUTE, DEFAULT_MINUTE);
    }

    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /** Must be called from an Activity so Android can present the runtime permission dialog. */
    public static boolean enableFromActivity(Activity activity, int hour, int minute) {
        // Validation runs before any write, so an out-of-range time throws
        // IllegalArgumentException and leaves the prefs unchanged.
        validateTime(hour, minute);
        saveTime(activity, hour, minute);
        // The flag is saved as true even when permission is missing. The permission result later
        // either schedules the alarm or calls disable.
        prefs(activity).edit().putBoolean(KEY_ENABLED, true).apply();
        ensureNotificationChannel(activity);
        if (!hasNotificationPermission(activity)) {
            // On older versions hasNotificationPermission is always true, so this branch is
            // reached only on Android 13 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.requestPermissions(
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                );
            }
            return false;
        }
        scheduleNext(activity);
        return true;
    }

    /** Like enableFromActivity, but never asks for the notification permission. */
    public static boolean enable(Context context, int hour, int minute) {
        validateTime(hour, minute);
        saveTime(context, hour, minute);
        // Without permission the flag stays true but no alarm is set. scheduleNext and the
        // receivers act again only once permission exists.
        prefs(context).edit().putBoolean(KEY_ENABLED, true).apply();
        ensureNotificationChannel(context);
        if (!hasNotificationPermission(context)) {
            return false;
        }
        scheduleNext(context);
        return true;
    }

    public static void disable(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, false).apply();
        // cancel rebuilds the same PendingIntent, so it reaches the alarm scheduleNext set.
        cancel(context);
    }

    public static void setTime(Context context, int hour, int minute) {
        validateTime(hour, minute);
        saveTime(context, hour, minute);
        // Setting a matching PendingIntent again replaces the earlier alarm, so changing the time
        // leaves only one alarm.
        if (isEnabled(context) && hasNotificationPermission(context)) scheduleNext(context);
    }

    public static boolean onNotificationPermissionResult(
        Context context,
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST_CODE) return false;
        // A canceled request yields an empty array, which counts as denied and disables the
        // reminder.
        boolean granted = grantResults != null && grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // When permission is granted but the reminder was switched off in the meantime, nothing
        // happens.
        if (granted && isEnabled(context)) {
            ensureNotificationChannel(context);
            scheduleNext(context);
        } else if (!granted) {
            // Without the permission the reminder stays off.
            disable(context);
        }
        return granted;
    }

    /** Schedules a single alarm for the next occurrence of the saved time. */
    public static void scheduleNext(Context context) {
        if (!isEnabled(context) || !hasNotificationPermission(context)) return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // Worked example: with 18:00 saved and the current time 17:30, the alarm is set for 18:00
        // today. At 18:00:00.000 or later, the comparison moves it to 18:00 tomorrow.
        Calendar nextTrigger = Calendar.getInstance();
        nextTrigger.set(Calendar.SECOND, 0);
        nextTrigger.set(Calendar.MILLISECOND, 0);
        nextTrigger.set(Calendar.HOUR_OF_DAY, getHour(context));
        nextTrigger.set(Calendar.MINUTE, getMinute(context));
        if (nextTrigger.getTimeInMillis() <= System.currentTimeMillis()) {
            // Calendar rolls this over month and year ends, so Dec 31 becomes Jan 1.
            nextTrigger.add(Calendar.DAY_OF_YEAR, 1);
        }

        // This alarm may fire during idle mode but can be delivered later than the set time.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            nextTrigger.getTimeInMillis(),
            reminderPendingIntent(context)
        );
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(reminderPendingIntent(context));
    }

    public static void ensureNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Creating a channel with an existing ID does not add a second channel, so callers run
        // this before each use.
        NotificationChannel channel = new NotificationChannel(
            REMINDER_CHANNEL_ID,
            "Günlük yevmiye hatırlatıcıları",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Günlük puantajını kaydetmen için cihaz içi hatırlatıcı.");
        manager.createNotificationChannel(channel);
    }

    public static void showSettingsDialog(Activity activity) {
        ensureNotificationChannel(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 22), dp(activity, 4), dp(activity, 22), dp(activity, 2));

        Switch enabledSwitch = new Switch(activity);
        enabledSwitch.setText("Günlük puantaj hatırlatıcısı");
        enabledSwitch.setTextColor(Color.WHITE);
        enabledSwitch.setTextSize(15);
        enabledSwitch.setChecked(isEnabled(activity));
        root.addView(enabledSwitch, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(activity, 52)
        ));

        TextView summary = new TextView(activity);
        summary.setText("Telefonunda yerel çalışır; sunucu bildirimi veya arka plan hesabı değildir.");
        summary.setTextColor(Color.LTGRAY);
        summary.setTextSize(13);
        summary.setPadding(0, 0, 0, dp(activity, 10));
        root.addView(summary, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setHour(getHour(activity));
        timePicker.setMinute(getMinute(activity));
        root.addView(timePicker, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 150)));

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Hatırlatıcı ayarları")
            .setView(root)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Kaydet", null)
            .create();
        // getButton returns null until the dialog is shown. Replacing the positive listener also
        // stops the automatic dismiss, which is why the handler calls dismiss itself.
        dialog.setOnShowListener(ignored ->
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                int hour = timePicker.getHour();
                int minute = timePicker.getMinute();
                if (enabledSwitch.isChecked()) {
                    // TimePicker values are always in range, so validateTime passes here. A false
                    // result means the permission request is pending.
                    if (enableFromActivity(activity, hour, minute)) {
                        Toast.makeText(activity, "Hatırlatıcı kaydedildi.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity,
                            "Bildirim izni verilirse hatırlatıcı çalışır.", Toast.LENGTH_LONG)
                            .show();
                    }
                } else {
                    disable(activity);
                    Toast.makeText(activity, "Hatırlatıcı kapatıldı.", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            })
        );
        dialog.show();
    }

    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        // Starting an activity from a non-Activity context requires NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static PendingIntent attendancePendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
            .setAction(REMINDER_ACTION)
            .setData(Uri.parse(ATTENDANCE_URL))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
            context,
            ALARM_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static PendingIntent reminderPendingIntent(Context context) {
        // Rebuilt on each call with the same component, action and request code, so scheduleNext
        // and cancel address the same alarm.
        Intent intent = new Intent(context, ReminderReceiver.class)
            .setAction(REMINDER_ACTION + ".ALARM");
        return PendingIntent.getBroadcast(
            context,
            ALARM_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void saveTime(Context context, int hour, int minute) {
        prefs(context).edit().putInt(KEY_HOUR, hour).putInt(KEY_MINUTE, minute).apply();
    }

    private static void validateTime(int hour, int minute) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new IllegalArgumentException("Geçersiz hatırlatıcı saati");
        }
    }

    /**
     * Worked example: 22dp at density 2.625 gives 57.75, which rounds to 58px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
