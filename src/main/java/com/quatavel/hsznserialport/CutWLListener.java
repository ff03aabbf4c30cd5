package com.quatavel.hsznserialport;

/**
 * Follows a cut sent with sendCut; its packets are acknowledged as those of sendDefault.
 */
class CutWLListener extends DefaultCutListener {
    /**
     * Behaves exactly as DefaultCutListener; only the type differs.
     */
    CutWLListener(SerialPortSDK sdk) {
        super(sdk);
    }
}
