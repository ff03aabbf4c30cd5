package com.quatavel.hsznserialport;

import android.os.Handler;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the machine's replies, one read a reply, and hands each to the task of the request that
 * waits for it, on the main handler: a cut packet, a setting, or the version while it is unknown.
 * Replies to other queries are not told apart here; their callback gets the timeout.
 */
class ReadThread extends Thread {
    final SerialPortSDK sdk;

    ReadThread(SerialPortSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (sdk.connected && !isInterrupted()) {
            try {
                int size = sdk.inputStream.read(buffer);
                if (size < 0) {
                    return;
                }
                if (size > 0) {
                    dispatch(Arrays.copyOf(buffer, size));
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    private void dispatch(byte[] frame) {
        sdk.lastReply = ByteCodec.bytesToHex(frame);
        Handler timeouts = sdk.timeoutHandler;
        Runnable task = null;
        if (sdk.pendingListener != null) {
            timeouts.removeCallbacks(sdk.cutTimeout);
            task = new ProgressResponseTask(this, frame);
        } else if (timeouts.hasCallbacks(sdk.setTimeout)) {
            timeouts.removeCallbacks(sdk.setTimeout);
            task = new DefaultResultResponseTask(this, frame);
        } else if (timeouts.hasCallbacks(sdk.commandTimeout) && sdk.version.isEmpty()) {
            timeouts.removeCallbacks(sdk.commandTimeout);
            task = new TextResponseTask(this, frame);
        }
        if (task != null) {
            sdk.mainHandler.post(task);
        }
    }
}
