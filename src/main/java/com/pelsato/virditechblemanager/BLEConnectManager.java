/*
 * Wraps a bound UartService for one Android client. The constructors bind the service and register
 * a local broadcast receiver, connect and sendData drive the link, and the receiver turns the
 * service's broadcasts into listener callbacks. Incoming notifications are appended to the shared
 * VirdiBLeDataUtil accumulator. Once a packet ends a message (or, with 16-byte headers, is a
 * single packet), the bytes are checked against the header, acknowledged through the service and
 * passed to onResponse. sendData arms a timeout that reports an error and disconnects unless a
 * delivered response or a disconnect broadcast cancels it first.
 */
package com.pelsato.virditechblemanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsato.virditechblemanager.packet.HeaderPacket;
import com.pelsato.virditechblemanager.packet.HeaderPacket16;

import java.util.ArrayList;

public class BLEConnectManager {
    private static final String TAG = BLEConnectManager.class.getSimpleName();
    /**
     * Two distinct values for mState; the receiver switches between them on the GATT connect and
     * disconnect broadcasts.
     */
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;

    private Context mContext;
    /**
     * Header layout used to parse responses. It defaults to 32 bytes and is also handed to
     * UartService.initialize when the binding completes.
     */
    private HeaderType headerType = HeaderType.TYPE_32BYTE_HEADER;
    private VirdiBLeListener mVirdiBLeListener;
    /**
     * Null until the asynchronous bind completes in onServiceConnected, and reset to null by
     * onServiceDisconnected and releaseService.
     */
    private UartService mService = null;
    private int mState = UART_PROFILE_DISCONNECTED;

    /**
     * Every constructor ends with service_init, so creating a manager starts binding at once;
     * fields not passed in keep their defaults, a 32-byte header and no listener.
     */
    public BLEConnectManager(Context context) {
        this.mContext = context;
        service_init();
    }

    public BLEConnectManager(Context context, HeaderType headerType) {
        this.mContext = context;
        this.headerType = headerType;
        service_init();
    }

    public BLEConnectManager(Context context, VirdiBLeListener virdiBLeListener) {
        this.mContext = context;
        this.mVirdiBLeListener = virdiBLeListener;
        service_init();
    }

    public BLEConnectManager(Context context, HeaderType headerType, VirdiBLeListener virdiBLeListener) {
        this.mContext = context;
        this.mVirdiBLeListener = virdiBLeListener;
        this.headerType = headerType;
        service_init();
    }

    /**
     * Unregisters the receiver, unbinds and stops the service, then clears mService so a later
     * connect rebinds; a failed unregister is caught and logged, so a repeat call does not throw.
     */
    public void releaseService() {
        Trace.d("releaseService()");
        LocalBroadcastManager bManager;

        try {
            bManager = LocalBroadcastManager.getInstance(mContext);
            bManager.unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
            Trace.d(ignore.toString());
        }
        // After an earlier release the connection is no longer bound, and unbinding it throws.
        try {
            mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException notBound) {
            Trace.d(notBound.toString());
        }
        if (mService != null) {
            mService.stopSelf();
        }
        mService = null;
    }

    /**
     * Takes effect for the next broadcast or timeout, since the receiver and the timeout runnable
     * read the field each time they run.
     */
    public void setVirdiBLeListener(VirdiBLeListener virdiBLeListener) {
        this.mVirdiBLeListener = virdiBLeListener;
        Trace.e("LISTENER CHANGED");
    }

    /**
     * Only changes how later responses are parsed; the service keeps the type it was initialized
     * with when the binding completed.
     */
    public void setHeaderType(HeaderType headerType) {
        this.headerType = headerType;
    }


    public enum HeaderType {
        TYPE_32BYTE_HEADER, TYPE_16BYTE_HEADER
    }

    //UART service related
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs once the bind started in service_init completes. The cast works only for a
        // LocalBinder from a service in the same process, and initialize receives the header type
        // current at this moment.
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            Trace.d("onServiceConnected mService= " + mService);

