/*
 * Drives shake-to-open through the app's own screens under Robolectric. Before each test the phone
 * is certified as a guest against the Backend rule, and the shake settings screen is opened from
 * the info tab. The tests then flip the settings toggles, which start or stop the background
 * service looked up by class name. Each test checks what that service leaves behind: its
 * foreground notification and channel, its sensor listener, its BLE scans and, with a DoorTerminal
 * nearby, the door actually opening.
 */
package com.velvalor.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.hardware.SensorManager;

import com.pelsato.virditechblemanager.VirdiGattAttributes;

import com.velvalor.app.Backend;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.Steps;
import com.velvalor.app.layout.MainActivity;
import com.velvalor.app.layout.ShakeAndOpenActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import doorterminal.DoorTerminal;

/** Shake to open: the setting starts the service, and a shake near terminal T-1 opens the door. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class ShakeBackgroundServiceTest {
    /**
     * phone.service is looked up by this class name and returns null once the service is no longer
     * running, which the toggle-off test relies on.
     */
    private static final String SERVICE = ShakeBackgroundService.class.getName();

    @Rule
    public final Backend backend = new Backend();
    private final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        // The guest path ends on the key wallet, so the info tab is reachable without logging in.
        Steps.certifyAsGuest(phone, backend, "01012345678");
        phone.tap("btnInfo");
        phone.tap("rlShake");
        assertTrue(phone.top() instanceof ShakeAndOpenActivity);
    }

    @Test
    public void aShakeNearTheTerminalOpensTheDoor() throws Exception {
        phone.tap("ckbPush");
        phone.answer(true);   // the system asks to let the app run in the background
        assertNotNull(phone.service(SERVICE));
        phone.tap("ckbNoti");
        // Slider position 5 must read back as a shake threshold of exactly 10, since the delta is
        // 0.
        phone.slide("sbShakeThreshHold", 5);
        assertEquals(10f, ManagerApplication.getShake(), 0f);
        phone.back();
        phone.back();
        assertTrue(phone.top() instanceof MainActivity);
        // The terminal reads the same keys copy that the backend serves. Its number 4711 is what
        // the notification text below must begin with, in brackets.
        DoorTerminal terminal = new DoorTerminal("T-1", "AA:BB:CC:DD:EE:01", 4711, backend.keys);
        terminal.install();
        phone.home();

        // This first shake must leave the terminal's log empty; only the second, stronger shake
        // may reach the door.
        phone.shake(9, 8);
        phone.settle(1000);
        assertTrue(terminal.log.isEmpty());

        phone.shake(20, 4);
        phone.settle(1000);

        // The terminal's first log entry is compared character for character, so any change in the
        // packet sent or the user number breaks this test.
        assertEquals("0000 key 1001 user packet 20 bytes, user 7", terminal.log.get(0));
        Notification result = phone.notifications().get(0);
        assertTrue(result.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("[4711] The door is open."));
        phone.openNotification();
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void theServiceRunsInTheForegroundWithAChannelAndTheToggleStopsIt() {
        phone.tap("ckbPush");
        phone.answer(true);
        // The foreground notification must still carry this id after the title-bar option changes,
        // so the service keeps one notification rather than posting a second.
        assertEquals(Integer.MAX_VALUE, org.robolectric.Shadows.shadowOf(phone.service(SERVICE)).getLastForegroundNotificationId());
        phone.tap("ckbTitleNoti");
        assertTrue(ManagerApplication.useTitleBar());
        assertEquals(Integer.MAX_VALUE, org.robolectric.Shadows.shadowOf(phone.service(SERVICE)).getLastForegroundNotificationId());
        Notification foreground = org.robolectric.Shadows.shadowOf(phone.service(SERVICE)).getLastForegroundNotification();
        // The channel named by the foreground notification must be registered with the
        // notification manager.
        assertNotNull(phone.top().getSystemService(NotificationManager.class).getNotificationChannel(foreground.getChannelId()));

        phone.tap("ckbPush");

        // Turning the toggle off both stops the service and clears the stored shake setting.
        assertNull(phone.service(SERVICE));
        assertTrue(!ManagerApplication.useShake());
    }

    @Test
    public void aShakeScansForTheDoorsServiceAndAStoppedServiceDoesNotListenAgain() {
        phone.tap("ckbPush");
        phone.answer(true);
        ShakeBackgroundService service = (ShakeBackgroundService) phone.service(SERVICE);
        phone.home();
        phone.shake(20, 4);   // no terminal nearby: the scan runs until its timeout

        BluetoothLeScanner scanner = phone.top().getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        // The scan started by the shake must run in low-latency mode and be filtered to the
        // terminal's UART service UUID.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(scanner).getActiveScans().get(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        assertEquals(VirdiGattAttributes.RX_SERVICE_UUID, scan.scanFilters().get(0).getServiceUuid().getUuid());

        phone.reopen();
        phone.tap("ckbPush");
        // The long settle lets any pending work of the stopped service run before the checks
        // below.
        phone.settle(10000);

        // The service itself is the sensor listener, so a stopped service must no longer be
        // registered and must have no scan left running.
        assertFalse(shadowOf(phone.top().getSystemService(SensorManager.class)).hasListener(service));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }
}
