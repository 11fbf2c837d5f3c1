package com.pelsato.virditechblemanager.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 16-byte message header, little-endian:
 * 0 start, 1 command, 2..5 param, 6..9 error code (4 ASCII characters), 10..13 extra-data length,
 * 14 header checksum (over bytes 0..13), 15 extra-data checksum.
 */
public class HeaderPacket16 {
    private final ByteBuffer mBuffer;

    public HeaderPacket16(byte[] bytes) {
        mBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getExtraDataLen() {
        return mBuffer.getInt(10);
    }

    public int getHeaderCheckSum() {
        return mBuffer.get(14) & 0xFF;
    }

    public int getExtraCheckSum() {
        return mBuffer.get(15) & 0xFF;
    }

    public byte[] getBytes() {
        return mBuffer.array();
    }
}
