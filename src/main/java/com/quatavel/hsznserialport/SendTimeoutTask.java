package com.quatavel.hsznserialport;

/**
 * Ends a cut whose packet the machine did not acknowledge in time.
 */
class SendTimeoutTask implements Runnable {
    final SerialPortSDK sdk;

    SendTimeoutTask(SerialPortSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        // The listener is read once. A finished or failed cut leaves null, so a late run does
        // nothing.
        CutListener listener = sdk.pendingListener;
        if (listener != null) {
            listener.onError("timeout");
        }
    }
}
