package com.quatavel.hsznserialport;

/**
 * Answer to a query: the value the machine reported, or an error message or code.
 */
public interface ISerialPortValueResultCallBack<T> {
    void onSuccessful(T result);

    /**
     * Timeouts arrive here as the message "timeout".
     */
    void onError(String message);

    void onError(int code);
}
