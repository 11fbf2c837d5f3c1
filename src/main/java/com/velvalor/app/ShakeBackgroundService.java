/*
 * Runs as a sticky service, in the foreground when a setting asks for it, and turns a phone shake
 * into a BLE door-open request. Accelerometer readings feed isShaking. A confirmed shake starts a
 * filtered scan, but only while the shared connect manager holds this service's listener. Scan
 * results are matched against the selected mobile key by name and signal strength. A match stops
 * the scan and connects, the listener's connect callback sends the encrypted open packet, and
 * responses come back through mHandler, which disconnects and posts a result notification. The
 * flags eventProcessing and matching gate each cycle, and timeout runnables on four handlers lead
 * every path to disconnecetTerminal, which clears both flags after a short delay.
 */
package com.velvalor.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.util.Base64;
import android.util.Log;

import com.velvalor.app.ble.VirdiBLeProtocol;
import com.velvalor.app.util.Logger;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.util.UserPacketforNitgen;
import com.velvalor.app.util.UserPacketforVirdi;
import com.pelsato.virditechblemanager.VirdiBLeAdvertisedData;
import com.pelsato.virditechblemanager.VirdiBLeBuffer;
import com.pelsato.virditechblemanager.VirdiBLeDataUtil;
import com.pelsato.virditechblemanager.VirdiBLeListener;
import com.pelsato.virditechblemanager.VirdiGattAttributes;
import com.pelsato.virditechblemanager.encryption.VirdiEncryption;
import com.pelsato.virditechblemanager.packet.HeaderPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.security.SecureRandom;

