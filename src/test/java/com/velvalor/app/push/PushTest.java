/*
 * Tests push handling: registering the push token with the server, turning push off and on, and
 * turning received data messages into notifications. Registrations are counted in the backend's
 * log. ManagerApplication's push state reads 1 after a registration succeeds and 2 when push is
 * off or registration failed. phone.push delivers a data map, and phone.notifications lists what
 * was posted.
 */
package com.velvalor.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.velvalor.app.Backend;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.Steps;
import com.velvalor.app.layout.IntroActivity;
import com.velvalor.app.layout.MainActivity;
import com.velvalor.app.layout.NotificationSettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

/** Registering the push token with the server, and receiving a push message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class PushTest {
    @Rule
    public final Backend backend = new Backend();
    private final Phone phone = new Phone();

    private int registrations(String token) {
        // The token is part of a regular expression, so "[0-9a-f]{48}" matches any 48-digit hex
        // token. Splitting with limit -1 keeps trailing empty pieces, so a match at the very end
        // still counts: two matches give three pieces, so the result is 2.
        return backend.log().split("\\[PUSH] \\+82 1012345678 ADR pushtoken=" + token, -1).length - 1;
    }

    @Test
    public void theMainScreenRegistersThePushToken() {
        Steps.certifyAsGuest(phone, backend, "01012345678");

        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(1, registrations("[0-9a-f]{48}"));
        assertEquals(1, ManagerApplication.getPushState());
    }

    @Test
    public void aFailedRegistrationIsNotRetried() throws Exception {
        Steps.certify(phone, backend);
        phone.tap("btnSkip");
        // With the backend stopped, the registration from btnStart fails and leaves state 2.
        backend.stop();

        phone.tap("btnStart");

        assertEquals(2, ManagerApplication.getPushState());
    }

    @Test
    public void theSettingTurnsPushOffAndOn() {
        Steps.certifyAsGuest(phone, backend, "01012345678");
        phone.tap("btnInfo");
        phone.tap("rlPush");
        assertTrue(phone.top() instanceof NotificationSettingActivity);

        phone.tap("ckbPush");
        // Turning push off registers the token "9999".
        assertEquals(1, registrations("9999"));
        assertEquals(2, ManagerApplication.getPushState());

        phone.tap("ckbPush");
        // Turning it on again registers the real token a second time, after the first registration
        // from the main screen.
        assertEquals(2, registrations("[0-9a-f]{48}"));
        assertEquals(1, ManagerApplication.getPushState());
    }

    @Test
    public void aMessageIsNotifiedAndOpensTheApp() throws Exception {
        phone.launch();

        // The data map carries the text under "message" and an address under "picture".
        phone.push(Map.of("message", "The door is ready", "picture", "http://127.0.0.1:9/picture.png"));

        Notification notification = phone.notifications().get(0);
        assertEquals("The door is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("FCM", notification.getChannelId());
        phone.openNotification();
        assertTrue(phone.top() instanceof IntroActivity);
        // The notification opens IntroActivity with the picture address passed on as an extra.
        assertEquals("http://127.0.0.1:9/picture.png", phone.top().getIntent().getStringExtra("picture"));

        // A map without "message" posts no notification, so the count stays at one.
        phone.push(Map.of("other", "no message"));
        assertEquals(1, phone.notifications().size());
    }

    @Test
    public void aDataMessageWithAPictureIsNotified() throws Exception {
        Path picture = Files.createTempFile("picture", ".gif");
        // The Base64 text is decoded and written as the temp file's bytes, and its file URI is
        // passed as the picture.
        Files.write(picture, Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="));
        phone.launch();

        phone.push(Map.of("message", "The door is ready", "picture", picture.toUri().toString()));

        assertEquals(1, phone.notifications().size());
    }
}
