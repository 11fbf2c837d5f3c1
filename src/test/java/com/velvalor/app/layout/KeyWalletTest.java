/*
 * Exercises the key wallet against the server's key file: sync, rename and server-side delete,
 * plus the guest's route to login. Tests change backend.keys directly, adding a row or withdrawing
 * one, and then act through the phone. They check the key numbers stored on the phone, the card
 * nicknames on screen and the file's content.
 */
package com.velvalor.app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvalor.app.Backend;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.Steps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;

/** Syncing, renaming and deleting keys against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class KeyWalletTest {
    /**
     * A key row in the key file's tab-separated layout: key 1003 for company Garage at terminal
     * T-3, owned by phone 1012345678.
     */
    private static final String NEW_KEY = "82\t1012345678\t1003\tAAECAwQFBgcICQoLDA0ODw==\tT-3\tGarage\t7\t1\t202601010000\t209912312359\t1\tT-3\n";

    @Rule
    public final Backend backend = new Backend();
    private final Phone phone = new Phone();

    /**
     * withdraw drops every line holding keyno as a whole tab-delimited field, in any position, and
     * rewrites the file ending in a newline; withdraw("1002") removes key 1002's row and keeps the
     * rest.
     */
    private void withdraw(String keyno) throws Exception {
        String kept = String.join("\n", Files.readAllLines(backend.keys).stream()
                .filter(line -> !line.contains("\t" + keyno + "\t")).toArray(String[]::new)) + "\n";
        Files.writeString(backend.keys, kept);
    }

    @Test
    public void syncReplacesTheKeysWithTheServers() throws Exception {
        Steps.certifyAndLogin(phone, backend);
        // The server now holds 1001 and 1003, so a sync that replaces the local keys gives exactly
        // that list.
        Files.writeString(backend.keys, NEW_KEY, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        withdraw("1002");

        phone.tap("btn_sync");

        Steps.answer(phone, "The keys are synchronised.");
        assertEquals(Arrays.asList("1001", "1003"), ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo());
        assertTrue(phone.screen().contains("[tvNickname] Front door"));
    }

    @Test
    public void aSyncAnswerWithoutTheListKeepsTheKeys() {
        Steps.certifyAndLogin(phone, backend);
        // A sync answer without "list" shows no success message, and the phone keeps 1001 and
        // 1002.
        backend.answer("/api/key/sync", "{}", 1);

        phone.tap("btn_sync");

        assertFalse(phone.dialogText().contains("The keys are synchronised."));
        assertEquals(Arrays.asList("1001", "1002"), ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo());
    }

    @Test
    public void renamesTheSelectedKeyOnTheServer() throws Exception {
        Steps.certifyAndLogin(phone, backend);

        phone.tap("btnEditNickname");
        // The nickname dialog's text field has the id edPassword.
        phone.type("edPassword", "Main entrance");
        phone.tap("btnRight");

        assertTrue(phone.screen().contains("[tvNickname] Main entrance"));
        // The new nickname lands in the server row of key 1001, so the following sync keeps it
        // rather than restoring "Front door".
        assertTrue(Files.readString(backend.keys).contains("\t1001\tVHaQW3dh5oNMDK5Th2c5rA==\tT-1\tMain entrance\t"));
        phone.tap("btn_sync");
        Steps.answer(phone, "The keys are synchronised.");
        assertTrue(phone.screen().contains("[tvNickname] Main entrance"));

        // With key 1001 withdrawn from the server, a rename of the still-selected card is refused.
        withdraw("1001");
        phone.tap("btnEditNickname");
        phone.type("edPassword", "Gone");
        phone.tap("btnRight");
        Steps.answer(phone, "There is no mobile key.");
    }

    @Test
    public void deletesTheUsersKeysOnTheServerAfterThePassword() throws Exception {
        Steps.certifyAndLogin(phone, backend);
        phone.tap("btnInfo");
        phone.tap("rlAccoundInfo");
        assertTrue(phone.top() instanceof AccountInfoActivitiy);

        phone.tap("btnDelServerData");
        phone.type("edPassword", "wrong1");
        phone.tap("btnRight");
        Steps.answer(phone, "The password is incorrect.");
        // A wrong password deletes nothing, so both local keys remain.
        assertEquals(2, ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo().size());

        phone.tap("btnDelServerData");
        phone.type("edPassword", "secret1");
        phone.tap("btnRight");

        Steps.answer(phone, "The keys have been deleted.");
        assertEquals(Collections.emptyList(), ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo());
        // The correct password clears both the phone's keys and key 1001's server row.
        assertFalse(Files.readString(backend.keys).contains("\t1001\t"));
    }

    @Test
    public void aGuestIsSentToLoginFromTheAccountRow() {
        Steps.certifyAsGuest(phone, backend, "01012345678");
        phone.tap("btnInfo");

        phone.tap("rlAccoundInfo");

        assertTrue(phone.top() instanceof LoginActivity);
        // Reached from settings, the login screen shows a back button.
        assertTrue(phone.find("btn_back").isShown());
    }
}
