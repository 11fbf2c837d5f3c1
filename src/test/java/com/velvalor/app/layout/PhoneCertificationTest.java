/*
 * Tests phone certification from a fresh launch: requesting and re-sending the SMS code, refusing
 * a wrong code, the test server's debug number, and picking a country code from the searchable
 * list. Each test starts on the certification request screen. Success is read from the step-three
 * layout and from the account, device id and keys held by ManagerApplication.
 */
package com.velvalor.app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velvalor.app.Backend;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class PhoneCertificationTest {
    @Rule
    public final Backend backend = new Backend();
    private final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        // A fresh launch lands on the certification request screen.
        phone.launch();
    }

    @Test
    public void certifiesThePhoneWithTheCodeFromTheServer() {
        phone.type("etPhoneNumber", "01012345678");
        phone.tap("btnSendSMS");
        // lastCode is the code the backend most recently issued, so it is read after each send.
        String first = backend.lastCode();

        phone.tap("tvStep2BtnReSend");
        assertTrue(phone.dialogText().contains("The certification number has been sent again."));
        phone.tap("btnLeft");
        String second = backend.lastCode();

        // The wrong code always differs from the first one: 000001 if the first was 000000,
        // otherwise 000000.
        phone.type("etCertificationNumber", first.equals("000000") ? "000001" : "000000");
        phone.tap("btnSendSMS");
        assertTrue(phone.dialogText().contains("The certification failed."));
        phone.tap("btnLeft");

        // The code from the re-send is the one entered and accepted.
        phone.type("etCertificationNumber", second);
        phone.tap("btnSendSMS");

        assertEquals(View.VISIBLE, phone.find("rlStep3").getVisibility());
        assertNotEquals("", ManagerApplication.getDeviceStringId());
        assertEquals("82", ManagerApplication.getAccount().getCountry());
        // The account keeps country 82 and the number without its leading zero, so "01012345678"
        // is stored as "1012345678".
        assertEquals("1012345678", ManagerApplication.getAccount().getMobile());
        assertEquals(Arrays.asList("1001", "1002"), ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo());
    }

    @Test
    public void theTestServersDebugNumberKeepsTheAppOnTheTestServer() {
        // Seven taps on the logo and OK switch the app to the test server; the settle lets that
        // switch finish.
        for (int i = 0; i < 7; i++) {
            phone.tap("ivLogo");
        }
        phone.tap("OK");
        phone.settle(1000);

        // This debug number with code 999999 certifies without an issued code, and the app stays
        // on the test server.
        phone.type("etPhoneNumber", "099123456789");
        phone.tap("btnSendSMS");
        phone.type("etCertificationNumber", "999999");
        phone.tap("btnSendSMS");

        assertTrue(ManagerApplication.isTestServer);
    }

    @Test
    public void theCountryListSearchPicksTheCallingCode() {
        phone.tap("btnCountryCode");
        assertTrue(phone.top() instanceof CountryListActivity);
        // The search field appears only after btnSearch is tapped.
        phone.tap("btnSearch");
        phone.type("etSearch", "Japan");

        phone.tap("Japan");

        assertTrue(phone.top() instanceof PhoneCertificationRequestActivity);
        // Picking Japan returns to the request screen with +81 on the button.
        assertEquals("+81", phone.text("btnCountryCode"));
    }
}
