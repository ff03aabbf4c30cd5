package com.quatavel.hsznserialport;

/**
 * Asks the machine for its version once the port is open: the form of most commands depends on
 * it, and TextResponseTask keeps the answer in the SDK.
 */
class ReaderTask implements Runnable {
    final SerialPortSDK sdk;

    ReaderTask(SerialPortSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        // null because no caller waits here; the reply only fills in the SDK's version.
        sdk.queryMachineVersion(null);
    }
}
