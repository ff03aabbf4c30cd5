package com.quatavel.hsznserialport;

/**
 * Follows a cut sent with sendNone; its packets are acknowledged as those of sendDefault.
 */
class NoneCutListener extends DefaultCutListener {
    /**
     * Adds nothing to DefaultCutListener; it differs from it in type alone.
     */
    NoneCutListener(SerialPortSDK sdk) {
        super(sdk);
    }
}
