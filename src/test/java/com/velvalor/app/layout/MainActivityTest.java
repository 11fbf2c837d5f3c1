/*
 * Checks how the main screen lays out the phone's keys as cards in a list, what it shows with no
 * keys, and how it backs out when the device lacks Bluetooth LE. Each test certifies as a guest
 * with a given number and reads the list's adapter items or the rendered screen text.
 */
package com.velvalor.app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.ListView;

import com.velvalor.app.Backend;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.Steps;
import com.velvalor.app.util.MobileKeyVo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class MainActivityTest {
    @Rule
    public final Backend backend = new Backend();
    private final Phone phone = new Phone();

    /**
     * card reads the adapter's item at a list position, which is a MobileKeyVo.
     */
    private MobileKeyVo card(int position) {
        return (MobileKeyVo) ((ListView) phone.find("lvKeyList")).getAdapter().getItem(position);
    }

    @Test
    public void showsThePhonesKeysAsCards() {
        Steps.certifyAsGuest(phone, backend, "01012345678");

        assertTrue(phone.top() instanceof MainActivity);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[tvNickname] Front door"));
        assertTrue(screen, screen.contains("[tvCardnum] **** **** **** 0007"));
        assertTrue(screen, screen.contains("[tvExpireDate] 2026.01.01 00:00"));
        assertTrue(screen, screen.contains("[tvNickname] Store room"));
        // Position 2 holds key 1001 at terminal T-1, the card stored as selected.
        assertEquals("T-1", card(2).getTerminalname());
        // The centred card is the one stored as selected.
        assertEquals("1001", ManagerApplication.getMobileKeyDBHelper().getSelectedMobileKeyNo());
    }

    @Test
    public void aPhoneWithoutKeysShowsTheNoCardState() {
        Steps.certifyAsGuest(phone, backend, "01099998888");

        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(MobileKeyVo.NO_CARD, card(2).getKeytype());
        // With no keys the list still has five items, and the middle one, position 2, is the
        // NO_CARD placeholder.
        assertEquals(5, ((ListView) phone.find("lvKeyList")).getAdapter().getCount());
    }

    @Test
    public void withoutBluetoothLeBackLeavesTheWallet() {
        // The feature is switched off before certification, so the main screen starts on a device
        // without Bluetooth LE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Steps.certifyAsGuest(phone, backend, "01012345678");
        assertTrue(phone.top() instanceof MainActivity);

        phone.back();

        // Back either finishes every activity, leaving no top, or leaves for another screen.
        assertTrue(phone.top() == null || !(phone.top() instanceof MainActivity));
    }
}
