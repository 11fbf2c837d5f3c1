/*
 * Holds at most one GATT client connection to a terminal and turns its callbacks into local
 * broadcasts. A caller binds through LocalBinder, calls initialize to get the adapter, then calls
 * connect with a device address. The callback then reports the connection, starts service
 * discovery, enables notifications on the TX characteristic and announces that the services are
 * ready. Bytes notified on TX go out as ACTION_DATA_AVAILABLE with the raw value in EXTRA_DATA,
 * and writeRXCharacteristic sends bytes the other way. mBluetoothGatt is the shared state: connect
 * and close replace or clear it, and every write goes through it.
 */
package com.pelsato.virditechblemanager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Keeps the GATT connection to one terminal and reports its events as local broadcasts, which
 * BLEConnectManager receives.
 */
public class UartService extends Service {
    /**
     * Receivers must register for these exact action strings; BLEConnectManager matches them by
     * value.
     */
    static final String ACTION_GATT_CONNECTED = "com.pelsato.virditechblemanager.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.pelsato.virditechblemanager.ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_SERVICES_DISCOVERED = "com.pelsato.virditechblemanager.ACTION_GATT_SERVICES_DISCOVERED";
    static final String ACTION_DATA_AVAILABLE = "com.pelsato.virditechblemanager.ACTION_DATA_AVAILABLE";
    static final String EXTRA_DATA = "com.pelsato.virditechblemanager.EXTRA_DATA";
    static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.pelsato.virditechblemanager.DEVICE_DOES_NOT_SUPPORT_UART";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current connection, or null before connect and after close; writes and disconnect return
     * false while it is null.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked here, so the action is chosen by the new state
            // alone.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED);
                // Discovery is asynchronous; its result arrives in onServicesDiscovered, which
                // finishes the setup.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails, nothing is broadcast, so listeners hear neither
            // services-discovered nor the no-UART action.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Trace.d("onServicesDiscovered status " + status);
                return;
            }
            BluetoothGattService service = gatt.getService(VirdiGattAttributes.RX_SERVICE_UUID);
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(VirdiGattAttributes.TX_CHAR_UUID);
            if (tx == null) {
                broadcast(DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }
            // The terminal answers through notifications on TX, so they are enabled before the
            // app is told that it may write.
            gatt.setCharacteristicNotification(tx, true);
            // Writing the descriptor turns notifications on at the terminal;
            // setCharacteristicNotification alone only routes them locally.
            BluetoothGattDescriptor cccd = tx.getDescriptor(VirdiGattAttributes.CCCD);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
            broadcast(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from any other characteristic are dropped.
            if (VirdiGattAttributes.TX_CHAR_UUID.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                // Each notification is one fragment, and the value goes out as it arrived;
                // BLEConnectManager gathers the fragments.
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                LocalBroadcastManager.getInstance(UartService.this).sendBroadcast(intent);
            }
        }
    };

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Returns false when the phone has no Bluetooth manager or adapter. The header type only
     * matters to BLEConnectManager, which parses what arrives.
     */
    public boolean initialize(BLEConnectManager.HeaderType headerType) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // A phone with a manager but no adapter also gives false, and connect then refuses every
        // address.
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Any earlier GATT is closed first, so the service never holds two clients and the old
        // connection's callbacks stop.
        close();
        // autoConnect false asks for a direct connection now. The outcome comes later through
        // onConnectionStateChange, so true here only means the request was made.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Returns false when there is no connection to drop; otherwise the drop is reported later as
     * ACTION_GATT_DISCONNECTED.
     */
    public boolean disconnect() {
        if (mBluetoothGatt == null) {
            return false;
        }
        // This only starts the drop; mBluetoothGatt stays set until close.
        mBluetoothGatt.disconnect();
        return true;
    }

    public void close() {
        if (mBluetoothGatt != null) {
            // Clearing the field makes later writes and disconnects return false until the next
            // connect.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public boolean writeRXCharacteristic(byte[] value) {
        if (mBluetoothGatt == null) {
            return false;
        }
        // The RX characteristic is looked up on every write, among the services found by
        // discovery, so a write made before discovery finishes reports no UART.
        BluetoothGattService service = mBluetoothGatt.getService(VirdiGattAttributes.RX_SERVICE_UUID);
        BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(VirdiGattAttributes.RX_CHAR_UUID);
        if (rx == null) {
            broadcast(DEVICE_DOES_NOT_SUPPORT_UART);
            return false;
        }
        rx.setValue(value);
        // True means the stack accepted the write request, not that the terminal received it.
        return mBluetoothGatt.writeCharacteristic(rx);
    }
}
