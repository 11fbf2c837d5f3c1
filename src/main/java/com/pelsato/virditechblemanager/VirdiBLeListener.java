package com.pelsato.virditechblemanager;

/**
 * Events of one BLE exchange, reported by BLEConnectManager.
 */
public interface VirdiBLeListener {
    void onDeviceConnected();

    void onDeviceDisconnected();

    /** One whole, checked message: the 32-byte (or 16-byte) header followed by its extra data. */
    void onResponse(byte[] wholeMessage);

    /** 9999 short data, timeout or no UART; 9998 header checksum; 9997 index; 9996 extra length; 9995 extra checksum. */
    void onError(int code);
}
