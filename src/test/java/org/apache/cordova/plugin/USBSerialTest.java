/*
 * Tests the USBSerial plug-in against one registered USB device, with UsbDeviceStandIn installed
 * as a Robolectric shadow. The test reads what the plug-in wrote from that shadow's sent list and
 * feeds reads through its replies list. Before each test the device is added with permission and a
 * fresh host is made. The tests cover listing, line-batched writes, the permission request and its
 * answer, reads, and the attach and detach events on the init channel.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceStandIn.class)
public class USBSerialTest {
    private static final String SERVICE = "USBSerial";
    private static final String NAME = "/dev/bus/usb/001/002";
    private final Application app = RuntimeEnvironment.getApplication();
    private UsbManager usb;
    private UsbDevice device;
    private CordovaHost host;

    @Before
    public void attachDevice() throws Exception {
        // The lists are static and outlive a test, so they are cleared first.
        UsbDeviceStandIn.sent.clear();
        UsbDeviceStandIn.replies.clear();
        // Interface class 7 is the USB printer class; both endpoints are bulk (type 2) with
        // 64-byte packets, 0x01 going out and 0x81 coming in.
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cutter", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        // This serial, also returned by the reader below, is the one list must report.
        device = new UsbDevice.Builder(NAME, 0x0483, 0x5740, 0, 0, 0, "maker", "cutter", "1.0",
                new UsbConfiguration[]{configuration}, "CUT-0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "CUT-0001";
                    }
                });
        usb = app.getSystemService(UsbManager.class);
        // true grants permission up front; writeWithoutPermissionWaitsForTheSystemsAnswer revokes
        // it.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        host = new CordovaHost();
    }

    @After
    public void stopHost() {
        host.webView.handleDestroy();
        shadowOf(usb).removeUsbDevice(device);
    }

    @Test
    public void listGivesEachDevice() throws Exception {
        String result = host.next(host.exec(SERVICE, "list"));
        assertTrue(result, result.startsWith("S01 "));
        // Drops the four-character prefix "S01 " so the rest parses as the JSON array.
        JSONArray devices = new JSONArray(result.substring(4));
        assertEquals(1, devices.length());
        JSONObject listed = devices.getJSONObject(0);
        assertEquals(NAME, listed.getString("name"));
        assertEquals(0x0483, listed.getInt("vendorId"));
        assertEquals(0x5740, listed.getInt("productId"));
        assertEquals("CUT-0001", listed.getString("serial"));
    }

    @Test
    public void writeSendsTheFirstLineThenEightAtATime() throws Exception {
        // Builds L1 to L10 joined by \n, except for \r\n before L5.
        StringBuilder lines = new StringBuilder("L1");
        for (int i = 2; i <= 10; i++) {
            lines.append(i == 5 ? "\r\n" : "\n").append('L').append(i);
        }
        assertEquals("S01 sOK", host.next(host.exec(SERVICE, "write", NAME, 0, 0, lines.toString())));
        // The first line goes alone with its newline, then eight lines per transfer, L2 to L9 with
        // \r\n kept, and L10 last with no newline.
        assertEquals(List.of("L1\n", "L2\nL3\nL4\r\nL5\nL6\nL7\nL8\nL9\n", "L10"), sentTexts());

        // An empty text is rejected, and so is a name that matches no attached device.
        assertEquals("F09 sExpected one non-empty string argument.", host.next(host.exec(SERVICE, "write", NAME, 0, 0, "")));
        assertEquals("F09 sThe requested device is unavailable", host.next(host.exec(SERVICE, "write", "/dev/bus/usb/009/009", 0, 0, "L1")));
    }

    @Test
    public void writeWithoutPermissionWaitsForTheSystemsAnswer() throws Exception {
        // Without permission the write must not send until the system's broadcast grants it.
        shadowOf(usb).revokePermission(device, app.getPackageName());
        String granted = host.exec(SERVICE, "write", NAME, 0, 0, "L1");
        answerPermissionRequest(true);
        assertEquals("S01 sOK", host.next(granted));
        assertEquals(List.of("L1"), sentTexts());

        String denied = host.exec(SERVICE, "write", NAME, 0, 0, "L2");
        answerPermissionRequest(false);
        assertEquals("F09 sPermission denied", host.next(denied));
        // A denied write sends nothing, so only L1 is recorded.
        assertEquals(List.of("L1"), sentTexts());
    }

    @Test
    public void readGivesExactlyWhatTheDeviceSent() throws Exception {
        UsbDeviceStandIn.replies.add("READY".getBytes(StandardCharsets.US_ASCII));
        assertEquals("S01 sREADY", host.next(host.exec(SERVICE, "read", NAME, 0, 64)));
        // With the queue empty, the read ends in No response.
        assertEquals("F09 sNo response", host.next(host.exec(SERVICE, "read", NAME, 0, 64)));
        // A transfer that fails inside the read is an error too.
        UsbDeviceStandIn.replies.add(new byte[65]);
        // A 65-byte reply queued against a 64-byte read ends in Failed.
        assertEquals("F09 sFailed", host.next(host.exec(SERVICE, "read", NAME, 0, 64)));
        assertEquals("F09 sThe requested device is unavailable", host.next(host.exec(SERVICE, "read", "/dev/bus/usb/009/009", 0, 64)));
    }

    @Test
    public void attachAndDetachArriveOnTheInitChannel() throws Exception {
        // Once loaded, the plug-in's receiver is reached only by the system and its own permission request.
        host.next(host.exec(SERVICE, "list"));
        // Stays 0, failing the assertion, if no receiver listens for the permission action.
        int flags = 0;
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.intentFilter.hasAction("com.android.example.USB_PERMISSION")) {
                flags = registered.flags;
            }
        }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & Context.RECEIVER_NOT_EXPORTED);
        // An attach before "init" has no channel to go to and is dropped.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Runs the queued broadcast before init, so it is delivered with no channel and cannot
        // show up later as an event.
        shadowOf(Looper.getMainLooper()).idle();
        String events = host.exec(SERVICE, "init");
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals("S11 susb-device-attached", host.next(events));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals("S11 susb-device-detached", host.next(events));
    }

    /** Plays the system: waits for the plug-in's permission request and broadcasts the answer. */
    private void answerPermissionRequest(boolean granted) throws Exception {
        Intent request = new Intent("com.android.example.USB_PERMISSION");
        PendingIntent pending = null;
        // FLAG_NO_CREATE gives null until the plug-in has made a matching PendingIntent, one with
        // this action and request code 0, so this polls every 20 ms for up to five seconds.
        for (long end = System.currentTimeMillis() + 5000; pending == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            pending = PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE);
        }
        // The fill-in intent adds the device and grant extras the way the system would.
        pending.send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Cancelling means the next call finds only a fresh request, not this one.
        pending.cancel();
    }

    /**
     * One string per transfer, so the tests can see how lines were batched.
     */
    private static List<String> sentTexts() {
        List<String> texts = new ArrayList<>();
        for (byte[] transfer : UsbDeviceStandIn.sent) {
            texts.add(new String(transfer, StandardCharsets.US_ASCII));
        }
        return texts;
    }
}
