/*
 * Application subclass that keeps app-wide state in statics: the instance sSharedContext, the key
 * database helper, the BLE connection manager and a group of preference accessors, each backed by
 * its own SharedPreferences file. onCreate ends the process when Bluetooth LE is missing.
 * Otherwise it records itself as sSharedContext, registers the home-key receiver and creates the
 * DB helper and the BLE manager with a 32-byte header. Nearly every static method dereferences
 * sSharedContext, so they assume onCreate has already run. Whether ShakeBackgroundService is
 * running is answered by scanning ActivityManager's running services, which ShakeAndOpenActivity
 * relies on to start and stop it.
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
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import com.velvalor.app.receiver.HomeKeyReceiver;
import com.velvalor.app.util.AccountVo;
import com.velvalor.app.util.Logger;
import com.velvalor.app.util.MobileKeyDBHelper;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.TokenVo;
import com.pelsato.virditechblemanager.BLEConnectManager;
import com.pelsato.virditechblemanager.VirdiBLeListener;

public class SharedManager extends Application {

	/**
	 * Fallback email and password that getAccount returns when none are stored.
	 */
	public static final String DEFAULT_EMAIL = "guest@mobilekey";
	public static final String DEFAULT_PASSWORD = "GUEST_PASSWORD_PLACEHOLDER";

    public final static String NITGEN_MOBILE_CARD = "com.nitgen.app";
    public final static String VIRDI_MOBILE_CARD = "com.cyritec.app";

	private static final String TAG = "SharedManager";
	/**
	 * Assigned in onCreate only while still null; every static accessor below reads through it.
	 */
	private static SharedManager sSharedContext;

	public static SharedManager SharedContext() {
		return sSharedContext;
	}

	private BluetoothAdapter mBluetoothAdapter;
	private ConnectivityManager mConnectivityManager;

	public static boolean background = false;
	public static boolean fromBackground = true;
	public static boolean exit = false;

	/**
	 * Created in onCreate; getMobileKeyDBHelper creates it on demand if it is null.
	 */
	public static MobileKeyDBHelper mMobileKeyDBHelper;
	public static BLEConnectManager mVirdiBleConnectManager;


	@Override
	public void onCreate() {
		super.onCreate();

		Logger.info(TAG, "onCreate()");

		// Without the BLE feature the process ends here, so nothing below runs and sSharedContext
		// is never set.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			System.exit(0);
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// A missing adapter is treated the same as missing BLE support: toast, then exit.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			System.exit(0);
		} else {

			mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			if (sSharedContext == null) {
				sSharedContext = this;
			}

			// The receiver is registered against this Application and unregistered in onTerminate.
			registerHomeKeyReceiver(this);


			//VIRDI 핸들러 등록
			mMobileKeyDBHelper = new MobileKeyDBHelper(this);
			mVirdiBleConnectManager = new BLEConnectManager( sSharedContext );
			// The header type is set right after construction, before any listener is installed
			// through setBackgroundVirdiBLeListener.
			mVirdiBleConnectManager.setHeaderType( BLEConnectManager.HeaderType.TYPE_32BYTE_HEADER );

		}
	}

	@Override
	public void onTerminate() {
		// unregisterHomeKeyReceiver catches and prints any exception, so termination continues
		// even if the receiver was never registered.
		unregisterHomeKeyReceiver(sSharedContext);
		super.onTerminate();
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo activeNetworkInfo = sSharedContext.mConnectivityManager
				.getActiveNetworkInfo();
		// True only when an active network exists and reports both available and connected; with
		// no active network the null check yields false.
		return ((activeNetworkInfo != null)
				&& activeNetworkInfo.isAvailable() && activeNetworkInfo
				.isConnected());
	}

	/**
	 * 
	 * 백그라운드 실행상태이면 true 반환
	 * 
	 * @return
	 */
	public static boolean isShakeServiceRunning() {
		// A service counts only if both its class name and its package match this app, so a
		// same-named class in another package is ignored; Integer.MAX_VALUE asks for as many
		// entries as the system will return.
		boolean serviceRunning = false;
		ActivityManager am = (ActivityManager) sSharedContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> l = am
				.getRunningServices(Integer.MAX_VALUE);
		Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningServiceInfo runningServiceInfo = i.next();

			if (ShakeBackgroundService.class.getName().equals(
					runningServiceInfo.service.getClassName())
					&& sSharedContext.getPackageName().equals(
							runningServiceInfo.service.getPackageName())) {
				serviceRunning = true;
				break;
			}
		}
		return serviceRunning;
	}

	/**
	 * 
	 * 백그라운드 서비스 반환
	 * 
	 * @return
	 */
	public static Intent getShakeService() {
		// Uses the same match as isShakeServiceRunning and wraps the running ComponentName in an
		// explicit Intent for stopService; returns null when nothing matches. The log line names
		// the service but stops nothing itself.
		ActivityManager am = (ActivityManager) sSharedContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> l = am
				.getRunningServices(Integer.MAX_VALUE);
		Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningServiceInfo runningServiceInfo = i.next();

			if (ShakeBackgroundService.class.getName().equals(
					runningServiceInfo.service.getClassName())
					&& sSharedContext.getPackageName().equals(
							runningServiceInfo.service.getPackageName())) {
				Intent svc = new Intent();
				svc.setComponent(runningServiceInfo.service);
				Log.e(TAG, "stopService(" + runningServiceInfo.service.getClassName()
						+ ")");
				return svc;
			}
		}
		return null;
	}

	public static MobileKeyDBHelper getMobileKeyDBHelper() {
		if (sSharedContext == null) {
			sSharedContext = SharedContext();
		}
		// Lazily recreates the helper if it was cleared through setMobileKeyDBHelper(null) or
		// never built.
		if (mMobileKeyDBHelper == null) {
			mMobileKeyDBHelper = new MobileKeyDBHelper(sSharedContext);
		}
		return mMobileKeyDBHelper;
	}

	public static void setMobileKeyDBHelper(
			MobileKeyDBHelper mMobileKeyDBHelper) {
		SharedManager.mMobileKeyDBHelper = mMobileKeyDBHelper;
	}

	/**
	 * Returns an empty string if the package lookup throws NameNotFoundException.
	 */
	public static String getAppVersionName() {
		String ver = "";
		try {
			PackageInfo i = sSharedContext.getPackageManager().getPackageInfo(
					sSharedContext.getPackageName(), 0);
			ver = i.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, e.toString());
		}
		return ver;
	}

	/********************************************************
	 * Util
	 ******************************************************/
	static boolean checkBluetooth() {
		// Returns true only when BLE is supported, an adapter exists and it is enabled; a disabled
		// adapter returns false without a toast, while the other two cases show ble_not_supported.
		boolean useBluetooth = false;

		if (!sSharedContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(sSharedContext, sSharedContext.getResources().getString(R.string.ble_not_supported),
					Toast.LENGTH_SHORT).show();
		} else {
			final BluetoothManager bluetoothManager = (BluetoothManager) sSharedContext.getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothAdapter vBluetoothAdapter = bluetoothManager.getAdapter();
			if (vBluetoothAdapter == null) {
				Toast.makeText(sSharedContext, sSharedContext.getResources().getString(R.string.ble_not_supported),
						Toast.LENGTH_SHORT).show();
			} else {
				useBluetooth = vBluetoothAdapter.isEnabled();
			}
		}


		return useBluetooth;
	}

	/********************************************************
	 * Login Setting
	 ******************************************************/
	public static void setGuide(boolean use) {
		SharedPreferences prefs;
		// Each preference below uses its own SharedPreferences file, named like its key except for
		// the account file "accont" and the "push" file holding "state".
		prefs = sSharedContext.getSharedPreferences("needguide",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean("needguide", use);
		prefEditor.commit();
	}

	public static boolean needGuide() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("needguide",
				Context.MODE_PRIVATE);
		// Defaults to true, so the guide is requested until setGuide(false) has been committed.
		return prefs.getBoolean("needguide", true);
	}

	public static void setAccount(AccountVo account) {
		SharedPreferences prefs;
		// The file name "accont" must match getAccount and clearPreference, or stored values would
		// not be found or cleared.
		prefs = sSharedContext.getSharedPreferences("accont",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		// Fields equal to "" are skipped, so an AccountVo with some fields empty updates only the
		// others and earlier values stay.
		if (!"".equals(account.getEmail())) {
			prefEditor.putString("email", account.getEmail());
		}
		if (!"".equals(account.getPassword())) {
			prefEditor.putString("password", account.getPassword());
		}
		if (!"".equals(account.getMobile())) {
			prefEditor.putString("mobile", account.getMobile());
		}
		if (!"".equals(account.getCountry())) {
			prefEditor.putString("country", account.getCountry());
		}
		if (!"".equals(account.getUserno())) {
			prefEditor.putString("userno", account.getUserno());
		}
		prefEditor.commit();
	}

	public static void clearToken() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("token",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.clear();
		prefEditor.commit();
	}

	public static void setToken(TokenVo token) {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("token",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		// If any one of the four fields is empty, the whole token file is cleared instead of
		// storing a partial token; commit writes synchronously.
		if ("".equals(token.getAccess_token()) || "".equals(token.getToken_type())
				|| "".equals(token.getRefresh_token())
				|| "".equals(token.getExpires_in())) {
			prefEditor.clear();
		} else {
			prefEditor.putString("access_token", token.getAccess_token());
			prefEditor.putString("token_type", token.getToken_type());
			prefEditor.putString("refresh_token", token.getRefresh_token());
			prefEditor.putString("expires_in", token.getExpires_in());
		}
		prefEditor.commit();
	}

	public static TokenVo getToken() {
		TokenVo token = new TokenVo();
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("token",
				Context.MODE_PRIVATE);
		// Missing keys read back as "", so after clearToken every field of the returned TokenVo is
		// empty.
		token.setAccess_token(prefs
				.getString("access_token", ""));
		token.setToken_type(prefs
				.getString("token_type", ""));
		token.setRefresh_token(prefs
				.getString("refresh_token", ""));
		token.setExpires_in(prefs.getString("expires_in", ""));
		return token;
	}

	public static boolean isFirst() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("isfirst",
				Context.MODE_PRIVATE);
		// Defaults to true until setFirst(false) is stored.
		return prefs.getBoolean("isfirst", true);
	}

	public static void setFirst(boolean first) {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("isfirst",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean("isfirst", first);
		prefEditor.commit();
	}

	public static boolean useShake() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("useshake",
				Context.MODE_PRIVATE);
		// Defaults to false; this is the on/off flag, while the threshold lives in the "shake"
		// file read by getShake.
		return prefs.getBoolean("useshake", false);
	}

	public static void setShake(boolean use) {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("useshake",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean("useshake", use);
		prefEditor.commit();
	}

	public static int getRssi() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("rssi", Context.MODE_PRIVATE);
		// Defaults to -85 until setRssi stores a value.
		return prefs.getInt("rssi", -85);
	}

	public static void setRssi( int rssi ) {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("rssi", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt("rssi", rssi);
		prefEditor.commit();
	}

	public static float getShake() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("shake",
				Context.MODE_PRIVATE);
		// The default 15.0 corresponds to seek bar progress 10 in ShakeAndOpenActivity.
		return prefs.getFloat("shake", 15.0f);
	}

	public static void setShake(float shake) {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("shake",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putFloat("shake", shake);
		prefEditor.commit();
	}

	public static int getPushState() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("push", Context.MODE_PRIVATE);
		// Defaults to 0 when no state has been stored.
		return prefs.getInt("state", 0);
	}

	public static void setPushState(int state) {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("push", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt("state", state);
		prefEditor.commit();
	}

	public static boolean useNoti() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("noti", Context.MODE_PRIVATE);
		// Defaults to false; ShakeAndOpenActivity reads this to set its notification check box.
		return prefs.getBoolean("noti", false);
	}

	public static void setNoti(boolean state) {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("noti", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean("noti", state);
		prefEditor.commit();
	}

	public static boolean useTitleBar() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("titlebar", Context.MODE_PRIVATE);
		// Defaults to false; ShakeAndOpenActivity mirrors it in its title-bar check box.
		return prefs.getBoolean("titlebar", false);
	}

	public static void setTitleBar(boolean state) {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("titlebar", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean("titlebar", state);
		prefEditor.commit();
	}

	public static String getDeviceStringId() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("deviceid", Context.MODE_PRIVATE);
		// Returns "" when no device id has been stored.
		return prefs.getString("deviceid", "");
	}

	public static void setDeviceId(String id) {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("deviceid", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("deviceid", id);
		prefEditor.commit();
	}

	/**
	 * Clears nine files one by one; "noti" and "titlebar" are not among them, so those two
	 * settings survive this call.
	 */
	public static void clearPreference() {
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("token", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.clear();
		prefEditor.commit();
		prefEditor = sSharedContext.getSharedPreferences("needguide", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		prefEditor = sSharedContext.getSharedPreferences("accont", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		prefEditor = sSharedContext.getSharedPreferences("isfirst", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		prefEditor = sSharedContext.getSharedPreferences("useshake", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		prefEditor = sSharedContext.getSharedPreferences("rssi", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		prefEditor = sSharedContext.getSharedPreferences("shake", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		prefEditor = sSharedContext.getSharedPreferences("push", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
		prefEditor = sSharedContext.getSharedPreferences("deviceid", Context.MODE_PRIVATE).edit();
		prefEditor.clear();
		prefEditor.commit();
	}

	public static AccountVo getAccount() {
		AccountVo account = new AccountVo();
		SharedPreferences prefs;
		prefs = sSharedContext.getSharedPreferences("accont",
				Context.MODE_PRIVATE);
		// An empty store returns DEFAULT_EMAIL and DEFAULT_PASSWORD, and "" for mobile, country
		// and user number.
		account.setEmail(prefs.getString("email", DEFAULT_EMAIL));
		account.setPassword(prefs.getString("password", DEFAULT_PASSWORD));
		account.setMobile(prefs.getString("mobile", ""));
		account.setCountry(prefs.getString("country", ""));
		account.setUserno(prefs.getString("userno", ""));
		return account;
	}



	/**
	 * Registers a BroadcastReceiver to receive the
	 * "android.intent.action.CLOSE_SYSTEM_DIALOGS".
	 * This is called when the home button is pressed.
	 *
	 * @param context
	 *            the context
	 * */
	private static HomeKeyReceiver mHomeKeyReceiver = null;

	private static void registerHomeKeyReceiver(Context context) {
		mHomeKeyReceiver = new HomeKeyReceiver();
		final IntentFilter homeFilter = new IntentFilter();
		// The filter receives ACTION_CLOSE_SYSTEM_DIALOGS and ACTION_SCREEN_OFF broadcasts.
		homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
		homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(mHomeKeyReceiver, homeFilter);
	}

	/**
	 * Unregisters the BroadcastReceiver that was registered with the
	 * registerHomeKeyReceiver method.
	 *
	 * @param context
	 *            the context
	 * */
	private static void unregisterHomeKeyReceiver(Context context) {
		try {
			context.unregisterReceiver(mHomeKeyReceiver);
		}catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/*
	 * 
	 * security util
	 */

	public static final int ENCRYPTION_TYPE_SHA1 = 1;

	/**
	 * The selected type is fixed at compile time to ENCRYPTION_TYPE_SHA1.
	 */
	public static final int ENCRYPTION_TYPE = SharedManager.ENCRYPTION_TYPE_SHA1;
	public static final int ENCRYPTION_TYPE_ECDH = 0;

	/**
	 * Inserts one fixed sample MobileKeyVo through getMobileKeyDBHelper, which creates the helper
	 * if needed.
	 */
	void forTest() {
		MobileKeyVo mobilekeyVo = new MobileKeyVo("1", "EEEEEEEEEEE", "26k9w",
				"samplevendor", "1", "1", "2015100114", "2015100214", "1",
				"blename");
		getMobileKeyDBHelper().addMobileKey(mobilekeyVo);
	}


	/**
	 * 블루투스 테스트
	 */

	public static VirdiBLeListener backgroundVirdiBLeListener = null;
	/**
	 * The listener is kept in a static so it can be applied again later; it takes effect
	 * immediately only if the BLE manager already exists.
	 */
	public static void saveBackgroundVirdiBLeListener( VirdiBLeListener pVirdiBLeListener ){
		backgroundVirdiBLeListener = pVirdiBLeListener;
		setBackgroundVirdiBLeListener();
	}
	public static void setBackgroundVirdiBLeListener(){
		// Does nothing while either the manager or the saved listener is null; a saved listener
		// stays available for a later call.
		if( mVirdiBleConnectManager != null && backgroundVirdiBLeListener != null){
			mVirdiBleConnectManager.setVirdiBLeListener( backgroundVirdiBLeListener );
		}
	}
	public static boolean isVirdiApp(){
		// True only when this app's package name equals VIRDI_MOBILE_CARD; ShakeAndOpenActivity
		// uses the result to choose its logo.
		return VIRDI_MOBILE_CARD.equals( sSharedContext.getPackageName() );
	}
}
