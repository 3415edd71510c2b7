/*
 * Reschedules the next daily reminder alarm whenever it receives a broadcast and the saved setting
 * is on. The intent's action is not checked.
 */
package com.ixrovia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ReminderSettings.isEnabled(context)) ReminderSettings.scheduleNext(context);
    }
}
