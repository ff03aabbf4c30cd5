package com.quatavel.hsznserialport;

/**
 * Follows a cut: progress as a percentage of the packets sent, then completion or an error.
 */
public interface CutListener {
    void onComplete();

    /**
     * Callers get whole percentages below 100. The end comes only through onComplete.
     */
    void onProgress(int progress);

    void onError(String message);

    void onError(int code);
}
