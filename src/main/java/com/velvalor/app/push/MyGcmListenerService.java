/*
 * Turns each incoming push message into a system notification and lights the screen if it is off.
 * onMessageReceived picks the title from the app variant and reads the "message" entry of the
 * payload. It posts the notice through sendNotification, then calls wakeScreen when isScreenOn
 * reports false. Tapping a notice opens IntroActivity.
 */
package com.velvalor.app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.velvalor.app.IntroActivity;
import com.velvalor.app.R;
import com.velvalor.app.SharedManager;

public class MyGcmListenerService extends GcmListenerService {

    static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle aBundle) {
        Log.e(TAG, "PUSH:" + aBundle.toString());
        String title = "";
        if(SharedManager.isVirdiApp()){
            title = getString(R.string.app_name_v);
        }else{
            title = getString(R.string.app_name_n);
        }
        // Bundle.getString returns null when the payload has no "message" key, so the notice is
        // then posted with no text.
        String message = aBundle.getString("message");
        sendNotification(title, message);
        if(!isScreenOn(getApplicationContext())){
            wakeScreen();
        }
    }

    private void wakeScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "cyritec");
        // The timeout releases the lock by itself after 5000 ms, which keeps the screen bright for
        // about five seconds without a release call.
        wakeLock.acquire(5000);
    }

    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, IntroActivity.class);
        // If an IntroActivity is already in the task, CLEAR_TOP brings it to the front and closes
        // the activities above it, instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notice shares this intent, so it is not one-shot: each of them opens the app.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.BigTextStyle bigTextStyle;
        // The two branches differ only in the small icon; both builders get the same title, text,
        // sound and tap intent.
        if(SharedManager.isVirdiApp()){
            bigTextStyle = new Notification.BigTextStyle(new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.cyritec_user_icon_v)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent));
        }else{
            bigTextStyle = new Notification.BigTextStyle(new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.cyritec_user_icon_n)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent));
        }
        // When the notice is expanded, bigText shows the full message rather than the collapsed
        // content text.
        bigTextStyle.bigText(message);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The ID is the current time in milliseconds cut to an int, so notices posted in different
        // milliseconds get different IDs and stack instead of replacing each other.
        int notifyID = (int) System.currentTimeMillis();
        Log.e(TAG, "noti ID : " + notifyID);
        notificationManager.notify("com.cyritec.app", notifyID, bigTextStyle.build());
    }

    private boolean isScreenOn(Context context){
        return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }
}
