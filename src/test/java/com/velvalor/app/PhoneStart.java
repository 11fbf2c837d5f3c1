/*
 * Runs the app from its launcher under Robolectric, then reads commands from standard input, one
 * per line, until the input ends. Each line is dispatched by its first word to a Phone action or
 * to terminal, and a failing command prints its exception while the loop goes on. After every
 * command that is not blank or unknown, one more second is settled, and show prints the screen
 * texts, any new toast and every posted notification, then redraws the picture.
 */
package com.velvalor.app;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import doorterminal.DoorTerminal;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start (./phone, see README): the app on a phone, from its launcher. After each step it
 * prints the screen's texts and draws it to target/phone/screen.png. Commands come from stdin:
 * see HELP and the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        show(phone);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Split into at most three words, so type etName Ann Lee types Ann Lee; tap and push
            // re-read the line after their keyword, so tap Log in keeps both words.
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "tap": phone.tap(line.trim().substring(4).trim()); break;
                    case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": phone.back(); break;
                    // Seconds become milliseconds: wait 1.5 settles 1500 ms.
                    case "wait": phone.settle((long) (Double.parseDouble(words[1]) * 1000)); break;
                    case "push": phone.push(pairs(line.trim().substring(4))); break;
                    case "notification": phone.openNotification(); break;
                    case "swipe": phone.swipe(words[1], Integer.parseInt(words[2])); break;
                    case "slide": phone.slide(words[1], Integer.parseInt(words[2])); break;
                    case "answer": phone.answer(words[1].equals("yes")); break;
                    case "home": phone.home(); break;
                    case "reopen": phone.reopen(); break;
                    case "shake": phone.shake(Float.parseFloat(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 4); break;
                    case "terminal": terminal(line.trim().split("\\s+")); break;
                    case "": continue;
                    default: System.out.println(HELP); continue;
                }
            } catch (Exception e) {
                System.out.println("[phone] " + e);
            }
            phone.settle(1000);
            show(phone);
        }
    }

    private static final String HELP = "commands: tap ID|TEXT, type ID TEXT, swipe ID PIXELS, slide ID VALUE, back, "
            + "wait SECONDS, answer yes|no, home, reopen, shake FORCE [READINGS], push NAME=VALUE..., notification, "
            + "terminal NAME [KEYS FILE] [exchange]";
    /**
     * Counts the terminals added in this run, so each gets its own derived values.
     */
    private static int terminals;

    /** terminal T-1 [keys file] [exchange]: a door terminal stand-in comes into the phone's reach. */
    private static void terminal(String[] words) throws Exception {
        // The third word is the keys file unless it is exchange. exchange as the last word turns
        // key exchange on, so terminal T-1 exchange uses the default file with exchange on.
        String keys = words.length > 2 && !words[2].equals("exchange") ? words[2] : "stubs/server/keys.tsv";
        // The second terminal gets a second argument ending in 02 and a third argument of 1002.
        DoorTerminal terminal = new DoorTerminal(words[1], String.format("AA:BB:CC:DD:EE:%02X", ++terminals),
                1000 + terminals, Path.of(keys));
        terminal.keyExchange = words[words.length - 1].equals("exchange");
        terminal.install();
        System.out.println("[terminal " + words[1] + "] accepts the keys for " + words[1] + " in " + keys);
    }

    /** message=Hello there picture=http://... : each value runs to the next NAME=. */
    private static Map<String, String> pairs(String text) {
        Map<String, String> data = new LinkedHashMap<>();
        // Each value is matched lazily up to whitespace followed by a word and '=', or the end.
        // The map keeps first-seen order, and a repeated name keeps its last value.
        Matcher m = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)").matcher(text.trim());
        while (m.find()) {
            data.put(m.group(1), m.group(2));
        }
        return data;
    }

    /**
     * The toast count already printed, so show reports only toasts shown since the last step.
     */
    private static int toasts;

    private static void show(Phone phone) throws Exception {
        System.out.print(phone.screen());
        // When several toasts appeared in one step, only the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification notification : phone.notifications()) {
            System.out.println("[notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The same file is overwritten after every step.
        phone.picture(new File("target/phone/screen.png"));
        System.out.println("(picture: target/phone/screen.png)");
        System.out.flush();
    }
}
