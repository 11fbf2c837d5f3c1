/*
 * Exercises the access-token rules through the SMS request of the phone certification screen. Each
 * test launches the app and types a number before tapping send. The Backend log and its
 * overridable contexts then show how many SMS and token requests actually reached the server. The
 * tests check the token stored in ManagerApplication and the error dialog text.
 */
package com.velvalor.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velvalor.app.Backend;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.util.TokenVo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

/** The token rules, through the phone certification screen's SMS request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class UnionServerManagerTest {
    @Rule
    public final Backend backend = new Backend();
    private final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        phone.launch();
        phone.type("etPhoneNumber", "01012345678");
    }

    private void requestSms() {
        // Counts "[SMS]" markers in the server log. With limit -1 the trailing empty piece is
        // kept, so "a[SMS]b[SMS]" splits into 3 pieces, meaning two markers.
        int sent = backend.log().split("\\[SMS]", -1).length;
        phone.tap("btnSendSMS");
        // Exactly one more SMS per tap: a refreshed and retried request must not send the SMS
        // twice.
        assertTrue(backend.log(), backend.log().split("\\[SMS]", -1).length == sent + 1);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetried() {
        requestSms();
        phone.back();
        TokenVo before = ManagerApplication.getToken();
        // The stored access token is now refused by the server, forcing the refresh path on the
        // next request.
        backend.server.expireAccessTokens();

        requestSms();

        // Both the access and the refresh token must differ, so the whole token pair was replaced.
        assertNotEquals(before.getAccess_token(), ManagerApplication.getToken().getAccess_token());
        assertNotEquals(before.getRefresh_token(), ManagerApplication.getToken().getRefresh_token());
    }

    @Test
    public void aTokenAnswerWithoutAnAccessTokenIsShownAndNotFetchedAgain() {
        // The override would answer three times, but the count must stay at 1, and the dialog must
        // show code -1.
        AtomicInteger tokens = backend.answer("/oauth/token", "{\"error\":\"invalid_client\"}", 3);

        phone.tap("btnSendSMS");

        assertEquals(1, tokens.get());
        assertTrue(phone.dialogText(), phone.dialogText().contains("(-1)"));
    }

    @Test
    public void aRefusalWithoutABodyIsShown() {
        backend.server.http.createContext("/oauth/token", exchange -> {
            // Content length -1 sends a 401 with no body; the dialog must still show an error,
            // marked "[1]".
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });

        phone.tap("btnSendSMS");

        assertTrue(phone.dialogText(), phone.dialogText().contains("[1]"));
    }

    @Test
    public void anUnknownTokenIsDroppedAndFetchedAgain() {
        // A token the server never issued, stored directly; the request must replace it with a
        // fresh access token.
        ManagerApplication.setToken(new TokenVo("unknown", "bearer", "unknown", "3600"));

        requestSms();

        assertNotEquals("unknown", ManagerApplication.getToken().getAccess_token());
    }
}
