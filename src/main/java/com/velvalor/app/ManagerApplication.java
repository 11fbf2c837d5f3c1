/*
 * Application subclass that, on startup, checks for Bluetooth LE and records itself as a
 * process-wide shared context. It also registers a broadcast receiver and creates the key database
 * helper and the BLE connection manager, both held in static fields. Most static helpers read
 * sSharedContext, so they may only be called after onCreate has run. Most of the class is getter
 * and setter pairs, each backed by its own SharedPreferences file. Further helpers scan running
 * services for the shake service and report network and Bluetooth state, and clearPreference wipes
 * most of those files at once.
 */
package com.velvalor.app;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.velvalor.app.receiver.HomeKeyReceiver;
import com.velvalor.app.receiver.ShakeBackgroundService;
import com.velvalor.app.util.AccountVo;
import com.velvalor.app.util.MobileKeyDBHelper;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.Trace;
import com.pelsato.virditechblemanager.BLEConnectManager;
import com.pelsato.virditechblemanager.VirdiBLeListener;

import java.util.List;

public class ManagerApplication extends Application {

    /**
     * Assigned in onCreate only while still null, so the first instance is kept. Static helpers
     * reach the context, its preferences and system services through it.
     */
    private static ManagerApplication sSharedContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created in onCreate, created again on demand by getMobileKeyDBHelper when null, and
     * replaceable through setMobileKeyDBHelper.
     */
    public static MobileKeyDBHelper mMobileKeyDBHelper;


    /**
     * Built in onCreate with the 32-byte header type; saveBackgroundVirdiBLeListener attaches
     * backgroundVirdiBLeListener to it.
     */
    public static BLEConnectManager mVirdiBleConnectManager;
    public static VirdiBLeListener backgroundVirdiBLeListener;
    public static boolean fromBackground = true;
    public static boolean exit = false;
    public static boolean isCheckPassword = false;
    public static boolean isTestServer   = false;

    private ConnectivityManager mConnectivityManager;

    /**
     * True only when the running package name equals VIRDI_MOBILE_CARD. It reads the shared
     * instance, so onCreate must have run first.
     */
    public static boolean isVirdiApp(){
        if(VIRDI_MOBILE_CARD.equals(ManagerApplication.SharedContext().getPackageName())){
            return true;
        }
        return false;
    }

    public static final String VIRDI_MOBILE_CARD            = "com.cyritec.app";
    /**
     * getAccount falls back to these two values when no email or password has been stored.
     */
    public static final String DEFAULT_EMAIL                = "guest@mobilekey";
    public static final String DEFAULT_PASSWORD             = "YOUR_DEFAULT_PASSWORD";
    /**
     * ENCRYPTION_TYPE is fixed at ENCRYPTION_TYPE_SHA1, that is 1; the ECDH value 0 is defined
     * alongside it.
     */
    public static final int     ENCRYPTION_TYPE_ECDH        = 0;
    public static final int     ENCRYPTION_TYPE_SHA1        = 1;
    public static final int     ENCRYPTION_TYPE             = ENCRYPTION_TYPE_SHA1;

    private static HomeKeyReceiver mHomeKeyReceiver;

    public static ManagerApplication SharedContext() {
        return sSharedContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Trace.d("onCreate");

        // Without the BLE feature the app shows a toast and ends the process, so the code below
        // can assume Bluetooth LE is present.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            System.exit(0);
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            System.exit(0);
            return;
        }

        // Kept on the instance for isNetworkAvailable, which reads it through sSharedContext.
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Must be set before the BLE manager is built, because that constructor receives
        // sSharedContext and would otherwise get null on the first run.
        if (sSharedContext == null)
            sSharedContext = this;

        // Registered with this instance as context; onTerminate unregisters it through
        // sSharedContext, which is the same object for the first instance.
        registerHomeKeyReceiver(this);
        mMobileKeyDBHelper = new MobileKeyDBHelper(this);

