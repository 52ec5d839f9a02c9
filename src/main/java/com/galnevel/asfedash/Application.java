/*
 * Keeps a once-a-minute widget refresh alarm armed only while the screen is on and the Gtalk
 * service is connected. Two broadcast receivers update the matching volatile flag and call
 * onStateChanged. When both flags are true it arms the alarm and sends an immediate update
 * broadcast; otherwise it cancels the alarm. widgetUpdateIntent doubles as the armed marker, so
 * arming and cancelling each happen at most once per transition, and a single-thread executor is
 * shared through getExecutor.
 */
package com.galnevel.asfedash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application extends android.app.Application {

    public static final String LOG_TAG = "com.galnevel.asfedash";
    /**
     * 60 * 1000 = 60000 milliseconds, the repeat interval of the refresh alarm.
     */
    private static final long ONE_MINUTE = (60 * 1000);

    /**
     * Both flags start true, so refresh is treated as allowed until a broadcast says otherwise,
     * and onCreate arms the alarm.
     */
    private volatile boolean isGtalkConnected = true;
    private volatile boolean isScreenOn = true;
    private volatile AlarmManager alarmManager;
    private volatile PendingIntent widgetUpdateIntent;
    /**
     * A single thread runs submitted tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                isScreenOn = true;
                onStateChanged();
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                isScreenOn = false;
                onStateChanged();
            }
        }
    };

    private final BroadcastReceiver gtalkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_GTALK_SERVICE_CONNECTED.equals(action)) {
                isGtalkConnected = true;
                onStateChanged();
            }
            else if (Intent.ACTION_GTALK_SERVICE_DISCONNECTED.equals(action)) {
                isGtalkConnected = false;
                onStateChanged();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The same receiver is registered once per action, and the one unregisterReceiver call in
        // onTerminate removes all of its filters.
        registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        registerReceiver(gtalkStateReceiver, new IntentFilter(Intent.ACTION_GTALK_SERVICE_CONNECTED));
        registerReceiver(gtalkStateReceiver, new IntentFilter(Intent.ACTION_GTALK_SERVICE_DISCONNECTED));

        enableWidgetRefresh();
    }

    /**
     * Example: the screen turns off, so isScreenOn becomes false and the alarm is cancelled. When
     * the screen turns on again with Gtalk still connected, the alarm is re-armed and one update
     * broadcast goes out at once.
     */
    private void onStateChanged() {
        if (isGtalkConnected && isScreenOn) {
            enableWidgetRefresh();
            final Intent intent = Intents.createUpdateWidgetIntent();
            sendBroadcast(intent);
        }
        else {
            disableWidgetRefresh();
        }
    }

    private void enableWidgetRefresh() {
        // The null check keeps repeated enable calls from setting a second alarm. A trigger time
        // of 0 in RTC is already in the past, so the first broadcast fires at once and then every
        // minute; RTC alarms do not wake a sleeping device.
        if (widgetUpdateIntent == null) {
            widgetUpdateIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, Intents.createUpdateWidgetIntent(), 0);
            alarmManager.setRepeating(AlarmManager.RTC, 0, ONE_MINUTE, widgetUpdateIntent);
        }
    }

    private void disableWidgetRefresh() {
        if (widgetUpdateIntent != null) {
            alarmManager.cancel(widgetUpdateIntent);
            // Clearing the field lets the next enableWidgetRefresh arm the alarm again.
            widgetUpdateIntent = null;
        }
    }

    /**
     * The one background executor, for work that must stay off the UI thread.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(screenStateReceiver);
        unregisterReceiver(gtalkStateReceiver);

        disableWidgetRefresh();
    }

}
