package com.quatavel.hsznserialport;

/**
 * Answer to a command that only succeeds or fails.
 */
public interface ISerialPortDefaultResultCallBack {
    void onSuccessful();

    /**
     * The timeout tasks report here with the message "timeout".
     */
    void onError(String message);

    void onError(int code);
}
