/*
 * Forwards permission requests, permission checks, foreground-service starts and
 * notification-channel creation to platform methods added in newer API levels, taking the concrete
 * activity types as parameters.
 */
package com.velvalor.app;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

import com.velvalor.app.layout.MainActivity;
import com.velvalor.app.layout.PhoneCertificationRequestActivity;
import com.velvalor.app.layout.ShakeAndOpenActivity;

// Wrappers for platform calls that need newer API levels.
public final class ApiCompat {

    public static void noOp() {
    }

    public static void requestPermissions(PhoneCertificationRequestActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static int checkPermission(PhoneCertificationRequestActivity activity, String permission) {
        // Returns the platform's grant result for one permission, either
        // PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return activity.checkSelfPermission(permission);
    }

    /**
     * Two overloads for two activity types share one body, and both return the component name of
     * the started service.
     */
    public static ComponentName startForegroundService(ShakeAndOpenActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }
    public static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