/**
 * Most scan, connect and key fields are plain instance state written in one callback and read in a
 * later one, so the order match, connectTerminal, onDeviceConnected, response must hold for open()
 * and mHandler to find them set.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ShakeBackgroundService extends Service implements SensorEventListener {
    private static final String TAG = "ShakeBackgroundService";
    /**
     * Milliseconds a connect attempt may take before mConnectTimoutRunnable asks for a disconnect.
     */
    public static final int CONNECT_PERIOD = 5000;
    public static final int Toast_PERIOD = 2000;
    /**
     * Scan window in milliseconds; the 500 ms scan-check restart posts a fresh window, so one scan
     * can last up to 500 + 3000 = 3500 ms.
     */
    private static final int SCAN_PERIOD = 3000;
    /**
     * Milliseconds to wait for onDeviceDisconnected after a disconnect request before resetting
     * the cycle anyway.
     */
    private static final int DISCONNECT_PERIOD = 3000;
    /**
     * Static, so it is shared by every instance of the service; it is re-read on each start by
     * initBluetoothAdapter.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private SensorManager sensorManager;
    private Sensor accelerormeterSensor;
    /**
     * Set from a confirmed shake until the cycle ends; while it is true, event() ignores further
     * shakes.
     */
    boolean eventProcessing = false;
    /**
     * Force magnitudes of the three previous readings, shifted one slot per reading by isShaking.
     * All start at 0, so with a non-negative threshold no shake can be reported before the fourth
     * reading.
     */
    double m_totalForcePrev = 0;
    double m_totalForcePrevPrev = 0;
    double m_totalForcePrevPrevPrev = 0;
    /**
     * Low-pass gravity estimate per axis, starting at zero and updated on every reading by
     * isShaking.
     */
    float[] gravity = new float[3];

    BluetoothManager mBluetoothManager;
    /**
     * Created once in initBluetoothAdapter on the main thread; the runnables posted to them are
     * what end a scan, connect or disconnect that gets no answer.
     */
    private Handler mScanTimeoutHandler, mScanCheckHandler, mConnectTimeoutHandler, mDisconnectTimeoutHandler;
    /**
     * Only one of the two scan callbacks is built, chosen by the same SDK check that scanLeDevice
     * uses to pick the scan API.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback scanCallback;
    /**
     * Base64 text of the selected key; it is decoded into the head of the open payload.
     */
    private String mMoblieKey;

    /**
     * Copied from the selected key; "ffffffff" or key type "0" is replaced by "-1", which the
     * packet builders then parse as a decimal int.
     */
    private String mUserID;
    private String mMobileKeyNo;
    /**
     * MAC of the matched advertiser, stored at match time and passed to connect.
     */
    private String mTerminalMacAddress;
    private String mIssueCount;
    /**
     * Terminal id from the last response header, shown in brackets in result notifications.
     */
    String deviceName;
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        // Only looks the sensor up here. Registration waits for onStartCommand, which also handles
        // a null result on devices without an accelerometer.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notice is posted only when this setting asks for it; otherwise the
        // service runs as a plain started service.
        if (SharedManager.useTitleBar()) {
            // From API 26 the foreground notice needs a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH));
            }
            // The two branches differ only in the large icon and title resources.
            if (SharedManager.isVirdiApp()) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), "channel-01")
                        .setSmallIcon(R.drawable.shake_small)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cyritec_user_icon_v))
                        .setContentTitle(getString(R.string.app_name_v))
                        .setContentText(getString(R.string.shakeandopen))
                        .build();
                // Integer.MAX_VALUE keeps the foreground notice id apart from result notices,
                // which count up from 1, and from the termination notice at -1.
                startForeground(Integer.MAX_VALUE, notification);
            } else {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), "channel-01")
                        .setSmallIcon(R.drawable.shake_small)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cyritec_user_icon_n))
                        .setContentTitle(getString(R.string.app_name_n))
                        .setContentText(getString(R.string.shakeandopen))
                        .build();
                startForeground(Integer.MAX_VALUE, notification);
            }
        }
        if (accelerormeterSensor != null) {
            // 100000 is the requested sampling period in microseconds, about ten readings a
            // second. Four readings over the threshold therefore span roughly 0.3 to 0.4 seconds
            // of shaking.
            sensorManager.registerListener(this, accelerormeterSensor, 100000);
        }
        // Order matters: the adapter and handlers must exist before the scan callbacks and
        // listener use them. Each repeated start builds and registers a fresh listener object.
        initBluetoothAdapter();
        initScanCallback();
        initUnionBLeConnectManager();

        // With START_STICKY the system may recreate the service after a kill and call this again;
        // the intent is not read, so a null one does no harm here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // With a null message, showNoti posts the termination notice, and only when the shake
        // setting is on.
        showNoti(null);
        super.onDestroy();
        // Clears the background listener slot only when the shared manager exists.
        if (SharedManager.mVirdiBleConnectManager != null) {
            SharedManager.saveBackgroundVirdiBLeListener(null);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // A scan in progress and the pending timeouts stop with the service.
        if (mBluetoothAdapter != null) {
            // Stopping also removes the pending scan timeout and scan-check runnables.
            scanLeDevice(false);
            mConnectTimeoutHandler.removeCallbacks(mConnectTimoutRunnable);
            mDisconnectTimeoutHandler.removeCallbacks(mDisconnectTimoutRunnable);
        }
        eventProcessing = false;
        android.util.Log.e(TAG, "eventProcessing = false");
        android.util.Log.e(TAG, "onDestroy()");
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Only accelerometer events are acted on; the gravity branch does nothing.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (isShaking(event)) {
                // The shared connect manager serves one listener at a time. A shake counts only
                // while it holds this service's listener; otherwise the shake is logged and
                // dropped.
                if (SharedManager.mVirdiBleConnectManager.sameListener(mVirdiBLeListener)) {
                    event();
                } else {
                    Log.e(TAG, "Shaked but not my turn");
                }
            }
        } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
        }
    }

    void event() {
    /* ignore shakes while a scan/connect cycle is already running */
        if (!eventProcessing) {
            eventProcessing = true;
            android.util.Log.e(TAG, "eventProcessing = true");
            // With Bluetooth off, the flag is released at once so a later shake can retry.
            if (mBluetoothAdapter.isEnabled()) {
                scanLeDevice(true);
            } else {
                eventProcessing = false;
                android.util.Log.e(TAG, "eventProcessing = false");
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void initBluetoothAdapter() {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is re-read on every start and stored in the static field.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A repeated start keeps the handlers, so what they hold can still be removed.
        if (mScanTimeoutHandler == null) {
            mScanTimeoutHandler = new Handler();
            mScanCheckHandler = new Handler();
            mConnectTimeoutHandler = new Handler();
            mDisconnectTimeoutHandler = new Handler();
        }
    }

    VirdiBLeListener mVirdiBLeListener;
    VirdiEncryption virdiEncryption;

    /**
     * Builds the callbacks the shared connect manager calls for this service and registers them
     * through saveBackgroundVirdiBLeListener. onSensorChanged compares against this same object to
     * decide whether a shake may act.
     */
    public void initUnionBLeConnectManager() {

        mVirdiBLeListener = new VirdiBLeListener() {
            @Override
            public void onDeviceConnected() {
                Log.e(TAG, "onDeviceConnected");
                Log.e(TAG, "Connect Timeout Stop");
                // Connecting ends the 5000 ms connect timeout; the door request that follows has
                // no timer of its own.
                mConnectTimeoutHandler.removeCallbacks(mConnectTimoutRunnable);
                final int CONNECTED = 0; // ECDH key exchange before opening
                final int JUSTCONNECTED = 1;  // open directly with a SHA-1 derived key

                // The switch value is the constant JUSTCONNECTED, so each connection sends the
                // SHA-1 keyed open request built by open().
                switch (JUSTCONNECTED) {
                    case CONNECTED:
                        virdiEncryption = new VirdiEncryption();
                        byte[] key = virdiEncryption.getECCPublickey();
                        ArrayList<VirdiBLeBuffer> data = VirdiBLeProtocol.setEncryption(key);
                        SharedManager.mVirdiBleConnectManager.sendData(data);
                        break;
                    case JUSTCONNECTED:
                        open();
                        break;
                }
            }

            @Override
            public void onResponse(byte[] pData) {
                Log.e(TAG, "onResponse");
                // Message.obtain reuses a pooled message. Handing the bytes to mHandler means
                // parsing and the follow-up sends run on the thread that created the handler.
                Message msg = Message.obtain();
                msg.obj = pData;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(int errorCode) {
                Log.e(TAG, "onError : " + errorCode);
                // Any reported error ends the session through the usual disconnect path, so the
                // reset timing stays the same as after a normal response.
                requestDisconnectTerminal();
            }

            @Override
            public void onDeviceDisconnected() {
                Log.e(TAG, "onDeviceDisconnected");
                // Both timeouts are cancelled first so neither can run disconnecetTerminal a
                // second time.
                mConnectTimeoutHandler.removeCallbacks(mConnectTimoutRunnable);
                Log.e(TAG, "Connect Timeout Stop");
                mDisconnectTimeoutHandler.removeCallbacks(mDisconnectTimoutRunnable);
                Log.e(TAG, "Disconnect Timeout Stop");
                disconnecetTerminal();
            }
        };
        SharedManager.saveBackgroundVirdiBLeListener(mVirdiBLeListener);
    }

    /**
     * Starting posts the 3000 ms timeout and a 500 ms check before the scan begins. Stopping
     * removes both and stops the scan with the same callback object used to start it, since the
     * platform identifies a scan by its callback.
     */
    private void scanLeDevice(boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (enable) {
                mScanTimeoutHandler.postDelayed(mScanTimoutRunnable, SCAN_PERIOD);
                mScanCheckHandler.postDelayed(mScanCheckRunnable, 500);
                // The legacy API scans without a filter, so every nearby advertiser reaches
                // mLeScanCallback.
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                android.util.Log.e(TAG, "LOLLIPOP Under");

            } else {
                if (mScanTimeoutHandler != null) mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
                if (mScanCheckHandler != null) mScanCheckHandler.removeCallbacks(mScanCheckRunnable);
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } else {
            if (enable) {
                mScanTimeoutHandler.postDelayed(mScanTimoutRunnable, SCAN_PERIOD);
                mScanCheckHandler.postDelayed(mScanCheckRunnable, 500);
                // The filter on the terminal's RX service UUID, together with low-latency mode,
                // lets only matching advertisers reach scanCallback, and quickly.
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(VirdiGattAttributes.RX_SERVICE_UUID)).build();
                List<ScanFilter> filterList = new ArrayList<>();
                filterList.add(filter);
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                mBluetoothAdapter.getBluetoothLeScanner().startScan(filterList, settings, scanCallback);
                android.util.Log.e(TAG, "LOLLIPOP Over");
            } else {
                if (mScanTimeoutHandler != null) mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
                if (mScanCheckHandler != null) mScanCheckHandler.removeCallbacks(mScanCheckRunnable);
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }
    }


    private void initScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initCallbackLollipop();
        } else {
            initScanCallbackSupport();
        }
    }

    void initScanCallbackSupport() {
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Any result shows the scan is alive, so the 500 ms restart check is cancelled.
                if (mScanCheckHandler != null) mScanCheckHandler.removeCallbacks(mScanCheckRunnable);
                if ((device.getName() != null)) {
                    // matching is static and claimed before getMobileKey runs. Results that arrive
                    // during a match attempt or an open connection are dropped, and a failed match
                    // releases the flag at once.
                    if (matching) {
                        return;
                    }
                    matching = true;
                    if (getMobileKey(device.getAddress(), device.getName(), rssi, scanRecord)) {
                        // Stopping the scan also removes its timeout, so the timeout cannot clear
                        // eventProcessing while the connection is under way.
                        scanLeDevice(false);
                        mTerminalMacAddress = device.getAddress();
                        // connectTerminal and its timeout post run on the main looper, where the
                        // handlers were created.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
                                connectTerminal();
                            }
                        });
                    } else {
                        matching = false;
                    }
                }
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initCallbackLollipop() {
        scanCallback = new ScanCallback() {
            public void onScanResult(int callbackType, ScanResult result) {

                if (mScanCheckHandler != null) mScanCheckHandler.removeCallbacks(mScanCheckRunnable);
                int rssiSignalValue = (int) ((result.getRssi() + 127) * 100f / (20 + 127f));
                if (!matching) {
                    matching = true;
                    // getName can be null here; getMobileKey then parses the name from the raw
                    // scan record bytes.
                    if (getMobileKey(result.getDevice().getAddress(), result.getDevice().getName(), result.getRssi(), result.getScanRecord().getBytes())) {
                        scanLeDevice(false);
                        mTerminalMacAddress = result.getDevice().getAddress();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mScanTimeoutHandler.removeCallbacks(mScanTimoutRunnable);
                                connectTerminal();
                            }
                        });
                    } else {
                        matching = false;
                    }
                }

                super.onScanResult(callbackType, result);
            }
        };
    }

    /**
     * Returns true only when a key is selected, a device name is known, that name contains the
     * terminal name or equals the BLE name ignoring case, and rssi is strictly above
     * SharedManager.getRssi(). Example: a threshold of -80 accepts -79 and rejects -80. On success
     * it also loads the key fields. synchronized keeps concurrent results from interleaving these
     * writes.
     */
    private synchronized boolean getMobileKey(String pMac, String pName, int rssi, byte[] scanRecord) {
        MobileKeyVo selectedMobileKeyVo = SharedManager.getMobileKeyDBHelper().getSelectedMobileKeyData();
        if (selectedMobileKeyVo == null) {
            return false;
        }
        String vName = selectedMobileKeyVo.getTerminalname();
        String vBLEName = selectedMobileKeyVo.getBlename();
        if (pName == null) {
            // With no name from the device object, the name is taken from the advertisement bytes;
            // if that also has none, the result is rejected.
            VirdiBLeAdvertisedData badata = VirdiBLeDataUtil.parseAdertisedData(scanRecord);
            pName = badata.getName();
            if (pName == null) {
                return false;
            }
        }
        try {
            // The log level follows signal strength: above -75 verbose, -79 to -75 info, -84 to
            // -80 debug, -85 and below error. For example, rssi -82 logs at debug.
            if (rssi > -75) {
                Logger.verbose(TAG, "Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName + " rssi : " + rssi);
            } else if (rssi > -80) {
                Logger.info(TAG, "Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName + " rssi : " + rssi);
            } else if (rssi > -85) {
                Logger.debug(TAG, "Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName + " rssi : " + rssi);
            } else {
                Logger.error(TAG, "Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName + " rssi : " + rssi);
            }
            // contains lets the terminal name appear anywhere in the advertised name, so "abc"
            // matches "XABC-1"; the BLE name must match in full.
            if (pName.toUpperCase().contains(vName.toUpperCase()) || pName.toUpperCase().equals(vBLEName.toUpperCase())) {
                if (rssi > SharedManager.getRssi()) {
                    mMoblieKey = selectedMobileKeyVo.getMobilekey();
                    mUserID = selectedMobileKeyVo.getUserid();
                    mIssueCount = selectedMobileKeyVo.getIssuecount();
                    mMobileKeyNo = selectedMobileKeyVo.getKeyno();
                    if (mUserID.equals("ffffffff") || "0".equals(selectedMobileKeyVo.getKeytype())) {
                        mUserID = "-1";
                    }
                    android.util.Log.e(TAG, "try connect Device : " + pName + " SiteCode : " + vName + " BLEName : " + vBLEName);
                    return true;
                }
            }

        } catch (Exception e) {
            // A null name field on the selected key throws in toUpperCase and lands here, so the
            // method returns false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reloads the selected key instead of relying on the fields set during matching, then applies
     * the same user id rule. The 5000 ms timeout is posted before connect, so a connect that never
     * calls back is still ended.
     */
    private void connectTerminal() {
        MobileKeyVo selectedMobileKeyVo = SharedManager.getMobileKeyDBHelper().getSelectedMobileKeyData();
        mMoblieKey = selectedMobileKeyVo.getMobilekey();
        mUserID = selectedMobileKeyVo.getUserid();
        mIssueCount = selectedMobileKeyVo.getIssuecount();
        mMobileKeyNo = selectedMobileKeyVo.getKeyno();
        if (mUserID.equals("ffffffff") || "0".equals(selectedMobileKeyVo.getKeytype())) {
            mUserID = "-1";
        }
        mConnectTimeoutHandler.postDelayed(mConnectTimoutRunnable, CONNECT_PERIOD);
        android.util.Log.e(TAG, "Connect Timeout Start");
        // A false return means no attempt was started; the disconnect path still runs so the flags
        // get reset.
        if (SharedManager.mVirdiBleConnectManager.connect(mTerminalMacAddress)) {
            android.util.Log.e(TAG, "Connect Ok");
        } else {
            android.util.Log.e(TAG, "Connect Failure");
            requestDisconnectTerminal();
        }
    }

    /**
     * Both branches end in disconnecetTerminal: directly when disconnect() returns false, or
     * through onDeviceDisconnected or the 3000 ms timeout when it returns true.
     */
    private void requestDisconnectTerminal() {
        if (SharedManager.mVirdiBleConnectManager.disconnect()) {
            mDisconnectTimeoutHandler.postDelayed(mDisconnectTimoutRunnable, DISCONNECT_PERIOD);
            android.util.Log.e(TAG, "Disconnect Timeout Start");
        } else {
            disconnecetTerminal();
        }
    }

    private void disconnecetTerminal() {
        // new Handler() binds to the calling thread's looper. The 1500 ms delay acts as a
        // cooldown: both flags stay set, so shakes and scan results are still ignored until it
        // passes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                matching = false;
                eventProcessing = false;
                android.util.Log.e(TAG, "eventProcessing = false");
            }
        }, 1500);
    }

    /**
     * Static, so it is shared across service instances; from the moment one scan result is taken
     * for matching, it blocks further results until the cycle resets.
     */
    static boolean matching = false;

    /**
     * Packs an int into 4 little-endian bytes: 1234 (0x000004D2) gives D2 04 00 00, and -1 gives
     * FF FF FF FF.
     */
    public static byte[] intToByteArray(int value) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(value);
        return b.array();
    }

    /**
     * Ends a scan that found no match: it stops scanning and frees eventProcessing so the next
     * shake can start again. A failed match has already cleared matching by this point.
     */
    private Runnable mScanTimoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            eventProcessing = false;
            android.util.Log.e(TAG, "eventProcessing = false");
        }
    };

    /**
     * Posted 500 ms after a scan starts and cancelled by the first result, so it runs only when
     * nothing was heard. The stop/start pair also replaces the pending 3000 ms timeout with a new
     * one.
     */
    private Runnable mScanCheckRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            scanLeDevice(true);
            // The scan is restarted once; the restarted scan then ends at its timeout.
            mScanCheckHandler.removeCallbacks(mScanCheckRunnable);
        }
    };

    /**
     * Fires when no connect or disconnect callback arrived within 5000 ms of the connect attempt.
     */
    private Runnable mConnectTimoutRunnable = new Runnable() {
        @Override
        public void run() {
            android.util.Log.e(TAG, "Connect Timeout GO");
            requestDisconnectTerminal();
        }
    };
    /**
     * Runs when the link did not report a disconnect within 3000 ms, so the cycle resets anyway.
     */
    private Runnable mDisconnectTimoutRunnable = new Runnable() {
        @Override
        public void run() {
            android.util.Log.e(TAG, "Disconnect Timeout GO");
            disconnecetTerminal();
        }
    };

    /**
     * Removes a running gravity estimate (alpha 0.8) from each reading and takes the magnitude of
     * what remains. A shake is reported only when this magnitude and the three previous ones all
     * exceed SharedManager.getShake().
     */
    boolean isShaking(SensorEvent event) {
        final float alpha = 0.8f;
        // Example for z at rest reading 9.8 from a zero start: the estimate goes 1.96, 3.53, 4.78,
        // 5.79, so the leftover linear value falls 7.84, 6.27, 5.02, 4.01.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        float linear_acceleration[] = new float[3];
        linear_acceleration[0] = event.values[0] - gravity[0];
        linear_acceleration[1] = event.values[1] - gravity[1];
        linear_acceleration[2] = event.values[2] - gravity[2];

        double m_totalForce = 0;

        // Calculate total force from current X,Y,Z values
        m_totalForce += Math.pow(linear_acceleration[0], 2.0);
        m_totalForce += Math.pow(linear_acceleration[1], 2.0);
        m_totalForce += Math.pow(linear_acceleration[2], 2.0);
        // Example: linear values of 3, 4 and 0 give a force of 5.
        m_totalForce = Math.sqrt(m_totalForce);
        float forceThreshHold = SharedManager.getShake();
        // Is all of last 4 force measurements above threshold
        boolean forceThresholdReached = false;
        // Each comparison is strict, so one reading at or below the threshold holds the result
        // false until four more readings in a row exceed it.
        if (m_totalForce > forceThreshHold && m_totalForcePrev > forceThreshHold && m_totalForcePrevPrev > forceThreshHold && m_totalForcePrevPrevPrev > forceThreshHold)
            forceThresholdReached = true;

        // Shift previous values back a slot
        m_totalForcePrevPrevPrev = m_totalForcePrevPrev;
        m_totalForcePrevPrev = m_totalForcePrev;
        m_totalForcePrev = m_totalForce;

        return forceThresholdReached;
    }

    /**
     * A no-arg Handler binds to the looper of the thread that builds the service. Each message
     * holds one full response: 32 header bytes followed by the command's body.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            byte[] res = (byte[]) msg.obj;
            byte[] header = VirdiBLeDataUtil.getbytes(res, 0, 32);
            HeaderPacket headerPacket = new HeaderPacket(header);
            // The terminal id is kept for the bracketed prefix of the next result notification.
            deviceName = headerPacket.getTID() + "";
            String ErrorCode = headerPacket.getErrorCode();
            // Only commands 215 and 14 are handled; any other command is ignored.
            switch (headerPacket.getCommand()) {
                case 215: // encryption key exchange response
                    try {
                        Logger.error(TAG, "ERRORCODE:" + ErrorCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // "0000" is the success code; any other code requests a disconnect.
                    if ("0000".equals(ErrorCode)) {
                        // The body starts right after the 32-byte header, with its length taken
                        // from the header's extra data length. It is the terminal key passed to
                        // getECCSecretKey, which fills a 20-byte secret.
                        byte[] body = VirdiBLeDataUtil.getbytes(res, 32, headerPacket.getExtraDataLen());
                        byte[] terminalKey = body;
                        byte[] secretKey = new byte[20];
                        secretKey = virdiEncryption.getECCSecretKey(terminalKey, secretKey);

                        byte[] encryptionenData;
                        // The payload is the decoded mobile key followed by a user packet whose
                        // layout depends on the user id.
                        byte[] mobilekey = Base64.decode(mMoblieKey, Base64.DEFAULT);

                        String phoneNumber = SharedManager.getAccount().getMobile();
                        byte[] extraData;
                        // A 20-character id is copied into a 21-byte UID whose last byte is set to
                        // zero.
                        if (mUserID.length() == 20) {
                            //Nitgen userpacket
                            UserPacketforNitgen userPacketforNitgen = new UserPacketforNitgen();
                            userPacketforNitgen.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
                            userPacketforNitgen.setPhone(phoneNumber);
                            byte[] UID = new byte[21];
                            byte[] temp = mUserID.getBytes();
                            System.arraycopy(temp, 0, UID, 0, temp.length);
                            UID[20] = 0x00;
                            userPacketforNitgen.setUID(UID);
                            extraData = new byte[mobilekey.length + userPacketforNitgen.getBytes().length];
                            System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
                            System.arraycopy(userPacketforNitgen.getBytes(), 0, extraData, mobilekey.length, userPacketforNitgen.getBytes().length);
                        } else if ("FFFFFFFF".equals(mUserID.toUpperCase())) {
                            UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
                            userPacketforVirdi.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
                            userPacketforVirdi.setPhone(phoneNumber);
                            byte[] UID = new byte[4];
                            UID[0] = ((byte) 0xFF);
                            UID[1] = ((byte) 0xFF);
                            UID[2] = ((byte) 0xFF);
                            UID[3] = ((byte) 0xFF);
                            userPacketforVirdi.setUID(UID);
                            extraData = new byte[mobilekey.length + userPacketforVirdi.getBytes().length];
                            System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
                            System.arraycopy(userPacketforVirdi.getBytes(), 0, extraData, mobilekey.length, userPacketforVirdi.getBytes().length);
                        } else {
                            //Virdi user packet
                            UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
                            userPacketforVirdi.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
                            userPacketforVirdi.setPhone(phoneNumber);
                            // Any other id must parse as a decimal int, or Integer.valueOf throws
                            // NumberFormatException. The id "-1" becomes FF FF FF FF.
                            byte[] UID = intToByteArray(Integer.valueOf(mUserID));
                            userPacketforVirdi.setUID(UID);
                            extraData = new byte[mobilekey.length + userPacketforVirdi.getBytes().length];
                            System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
                            System.arraycopy(userPacketforVirdi.getBytes(), 0, extraData, mobilekey.length, userPacketforVirdi.getBytes().length);
                        }
                        int encryptionenDataSize;
                        // Rounds up to a multiple of the 16-byte AES block: 50 bytes give 16 * (3
                        // + 1) = 64, and 48 stays 48.
                        if (extraData.length % 16 == 0)
                            encryptionenDataSize = extraData.length;
                        else
                            encryptionenDataSize = 16 * ((extraData.length / 16) + 1);

                        encryptionenData = new byte[encryptionenDataSize];
                        try {
                            // If encryption throws, the zero-filled buffer of the padded size is
                            // what gets sent.
                            encryptionenData = virdiEncryption.getAesEencyptionData(extraData, secretKey, encryptionenData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ArrayList<VirdiBLeBuffer> data = VirdiBLeProtocol.getOpenDoorProtocolForECDH(encryptionenData);

                        SharedManager.mVirdiBleConnectManager.sendData(data);
                    } else {
                        requestDisconnectTerminal();
                        android.util.Log.e(TAG, getString(R.string.msg_tryAgain) + "\nErrorCode:" + ErrorCode);
                    }
                    break;
                case 14: // open door response
                    // The disconnect is requested before the notification, so the link closes
                    // whatever the error code says.
                    requestDisconnectTerminal();
                    try {
                        Logger.error(TAG, "ERRORCODE:" + ErrorCode);
                        if (SharedManager.useNoti()) {
                            // UnionUtil maps the code to the text shown in a new result
                            // notification, together with deviceName and the time.
                            showNoti(UnionUtil.getErrorMsg(getApplicationContext(), ErrorCode));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

    };

    /**
     * Builds the open request without a key exchange. Two random bytes from SecureRandom feed
     * getSha1Key, and the same payload as in the 215 branch is padded and AES-encrypted with the
     * derived key. It needs mMoblieKey and mUserID already set by connectTerminal.
     */
    void open() {
        byte[] encryptionKey = new byte[2];
        SecureRandom random = new SecureRandom();
        random.nextBytes(encryptionKey);
        virdiEncryption = new VirdiEncryption();
        byte[] secretKey = virdiEncryption.getSha1Key(encryptionKey);

        byte[] encryptionenData;
        byte[] mobilekey = Base64.decode(mMoblieKey, Base64.DEFAULT);

        String phoneNumber = SharedManager.getAccount().getMobile();
        byte[] extraData;
        // The same three user packet cases as in mHandler, with the same UID layouts.
        if (mUserID.length() == 20) {
            //Nitgen userpacket
            UserPacketforNitgen userPacketforNitgen = new UserPacketforNitgen();
            userPacketforNitgen.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
            userPacketforNitgen.setPhone(phoneNumber);
            byte[] UID = new byte[21];
            byte[] temp = mUserID.getBytes();
            System.arraycopy(temp, 0, UID, 0, temp.length);
            UID[20] = 0x00;
            userPacketforNitgen.setUID(UID);
            extraData = new byte[mobilekey.length + userPacketforNitgen.getBytes().length];
            System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
            System.arraycopy(userPacketforNitgen.getBytes(), 0, extraData, mobilekey.length, userPacketforNitgen.getBytes().length);
        } else if ("FFFFFFFF".equals(mUserID.toUpperCase())) {
            UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
            userPacketforVirdi.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
            userPacketforVirdi.setPhone(phoneNumber);
            byte[] UID = new byte[4];
            UID[0] = ((byte) 0xFF);
            UID[1] = ((byte) 0xFF);
            UID[2] = ((byte) 0xFF);
            UID[3] = ((byte) 0xFF);
            userPacketforVirdi.setUID(UID);
            extraData = new byte[mobilekey.length + userPacketforVirdi.getBytes().length];
            System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
            System.arraycopy(userPacketforVirdi.getBytes(), 0, extraData, mobilekey.length, userPacketforVirdi.getBytes().length);
        } else {
            //Virdi user packet
            UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
            userPacketforVirdi.setCountryCode(SharedManager.getAccount().getCountry().getBytes());
            userPacketforVirdi.setPhone(phoneNumber);
            byte[] UID = intToByteArray(Integer.valueOf(mUserID));
            userPacketforVirdi.setUID(UID);
            extraData = new byte[mobilekey.length + userPacketforVirdi.getBytes().length];
            System.arraycopy(mobilekey, 0, extraData, 0, mobilekey.length);
            System.arraycopy(userPacketforVirdi.getBytes(), 0, extraData, mobilekey.length, userPacketforVirdi.getBytes().length);
        }
        int encryptionenDataSize;
        if (extraData.length % 16 == 0)
            encryptionenDataSize = extraData.length;
        else
            encryptionenDataSize = 16 * ((extraData.length / 16) + 1);

        encryptionenData = new byte[encryptionenDataSize];
        try {
            encryptionenData = virdiEncryption.getAesEencyptionData(extraData, secretKey, encryptionenData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The two random bytes, not the derived secret, are passed along with the ciphertext.
        ArrayList<VirdiBLeBuffer> data = VirdiBLeProtocol.getOpenDoorProtocolForSHA1(encryptionenData, encryptionKey);

        SharedManager.mVirdiBleConnectManager.sendData(data);
    }

    long[] pattern = {0, 100, 50, 100};
    /**
     * Counter for result notices; each notice takes the next id, so results stack instead of
     * replacing each other.
     */
    int notiID = 1;
    /**
     * Fixed id for the termination notice, so repeated terminations replace one entry.
     */
    int fixedNotiId = -1;

    /**
     * Wakes the screen, then posts either the termination notice (when msg is null and the shake
     * setting is on) or a result notice with the terminal id, the message and an HH:mm time.
     */
    void showNoti(String msg) {
        final String CURRENT_TIME_PATTERN = "HH:mm";
        SimpleDateFormat sdfTime = new SimpleDateFormat(CURRENT_TIME_PATTERN);
        String time = sdfTime.format(new Date(System.currentTimeMillis()));

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "MyWakeLock");

        // The timed acquire releases the lock by itself after 3000 ms. ACQUIRE_CAUSES_WAKEUP turns
        // the screen on, and ON_AFTER_RELEASE keeps it lit a little after release.
        wl.acquire(3000);
        if (msg == null) {
            if (SharedManager.useShake()) {
                NotificationCompat.Builder notificationBuilder;
                if (SharedManager.isVirdiApp()) {
                    notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.shake_small)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cyritec_user_icon_v))
                            .setContentTitle(getString(R.string.shakeandopen))
                            .setContentText(getString(R.string.msg_serviceTerminated) + " " + time);
                } else {
                    notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.shake_small)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cyritec_user_icon_n))
                            .setContentTitle(getString(R.string.shakeandopen))
                            .setContentText(getString(R.string.msg_serviceTerminated) + " " + time);
                }
                // Sound and lights come from the system defaults; auto-cancel removes the notice
                // when it is tapped.
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                NotificationManagerCompat notificationManager
                        = NotificationManagerCompat.from(getApplicationContext());

                notificationManager.notify(fixedNotiId, notificationBuilder.build());
            }

        } else {
            NotificationCompat.Builder notificationBuilder = null;
            if (SharedManager.isVirdiApp()) {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.shake_small)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cyritec_user_icon_v))
                        .setContentTitle(getString(R.string.app_name_v))
                        .setContentText("[" + deviceName + "] " + msg + " " + time);
            } else {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.shake_small)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cyritec_user_icon_n))
                        .setContentTitle(getString(R.string.app_name_n))
                        .setContentText("[" + deviceName + "] " + msg + " " + time);
            }
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            NotificationManagerCompat notificationManager
                    = NotificationManagerCompat.from(getApplicationContext());

            // Post-increment gives this notice the current id and moves the counter on for the
            // next result.
            notificationManager.notify(notiID++, notificationBuilder.build());
        }
    }


}
