package com.velvalor.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start (./phone, see README): the app on a phone, from its launcher. After each step it
 * prints the screen's texts and draws it to target/phone/screen.png. Commands come from stdin:
 * tap ID|TEXT, type ID TEXT, back, wait SECONDS.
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
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "tap": phone.tap(line.trim().substring(4).trim()); break;
                    case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": phone.back(); break;
                    case "wait": phone.settle((long) (Double.parseDouble(words[1]) * 1000)); break;
                    case "": continue;
                    default: System.out.println("commands: tap ID|TEXT, type ID TEXT, back, wait SECONDS"); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("[phone] " + e);
            }
            phone.settle(1000);
            show(phone);
        }
    }

    private static void show(Phone phone) throws Exception {
        System.out.print(phone.screen());
        phone.picture(new File("target/phone/screen.png"));
        System.out.println("(picture: target/phone/screen.png)");
        System.out.flush();
    }
}
