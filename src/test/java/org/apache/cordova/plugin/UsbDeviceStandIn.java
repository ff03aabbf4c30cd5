package org.apache.cordova.plugin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The USB device's part of a connection: it records what the plug-in sends out and answers reads
 * from a queue; nothing queued times out as -1.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceStandIn {
    /**
     * Static, so both collections persist across tests unless cleared.
     */
    static final List<byte[]> sent = new CopyOnWriteArrayList<>();
    static final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // A copy, so reuse of the caller's buffer leaves the record intact.
            sent.add(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] reply = replies.poll();
        if (reply == null) {
            return -1;
        }
        // Reads ignore length; each queued reply must fit in buffer.
        System.arraycopy(reply, 0, buffer, 0, reply.length);
        return reply.length;
    }
}
