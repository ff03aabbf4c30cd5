package com.quatavel.hsznserialport;

/**
 * Answers a query that the machine did not answer in time.
 */
class CommandTimeoutTask implements Runnable {
    final SerialPortSDK sdk;

    CommandTimeoutTask(SerialPortSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        ISerialPortValueResultCallBack callBack = sdk.valueCallBack;
        // The callback is taken and cleared before onError, so a second run finds null and reports
        // nothing.
        sdk.valueCallBack = null;
        if (callBack != null) {
            callBack.onError("timeout");
        }
    }
}
