package com.velvalor.app;

import static org.junit.Assert.assertTrue;

import com.velvalor.app.layout.PhoneCertificationRequestActivity;

/** What a user does on the way to the job a test is about. */
public class Steps {
    /** From a first start: certifies the phone +82 10 1234 5678 with the code the server sent. */
    public static void certify(Phone phone, Backend backend) {
        certify(phone, backend, "01012345678");
    }

    public static void certify(Phone phone, Backend backend, String number) {
        phone.launch();
        assertTrue(phone.top() instanceof PhoneCertificationRequestActivity);
        phone.type("etPhoneNumber", number);
        phone.tap("btnSendSMS");
        phone.type("etCertificationNumber", backend.lastCode());
        phone.tap("btnSendSMS");
    }

    /** Certifies the phone, skips the login as a guest and goes through the guide to the key wallet. */
    public static void certifyAsGuest(Phone phone, Backend backend, String number) {
        certify(phone, backend, number);
        phone.tap("btnSkip");
        phone.tap("btnStart");
    }

    /** Certifies the phone and creates the account a@b.com / secret1 from the screen offered then. */
    public static void certifyAndCreateAccount(Phone phone, Backend backend) {
        certify(phone, backend);
        phone.tap("btnCreateAccount");
        phone.type("etEmail", "a@b.com");
        phone.type("etPassword", "secret1");
        phone.type("etVerifyPassword", "secret1");
        phone.tap("btnCreate");
        phone.tap("btnLeft");
    }

    /** Certifies the phone, creates the account, logs in and goes through the guide to the key wallet. */
    public static void certifyAndLogin(Phone phone, Backend backend) {
        certifyAndCreateAccount(phone, backend);
        login(phone, "a@b.com", "secret1");
        phone.tap("btnStart");
    }

    /** Reads the message of the dialog in front and confirms it. */
    public static void answer(Phone phone, String message) {
        assertTrue(phone.dialogText(), phone.dialogText().contains(message));
        phone.tap("btnLeft");
    }

    public static void login(Phone phone, String email, String password) {
        phone.type("etEmailAddress", email);
        phone.type("etPassword", password);
        phone.tap("btnLogin");
    }
}
