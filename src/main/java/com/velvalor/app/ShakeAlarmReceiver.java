/*
 * Keeps a background shake service alive through a self-repeating alarm. Each broadcast, while
 * SharedManager.useShake() is true, starts ShakeBackgroundService if it is not running and
 * schedules the next broadcast to this same receiver INTERVAL seconds later. Once useShake()
 * returns false, no new alarm is set and the chain stops. On Android M and later, the next alarm
 * uses setAlarmClock; older versions use an RTC_WAKEUP alarm. Both paths hold a partial wake lock
 * for the interval.
 */
package com.velvalor.app;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class ShakeAlarmReceiver extends BroadcastReceiver {
    public static final String TAG = "VirdiShakeAlarmReceiver";

    /**
     * Seconds between wakeups, so every delay and wake-lock timeout is INTERVAL * 1000L = 5000 ms.
     */
    public static final int INTERVAL = 5;

    PowerManager pm;

    AlarmManager shakeam;

    PendingIntent shakepender;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SharedManager.useShake()) {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            shakeam = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 and the same target intent on every call yield a matching
            // PendingIntent, so each new alarm replaces the pending one instead of adding another.
            shakepender = PendingIntent.getBroadcast(context, 0, new Intent(context, ShakeAlarmReceiver.class), 0);
            if (!SharedManager.isShakeServiceRunning()) {
                Intent serviceIntent = new Intent(context, ShakeBackgroundService.class);
                context.startService(serviceIntent);
            }
            // The runtime check guards isDeviceIdleMode and setAlarmClock, which @TargetApi only
            // permits at compile time; the Doze state changes just the log text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (pm.isDeviceIdleMode()) {
                    Log.e(TAG, "wakeup M DOZE");
                } else {
                    Log.e(TAG, "wakeup M ");
                }
                wakeUp(true);
            } else {
                Log.e(TAG, "wakeLock");
                wakeUp(false);
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    synchronized void wakeUp(boolean isAndroidM) {
        if (isAndroidM) {
            // setAlarmClock alarms still fire in Doze, INTERVAL seconds from now as in the other
            // branch.
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG").acquire(INTERVAL * 1000L);
            AlarmManager.AlarmClockInfo mAlarmClockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + INTERVAL * 1000L, null);
            shakeam.setAlarmClock(mAlarmClockInfo, shakepender);

        } else {//안드로이드 6.0 미만 SDK
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
            // Timed like the other branch, so the lock releases itself before the next alarm.
            wakeLock.acquire(INTERVAL * 1000L);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, INTERVAL);
            shakeam.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), shakepender);

        }
    }
}
