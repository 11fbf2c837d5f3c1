/*
 * Runs as a foreground Android service that watches the accelerometer and, on a shake while the
 * app is in the background, finds a door terminal over Bluetooth LE and sends it an encrypted
 * open-door packet. A shake leads to event(), which starts a filtered scan and stops shake
 * sensing. A scan result whose name matches the selected mobile key posts CONNECT_HANDLER, and the
 * connect manager's onDeviceConnected callback triggers openTheDoor. Replies pass through
 * mHandler, where a set-encryption reply sends a second packet keyed by ECDH. Every path ends in
 * disconnecetTerminal, which re-arms the sensor and, after DISCONNECT_PERIOD, clears
 * eventProcessing so the next shake can start another attempt; mainHandler's timeouts make sure
 * each stage ends.
 */
package com.velvalor.app.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.ble.VirdiBLeProtocol;
import com.velvalor.app.layout.MainActivity;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.Trace;
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.util.UserPacketforNitgen;
import com.velvalor.app.util.UserPacketforVirdi;
import com.pelsato.virditechblemanager.VirdiBLeBuffer;
import com.pelsato.virditechblemanager.VirdiBLeDataUtil;
import com.pelsato.virditechblemanager.VirdiBLeListener;
import com.pelsato.virditechblemanager.VirdiGattAttributes;
import com.pelsato.virditechblemanager.encryption.Encryption;
import com.pelsato.virditechblemanager.encryption.VirdiEncryption;
import com.pelsato.virditechblemanager.packet.HeaderPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.security.SecureRandom;

public class ShakeBackgroundService extends Service implements SensorEventListener {

    /**
     * These and the *_HANDLER values below are Message.what codes for mainHandler; hasMessages and
     * removeMessages match on them, so each value must stay distinct.
     */
    public static final int SCAN_TIMEOUT = 5;
    public static final int CONNECT_TIMEOUT = 6;
    public static final int DISCONNECT_TIMEOUT = 7;

    public static final int CONNECT_HANDLER = 3;
    public static final int NOT_CONNECT_HANDLER = 4;
    public static final int OPEN_HANDLER = 2;
    public static final int DISCONNECTED_HANDLER = 8;
    public static final int CARD_HANDLER = 1;


    /**
     * Of these states only STATE_CONNECTING is ever tested, in the scan callbacks, to ignore
     * further matches once a connection has been chosen.
     */
    public static final int STATE_SCANNING = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 3;

    private int mStateValue;
    /**
     * True from the start of a scan until DISCONNECTED_HANDLER runs; while set, onSensorChanged
     * and event() ignore shakes.
     */
    private boolean eventProcessing = false;

    private SensorManager sensorManager;
    private Sensor accelerormeterSensor;
    private VirdiEncryption virdiEncryption;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback scanCallback;
    private BluetoothManager mBluetoothManager;
    private VirdiBLeListener mVirdiBLeListener;

    private String mTerminalMacAddress;
    private String mMoblieKey, mUserID, mIssueCount, mMobileKeyNo;
    private String deviceName;

    private double m_totalForcePrev = 0f;             // 이전 가속도 정보

    private double m_totalForcePrevPrev = 0f;         // 이전의 이전 가속도 정보

    private double m_totalForcePrevPrevPrev = 0f;         // 이전의 이전의 이전 가속도 정보


    /**
     * Low-pass estimate of gravity per axis, used by isShaking to remove gravity from raw
     * readings; registerSensor resets it to zero.
     */
    private float[] gravity = new float[3];

    private long[] pattern = new long[]{0, 100, 50, 100};
    private int notiID = 1;

    private int fixedNotiId = -1;
    /**
     * RSSI of the last matching advertisement, stored by getMobileKey and only logged when a scan
     * times out.
     */
    private int lastRssi = 0;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        Trace.d("ShakeBackgroundService");

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command reruns the setup below, so a repeated start re-registers the sensor,
        // resets shake history and replaces the scan callback and the listener stored in
        // ManagerApplication.
        Trace.d("onStartCommand");

