/*
 * Walks the account screens against the backend rule: sign-up with its field checks, login, the
 * guest skip, finding the e-mail, and the password reset by mailed code. Each test first certifies
 * the phone through Steps, then types into fields and taps buttons by their id names. Steps.answer
 * checks the dialog text. The tests assert on the top activity and on the account and key data
 * held by ManagerApplication. backend.answer overrides a path's reply and returns a counter of its
 * requests.
 */
package com.velvalor.app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvalor.app.Backend;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.R;
import com.velvalor.app.Steps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Creating an account, logging in, finding the e-mail and resetting the password, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class AccountTest {
    @Rule
    public final Backend backend = new Backend();
    private final Phone phone = new Phone();

    /**
     * The three fields are filled before btnCreate, so each call fully replaces the previous
     * attempt's input.
     */
    private void fillIn(String email, String password, String again) {
        phone.type("etEmail", email);
        phone.type("etPassword", password);
        phone.type("etVerifyPassword", again);
        phone.tap("btnCreate");
    }

    @Test
    public void createsAnAccountAfterItsFieldChecks() {
        Steps.certify(phone, backend);
        phone.tap("btnCreateAccount");
        assertTrue(phone.top() instanceof CreateAccoundActivity);

        // The checks run one at a time: a bad address, then mismatched passwords, then a password
        // "abc" that is refused while "secret1" is accepted.
        fillIn("not-an-email", "secret1", "secret1");
        Steps.answer(phone, "The e-mail address is not valid.");
        fillIn("a@b.com", "secret1", "secret2");
        Steps.answer(phone, "The passwords do not match.");
        fillIn("a@b.com", "abc", "abc");
        Steps.answer(phone, "The password is invalid.");
        fillIn("a@b.com", "secret1", "secret1");
        Steps.answer(phone, "Your account has been created.");
        assertTrue(phone.top() instanceof LoginActivity);

        // A second sign-up with the same address but a new password is refused, so the address
        // alone decides it.
        phone.tap("btnCreateAccount");
        fillIn("a@b.com", "secret2", "secret2");
        Steps.answer(phone, "This e-mail address is already registered.");
    }

    @Test
    public void logsInAndTakesTheServersKeys() {
        Steps.certifyAndCreateAccount(phone, backend);
        // Certification stores keys 1001 and 1002; deleting 1002 locally means the final assertion
        // only passes if login restores it from the server.
        ManagerApplication.getMobileKeyDBHelper().deleteMobileKeyData("1002");

        // "a@b" lacks a domain ending and fails the e-mail check before any password check.
        Steps.login(phone, "a@b", "secret1");
        Steps.answer(phone, "The e-mail address is not valid.");
        Steps.login(phone, "a@b.com", "wrong1");
        Steps.answer(phone, "The password is incorrect.");
        Steps.login(phone, "a@b.com", "secret1");

        assertTrue(phone.top() instanceof GuideMain);
        assertEquals("a@b.com", ManagerApplication.getAccount().getEmail());
        assertEquals("secret1", ManagerApplication.getAccount().getPassword());
        assertEquals("1", ManagerApplication.getAccount().getUserno());
        assertEquals(Arrays.asList("1001", "1002"), ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo());
    }

    @Test
    public void aLoginAnswerWithoutTheKeyListKeepsTheStoredKeys() {
        Steps.certifyAndCreateAccount(phone, backend);
        // A login answer with an empty user and no key list keeps the phone on the login screen
        // and leaves the stored keys untouched.
        backend.answer("/api/user/login", "{\"user\":\"{}\"}", 1);

        Steps.login(phone, "a@b.com", "secret1");

        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals(Arrays.asList("1001", "1002"), ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo());
    }

    @Test
    public void aFreshTokenThatSignUpRefusesIsShownAndNotFetchedAgain() {
        Steps.certify(phone, backend);
        phone.tap("btnCreateAccount");
        AtomicInteger creates = backend.answer("/api/user/create", "{\"errcode\":\"401\"}", 4);

        fillIn("a@b.com", "secret1", "secret1");

        // Four refusals were prepared but only two requests arrive: the sign-up and one retry
        // after a fresh token, with no third try.
        assertEquals(2, creates.get());
        Steps.answer(phone, phone.top().getString(R.string.msg_401));
    }

    @Test
    public void aGuestSkipsTheLogin() {
        Steps.certify(phone, backend);
        phone.tap("btnLogin");

        phone.tap("btnSkip");

        assertTrue(phone.top() instanceof GuideMain);
        // A guest who skips gets the app's default e-mail as the account.
        assertEquals(ManagerApplication.DEFAULT_EMAIL, ManagerApplication.getAccount().getEmail());
    }

    @Test
    public void findsTheEmailOfThisPhone() {
        Steps.certifyAndCreateAccount(phone, backend);

        phone.tap("btnLookup");
        assertTrue(phone.top() instanceof TwoButtonPopup);
        phone.tap("btn_findemail");

        assertTrue(phone.top() instanceof LoginActivity);
        // The dialog text is passed as the assertion message, so a failure shows what was
        // displayed.
        assertTrue(phone.dialogText(), phone.dialogText().contains("a@b.com"));
    }

    @Test
    public void resetsThePasswordWithTheMailedCode() {
        Steps.certifyAndCreateAccount(phone, backend);
        phone.tap("btnLookup");
        phone.tap("btn_resetpassword");
        assertTrue(phone.top() instanceof PasswordResetPreActivity);
        phone.type("etEmailAddress", "a@b.com");
        phone.tap("btnRequestEmail");
        assertTrue(phone.top() instanceof MailCertificationActivity);
        String code = backend.lastCode();

        // The wrong code always differs from the mailed one: if the mailed code is 000000 the test
        // types 000001, otherwise 000000.
        phone.type("etCertificationNumber", code.equals("000000") ? "000001" : "000000");
        phone.tap("btnRequestEmailCertification");
        Steps.answer(phone, "The certification failed.");
        phone.type("etCertificationNumber", code);
        phone.tap("btnRequestEmailCertification");
        assertTrue(phone.top() instanceof PasswordResetPostActivity);

        phone.type("etPassword", "newpass1");
        phone.type("etVerifyPassword", "newpass2");
        phone.tap("btnOk");
        Steps.answer(phone, "The passwords do not match.");
        phone.type("etVerifyPassword", "newpass1");
        phone.tap("btnOk");
        assertTrue(phone.top() instanceof LoginActivity);

        // After the reset the old password "secret1" is refused and only the new one logs in.
        Steps.login(phone, "a@b.com", "secret1");
        Steps.answer(phone, "The password is incorrect.");
        Steps.login(phone, "a@b.com", "newpass1");
        assertTrue(phone.top() instanceof GuideMain);
    }
}
