package com.quatavel.hsznserialport;

/**
 * Answers a setting that the machine did not confirm in time.
 */
class SetTimeoutTask implements Runnable {
    final SerialPortSDK sdk;

    SetTimeoutTask(SerialPortSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        ISerialPortDefaultResultCallBack callBack = sdk.defaultCallBack;
        // The callback is cleared first, so ReadThread stops routing replies to it and a repeated
        // run does nothing.
        sdk.defaultCallBack = null;
        if (callBack != null) {
            callBack.onError("timeout");
        }
    }
}
