package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.alarm.lib.AlarmTaskListener;

/**
 * Stand-in for DeskClock's boot and time-change receiver (the DeskClock alarms are not part of
 * this build): it keeps the host's listener and has no alarms to restore.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
    public static AlarmTaskListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * The alarms' set-up when the app's screen is ready: there are no alarms to schedule here.
     */
    public static void a(Context context) {
    }
}
