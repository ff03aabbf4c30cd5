package com.quatavel.hsznserialport;

/**
 * Walks a cut through its packets: each one the machine acknowledges brings the next, and the
 * caller's listener hears the progress, the end or the error.
 */
class DefaultCutListener implements CutListener {
    final SerialPortSDK sdk;

    DefaultCutListener(SerialPortSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onProgress(int packet) {
        // The index is advanced before the check, so after the last acknowledgement it equals the
        // packet count. With 4 packets, the acknowledgement of packet 1 sends packet 2 and reports
        // 2 * 100 / 4 = 50.
        int next = ++sdk.cutIndex[0];
        if (next < sdk.cutCommands.size()) {
            sdk.sendCut(sdk.cutCommands.get(next));
            sdk.cutListener.onProgress(next * 100 / sdk.cutCommands.size());
        } else {
            onComplete();
        }
    }

    @Override
    public void onComplete() {
        sdk.pendingListener = null;
        sdk.cutListener.onComplete();
    }

    @Override
    public void onError(String message) {
        sdk.timeoutHandler.removeCallbacks(sdk.cutTimeout);
        // With pendingListener null, ReadThread routes later replies elsewhere and SendTimeoutTask
        // does nothing.
        sdk.pendingListener = null;
        sdk.cutListener.onError(message);
    }

    @Override
    public void onError(int code) {
        sdk.timeoutHandler.removeCallbacks(sdk.cutTimeout);
        sdk.pendingListener = null;
        sdk.cutListener.onError(code);
    }
}
