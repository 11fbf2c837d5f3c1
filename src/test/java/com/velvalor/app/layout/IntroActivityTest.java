package com.velvalor.app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class IntroActivityTest {

    @Test
    public void firstStartRoutesToPhoneCertificationWithTheSimsCountryCode() {
        Phone phone = new Phone();
        phone.launch();

        assertTrue(phone.top() instanceof PhoneCertificationRequestActivity);
        // The phone's SIM is Korean: the shipped country database gives its calling code.
        assertEquals("+82", ((Button) phone.top().findViewById(R.id.btnCountryCode)).getText().toString());
        // This phone's build type is not "user", so the app's trace is logged.
        assertFalse(ShadowLog.getLogsForTag("VelvaLor").isEmpty());
    }
}
