package com.quatavel.hsznserialport;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the machine's replies, one read a reply, and hands each to the task of the request that
 * waits for it, on the main handler: a cut packet, a setting, or, while it is unknown, the version
 * that ReaderTask asks for first. Each answered callback is then cleared. Replies to other queries
 * are not told apart here; their callback gets the timeout.
 */
class ReadThread extends Thread {
    final SerialPortSDK sdk;

    ReadThread(SerialPortSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        // The loop tests connected only between reads, so clearing it ends the thread after the
        // blocking read returns.
        while (sdk.connected && !isInterrupted()) {
            try {
                int size = sdk.inputStream.read(buffer);
                // -1 means end of stream: the port closed, so reading stops for good.
                if (size < 0) {
                    return;
                }
                if (size > 0) {
                    // The frame is copied because the next read reuses buffer while the posted
                    // task still holds it.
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
        // Order decides the route. A running cut takes every reply first, then a pending setting,
        // then the version query. Any other reply is only kept in lastReply.
        if (sdk.pendingListener != null) {
            sdk.timeoutHandler.removeCallbacks(sdk.cutTimeout);
            sdk.mainHandler.post(new ProgressResponseTask(this, frame));
        } else if (sdk.defaultCallBack != null) {
            sdk.timeoutHandler.removeCallbacks(sdk.setTimeout);
            final Runnable task = new DefaultResultResponseTask(this, frame);
            sdk.mainHandler.post(() -> {
                task.run();
                // The field is cleared after the task, on the main thread, so it is still set
                // while the task runs.
                sdk.defaultCallBack = null;
            });
        } else if (sdk.version.isEmpty()) {
            sdk.timeoutHandler.removeCallbacks(sdk.commandTimeout);
            final Runnable task = new TextResponseTask(this, frame);
            sdk.mainHandler.post(() -> {
                task.run();
                sdk.valueCallBack = null;
            });
        }
    }
}
