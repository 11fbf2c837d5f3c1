/*
 * Drives a phone through opening a door by tapping its key card, against a simulated door terminal
 * that reads the same key file as the backend rule. Each test appends one key row for its own
 * phone number with walletWith, builds and installs a terminal, then taps the card and reads the
 * dialog text. The terminal's log records what it received, one entry per attempt: a status code,
 * the key number, the user packet size and the user. Flags and faults set on the terminal before a
 * tap decide how it answers.
 */
package com.velvalor.app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelsato.virditechblemanager.BLEConnectManager;
import com.pelsato.virditechblemanager.VirdiBLeBuffer;
import com.velvalor.app.Backend;
import com.velvalor.app.Phone;
import com.velvalor.app.PhoneApp;
import com.velvalor.app.Steps;
import com.velvalor.app.layout.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import doorterminal.DoorTerminal;

/** Opening a door by tapping the key card, against the terminal stand-in "T-1". */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class OpenDoorTest {
    @Rule
    public final Backend backend = new Backend();
    private final Phone phone = new Phone();

    /** A phone whose only key is this one for terminal T-1, on the key wallet. */
    private void walletWith(String number, String userid, String from, String until) throws Exception {
        // The row is appended, not written over, so the backend's other keys stay. Fields three to
        // twelve follow the sync list's order: keyno, key, terminalname, compname, userid,
        // issuecount, bvaliddt, evaliddt, keytype and blename. Times are written as year, month,
        // day, hour and minute, so 209912312359 is the last minute of 2099.
        Files.writeString(backend.keys, "82\t" + number + "\t2001\tESIzRFVmd4iZqrvM3e7/AA==\tT-1\tLab\t" + userid
                + "\t1\t" + from + "\t" + until + "\t1\tT-1\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        // The row holds the number without its leading zero, after country 82, while certification
        // types it with the zero, so "1020000001" is entered as "01020000001".
        Steps.certifyAsGuest(phone, backend, "0" + number);
        assertTrue(phone.top() instanceof MainActivity);
    }

    private DoorTerminal terminal() throws Exception {
        // The terminal reads backend.keys, so it knows the row that walletWith appended.
        DoorTerminal terminal = new DoorTerminal("T-1", "AA:BB:CC:DD:EE:01", 4711, backend.keys);
        // Until install runs, the phone finds no terminal, and the tap ends as in
        // withoutTheTerminalNearbyTheUserIsAskedToComeCloser.
        terminal.install();
        return terminal;
    }

    private String tapTheCard() {
        // "Lab" is the company field of the key row, which labels the card.
        phone.tap("Lab");
        // 1500 ms lets the whole exchange and its dialog finish before the text is read.
        phone.settle(1500);
        return phone.dialogText();
    }

    @Test
    public void aValidKeyOpensTheDoor() throws Exception {
        walletWith("1020000001", "42", "202601010000", "209912312359");
        DoorTerminal terminal = terminal();

        assertTrue(tapTheCard().contains("The door is open."));
        // A two-character user gives a 20-byte user packet; compare the 37 bytes for a
        // twenty-character user.
        assertEquals("0000 key 2001 user packet 20 bytes, user 42", terminal.log.get(0));
    }

    @Test
    public void theKeyIsEncryptedWithoutTheBouncyCastleProvidersLeniency() throws Exception {
        Provider bouncyCastle = Security.getProvider("BC");
        // With the provider registered as "BC" removed, the key must still be encrypted with the
        // platform's own providers.
        Security.removeProvider("BC");
        try {
            walletWith("1020000007", "42", "202601010000", "209912312359");
            terminal();
            assertTrue(tapTheCard().contains("The door is open."));
        } finally {
            // The provider is put back in finally, so later tests in the same JVM still find it
            // even when an assertion fails.
            Security.addProvider(bouncyCastle);
        }
    }

    @Test
    public void beforeItsServiceIsBoundTheManagerNeitherConnectsNorSends() {
        // The manager is built without binding its service, so it has no connection to act on.
        BLEConnectManager manager = new BLEConnectManager(RuntimeEnvironment.getApplication());

        assertFalse(manager.connect("AA:BB:CC:DD:EE:01"));
        // sendData takes a mutable ArrayList of buffers.
        assertFalse(manager.sendData(new ArrayList<>(List.of(new VirdiBLeBuffer(new byte[]{1, 2, 3})))));
        // The send's timeout runs out with no listener set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void theTerminalsRefusalIsShownAsItsMessage() throws Exception {
        // The validity window lies wholly before the test's other keys' start of 202601010000, so
        // the terminal answers 4009.
        walletWith("1020000002", "42", "202401010000", "202501010000");
        DoorTerminal terminal = terminal();
        assertTrue(tapTheCard().contains("The key has expired."));
        assertTrue(terminal.log.get(0).startsWith("4009 key 2001"));
        // btnLeft closes the dialog, so the next tap starts a fresh attempt.
        phone.tap("btnLeft");

        terminal.busy = true;
        assertTrue(tapTheCard().contains("The terminal is busy."));
        phone.tap("btnLeft");

        // This terminal reuses the name and address but reads a different key file, which holds no
        // key for this phone; its log shows that the next tap reached it.
        DoorTerminal stranger = new DoorTerminal("T-1", "AA:BB:CC:DD:EE:01", 4711, Path.of("stubs/server/keys.tsv"));
        stranger.install();
        assertTrue(tapTheCard().contains("The key is invalid."));
        assertEquals("2009 no key of this terminal", stranger.log.get(0));
    }

    @Test
    public void theKeyExchangeModeOpensTheDoor() throws Exception {
        walletWith("1020000003", "42", "202601010000", "209912312359");
        DoorTerminal terminal = terminal();
        // Key exchange is switched on before the tap; the logged result matches plain mode.
        terminal.keyExchange = true;

        assertTrue(tapTheCard().contains("The door is open."));
        assertEquals("0000 key 2001 user packet 20 bytes, user 42", terminal.log.get(0));
    }

    @Test
    public void aKeyWithoutCountryAndPhoneUsesTheAccountsInTheKeyExchangeToo() throws Exception {
        walletWith("1020000009", "42", "202601010000", "209912312359");
        // The synced entry has no country or phone fields, so the key stored after sync lacks
        // them, and the key exchange has to take them from the account.
        backend.answer("/api/key/sync", "{\"list\":[{\"keyno\":\"2001\",\"key\":\"ESIzRFVmd4iZqrvM3e7/AA==\","
                + "\"terminalname\":\"T-1\",\"compname\":\"Lab\",\"userid\":\"42\",\"issuecount\":\"1\","
                + "\"bvaliddt\":\"202601010000\",\"evaliddt\":\"209912312359\",\"keytype\":\"1\",\"blename\":\"T-1\"}]}", 1);
        phone.tap("btn_sync");
        Steps.answer(phone, "The keys are synchronised.");
        DoorTerminal terminal = terminal();
        terminal.keyExchange = true;

        assertTrue(tapTheCard().contains("The door is open."));
        assertEquals("0000 key 2001 user packet 20 bytes, user 42", terminal.log.get(0));
    }

    @Test
    public void aUserIdThatIsNoNumberEndsTheAttemptWithTheRetryMessage() throws Exception {
        walletWith("1020000008", "ABCDEF", "202601010000", "209912312359");
        DoorTerminal terminal = terminal();

        // The attempt stops on the phone before anything reaches the terminal, so its log stays
        // empty.
        assertTrue(tapTheCard().contains("Please try again."));
        assertTrue(terminal.log.isEmpty());
    }

    @Test
    public void aTwentyCharacterUserIdTravelsInTheLongerUserPacket() throws Exception {
        walletWith("1020000004", "ABCDEFGHIJ0123456789", "202601010000", "209912312359");
        DoorTerminal terminal = terminal();

        assertTrue(tapTheCard().contains("The door is open."));
        assertEquals("0000 key 2001 user packet 37 bytes, user ABCDEFGHIJ0123456789", terminal.log.get(0));
    }

    @Test
    public void withoutTheTerminalNearbyTheUserIsAskedToComeCloser() throws Exception {
        walletWith("1020000005", "42", "202601010000", "209912312359");

        phone.tap("Lab");
        // No terminal is installed, so 6000 ms lets the search run out and show its message.
        phone.settle(6000);

        assertTrue(phone.dialogText().contains("Please move closer to the door."));
    }

    @Test
    public void aBrokenAnswerEndsTheAttemptWithTheRetryMessage() throws Exception {
        walletWith("1020000006", "42", "202601010000", "209912312359");
        DoorTerminal terminal = terminal();

        terminal.fault = DoorTerminal.Fault.HEADER_CHECKSUM;
        assertTrue(tapTheCard().contains("Please try again."));
        // 4000 ms lets the first failed attempt wind down before the next tap.
        phone.settle(4000);

        terminal.fault = DoorTerminal.Fault.EXTRA_LENGTH;
        assertTrue(tapTheCard().contains("Please try again."));
        // Each attempt was logged by the terminal, even though the phone rejected both answers.
        assertEquals(2, terminal.log.size());
    }
}
