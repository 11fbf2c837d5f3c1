package com.velvalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvalor.app.layout.PasswordActivity;

import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

/**
 * The app on a phone as Robolectric plays it: the phone has Bluetooth LE with the adapter on, an
 * accelerometer, a Korean SIM, and has granted every permission the app asks for. Then the app starts as usual, in
 * a fresh process: Robolectric keeps one class loader for all tests, so the statics a new process
 * would start without are cleared first.
 */
public class PhoneApp extends ManagerApplication {
    @Override
    public void onCreate() {
        newProcess();
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setSimCountryIso("kr");
        shadowOf((SensorManager) getSystemService(SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        try {
            shadowOf(this).grantPermissions(getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void newProcess() {
        try {
            Field context = ManagerApplication.class.getDeclaredField("sSharedContext");
            context.setAccessible(true);
            context.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        mMobileKeyDBHelper = null;
        backgroundVirdiBLeListener = null;
        fromBackground = true;
        exit = false;
        isCheckPassword = false;
        isTestServer = false;
        PasswordActivity.mPasswordActivity = null;
        PasswordActivity.isEnroll = false;
    }
}
