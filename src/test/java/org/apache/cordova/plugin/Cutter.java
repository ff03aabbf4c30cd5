/*
 * Runs socat to join two raw pseudo-terminals: one linked at PORT, where the plug-in opens its
 * serial port, and one at a temporary path held here. A daemon thread copies every byte arriving
 * at that end into received. read and readFor take bytes out of it under its lock, and answer
 * writes replies back to the plug-in. close ends socat and deletes both links and the temporary
 * directory.
 */
package org.apache.cordova.plugin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The film cutter's stand-in: socat joins a pseudo-terminal linked at /dev/ttyS9 to another one
 * whose end this class holds, reading what the plug-in sends and answering as the cutter.
 */
final class Cutter implements AutoCloseable {
    /**
     * socat creates this link, so TenethPluginTest can check that it is absent before any Cutter
     * exists.
     */
    static final Path PORT = Paths.get("/dev/ttyS9");
    private final Path end;
    private final Process socat;
    private final FileOutputStream output;
    /**
     * Shared by the reader thread and the test thread, so every access locks on it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    Cutter() throws Exception {
        end = Files.createTempDirectory("cutter").resolve("cutter");
        // raw and echo=0 stop the terminals from rewriting or echoing bytes, so the plug-in's
        // writes arrive unchanged.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT,
                "pty,raw,echo=0,link=" + end).inheritIO().start();
        long deadline = System.currentTimeMillis() + 5000;
        // socat makes the links after it starts, so both are polled every 20 ms, with a failure
        // after five seconds.
        while (!(Files.exists(PORT) && Files.exists(end))) {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("socat made no pseudo-terminals");
            }
            Thread.sleep(20);
        }
        // Both streams open the same end: input feeds the reader thread, and output carries the
        // answers.
        FileInputStream input = new FileInputStream(end.toFile());
        output = new FileOutputStream(end.toFile());
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = input.read(buffer)) > 0; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // socat ended
            }
        });
        // Daemon, so a read still blocked when the tests end does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /** The next count bytes that the plug-in sent, waiting up to five seconds for them. */
    String read(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (received) {
                if (received.size() >= count) {
                    byte[] all = received.toByteArray();
                    received.reset();
                    // Bytes past count are kept for the next call. For example, with 830 bytes
                    // held and count 800, the first 800 are returned and the last 30 are written
                    // back after the reset.
                    received.write(all, count, all.length - count);
                    // ISO_8859_1 maps each byte to one char, so the string's length equals the
                    // byte count.
                    return new String(all, 0, count, StandardCharsets.ISO_8859_1);
                }
            }
            Thread.sleep(10);
        }
        // Returns a message instead of throwing, so the assertEquals that compares it fails and
        // shows how many bytes came.
        return "only " + received.size() + " bytes";
    }

    /** Whatever arrives within the given time. */
    String readFor(long millis) throws InterruptedException {
        // Sleeps the whole time before draining, so an empty result means nothing arrived during
        // that span.
        Thread.sleep(millis);
        synchronized (received) {
            String text = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            received.reset();
            return text;
        }
    }

    void answer(String reply) throws IOException {
        output.write(reply.getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
        output.close();
        // The links are deleted after socat ends, so the next test finds PORT absent.
        Files.deleteIfExists(PORT);
        Files.deleteIfExists(end);
        Files.deleteIfExists(end.getParent());
    }
}