        // The header type is set right after construction, before any listener is attached through
        // setBackgroundVirdiBLeListener.
        mVirdiBleConnectManager = new BLEConnectManager(sSharedContext);
        mVirdiBleConnectManager.setHeaderType(BLEConnectManager.HeaderType.TYPE_32BYTE_HEADER);
    }


    @Override
    public void onTerminate() {
        // Removes the receiver that onCreate registered; a failure there is caught and only
        // printed.
        unregisterHomeKeyReceiver(sSharedContext);
        super.onTerminate();
    }

    /**
     * True only when an active network exists and is both available and connected; no active
     * network gives false. Needs mConnectivityManager from onCreate.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetwork = sSharedContext.mConnectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null) && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }

    /**
     * Scans every running service, since the Integer.MAX_VALUE limit removes the cap. It matches
     * both class name and package, so a same-named service in another package is not counted.
     */
    public static boolean isShakeServiceRunning() {
        Trace.e("isShakeServiceRunning");
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) sSharedContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < services.size(); i++) {
            if (ShakeBackgroundService.class.getName().equals(services.get(i).service.getClassName())) {
                if (sSharedContext.getPackageName().equals(services.get(i).service.getPackageName())) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    /**
     * Same scan as isShakeServiceRunning, but returns an Intent aimed at the found service's
     * component, or null when that service is not running.
     */
    public static Intent getShakeService() {
        Trace.e("getShakeService");
        ActivityManager activityManager = (ActivityManager) sSharedContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < services.size(); i++) {
            if (ShakeBackgroundService.class.getName().equals(services.get(i).service.getClassName())) {
                if (sSharedContext.getPackageName().equals(services.get(i).service.getPackageName())) {
                    Intent intent = new Intent();
                    intent.setComponent(services.get(i).service);
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Creates the helper on first use if onCreate has not, using the shared context. Later calls
     * return the same instance until setMobileKeyDBHelper replaces it.
     */
    public static MobileKeyDBHelper getMobileKeyDBHelper(){
        Trace.e("getMobileKeyDBHelper");
        if(sSharedContext==null){
            sSharedContext = ManagerApplication.SharedContext();
        }
        if(mMobileKeyDBHelper==null){
            mMobileKeyDBHelper = new MobileKeyDBHelper(sSharedContext);
        }
        return mMobileKeyDBHelper;
    }

    public static void setMobileKeyDBHelper(MobileKeyDBHelper _dbHelper) {
        mMobileKeyDBHelper = _dbHelper;
    }

    /**
     * Returns this package's versionName, or an empty string when the package lookup throws.
     */
    public static String getAppVersionName() {
        Trace.e("getAppVersionName");
        String verName = "";
        try{
            PackageInfo i = sSharedContext.getPackageManager().getPackageInfo(sSharedContext.getPackageName(),0);
           verName = i.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Unlike onCreate, this does not end the process. Missing BLE support or a missing adapter
     * shows a toast and returns false; otherwise the result is whether the adapter is currently
     * enabled.
     */
    public static boolean checkBluetooth() {
        Trace.e("checkBluetooth");

        if (!sSharedContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast
                    .makeText(sSharedContext,
                            sSharedContext.getResources().getString(R.string.ble_not_supported),
                            Toast.LENGTH_SHORT).show();
            return false;
        }

        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) sSharedContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(sSharedContext,
                    sSharedContext.getResources().getString(R.string.ble_not_supported),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    /**
     * SharedPreference Settings
     */
    public static void setGuide(boolean state) {
        // Each setting lives in its own preferences file, and commit writes it before returning.
        Trace.e("setGuide");
        SharedPreferences pref = sSharedContext.getSharedPreferences("needguide", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("needguide", state);
        edit.commit();
    }

    /**
     * Defaults to true, so a fresh install, or one after clearPreference, reports that the guide
     * is needed.
     */
    public static boolean needGuide() {
        Trace.e("needGuide");
        SharedPreferences pref = sSharedContext.getSharedPreferences("needguide", MODE_PRIVATE);
        boolean state = pref.getBoolean("needguide", true);
        return state;
    }

    /**
     * Empty fields are skipped, so they leave the stored value unchanged; for example, an account
     * with only a mobile set updates just mobile. The file name accont must stay as written, since
     * getAccount and clearPreference read that same file.
     */
    public static void setAccount(AccountVo account) {
        Trace.e("setAccount");
        SharedPreferences pref =
                sSharedContext.getSharedPreferences("accont", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        if(!"".equals(account.getEmail())){
            edit.putString("email", account.getEmail());
        }
        if(!"".equals(account.getPassword())){
            edit.putString("password", account.getPassword());
        }
        if(!"".equals(account.getMobile())){
            edit.putString("mobile", account.getMobile());
        }
        if(!"".equals(account.getCountry())){
            edit.putString("country", account.getCountry());
        }
        if(!"".equals(account.getUserno())){
            edit.putString("userno", account.getUserno());
        }
        edit.commit();
    }

    /**
     * A missing email or password falls back to DEFAULT_EMAIL or DEFAULT_PASSWORD, and the other
     * fields fall back to empty strings.
     */
    public static AccountVo getAccount() {
        Trace.e("getAccount");
        AccountVo account = new AccountVo();
        SharedPreferences pref =sSharedContext.getSharedPreferences("accont", MODE_PRIVATE);
        account.setEmail(pref.getString("email", ManagerApplication.DEFAULT_EMAIL));
        account.setPassword(pref.getString("password", ManagerApplication.DEFAULT_PASSWORD));
        account.setMobile(pref.getString("mobile", ""));
        account.setCountry(pref.getString("country", ""));
        account.setUserno(pref.getString("userno", ""));
        return account;
    }

    public static void clearToken(){
        Trace.e("clearToken");
        SharedPreferences pref = sSharedContext.getSharedPreferences("token", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.commit();
    }
    /**
     * All four fields must be non-empty to be stored. If any one is empty, the whole token file is
     * cleared instead, so getToken then returns four empty strings and a partial token is never
     * kept.
     */
    public static void setToken(TokenVo token) {
        Trace.e("setToken");
        SharedPreferences pref = sSharedContext.getSharedPreferences("token", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        if(!"".equals(token.getAccess_token()) &&
                !"".equals(token.getToken_type()) &&
                !"".equals(token.getRefresh_token()) &&
                !"".equals(token.getExpires_in())){
            edit.putString("access_token", token.getAccess_token());
            edit.putString("token_type", token.getToken_type());
            edit.putString("refresh_token", token.getRefresh_token());
            edit.putString("expires_in", token.getExpires_in());
        }else{
            edit.clear();
        }
        edit.commit();
    }

    /**
     * Missing values come back as empty strings.
     */
    public static TokenVo getToken() {
        Trace.e("getToken");
        TokenVo token = new TokenVo();
        SharedPreferences pref =sSharedContext.getSharedPreferences("token", MODE_PRIVATE);
        token.setAccess_token(pref.getString("access_token", ""));
        token.setToken_type(pref.getString("token_type", ""));
        token.setRefresh_token(pref.getString("refresh_token", ""));
        token.setExpires_in(pref.getString("expires_in",""));
        return token;
    }

    /**
     * Defaults to true until setFirst(false) is stored.
     */
    public static boolean isFirst() {
        Trace.e("isFirst");
        SharedPreferences pref = sSharedContext.getSharedPreferences("isfirst", MODE_PRIVATE);
        return pref.getBoolean("isfirst", true);
    }

    public static void setFirst(boolean isfirst) {
        Trace.e("setFirst");
        SharedPreferences pref = sSharedContext.getSharedPreferences("isfirst", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("isfirst", isfirst);
        edit.commit();
    }

    public static boolean useShake() {
        Trace.e("useShake");
        SharedPreferences pref = sSharedContext.getSharedPreferences("useshake", MODE_PRIVATE);
        return pref.getBoolean("useshake", false);
    }

    /**
     * This boolean setShake writes the useshake file, while setShake(float) writes the separate
     * shake file, so the argument type picks which setting changes.
     */
    public static void setShake(boolean use) {
        Trace.e("setShake");
        SharedPreferences pref = sSharedContext.getSharedPreferences("useshake", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("useshake", use);
        edit.commit();
    }

    /**
     * Falls back to -95 when no value is stored, including after clearPreference.
     */
    public static int getRssi() {
        Trace.e("getRssi");
        SharedPreferences pref = sSharedContext.getSharedPreferences("rssi", MODE_PRIVATE);
        return pref.getInt("rssi", -95);
    }

    public static void setRssi(int rssi) {
        Trace.e("setRssi");
        SharedPreferences pref = sSharedContext.getSharedPreferences("rssi", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("rssi", rssi);
        edit.commit();
    }

    /**
     * Float setting that defaults to 15.0 when unset. It shares the setShake name with the boolean
     * switch but uses the shake file.
     */
    public static float getShake() {
        SharedPreferences pref = sSharedContext.getSharedPreferences("shake", MODE_PRIVATE);
        return pref.getFloat("shake", 15.0f);
    }

    public static void setShake(float shake) {
        SharedPreferences pref = sSharedContext.getSharedPreferences("shake", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putFloat("shake", shake);
        edit.commit();
    }

    /**
     * Stored under key state in the push file, and 0 when unset.
     */
    public static int getPushState() {
        Trace.e("getPushState");
        SharedPreferences pref = sSharedContext.getSharedPreferences("push", MODE_PRIVATE);
        return pref.getInt("state", 0);
    }

    public static void setPushState(int state) {
        Trace.e("setPushState");
        SharedPreferences pref = sSharedContext.getSharedPreferences("push", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("state", state);
        edit.commit();
    }

    /**
     * useNoti and useTitleBar both default to false, and clearPreference does not touch their
     * files, so their values survive a reset.
     */
    public static boolean useNoti() {
        Trace.e("useNoti");
        SharedPreferences pref = sSharedContext.getSharedPreferences("noti", MODE_PRIVATE);
        return pref.getBoolean("noti", false);
    }

    public static void setNoti(boolean use) {
        Trace.e("setNoti");
        SharedPreferences pref = sSharedContext.getSharedPreferences("noti", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("noti", use);
        edit.commit();
    }

    public static boolean useTitleBar() {
        Trace.e("useTitleBar");
        SharedPreferences pref = sSharedContext.getSharedPreferences("titlebar", MODE_PRIVATE);
        return pref.getBoolean("titlebar", false);
    }

    public static void setTitleBar(boolean use) {
        Trace.e("setTitleBar");
        SharedPreferences pref = sSharedContext.getSharedPreferences("titlebar", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("titlebar", use);
        edit.commit();
    }

    /**
     * Empty string when no device id has been set.
     */
    public static String getDeviceStringId() {
        Trace.e("getDeviceId");
        SharedPreferences pref = sSharedContext.getSharedPreferences("deviceid", MODE_PRIVATE);
        return pref.getString("deviceid", "");
    }

    public static void setDeviceId(String deviceId) {
        Trace.e("setDeviceId");
        SharedPreferences pref = sSharedContext.getSharedPreferences("deviceid", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("deviceid", deviceId);
        edit.commit();
    }

    /**
     * Clears nine files: token, needguide, accont, isfirst, useshake, rssi, shake, push and
     * deviceid. Afterwards each matching getter returns its default, such as needGuide true and
     * getRssi -95.
     */
    public static void clearPreference() {
        Trace.e("clearPreference");
        SharedPreferences.Editor editor;
        //access token
        SharedPreferences tokenprefs = sSharedContext.getSharedPreferences("token", MODE_PRIVATE);
        editor = tokenprefs.edit();
        editor.clear().commit();

        //guide
        SharedPreferences guideprefs = sSharedContext.getSharedPreferences("needguide", MODE_PRIVATE);
        editor = guideprefs.edit();
        editor.clear().commit();

        //account
        SharedPreferences accountprefs = sSharedContext.getSharedPreferences("accont", MODE_PRIVATE);
        editor = accountprefs.edit();
        editor.clear().commit();

        //first
        SharedPreferences isfirstprefs = sSharedContext.getSharedPreferences("isfirst", MODE_PRIVATE);
        editor = isfirstprefs.edit();
        editor.clear().commit();

        //useShake
        SharedPreferences shakeprefs = sSharedContext.getSharedPreferences("useshake", MODE_PRIVATE);
        editor = shakeprefs.edit();
        editor.clear().commit();

        //rssi
        SharedPreferences rssiprefs = sSharedContext.getSharedPreferences("rssi", MODE_PRIVATE);
        editor = rssiprefs.edit();
        editor.clear().commit();

        //shake
        SharedPreferences shakeprefs2 = sSharedContext.getSharedPreferences("shake", MODE_PRIVATE);
        editor = shakeprefs2.edit();
        editor.clear().commit();

        //pushstate
        SharedPreferences pushprefs = sSharedContext.getSharedPreferences("push", MODE_PRIVATE);
        editor = pushprefs.edit();
        editor.clear().commit();

        //deviceid
        SharedPreferences deviceidprefs = sSharedContext.getSharedPreferences("deviceid", MODE_PRIVATE);
        editor = deviceidprefs.edit();
        editor.clear().commit();
    }

    /**
     * Registers one HomeKeyReceiver for the close-system-dialogs and screen-off broadcasts, and on
     * Android O and newer passes the not-exported flag. The receiver is kept in a static field so
     * unregisterHomeKeyReceiver can remove the same object.
     */
    private static void registerHomeKeyReceiver(Context context) {
        Trace.e("registerHomeKeyReceiver");
        mHomeKeyReceiver = new HomeKeyReceiver();
        final IntentFilter homeFilter = new IntentFilter();
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(mHomeKeyReceiver, homeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mHomeKeyReceiver, homeFilter);
        }


    }

    /**
     * Catches the exception thrown when the receiver was never registered or is already removed,
     * so termination still proceeds.
     */
    private static void unregisterHomeKeyReceiver(Context context) {
        Trace.e("unregisterHomeKeyReceiver");
        try {
            context.unregisterReceiver(mHomeKeyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the listener and attaches it at once if the manager already exists.
     */
    public static void saveBackgroundVirdiBLeListener(VirdiBLeListener l) {
        ManagerApplication.backgroundVirdiBLeListener = l;
        setBackgroundVirdiBLeListener();
    }

    /**
     * Does nothing unless both the manager and a saved listener exist; calling it again attaches
     * the saved listener again.
     */
    public static void setBackgroundVirdiBLeListener() {
        if(ManagerApplication.mVirdiBleConnectManager!=null && ManagerApplication.backgroundVirdiBLeListener!=null) {
            ManagerApplication.mVirdiBleConnectManager.setVirdiBLeListener(ManagerApplication.backgroundVirdiBLeListener);
        }
    }
}
