package com.velvalor.app;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

import unionserver.UnionServer;

/**
 * The Union server stand-in for one test (a rule), on the port the app's settings name, with its
 * own copy of the keys file and a log the test can read (the codes it sends are there).
 */
public class Backend extends ExternalResource {
    public Path keys;
    public UnionServer server;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Override
    protected void before() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/union_server.properties")) {
            settings.load(in);
        }
        keys = Files.createTempFile("keys", ".tsv");
        Files.copy(Path.of("stubs/server/keys.tsv"), keys, StandardCopyOption.REPLACE_EXISTING);
        server = new UnionServer(URI.create(settings.getProperty("real_server_url")).getPort(), keys,
                new PrintStream(log, true));
    }

    public String log() {
        return log.toString();
    }

    /** The last certification code the server sent, by SMS or e-mail. */
    public String lastCode() {
        Matcher m = Pattern.compile("code=(\\d{6})").matcher(log());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** The next TIMES requests to PATH get BODY, then the server answers them again; counts them. */
    public AtomicInteger answer(String path, String body, int times) {
        AtomicInteger count = new AtomicInteger();
        server.http.createContext(path, exchange -> {
            if (count.incrementAndGet() == times) {
                server.http.removeContext(path);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return count;
    }

    /** The server goes down (the test's end does it too). */
    public void stop() {
        server.stop();
    }

    @Override
    protected void after() {
        stop();
        keys.toFile().delete();
    }
}
