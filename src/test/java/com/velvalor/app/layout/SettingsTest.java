/*
 * Tests the settings list and the screens it opens, the app PIN flow and the hidden switch between
 * servers. Before each test the phone is certified as a guest and opens InfoActivity. Taps go by
 * view id or by button label. External intents collect in phone.outside in the order they were
 * fired. The PIN and the received signal strength threshold are read back from ManagerApplication.
 */
package com.velvalor.app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ImageView;

import com.velvalor.app.Backend;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.R;
import com.velvalor.app.Steps;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings list and its screens: version, guide, distance, app PIN and the hidden server switch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class SettingsTest {
    @Rule
    public final Backend backend = new Backend();
    private final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        // Every test starts on the settings list of a certified guest phone.
        Steps.certifyAsGuest(phone, backend, "01012345678");
        phone.tap("btnInfo");
        assertTrue(phone.top() instanceof InfoActivity);
    }

    /**
     * pin taps each digit's button by its one-character label, in order.
     */
    private void pin(String digits) {
        for (char digit : digits.toCharArray()) {
            phone.tap(String.valueOf(digit));
        }
    }

    @Test
    public void theListShowsTheStatesAndOpensVersionGuideAndDistance() {
        assertEquals("1.0", phone.text("tvVersion"));
        assertEquals("Off", phone.text("mTvPassword"));
        assertEquals("Off", phone.text("mTvShake"));

        phone.tap("rlVersion");
        assertEquals("Version : 1.0", phone.text("tvVersion"));
        phone.tap("btnAppdownload");
        // The first intent leaving the app is the store link.
        assertEquals("market://details?id=com.cyritec.app", phone.outside.get(0).getDataString());
        phone.back();
        phone.tap("rlQuickGuide");
        // The quick guide fires the second outside intent, a PDF address.
        assertTrue(phone.outside.get(1).getDataString().endsWith(".pdf"));

        phone.tap("rlRssi");
        // Slider position 10 gives a threshold of -85 and the distance_05 picture.
        phone.slide("sbRssiThreshHold", 10);
        assertEquals(-85, ManagerApplication.getRssi());
        assertEquals(R.drawable.distance_05,
                shadowOf(((ImageView) phone.find("ivImage2")).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theAppPinIsEnrolledAskedForChangedAndRemoved() {
        phone.tap("mRlPassword");
        phone.tap("ckbPassword");
        assertTrue(phone.top() instanceof PasswordActivity);
        // The first entry of 1234 asks for the PIN again; a mismatch with 1235 shows the message,
        // and 600 ms lets the screen return to its first entry.
        pin("1234");
        assertEquals("Enter the password once more.", phone.text("tvMsg"));
        pin("1235");
        assertEquals("The passwords do not match.", phone.text("tvMsg"));
        phone.settle(600);
        // The two entries of 1234 both match, so the PIN is stored.
        pin("1234");
        pin("1234");
        assertTrue(phone.top() instanceof PasswordSettingActivity);
        assertEquals("1234", ManagerApplication.getMobileKeyDBHelper().getPassword());

        phone.home();
        // After leaving and reopening, the app asks for the PIN before showing any screen.
        phone.reopen();
        assertTrue(phone.top() instanceof PasswordActivity);
        pin("9999");
        assertEquals("The passwords do not match.", phone.text("tvMsg"));
        phone.settle(600);
        pin("1234");
        assertTrue(phone.top() instanceof PasswordSettingActivity);

        // On this screen btnAppdownload starts a PIN change, which takes two matching entries.
        phone.tap("btnAppdownload");
        pin("5678");
        pin("5678");
        assertEquals("5678", ManagerApplication.getMobileKeyDBHelper().getPassword());
        phone.tap("ckbPassword");
        // Unticking removes the PIN, stored as an empty string.
        assertEquals("", ManagerApplication.getMobileKeyDBHelper().getPassword());
        assertTrue(!((CheckBox) phone.find("ckbPassword")).isChecked());
    }

    @Test
    public void cancellingThePinClosesTheAppsScreens() {
        phone.tap("mRlPassword");
        phone.tap("ckbPassword");
        pin("1234");
        pin("1234");
        phone.home();
        phone.reopen();

        // Backing out of the PIN prompt closes every screen of the app.
        phone.back();

        assertNull(phone.top());
    }

    @Test
    public void sevenTapsOnTheLogoSwitchToTheTestServerAndBack() {
        for (int i = 0; i < 7; i++) {
            phone.tap("ivLogo");
        }
        phone.tap("OK");
        phone.settle(1000);

        assertTrue(phone.top() instanceof PhoneCertificationRequestActivity);
        assertTrue(ManagerApplication.isTestServer);
        // The switch clears the device id and all stored keys, so the phone has to certify again.
        assertEquals("", ManagerApplication.getDeviceStringId());
        assertEquals(0, ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo().size());

        // The same seven taps and OK switch back to the regular server.
        for (int i = 0; i < 7; i++) {
            phone.tap("ivLogo");
        }
        phone.tap("OK");
        phone.settle(1000);
        assertTrue(phone.top() instanceof PhoneCertificationRequestActivity);
        assertTrue(!ManagerApplication.isTestServer);
    }
}
