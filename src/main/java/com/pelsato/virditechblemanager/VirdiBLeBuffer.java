package com.pelsato.virditechblemanager;

/**
 * One BLE write or notification: [0] flag, [1] index within the message (0, 1, 2 ...), [2..] payload.
 * Flags: 1 the whole message in one fragment, 2 first, 3 middle, 4 last; 6 an ACK.
 */
public class VirdiBLeBuffer {
    static final int SINGLE = 1, FIRST = 2, MIDDLE = 3, LAST = 4, ACK = 6;
    static final int HEADER_SIZE = 2;

    private final byte[] mBytes;

    public VirdiBLeBuffer(byte[] raw) {
        this.mBytes = raw;
    }

    public int getStart() {
        return mBytes.length > 0 ? mBytes[0] & 0xFF : 0;
    }

    int getIndex() {
        return mBytes.length > 1 ? mBytes[1] & 0xFF : -1;
    }

    int getPayloadLength() {
        return Math.max(0, mBytes.length - HEADER_SIZE);
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
