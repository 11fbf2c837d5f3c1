/*
 * Reads and writes header fields in place on one byte array through a little-endian ByteBuffer, so
 * the setters and getBytes share the same bytes. Each accessor uses its field's fixed offset; none
 * of them computes a checksum.
 */
package com.pelsato.virditechblemanager.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The 32-byte message header, little-endian:
 * 0 start, 1 command, 2..5 param1, 6..9 param2, 10..17 param3 (sub command), 18..21 error code
 * (4 ASCII characters), 22..25 extra-data length, 26..29 terminal id, 30 header checksum (over
 * bytes 0..29), 31 extra-data checksum.
 */
public class HeaderPacket {
    private final ByteBuffer mBuffer;

    public HeaderPacket() {
        // A new header is 32 zero bytes, so any field that is never set reads as 0.
        this(new byte[32]);
    }

    public HeaderPacket(byte[] bytes) {
        mBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void setStart(int start) {
        mBuffer.put(0, (byte) start);
    }

    public void setCommand(int command) {
        mBuffer.put(1, (byte) command);
    }

    public int getCommand() {
        return mBuffer.get(1) & 0xFF;
    }

    public void setParam1(int param1) {
        mBuffer.putInt(2, param1);
    }

    public void setParam2(int param2) {
        mBuffer.putInt(6, param2);
    }

    /** Up to 8 bytes; the rest of the field stays 0. */
    public void setParam3(byte[] param3) {
        // Input longer than 8 bytes is cut to 8; shorter input leaves the rest of the field as it
        // was.
        System.arraycopy(param3, 0, mBuffer.array(), 10, Math.min(8, param3.length));
    }

    public void setErrorCode(String errorCode) {
        // Exactly 4 bytes are copied, so the string must encode to at least 4 ASCII bytes.
        System.arraycopy(errorCode.getBytes(StandardCharsets.US_ASCII), 0, mBuffer.array(), 18, 4);
    }

    public String getErrorCode() {
        return new String(mBuffer.array(), 18, 4, StandardCharsets.US_ASCII);
    }

    public void setExtraDataLen(int extraDataLen) {
        mBuffer.putInt(22, extraDataLen);
    }

    public int getExtraDataLen() {
        // Little-endian: bytes 30 00 00 00 at offsets 22..25 read as 48.
        return mBuffer.getInt(22);
    }

    public int getTID() {
        return mBuffer.getInt(26);
    }

    public void setHeaderCheckSum(int checkSum) {
        mBuffer.put(30, (byte) checkSum);
    }

    public int getHeaderCheckSum() {
        return mBuffer.get(30) & 0xFF;
    }

    public void setExtraCheckSum(int checkSum) {
        mBuffer.put(31, (byte) checkSum);
    }

    public int getExtraCheckSum() {
        return mBuffer.get(31) & 0xFF;
    }

    public byte[] getBytes() {
        // This is the wrapped array itself, so later setter calls show in it.
        return mBuffer.array();
    }
}
