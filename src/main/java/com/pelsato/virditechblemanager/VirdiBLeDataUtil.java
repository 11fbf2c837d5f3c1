package com.pelsato.virditechblemanager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cuts messages into BLE fragments (VirdiBLeBuffer) and gathers received fragments back into one
 * message. The receive list is shared: BLEConnectManager adds each notification and reads the
 * message once its last fragment has arrived.
 */
public class VirdiBLeDataUtil {
    /** Payload bytes per fragment: a 20-byte write (ATT MTU 23) less the 2-byte fragment header. */
    static final int PAYLOAD_SIZE = 18;

    private static final ArrayList<VirdiBLeBuffer> sPackets = new ArrayList<>();

    /**
     * A single or first fragment starts a new message, so a message that failed a check never
     * mixes with the next one. Anything that is not a message fragment (an ACK) is ignored.
     */
    public static synchronized void addBlePacket(VirdiBLeBuffer buffer) {
        int start = buffer.getStart();
        if (start < VirdiBLeBuffer.SINGLE || start > VirdiBLeBuffer.LAST) {
            return;
        }
        if (start == VirdiBLeBuffer.SINGLE || start == VirdiBLeBuffer.FIRST) {
            sPackets.clear();
        }
        sPackets.add(buffer);
    }

    /** Payload bytes received so far, fragment headers left out. */
    public static synchronized int getTotalLenght() {
        int total = 0;
        for (VirdiBLeBuffer buffer : sPackets) {
            total += buffer.getPayloadLength();
        }
        return total;
    }

    /** The received payloads, in order, as one array of getTotalLenght() bytes. */
    public static synchronized byte[] getBytesArray() {
        byte[] out = new byte[getTotalLenght()];
        int at = 0;
        for (VirdiBLeBuffer buffer : sPackets) {
            System.arraycopy(buffer.getBytes(), VirdiBLeBuffer.HEADER_SIZE, out, at, buffer.getPayloadLength());
            at += buffer.getPayloadLength();
        }
        return out;
    }

    /** True when the message does not begin with a single or first fragment, or an index is skipped or repeated. */
    public static synchronized boolean hasIndexErrorData() {
        if (sPackets.isEmpty()) {
            return true;
        }
        int first = sPackets.get(0).getStart();
        if (first != VirdiBLeBuffer.SINGLE && first != VirdiBLeBuffer.FIRST) {
            return true;
        }
        int index = sPackets.get(0).getIndex();
        for (int i = 1; i < sPackets.size(); i++) {
            if (sPackets.get(i).getIndex() != ((index + i) & 0xFF)) {
                return true;
            }
        }
        return false;
    }

    /** The whole received message (header and extra data), total bytes of it; the receive list is emptied. */
    public static synchronized byte[] extraBleData(int total) {
        byte[] message = getbytes(getBytesArray(), 0, total);
        sPackets.clear();
        return message;
    }

    /** Sum of the bytes, modulo 256. */
    public static int getCheckSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum & 0xFF;
    }

    /** Sent once a received message has passed its checks. */
    public static VirdiBLeBuffer getACKPacket() {
        return new VirdiBLeBuffer(new byte[]{VirdiBLeBuffer.ACK, 0x00});
    }

    /**
     * header followed by extra, cut into fragments of at most PAYLOAD_SIZE bytes and numbered from
     * 0: one fragment is flagged single; otherwise first, middle ..., last.
     */
    public static ArrayList<VirdiBLeBuffer> makeBlePacket(byte[] header, byte[] extra) {
        byte[] message = new byte[header.length + extra.length];
        System.arraycopy(header, 0, message, 0, header.length);
        System.arraycopy(extra, 0, message, header.length, extra.length);

        int count = Math.max(1, (message.length + PAYLOAD_SIZE - 1) / PAYLOAD_SIZE);
        ArrayList<VirdiBLeBuffer> packets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int from = i * PAYLOAD_SIZE;
            int len = Math.min(PAYLOAD_SIZE, message.length - from);
            byte[] raw = new byte[VirdiBLeBuffer.HEADER_SIZE + len];
            raw[0] = (byte) (count == 1 ? VirdiBLeBuffer.SINGLE
                    : i == 0 ? VirdiBLeBuffer.FIRST : i == count - 1 ? VirdiBLeBuffer.LAST : VirdiBLeBuffer.MIDDLE);
            raw[1] = (byte) i;
            System.arraycopy(message, from, raw, VirdiBLeBuffer.HEADER_SIZE, len);
            packets.add(new VirdiBLeBuffer(raw));
        }
        return packets;
    }

    /**
     * Reads the advertising structures [length][type][data] of a scan record, up to a zero length
     * or the end of the record.
     */
    public static VirdiBLeAdvertisedData parseAdertisedData(byte[] scanRecord) {
        String name = null;
        int at = 0;
        while (scanRecord != null && at < scanRecord.length) {
            int length = scanRecord[at] & 0xFF;
            if (length == 0 || at + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[at + 1] & 0xFF;
            if (type == 0x08 || type == 0x09) { // shortened or complete local name
                name = new String(scanRecord, at + 2, length - 1, StandardCharsets.UTF_8);
            }
            at += 1 + length;
        }
        return new VirdiBLeAdvertisedData(name);
    }

    /** A copy of len bytes of src from off. */
    public static byte[] getbytes(byte[] src, int off, int len) {
        return Arrays.copyOfRange(src, off, off + len);
    }
}