            if (!mService.initialize(headerType)) {
                Trace.d("Unable to initialize Bluetooth");
            }
        }

        // Clearing the reference makes the next connect call rebind.
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    /**
     * Dispatches the five actions registered in makeGattUpdateIntentFilter.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                Log.d(TAG, "UART_CONNECT_MSG");
                mState = UART_PROFILE_CONNECTED;
            }

            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                Log.d(TAG, "UART_DISCONNECT_MSG");
                mState = UART_PROFILE_DISCONNECTED;
                mService.close();
                // The listener hears of the disconnect and the pending send timeout is cancelled
                // with it, so no later timeout error follows.
                if (mVirdiBLeListener != null) {
                    mVirdiBLeListener.onDeviceDisconnected();
                    removeTimeoutHandler();
                }
            }

            // The listener is told the device is connected only after services are discovered, not
            // at GATT connect.
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                if (mVirdiBLeListener != null)
                    mVirdiBLeListener.onDeviceConnected();

            }

            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                byte[] responseBytes;
                //check header type
                if (headerType == HeaderType.TYPE_16BYTE_HEADER) {
                    // Every notification is wrapped and appended to the static VirdiBLeDataUtil
                    // accumulator; parsing starts only when the packet's start flag is SINGLE or
                    // LAST.
                    VirdiBLeBuffer virdiBLeBuffer = new VirdiBLeBuffer(txValue);
                    VirdiBLeDataUtil.addBlePacket(virdiBLeBuffer);
                    if (virdiBLeBuffer.getStart() == VirdiBLeBuffer.SINGLE) {
                        // A single packet must hold at least a full 16-byte header; shorter input
                        // is reported as 9999.
                        if (VirdiBLeDataUtil.getTotalLenght() < 16) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9999);
                            return;
                        }

                        byte[] headerPacketBytes = VirdiBLeDataUtil.getBytesArray();
                        HeaderPacket16 headerPacket16 = new HeaderPacket16(headerPacketBytes);

                        byte[] checkSumHeaderByte = new byte[30];
                        System.arraycopy(headerPacket16.getBytes(), 0, checkSumHeaderByte, 0, 14);

                        // A header checksum mismatch is reported as 9998, and nothing is
                        // acknowledged.
                        if (headerPacket16.getHeaderCheckSum() != VirdiBLeDataUtil.getCheckSum(checkSumHeaderByte)) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9998);
                            return;
                        }

                        // The ACK goes back to the device before the listener sees the data, and
                        // it is sent even when no listener is set.
                        mService.writeRXCharacteristic(VirdiBLeDataUtil.getACKPacket().getBytes());
                        if (mVirdiBLeListener != null) {
                            // extraBleData is asked for the whole accumulated length; the timeout
                            // armed by sendData is cancelled once the response is delivered.
                            responseBytes = VirdiBLeDataUtil.extraBleData(VirdiBLeDataUtil.getTotalLenght());
                            mVirdiBLeListener.onResponse(responseBytes);
                            removeTimeoutHandler();
                        }

                    } else if (virdiBLeBuffer.getStart() == VirdiBLeBuffer.LAST) {
                        // Multi-packet errors are checked in this order: index problems (9997),
                        // too short for a header (9999), extra length (9996), extra checksum
                        // (9995).
                        if (VirdiBLeDataUtil.hasIndexErrorData()) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9997);
                            return;
                        }

                        if (VirdiBLeDataUtil.getTotalLenght() < 16) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9999);
                            return;
                        }


                        byte[] responseData = VirdiBLeDataUtil.getBytesArray();
                        byte[] headerPacketBytes;
                        byte[] extraData = null;
                        HeaderPacket16 headerPacket16;
                        // Exactly 16 bytes means a bare header, so extraData stays null and both
                        // extra-data checks below are skipped.
                        if (responseData.length == 16) {
                            //no extra data
                            headerPacket16 = new HeaderPacket16(responseData);

                        } else {
                            //with extra data
                            headerPacketBytes = new byte[16];
                            System.arraycopy(responseData, 0, headerPacketBytes, 0, 16);
                            headerPacket16 = new HeaderPacket16(headerPacketBytes);

                            // The declared extra length must fit in the bytes after the header.
                            // For example, 40 accumulated bytes allow 0 to 24; a header declaring
                            // 20 takes bytes 16 to 35, and the last four bytes are not used.
                            if (headerPacket16.getExtraDataLen() < 0 || headerPacket16.getExtraDataLen() > responseData.length - 16) {
                                if (mVirdiBLeListener != null)
                                    mVirdiBLeListener.onError(9996);
                                return;
                            }

                            extraData = new byte[headerPacket16.getExtraDataLen()];
                            System.arraycopy(responseData, 16, extraData, 0, headerPacket16.getExtraDataLen());
                        }

                        if (extraData != null && headerPacket16.getExtraDataLen() != extraData.length) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9996);
                            return;
                        }

                        if (extraData != null && headerPacket16.getExtraCheckSum() != VirdiBLeDataUtil.getCheckSum(extraData)) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9995);
                            return;
                        }

                        mService.writeRXCharacteristic(VirdiBLeDataUtil.getACKPacket().getBytes());
                        if (mVirdiBLeListener != null) {
                            responseBytes = VirdiBLeDataUtil.extraBleData(VirdiBLeDataUtil.getTotalLenght());
                            mVirdiBLeListener.onResponse(responseBytes);
                            removeTimeoutHandler();
                        }
                    }
                } else {
                    VirdiBLeBuffer virdiBLeBuffer = new VirdiBLeBuffer(txValue);
                    VirdiBLeDataUtil.addBlePacket(virdiBLeBuffer);
                    // With 32-byte headers only a packet flagged LAST triggers parsing; every
                    // other packet just accumulates.
                    if (virdiBLeBuffer.getStart() == VirdiBLeBuffer.LAST) {

                        if (VirdiBLeDataUtil.hasIndexErrorData()) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9997);
                            return;
                        }

                        if (VirdiBLeDataUtil.getTotalLenght() < 32) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9999);
                            return;
                        }


                        byte[] responseData = VirdiBLeDataUtil.getBytesArray();
                        HeaderPacket headerPacket = null;
                        byte[] extraData = null;
                        byte[] headerPacketBytes;
                        // Here everything after the 32-byte header is taken as extra data, and its
                        // length must equal the header's declared length. For example, 50 bytes
                        // give 18 extra bytes, so the header must declare 18, else 9996 is
                        // reported.
                        if (responseData.length == 32) {
                            //no extra data
                            headerPacket = new HeaderPacket(responseData);

                        } else {
                            //with extra data
                            headerPacketBytes = new byte[32];
                            System.arraycopy(responseData, 0, headerPacketBytes, 0, 32);
                            headerPacket = new HeaderPacket(headerPacketBytes);

                            extraData = new byte[responseData.length - 32];
                            System.arraycopy(responseData, 32, extraData, 0, responseData.length - 32);
                        }

                        if (extraData != null && headerPacket.getExtraDataLen() != extraData.length) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9996);
                            return;
                        }

                        byte[] checkSumHeaderByte = new byte[30];
                        // The header checksum covers the first 30 bytes of the 32-byte header.
                        System.arraycopy(headerPacket.getBytes(), 0, checkSumHeaderByte, 0, 30);

                        if (headerPacket.getHeaderCheckSum() != VirdiBLeDataUtil.getCheckSum(checkSumHeaderByte)) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9998);
                            return;
                        }

                        if (extraData != null && headerPacket.getExtraCheckSum() != VirdiBLeDataUtil.getCheckSum(extraData)) {
                            if (mVirdiBLeListener != null)
                                mVirdiBLeListener.onError(9995);
                            return;
                        }

                        // As in the 16-byte path, the ACK is written before the listener gets the
                        // response.
                        mService.writeRXCharacteristic(VirdiBLeDataUtil.getACKPacket().getBytes());
                        if (mVirdiBLeListener != null) {
                            responseBytes = VirdiBLeDataUtil.extraBleData(VirdiBLeDataUtil.getTotalLenght());
                            mVirdiBLeListener.onResponse(responseBytes);
                            removeTimeoutHandler();
                        }

                    }
                }

            }
            // A device without the UART service is reported as 9999 and disconnected.
            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                Trace.d("Device doesn't support UART. Disconnecting");
                if (mVirdiBLeListener != null)
                    mVirdiBLeListener.onError(9999);
                disconnect();
            }
        }
    };

    /**
     * Must list every action the receiver handles; an action left out here never reaches
     * onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
        return intentFilter;
    }

    public boolean connect(final String address) {
        // releaseService runs first so the receiver is unregistered before service_init registers
        // it again.
        if (mService == null) {
            Trace.d("service is null");
            releaseService();
            service_init();
        }

        // Binding is asynchronous: until onServiceConnected runs there is no service to connect.
        return mService != null && mService.connect(address);
    }


    /**
     * Returns false when no service is bound, otherwise the service's own result.
     */
    public boolean disconnect() {
        Trace.e("disconnect");
        if (mService != null) {
            return mService.disconnect();
        }
        return false;
    }


    public boolean sendData(final ArrayList<VirdiBLeBuffer> packetList) {
        // Uses a default timeout of 5000 ms for the whole exchange.
        return sendData(packetList, 1000 * 5);
    }

    public boolean sendData(final ArrayList<VirdiBLeBuffer> packetList, int timeoutTime) {
        int retryCount = 3;
        boolean writeResult = false;


        // The timeout is armed before writing and covers both sending and waiting for the reply;
        // only a delivered response or a disconnect broadcast cancels it.
        startTimeoutHandler(timeoutTime);
        for (VirdiBLeBuffer virdiBLeBuffer : packetList) {

            // i runs from 0 to 3, so each packet gets up to four writes. A failed attempt is
            // followed by a 100 ms sleep on the calling thread; a success breaks out before
            // sleeping.
            for (int i = 0; i <= retryCount; i++) {
                // Without a bound service the write fails like any other, and the timeout reports it.
                writeResult = mService != null && mService.writeRXCharacteristic(virdiBLeBuffer.getBytes());
                if (writeResult) {
                    break;
                } else {
                    Trace.d("retry " + (i + 1));
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            //will retry 3 time until it is successful
            if (!writeResult) {
                Trace.d("send failed...disconnect....");
                disconnect();
                return false;
            }
        }

        // An empty list skips the loop and returns false, though the timeout was still started.
        return writeResult;
    }

    /**
     * Compares by reference, not with equals.
     */
    public boolean sameListener(VirdiBLeListener virdiBLeListener) {
        return (this.mVirdiBLeListener == virdiBLeListener);
    }

    /**
     * Binding is asynchronous, so mService is still null when this returns. The receiver is
     * registered with LocalBroadcastManager, so it sees only broadcasts sent within this app.
     */
    private void service_init() {
        Trace.d("service_init()");
        Intent bindIntent = new Intent(mContext, UartService.class);
        mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Trace.d("bindService" + mServiceConnection);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }


    //timeout

    Handler mTimeoutHandler = new Handler();

    /**
     * mTimeoutHandler uses the Looper of the thread that constructed the manager, so the timeout
     * runs there. Each sendData call posts another callback, and removeCallbacks clears every
     * pending copy.
     */
    private void startTimeoutHandler(int timeoutInMillis) {
        Trace.d("start TIMEOUT!!!!!!!!!!!!!!!!");
        mTimeoutHandler.postDelayed(mTimeoutRunnable, timeoutInMillis);
    }

    private void removeTimeoutHandler() {
        Trace.d("stop TIMEOUT!!!!!!!!!!!!!!!!");
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
    }

    /**
     * Fires when neither a response nor a disconnect cancelled it within the sendData timeout.
     */
    Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Trace.d("TIMEOUT!!!!!!!!!!!!!!!!");
            if (mVirdiBLeListener != null)
                mVirdiBLeListener.onError(9999);
            disconnect();
        }
    };


}
