/*
 * Exercises TenethPlugin over the Cordova bridge against a Cutter on PORT. The tests pin the write
 * protocol. A cut goes out prefixed by NOCTX;DSZ:, its length and a semicolon, in 800-byte chunks,
 * each after an R; acknowledgement. It ends on OK; as complete, or on FAIL; or silence as an
 * error, with retries. Progress and retry notices arrive on init's callback id, kept open as S11,
 * while each write's own id gets the final result.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TenethPluginTest {
    private static final String SERVICE = "TenethPlugin";
    private Cutter cutter;
    private CordovaHost host;

    /**
     * The Cutter comes first so PORT exists by the time the plug-in tries to open it.
     */
    private void start() throws Exception {
        cutter = new Cutter();
        host = new CordovaHost();
    }

    @After
    public void stop() throws Exception {
        // host is null when start was never reached, or when destroyClosesThePort has already
        // destroyed it.
        if (host != null) {
            host.webView.handleDestroy();
        }
        if (cutter != null) {
            cutter.close();
        }
    }

    @Test
    public void availableSaysWhetherThePortOpened() throws Exception {
        // A leftover link from an earlier run would make the first host find a port.
        assertFalse(Files.exists(Cutter.PORT));
        CordovaHost withoutCutter = new CordovaHost();
        assertEquals("S01 sfalse", withoutCutter.next(withoutCutter.exec(SERVICE, "available")));
        withoutCutter.webView.handleDestroy();

        start();
        assertEquals("S01 strue", host.next(host.exec(SERVICE, "available")));
    }

    @Test
    public void cutGoesOutInChunksAfterEachReadyUntilOk() throws Exception {
        start();
        String events = host.exec(SERVICE, "init");
        String text = ";:H" + "PD10,20;".repeat(250);
        String sent = "NOCTX;DSZ:" + text.length() + ";" + text;

        String write = host.exec(SERVICE, "write", text);
        assertEquals(sent.substring(0, 800), cutter.read(800));
        cutter.answer("R;");
        assertEquals("S11 sinstructions-progress", host.next(events));
        assertEquals(sent.substring(800, 1600), cutter.read(800));
        cutter.answer("R;");
        assertEquals("S11 sinstructions-progress", host.next(events));
        // With 250 repeats the text is 2003 characters and sent is 2018, so the chunks are 800,
        // 800 and 418.
        assertEquals(sent.substring(1600), cutter.read(sent.length() - 1600));
        cutter.answer("OK;");
        assertEquals("S01 sinstructions-complete", host.next(write));
    }

    @Test
    public void acknowledgementsSplitOrJoinedStillDriveTheCut() throws Exception {
        start();
        String text = ";:H" + "PD10,20;".repeat(100);
        String sent = "NOCTX;DSZ:" + text.length() + ";" + text;

        String write = host.exec(SERVICE, "write", text);
        assertEquals(sent.substring(0, 800), cutter.read(800));
        // R and ; come as separate reads 200 ms apart, so the plug-in must keep a partial
        // acknowledgement until it is whole.
        cutter.answer("R");
        Thread.sleep(200);
        cutter.answer(";");
        assertEquals(sent.substring(800), cutter.read(sent.length() - 800));
        // Text of 803 makes sent 817, so the second chunk is 17 bytes; R; for it and OK; for the
        // cut come in one read and both must act.
        cutter.answer("R;OK;");
        assertEquals("S01 sinstructions-complete", host.next(write));
    }

    @Test
    public void aNewCutEndsTheOneWaitingToRetry() throws Exception {
        start();
        String events = host.exec(SERVICE, "init");
        JSONObject config = new JSONObject().put("timeBeforeCancel", 200).put("timeBeforeRetry", 700);
        assertEquals("S01 strue", host.next(host.exec(SERVICE, "config", config)));
        host.exec(SERVICE, "write", "KAIZEN;FIRST;");
        assertEquals("NOCTX;DSZ:13;KAIZEN;FIRST;", cutter.read(26));
        // No reply came within timeBeforeCancel, so a retry is announced on the init channel.
        assertEquals("S11 sRETRY_CUT", host.next(events));

        String write = host.exec(SERVICE, "write", "KAIZEN;SECOND;");
        assertEquals("NOCTX;DSZ:14;KAIZEN;SECOND;", cutter.read(27));
        cutter.answer("OK;");
        assertEquals("S01 sinstructions-complete", host.next(write));
        // 1200 is past the 700 retry delay, so an empty read shows the first cut was not sent
        // again once the second replaced it.
        assertEquals("", cutter.readFor(1200));
    }

    @Test
    public void failOrSilenceEndTheCutInAnError() throws Exception {
        start();
        String events = host.exec(SERVICE, "init");
        String text = "KAIZEN;CUT;";
        String sent = "NOCTX;DSZ:11;KAIZEN;CUT;";

        String write = host.exec(SERVICE, "write", text);
        assertEquals(sent, cutter.read(sent.length()));
        cutter.answer("FAIL;");
        // FAIL; ends the write at once with the reply as the error text, with no retry.
        assertEquals("F09 sFAIL;", host.next(write));

        // retryLimit is left out and keeps its 2: the cut goes out three times in all.
        JSONObject config = new JSONObject().put("timeBeforeCancel", 300).put("timeBeforeRetry", 100);
        assertEquals("S01 strue", host.next(host.exec(SERVICE, "config", config)));
        write = host.exec(SERVICE, "write", text);
        for (int attempt = 0; attempt < 3; attempt++) {
            assertEquals(sent, cutter.read(sent.length()));
        }
        assertEquals("F09 sRETRY_CUT_ERROR", host.next(write));
        // Nothing more goes out within 600, six times the retry delay, once the final error is
        // given.
        assertEquals("", cutter.readFor(600));
        List<String> seen = new ArrayList<>();
        // Drains events until next gives up after its five seconds.
        for (String event; (event = host.next(events)) != null; ) {
            seen.add(event);
        }
        // Three RETRY_CUT events match the three unanswered sends.
        assertEquals(seen.toString(), 3, Collections.frequency(seen, "S11 sRETRY_CUT"));
    }

    @Test
    public void resetCancelsTheCutAndCommandsGetTheReply() throws Exception {
        start();
        host.exec(SERVICE, "init");
        // 1003 characters make sent 1018 bytes, so one 800-byte chunk goes out and the cut waits
        // for R;.
        host.exec(SERVICE, "write", ";:H" + "X".repeat(1000));
        cutter.read(800);

        // RESET; goes out bare, without the NOCTX;DSZ: prefix, and cancels the waiting cut.
        host.exec(SERVICE, "write", "RESET;");
        assertEquals("RESET;", cutter.read(6));
        Thread.sleep(200);
        // This late R; must not release the cancelled cut's remaining 218 bytes.
        cutter.answer("R;");
        assertEquals("", cutter.readFor(400));

        String command = host.exec(SERVICE, "write", "SET SPEED 5;");
        // Spaces are stripped, so SET SPEED 5; goes out as SETSPEED5;, and the reply text becomes
        // the write's result.
        assertEquals("SETSPEED5;", cutter.read(10));
        cutter.answer("SPEED:5;");
        assertEquals("S01 sSPEED:5;", host.next(command));
    }

    @Test
    public void okOutsideACutIsCutComplete() throws Exception {
        start();
        String events = host.exec(SERVICE, "init");
        // OK; with no cut waiting goes to the init channel as cut-complete.
        cutter.answer("OK;");
        assertEquals("S11 scut-complete", host.next(events));
    }

    @Test
    public void destroyClosesThePort() throws Exception {
        start();
        assertEquals("S01 strue", host.next(host.exec(SERVICE, "available")));
        // Resolving the link gives the device that the descriptors point at; the plug-in holds two
        // while loaded and none after handleDestroy.
        Path terminal = Cutter.PORT.toRealPath();
        assertEquals(2, descriptorsOf(terminal));
        host.webView.handleDestroy();
        host = null;
        assertEquals(0, descriptorsOf(terminal));
    }

    /**
     * Counts this process's descriptors that point at the device, through Linux's /proc/self/fd;
     * an entry that vanishes while being listed throws and is not counted.
     */
    private static long descriptorsOf(Path device) throws IOException {
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(device);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }
}
