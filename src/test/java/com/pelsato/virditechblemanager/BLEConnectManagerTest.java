/*
 * Checks that BLEConnectManager rebuilds a fragmented message and reports each kind of broken
 * message with its error code. Each case builds fragments through VirdiBLeProtocol, may corrupt or
 * drop one, and sends them as ACTION_DATA_AVAILABLE local broadcasts. It then runs the main looper
 * and expects exactly one listener call. The 32-byte header plus 48 extra bytes make 80 payload
 * bytes, which gives five fragments: four of 18 bytes and one of 8.
 */
package com.pelsato.virditechblemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.ble.VirdiBLeProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The receive path: fragments from VirdiBLeDataUtil.makeBlePacket, fed to BLEConnectManager as UartService reports them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class BLEConnectManagerTest {
    /**
     * Collects listener results in order: byte arrays from onResponse and Integer codes from
     * onError.
     */
    private final List<Object> heard = new ArrayList<>();
    private final byte[] extra = new byte[48];

    @Before
    public void listen() {
        shadowOf(Looper.getMainLooper()).idle(); // UartService is bound
        for (int i = 0; i < extra.length; i++) {
            // Uses a varying pattern, so any byte that lands in the wrong place changes the
            // comparison.
            extra[i] = (byte) (i * 7 + 1);
        }
        // The listener is replaced on the application's shared manager before each test, so
        // results land in this instance's list.
        ManagerApplication.mVirdiBleConnectManager.setVirdiBLeListener(new VirdiBLeListener() {
            @Override
            public void onDeviceConnected() {
            }

            @Override
            public void onDeviceDisconnected() {
            }

            @Override
            public void onResponse(byte[] wholeMessage) {
                heard.add(wholeMessage);
            }

            @Override
            public void onError(int code) {
                heard.add(code);
            }
        });
    }

    private Object receive(List<byte[]> fragments) {
        for (byte[] fragment : fragments) {
            Intent intent = new Intent("com.pelsato.virditechblemanager.ACTION_DATA_AVAILABLE");
            intent.putExtra("com.pelsato.virditechblemanager.EXTRA_DATA", fragment);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        }
        // Broadcasts are delivered on the main looper; idling runs them all before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A message must give exactly one result; a second callback, or none at all, fails here.
        assertEquals(1, heard.size());
        return heard.remove(0);
    }

    private List<byte[]> message() {
        List<byte[]> fragments = new ArrayList<>();
        for (VirdiBLeBuffer buffer : VirdiBLeProtocol.getOpenDoorProtocolForSHA1(extra, new byte[]{5, 9})) {
            // Each fragment is cloned, so corrupting it never touches the buffer that
            // VirdiBLeProtocol returned.
            fragments.add(buffer.getBytes().clone());
        }
        return fragments;
    }

    @Test
    public void fragmentsAreReassembledIntoTheWholeMessage() throws Exception {
        List<byte[]> fragments = message();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] fragment : fragments) {
            // Skips the 2-byte fragment header, leaving what the rebuilt message should contain.
            sent.write(fragment, 2, fragment.length - 2);
        }

        byte[] whole = (byte[]) receive(fragments);

        assertArrayEquals(sent.toByteArray(), whole);
        assertEquals(32 + extra.length, whole.length);
        assertArrayEquals(extra, VirdiBLeDataUtil.getbytes(whole, 32, 48));
    }

    @Test
    public void brokenMessagesGiveTheirErrorCodes() {
        // Header bytes sit in the payload from offset 2: header byte n of fragment 0 is raw[2 + n].
        List<byte[]> badHeaderSum = message();
        badHeaderSum.get(0)[2 + 1]++;               // the command changes, the checksum does not
        assertEquals(9998, receive(badHeaderSum));

        List<byte[]> badExtraSum = message();
        // Fragment 3's payload starts at message byte 54, so raw[5] is message byte 57, which is
        // extra byte 25.
        badExtraSum.get(3)[5]++;                    // a byte of the extra data
        assertEquals(9995, receive(badExtraSum));

        List<byte[]> badLength = message();
        // Fragment 1's payload starts at header byte 18, which puts header byte 22 at raw[6].
        badLength.get(1)[2 + 22 - 18]++;            // extra length, header bytes 22..25, in fragment 1
        assertEquals(9996, receive(badLength));

        List<byte[]> missing = message();
        // Dropping fragment 2 leaves the indexes 0, 1, 3 and 4.
        missing.remove(2);
        assertEquals(9997, receive(missing));

        // A broken message leaves nothing behind that spoils the next one.
        assertEquals(32 + extra.length, ((byte[]) receive(message())).length);
    }
}