        // From API 26 the service is started with startForegroundService and must call
        // startForeground, so the notice is shown whatever the status bar option says.
        if (ManagerApplication.useTitleBar() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the foreground notice needs a channel: the one showNoti uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH));
            }

            if (ManagerApplication.isVirdiApp()) {
                // Integer.MAX_VALUE keeps the foreground notice apart from id 1, which showNoti
                // uses, so error and termination notices never replace it.
                startForeground(Integer.MAX_VALUE, new NotificationCompat.Builder(getApplicationContext(), "channel-01")
                        .setSmallIcon(R.drawable.shake_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.cyritec_user_icon_v))
                        .setContentTitle(getString(R.string.app_name_v))
                        .setContentText(getString(R.string.shakeandopen))
                        .build());
            } else {
                startForeground(Integer.MAX_VALUE, new NotificationCompat.Builder(getApplicationContext(), "channel-01")
                        .setSmallIcon(R.drawable.shake_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.cyritec_user_icon_n))
                        .setContentTitle(getString(R.string.app_name_n))
                        .setContentText(getString(R.string.shakeandopen))
                        .build());
            }
        }

        // Sensor registration comes first; shake events cannot reach event() until the listener
        // exists, and event() needs mBluetoothAdapter, which is set in the next call.
        registerSensor();

        initBluetoothAdapter();

        initScanCallback();

        initUnionBLeConnectManager();

        // START_STICKY lets the system restart the service after it is killed; the intent is not
        // read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Trace.d("onDestroy!!!");
        // With a null message this posts the service-terminated notice, and only when the shake
        // option is on.
        showNoti(null);
        super.onDestroy();

        // Clears the listener that ManagerApplication keeps for background use, so it no longer
        // points to this destroyed service.
        if (ManagerApplication.mVirdiBleConnectManager != null) {
            ManagerApplication.saveBackgroundVirdiBLeListener(null);
        }

        // A running scan stops, and no pending timeout may register the sensor again afterwards.
        scanLeDevice(false);
        mainHandler.removeCallbacksAndMessages(null);
        unregisterSensor();
        mStateValue = STATE_DISCONNECTED;
        setEventProcessing(false);
        Trace.d("onDestroy()");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Trace.d("onSensorChanged");

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // Because of the && order, isShaking is not called while an attempt is running, so its
            // force history is not advanced then.
            if (!isEventProcessing() && isShaking(event) && ManagerApplication.fromBackground) {

                if (ManagerApplication.mVirdiBleConnectManager != null) {

                    // Another listener may have been set on the shared connect manager; it is
                    // swapped back so connection callbacks reach this service.
                    if (!ManagerApplication.mVirdiBleConnectManager.sameListener(mVirdiBLeListener)) {
                        ManagerApplication.mVirdiBleConnectManager.setVirdiBLeListener(mVirdiBLeListener);
                    }

                    Trace.d("onSensorChanged");
                    this.event();

                }
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Entry point for an attempt; a second call during an attempt does nothing.
     */
    public void event() {
        if (!isEventProcessing()) {
            // With Bluetooth off, the flags are reset and the sensor stays registered, so the next
            // shake simply tries again.
            if (mBluetoothAdapter.isEnabled()) {
                Trace.d("STATE_SCANNING");
                setEventProcessing(true);
                mStateValue = STATE_SCANNING;
                scanLeDevice(true);

            } else {
                Trace.d("STATE_DISCONNECTED");
                setEventProcessing(false);
                mStateValue = STATE_DISCONNECTED;
            }

        }
    }

    private void initBluetoothAdapter() {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    public void initUnionBLeConnectManager() {
        Trace.d("initUnionBLeConnectManager");
        // Connection callbacks from the shared connect manager; together they drive the open,
        // response and teardown steps of an attempt.
        mVirdiBLeListener = new VirdiBLeListener() {

            @Override
            public void onDeviceConnected() {
                Trace.d("!!! onDeviceConnected");
                if (mainHandler != null) {
                    // Cancelling the 30-second connect timeout here stops CONNECT_TIMEOUT from
                    // tearing down a link that has just come up.
                    if (mainHandler.hasMessages(ShakeBackgroundService.CONNECT_TIMEOUT)) {
                        mainHandler.removeMessages(ShakeBackgroundService.CONNECT_TIMEOUT);
                    }
                }

                openTheDoor();
            }

            @Override
            public void onError(int i_errorCode) {
                Trace.d("onError : " + i_errorCode);
                requestDisconnectTerminal();
            }

            @Override
            public void onResponse(byte[] bytes) {
                Trace.d("!!! onResponse");
                // Raw reply bytes are passed to mHandler, so parsing and the follow-up sends
                // happen on that handler's thread, not in the Bluetooth callback.
                Message msg = Message.obtain();
                msg.obj = bytes;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onDeviceDisconnected() {
                Trace.e("onDeviceDisconnected");
                // Called both for a requested disconnect and for an unexpected drop; either way
                // the attempt ends through the same cleanup.
                disconnecetTerminal();
            }

        };
        ManagerApplication.saveBackgroundVirdiBLeListener(mVirdiBLeListener);
    }

    //region Scan

    private void scanLeDevice(boolean enable) {
        Trace.d("scanLeDevice : " + enable);

        if (mBluetoothAdapter == null) {
            Trace.d("mBluetoothAdapter is null");
            return;
        }

        if (enable) {
            Trace.d("!!! start scanLeDevice");

            // The state is set before the early return below, so a repeated start still leaves the
            // state as scanning.
            mStateValue = STATE_SCANNING;

            if (mainHandler != null) {
                // A pending SCAN_TIMEOUT means a scan is already running; returning here avoids
                // restarting it, vibrating again or extending its 5-second window.
                if (mainHandler.hasMessages(SCAN_TIMEOUT)) {
                    return;
                }
                mainHandler.sendEmptyMessageDelayed(SCAN_TIMEOUT, SCAN_PERIOD);
            }

            // 스캔 중에는 흔들기 감지를 멈춘다
            unregisterSensor();

            // A 500 ms vibration tells the user that the shake was detected and a scan has begun.
            UnionUtil.getVibrate(this, 500);

            // Only advertisements that carry the terminal's RX service UUID reach the callback,
            // which is why the callbacks only need to check the name.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(VirdiGattAttributes.RX_SERVICE_UUID)).build();
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            filters.add(filter);

            ScanSettings setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, setting, scanCallback);
            }


        } else {
            // Stopping removes the timeout first, so a scan stopped on a match cannot later fire
            // SCAN_TIMEOUT and tear down the connection that follows.
            if (mainHandler != null) {
                if (mainHandler.hasMessages(SCAN_TIMEOUT)) {
                    mainHandler.removeMessages(SCAN_TIMEOUT);
                }
            }

            if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }
    }

    private void initScanCallback() {
        initCallbackLollipop();
    }

    /**
     * Builds a callback for the older LeScanCallback API with the same name matching as
     * onScanResult, reading the name from the raw scan record when the device reports none.
     */
    private void initScanCallbackSupport() {
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Trace.d("onLeScan name:" + device.getName() + " rssi:" + rssi);

                String deviceName = device.getName();
                if (deviceName == null && scanRecord != null) {
                    deviceName = VirdiBLeDataUtil.parseAdertisedData(scanRecord).getName();
                }
                if (deviceName == null) {
                    return;
                }

                // Once a match sets STATE_CONNECTING, later results in the same scan are dropped,
                // so only the first matching terminal is used.
                if (mStateValue != STATE_CONNECTING) {
                    if (getMobileKey(deviceName, rssi)) {

                        mStateValue = STATE_CONNECTING;

                        scanLeDevice(false);

                        mTerminalMacAddress = device.getAddress();

                        if (mainHandler != null && !mainHandler.hasMessages(CONNECT_HANDLER)) {
                            mainHandler.sendEmptyMessage(CONNECT_HANDLER);
                        } else {
                            Trace.d("fail to send connect msg");
                        }
                    }
                }
                return;

            }
        };
    }

    private void initCallbackLollipop() {
        Trace.d("initCallbackLollipop");
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Trace.d("onScanResult name:" + result.getDevice().getName() + " rssi:" + result.getRssi());

                String deviceName = result.getDevice().getName();
                if (deviceName == null && result.getScanRecord() != null) {
                    // Some devices report no cached name, so the name is parsed from the
                    // advertisement payload; results with no name at all cannot match and are
                    // skipped.
                    deviceName = VirdiBLeDataUtil.parseAdertisedData(result.getScanRecord().getBytes()).getName();
                }
                if (deviceName == null) {
                    return;
                }

                if (mStateValue != STATE_CONNECTING) {

                    if (getMobileKey(deviceName, result.getRssi())) {
                        // The scan stops before the state changes, which also removes SCAN_TIMEOUT
                        // so the connection is not torn down by the scan deadline.
                        scanLeDevice(false);

                        mStateValue = STATE_CONNECTING;

                        mTerminalMacAddress = result.getDevice().getAddress();

                        // The connect runs from mainHandler instead of inside the scan callback; a
                        // pending CONNECT_HANDLER means a connect is already queued, so no second
                        // one is added.
                        if (mainHandler != null && !mainHandler.hasMessages(CONNECT_HANDLER)) {
                            mainHandler.sendEmptyMessage(CONNECT_HANDLER);
                        } else {
                            Trace.d("fail to send connect msg");
                        }
                    }
                } else {
                    Trace.d("mStateValue = STATE_CONNECTING");
                }

                super.onScanResult(callbackType, result);
            }
        };
    }

    /**
     * Returns true when the advertised name belongs to the currently selected mobile key, and as a
     * side effect loads that key's fields for the later packet builds.
     */
    private boolean getMobileKey(String deviceName, int rssi) {
        try {

            MobileKeyVo selectedMobileKeyVo = ManagerApplication.getMobileKeyDBHelper().getSelectedMobileKeyData();

            if (null == selectedMobileKeyVo) {
                Trace.d("selectedMobileKeyVo is null");

                return false;
            }

            String strSiteCode = selectedMobileKeyVo.getTerminalname();
            String strBLEName = selectedMobileKeyVo.getBlename();

            Trace.d("Device : " + deviceName + " SiteCode : " + strSiteCode + " BLEName : " + strBLEName + " rssi : " + rssi);

            // Case-insensitive match: for example the name "GATE-A12" with site code "a12" matches
            // by containment, while a BLE name must be equal. A null site code or BLE name throws,
            // and the catch below turns that into false.
            if (deviceName.toUpperCase().contains(strSiteCode.toUpperCase()) || deviceName.toUpperCase().equals(strBLEName.toUpperCase())) {
                lastRssi = rssi;
                mMoblieKey = selectedMobileKeyVo.getMobilekey();
                mUserID = selectedMobileKeyVo.getUserid();
                mIssueCount = selectedMobileKeyVo.getIssuecount();
                mMobileKeyNo = selectedMobileKeyVo.getKeyno();
                // A user id of lowercase "ffffffff" or key type "0" becomes "-1", which takes the
                // numeric branch when packets are built; intToByteArray(-1) gives the same four
                // 0xFF bytes as the all-F branch.
                if (mUserID.equals("ffffffff") || "0".equals(selectedMobileKeyVo.getKeytype()))
                    mUserID = "-1";
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void connectTerminal() {
        // The key fields are reloaded from the database here instead of reusing the values
        // getMobileKey stored, so the connection uses the selection as it stands now.
        MobileKeyVo selectedMobileKeyVo = ManagerApplication.getMobileKeyDBHelper().getSelectedMobileKeyData();

        mMoblieKey = selectedMobileKeyVo.getMobilekey();
        mUserID = selectedMobileKeyVo.getUserid();
        mIssueCount = selectedMobileKeyVo.getIssuecount();
        mMobileKeyNo = selectedMobileKeyVo.getKeyno();
        if (mUserID.equals("ffffffff") || "0".equals(selectedMobileKeyVo.getKeytype()))
            mUserID = "-1";

        if (mainHandler != null) {
            if (mainHandler.hasMessages(CONNECT_TIMEOUT)) {
                mainHandler.removeMessages(CONNECT_TIMEOUT);
            }
            // Any earlier connect timeout is replaced, giving this attempt a fresh 30 seconds
            // before CONNECT_TIMEOUT forces a disconnect.
            mainHandler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, CONNECT_PERIOD);
        }

        Trace.d("!!! Connect Start");
        // Returning true only means the request was accepted; the door packet is sent later, from
        // onDeviceConnected.
        if (ManagerApplication.mVirdiBleConnectManager.connect(mTerminalMacAddress)) {
            Trace.d("Connect Ok");
        } else {
            Trace.d("Connect Failure");
            requestDisconnectTerminal();
        }
    }

    private void requestDisconnectTerminal() {
        Trace.d("requestDisconnectTerminal");
        // When disconnect() succeeds, cleanup waits for onDeviceDisconnected, with
        // DISCONNECT_TIMEOUT after 3 seconds as a fallback; a timeout already pending is not
        // restarted. When it fails, cleanup runs at once.
        if (ManagerApplication.mVirdiBleConnectManager.disconnect()) {
            if (mainHandler != null) {
                if (!mainHandler.hasMessages(DISCONNECT_TIMEOUT)) {
                    mainHandler.sendEmptyMessageDelayed(DISCONNECT_TIMEOUT, DISCONNECT_PERIOD);
                }
            }
        } else {
            disconnecetTerminal();
        }
    }

    /**
     * Ends an attempt and may run more than once for it, for example from onDeviceDisconnected and
     * then DISCONNECT_TIMEOUT; each call cancels the pending messages and starts the 3-second
     * delay again.
     */
    private void disconnecetTerminal() {
        Trace.d("disconnectTerminal");

        if (mainHandler != null) {
            if (mainHandler.hasMessages(CONNECT_TIMEOUT)) {
                mainHandler.removeMessages(CONNECT_TIMEOUT);
            }
            if (mainHandler.hasMessages(DISCONNECT_TIMEOUT)) {
                mainHandler.removeMessages(DISCONNECT_TIMEOUT);
            }
            if (mainHandler.hasMessages(DISCONNECTED_HANDLER)) {
                mainHandler.removeMessages(DISCONNECTED_HANDLER);
            }

            // eventProcessing stays true for these 3 seconds, so shakes sensed after the sensor is
            // re-registered below are ignored until DISCONNECTED_HANDLER clears it.
            mainHandler.sendEmptyMessageDelayed(DISCONNECTED_HANDLER, DISCONNECT_PERIOD);
        }

        // Re-registering also resets the shake history and gravity estimate, so readings from
        // before the scan cannot count toward a new shake.
        registerSensor();
    }

    /**
     * Runs the connect step, the three timeouts and the final reset on the thread whose Looper was
     * current when the service was created.
     */
    private class MainHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_HANDLER:
                    Trace.d("CONNECT_HANDLER");

                    if (mainHandler != null) {
                        // Makes sure the scan deadline cannot fire once a connect is under way,
                        // even if the scan has not yet been stopped.
                        mainHandler.removeMessages(SCAN_TIMEOUT);
                    }
                    connectTerminal();
                    break;
                case NOT_CONNECT_HANDLER:
                    Trace.d("NOT_CONNECT_HANDLER");
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_closerRoom), Toast.LENGTH_SHORT).show();
                    break;
                case SCAN_TIMEOUT:
                    Trace.d("SCAN_TIMEOUT");
                    scanLeDevice(false);
                    // A timeout without a match still goes through the disconnect path, because
                    // that path re-registers the sensor and later clears eventProcessing.
                    requestDisconnectTerminal();

                    Trace.d("lastRssi:" + lastRssi);
                    // The "move closer" toast is shown only when the test-server flag is set.
                    if (ManagerApplication.isTestServer) {
                        try {
                            mainHandler.sendEmptyMessage(NOT_CONNECT_HANDLER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case CONNECT_TIMEOUT:
                    Trace.d("CONNECT_TIMEOUT");
                    requestDisconnectTerminal();
                    break;
                case DISCONNECT_TIMEOUT:
                    Trace.d("DISCONNECT_TIMEOUT");

                    disconnecetTerminal();
                    break;
                case DISCONNECTED_HANDLER:
                    // Final step of each attempt; clearing eventProcessing here is what lets a new
                    // shake start a scan.
                    mStateValue = STATE_DISCONNECTED;
                    setEventProcessing(false);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Field initialisers run in order when the service object is built, so this handler exists
     * before any lifecycle method posts to it.
     */
    private MainHandler mainHandler = new MainHandler();
    public static final int SCAN_PERIOD = 5000;    //5sec
    public static final int CONNECT_PERIOD = 30000;  //30sec
    public static final int DISCONNECT_PERIOD = 3000;
    public static final int Toast_PERIOD = 2000;


    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every reply starts with a 32-byte header; any extra data follows from offset 32.
            byte[] src = (byte[]) msg.obj;
            // 앞 32바이트가 헤더
            byte[] headerByte = VirdiBLeDataUtil.getbytes(src, 0, 32);
            final HeaderPacket header = new HeaderPacket(headerByte);
            // The terminal id from the header is kept so showNoti can put it in brackets in error
            // notices.
            deviceName = "" + header.getTID();

            String strErrorCode = header.getErrorCode();
            int commandCode = header.getCommand();
            switch (commandCode) {
                //region COMMAND_LOGIN
                case 14:
                    // A login reply always ends the connection first; the error text is then shown
                    // as a notice only when notices are turned on.
                    requestDisconnectTerminal();
                    try {
                        Trace.d("mHandler COMMAND_LOGIN ERRORCODE:" + strErrorCode);
                        if (ManagerApplication.useNoti()) {
                            showNoti(UnionUtil.getErrorMsg(getApplicationContext(), strErrorCode));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                //endregion

                // COMMAND_SET_ENCRYPTION
                case 215: {
                    Trace.d("mHandler COMMAND_SET_ENCRYPTION ERRORCODE:" + strErrorCode);
                    if ("0000".equals(strErrorCode)) {

                        // The terminal's public key is the extra data after the header, of the
                        // length the header states.
                        byte[] terminalPublicKey = VirdiBLeDataUtil.getbytes(src, 32, header.getExtraDataLen());
                        byte[] secretKey = new byte[32];
                        // virdiEncryption is created in openTheDoor, so this branch relies on the
                        // SHA1 open packet having been sent on this connection first.
                        byte[] eccSecretKey = virdiEncryption.getECCSecretKey(terminalPublicKey, secretKey);
                        // The stored mobile key is Base64 text; its decoded bytes come first in
                        // the plaintext, followed by the user packet.
                        byte[] terminalKey = Base64.decode(mMoblieKey, Base64.DEFAULT);
                        byte[] userKey;
                        int plainTextLength;
                        String destMobileNo = ManagerApplication.getAccount().getMobile();

                        // A 20-character id is copied as platform-default bytes into a 21-byte
                        // buffer whose last byte stays zero; other ids use the 4-byte UID of the
                        // other packet type.
                        if (mUserID.length() == 20) {
                            UserPacketforNitgen userPacketforNitgen = new UserPacketforNitgen();
                            userPacketforNitgen.setCountryCode(ManagerApplication.getAccount().getCountry().getBytes());
                            userPacketforNitgen.setPhone(destMobileNo);
                            byte[] uid = new byte[21];
                            byte[] t = mUserID.getBytes();
                            System.arraycopy(t, 0, uid, 0, t.length);
                            uid[20] = 0x00;
                            userPacketforNitgen.setUID(uid);
                            userKey = new byte[userPacketforNitgen.getBytes().length + terminalKey.length];
                            System.arraycopy(terminalKey, 0, userKey, 0, terminalKey.length);
                            System.arraycopy(userPacketforNitgen.getBytes(), 0, userKey, terminalKey.length, userPacketforNitgen.getBytes().length);

                        }
                        else if ("FFFFFFFF".equals(mUserID.toUpperCase())) {
                            UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
                            userPacketforVirdi.setCountryCode(ManagerApplication.getAccount().getCountry().getBytes());
                            userPacketforVirdi.setPhone(destMobileNo);
                            byte[] uid = new byte[4];
                            uid[0] = (byte) 0xFF;
                            uid[1] = (byte) 0xFF;
                            uid[2] = (byte) 0xFF;
                            uid[3] = (byte) 0xFF;
                            userPacketforVirdi.setUID(uid);
                            userKey = new byte[userPacketforVirdi.getBytes().length + terminalKey.length];
                            System.arraycopy(terminalKey, 0, userKey, 0, terminalKey.length);
                            System.arraycopy(userPacketforVirdi.getBytes(), 0, userKey, terminalKey.length, userPacketforVirdi.getBytes().length);

                        } else {
                            UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
                            userPacketforVirdi.setCountryCode(ManagerApplication.getAccount().getCountry().getBytes());
                            userPacketforVirdi.setPhone(destMobileNo);
                            // A user id that is not a number sends nothing and ends the attempt.
                            try {
                                userPacketforVirdi.setUID(intToByteArray(Integer.valueOf(mUserID)));
                            } catch (NumberFormatException e) {
                                requestDisconnectTerminal();
                                return;
                            }
                            userKey = new byte[userPacketforVirdi.getBytes().length + terminalKey.length];
                            System.arraycopy(terminalKey, 0, userKey, 0, terminalKey.length);
                            System.arraycopy(userPacketforVirdi.getBytes(), 0, userKey, terminalKey.length, userPacketforVirdi.getBytes().length);
                        }

                        // Rounds up to a multiple of the 16-byte AES block: 37 bytes gives
                        // (37/16+1)*16 = 48, and 32 stays 32.
                        plainTextLength = ((userKey.length % 16 == 0) ? userKey.length : (userKey.length / 16 + 1) * 16);

                        byte[] dstUserKey = new byte[plainTextLength];
                        try {
                            // If encryption throws, the zero-filled buffer of padded length from
                            // the line above is what gets sent.
                            dstUserKey = Encryption.makeAES256(eccSecretKey, userKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The ciphertext made with the ECDH-derived key is sent back over the same
                        // connection.
                        ArrayList<VirdiBLeBuffer> buffLst = VirdiBLeProtocol.getOpenDoorProtocolForECDH(dstUserKey);
                        ManagerApplication.mVirdiBleConnectManager.sendData(buffLst);
                    } else {
                        requestDisconnectTerminal();
                        Trace.d(getString(R.string.msg_tryAgain) + "\nErrorCode:" + strErrorCode);
                    }
                }
                break;
                default:
                    break;
            }

        }
    };



    /**
     * Little-endian: 258 becomes {0x02, 0x01, 0x00, 0x00}, and -1 becomes four 0xFF bytes.
     */
    public static byte[] intToByteArray(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);

        return buffer.array();
    }


    //region ShakeChecker
    public boolean isShaking(SensorEvent event) {

        // 센서 변화값 필터링
        final float alpha = 0.8f;

        // Each axis keeps 80% of its old gravity estimate and takes 20% of the new reading, so the
        // estimate follows slow changes such as tilt.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        // Removing gravity leaves only the motion. After a reset the estimate starts at zero: a
        // phone at rest reading 9.8 on z gives 7.84, then about 6.27, 5.02 and 4.01, so the first
        // samples after registering carry most of gravity.
        float x = event.values[0] - gravity[0];
        float y = event.values[1] - gravity[1];
        float z = event.values[2] - gravity[2];

        // 가속도 계산
        float[] temp = {x, y, z};
        double m_totalForce = 0f;

        for (int i = 0; i < 3; i++) {
            m_totalForce += Math.pow(temp[i], 2);
        }
        // Magnitude of the motion vector, for example x=3, y=4, z=0 gives 5.0.
        m_totalForce = Math.sqrt(m_totalForce);

        // 임계값을 넘었는지 판별
        double shake = ManagerApplication.getShake();

        // 연속 4회 임계값을 넘어야 흔들기로 판정
        if (m_totalForce > shake) {
            // With threshold 12, forces 13, 14, 15, 16 return true on the fourth sample, while 13,
            // 5, 14, 15 return false because the 5 breaks the run.
            if (m_totalForcePrev > shake) {
                if (m_totalForcePrevPrev > shake) {
                    if (m_totalForcePrevPrevPrev > shake) {

                        m_totalForcePrevPrevPrev = m_totalForcePrevPrev;
                        m_totalForcePrevPrev = m_totalForcePrev;
                        m_totalForcePrev = m_totalForce;
                        return true;

                    }
                }
            }

        }

        // The history shifts on every sample, including those below the threshold, so a single low
        // sample resets the count of consecutive high ones.
        m_totalForcePrevPrevPrev = m_totalForcePrevPrev;
        m_totalForcePrevPrev = m_totalForcePrev;
        m_totalForcePrev = m_totalForce;

        return false;

    }
    //endregion


    private void openTheDoor() {
        Trace.d("openTheDoor");
        if (mMoblieKey == null) {
            Trace.d("selectedMobileKey is null");
            return;
        }

        // Two fresh random bytes per attempt; the SHA1 key is derived from them, and they are sent
        // along with the ciphertext.
        byte[] randomPacket = new byte[2];
        new SecureRandom().nextBytes(randomPacket);
        // A new instance is kept in the field because the set-encryption reply in mHandler uses it
        // for the ECC key.
        virdiEncryption = new VirdiEncryption();
        byte[] sha1Key = virdiEncryption.getSha1Key(randomPacket);
        byte[] terminalKey = Base64.decode(mMoblieKey, Base64.DEFAULT);
        byte[] userKey;
        String destMobileNo = ManagerApplication.getAccount().getMobile();

        // Same plaintext layout as the set-encryption branch in mHandler: decoded mobile key
        // followed by a user packet chosen by the form of the id.
        if (mUserID.length() == 20) {
            UserPacketforNitgen userPacketforNitgen = new UserPacketforNitgen();
            userPacketforNitgen.setCountryCode(ManagerApplication.getAccount().getCountry().getBytes());
            userPacketforNitgen.setPhone(destMobileNo);
            byte[] uid = new byte[21];
            byte[] t = mUserID.getBytes();
            System.arraycopy(t, 0, uid, 0, t.length);
            uid[20] = 0x00;
            userPacketforNitgen.setUID(uid);
            userKey = new byte[userPacketforNitgen.getBytes().length + terminalKey.length];
            System.arraycopy(terminalKey, 0, userKey, 0, terminalKey.length);
            System.arraycopy(userPacketforNitgen.getBytes(), 0, userKey, terminalKey.length, userPacketforNitgen.getBytes().length);

        } else if ("FFFFFFFF".equals(mUserID.toUpperCase())) {
            UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
            userPacketforVirdi.setCountryCode(ManagerApplication.getAccount().getCountry().getBytes());
            userPacketforVirdi.setPhone(destMobileNo);
            byte[] uid = new byte[4];
            uid[0] = (byte) 0xFF;
            uid[1] = (byte) 0xFF;
            uid[2] = (byte) 0xFF;
            uid[3] = (byte) 0xFF;
            userPacketforVirdi.setUID(uid);
            userKey = new byte[userPacketforVirdi.getBytes().length + terminalKey.length];
            System.arraycopy(terminalKey, 0, userKey, 0, terminalKey.length);
            System.arraycopy(userPacketforVirdi.getBytes(), 0, userKey, terminalKey.length, userPacketforVirdi.getBytes().length);
        } else {
            UserPacketforVirdi userPacketforVirdi = new UserPacketforVirdi();
            userPacketforVirdi.setCountryCode(ManagerApplication.getAccount().getCountry().getBytes());
            userPacketforVirdi.setPhone(destMobileNo);
            // A user id that is not a number sends nothing and ends the attempt.
            try {
                userPacketforVirdi.setUID(intToByteArray(Integer.valueOf(mUserID)));
            } catch (NumberFormatException e) {
                requestDisconnectTerminal();
                return;
            }
            userKey = new byte[userPacketforVirdi.getBytes().length + terminalKey.length];
            System.arraycopy(terminalKey, 0, userKey, 0, terminalKey.length);
            System.arraycopy(userPacketforVirdi.getBytes(), 0, userKey, terminalKey.length, userPacketforVirdi.getBytes().length);
        }
        // Padded length as in the ECDH branch, for example 50 bytes becomes 64; it only sizes the
        // fallback buffer that is sent if encryption throws.
        int plainTextLength = ((userKey.length % 16 == 0) ? userKey.length : (userKey.length / 16 + 1) * 16);
        byte[] dstUserKey = new byte[plainTextLength];
        try {
            dstUserKey = Encryption.makeAES256(sha1Key, userKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The random bytes travel with the ciphertext in the SHA1 open-door protocol.
        ArrayList<VirdiBLeBuffer> buffLst = VirdiBLeProtocol.getOpenDoorProtocolForSHA1(dstUserKey, randomPacket);
        ManagerApplication.mVirdiBleConnectManager.sendData(buffLst);
        Trace.d("!!! open sendData complete");
    }

    //region NOTI
    private void showNoti(String msg) {

        Trace.d("showNoti error:" + msg);
        // Only hours and minutes are shown, for example "14:05", and they are added to the end of
        // the notice text.
        SimpleDateFormat timeDate = new SimpleDateFormat("HH:mm");
        String time = timeDate.format(new Date(System.currentTimeMillis()));

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationChannel mChannel;

        // Creating the channel each time keeps it available before notify; creating a channel id
        // that already exists does not make a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A null message means the service is ending; that notice appears only when the shake
        // option is on, and error notices are always posted.
        if (msg == null) {
            if (ManagerApplication.useShake()) {
                NotificationCompat.Builder notiBuilder = null;

                if (ManagerApplication.isVirdiApp()) {
                    notiBuilder = new NotificationCompat.Builder(getApplicationContext(), "channel-01")
                            .setSmallIcon(R.drawable.shake_small)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.cyritec_user_icon_v))
                            .setContentTitle(getString(R.string.shakeandopen))
                            .setContentText(getString(R.string.msg_serviceTerminated) + " " + time)
                            .setSound(notificationSound).setAutoCancel(true);
                } else {
                    notiBuilder = new NotificationCompat.Builder(getApplicationContext(), "channel-01")
                            .setSmallIcon(R.drawable.shake_small)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.cyritec_user_icon_n))
                            .setContentTitle(getString(R.string.shakeandopen))
                            .setContentText(getString(R.string.msg_serviceTerminated) + " " + time)
                            .setSound(notificationSound).setAutoCancel(true);
                }

                //back key event
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addNextIntent(intent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                if (notiBuilder != null) {
                    notiBuilder.setContentIntent(resultPendingIntent);
                    // All notices here share id 1, so each new one replaces the last instead of
                    // piling up.
                    notificationManager.notify(1, notiBuilder.build());
                }
            }

        } else {

            if (ManagerApplication.isVirdiApp()) {
                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(getApplicationContext(), "channel-01")
                        .setSmallIcon(R.drawable.shake_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.cyritec_user_icon_v))
                        .setContentTitle(getString(R.string.app_name_v))
                        .setContentText("[" + deviceName + "] " + msg + " " + time)
                        .setSound(notificationSound).setAutoCancel(true);

                //back key event
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addNextIntent(intent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                if (notiBuilder != null) {
                    notiBuilder.setContentIntent(resultPendingIntent);
                    notificationManager.notify(1, notiBuilder.build());
                }
            } else {
                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(getApplicationContext(), "channel-01")
                        .setSmallIcon(R.drawable.shake_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.cyritec_user_icon_n))
                        .setContentTitle(getString(R.string.app_name_n))
                        .setContentText("[" + deviceName + "] " + msg + " " + time)
                        .setSound(notificationSound).setAutoCancel(true);

                //back key event
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addNextIntent(intent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                if (notiBuilder != null) {
                    notiBuilder.setContentIntent(resultPendingIntent);
                    notificationManager.notify(1, notiBuilder.build());
                }
            }
        }
    }
    //endregion


    //region Class Properties
    public boolean isEventProcessing() {
        return eventProcessing;
    }

    public void setEventProcessing(boolean eventProcessing) {
        Trace.e("setEventProcessing:" + eventProcessing);

        this.eventProcessing = eventProcessing;

    }
    //endregion


    public void registerSensor() {
        Trace.d("registerSensor");
        if (accelerormeterSensor != null) {
            // 100000 is a sampling period in microseconds, a hint of roughly ten readings per
            // second, which sets how long four consecutive high samples take.
            sensorManager.registerListener(this, accelerormeterSensor, 100000);
        } else {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerormeterSensor, 100000);
        }

        // 흔들기 판정 상태 초기화
        m_totalForcePrev = 0f;
        m_totalForcePrevPrev = 0f;
        m_totalForcePrevPrevPrev = 0f;

        gravity[0] = 0f;
        gravity[1] = 0f;
        gravity[2] = 0f;
    }

    public void unregisterSensor() {
        Trace.d("unregisterSensor");


        // Removes this listener from every sensor it was registered for; called while scanning so
        // shakes are not processed during an attempt.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

    }


}
