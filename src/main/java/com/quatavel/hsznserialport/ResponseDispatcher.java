/*
 * Runs as a Runnable over one reply array. It picks a check for the bytes from the last character
 * of the SDK version string. On a pass with status byte 0 it hands a ColorBean built from bytes 9
 * to 12 to the SDK's value callback; otherwise it reports byte 8 as an error code. The two
 * branches differ only in which check they call.
 */
package com.quatavel.hsznserialport;

/**
 * Handles a reply that carries a colour: a status byte, then the four values of a ColorBean.
 */
class ResponseDispatcher implements Runnable {

    final ReadThread readThread;
    final byte[] value;

    ResponseDispatcher(ReadThread readThread, byte[] value) {
        this.readThread = readThread;
        this.value = value;
    }

    @Override
    public void run() {
        // shaVerify is used only when version is non-empty and its last character equals the
        // string returned by StringFogHelper.decrypt; an empty version goes straight to
        // verify(value, value.length).
        if (!readThread.sdk.version.isEmpty() && readThread.sdk.version.substring(readThread.sdk.version.length() - 1, readThread.sdk.version.length()).equals(StringFogHelper.decrypt(new byte[]{-0x19}, new byte[]{-0x5c, 0x57}))) {
            if (!readThread.sdk.shaVerify(value)) {
                // Every path re-reads valueCallBack and returns silently when it is null, so no
                // result is reported without a callback.
                if (readThread.sdk.valueCallBack == null) return;
                // A failed check still reports byte 8 as the error code, so value must hold at
                // least nine bytes even when the reply is rejected.
                readThread.sdk.valueCallBack.onError(value[8] & 0xff);
            } else {
                if (value[8] == 0x00) {
                    if (readThread.sdk.valueCallBack == null) return;
                    // Each of bytes 9 to 12 is masked with 0xff so it lands in 0 to 255; for
                    // example a raw byte of -1 becomes 255.
                    readThread.sdk.valueCallBack.onSuccessful(new ColorBean((value[9] & 0xff), (value[10] & 0xff), (value[11] & 0xff), (value[12] & 0xff)));
                } else {
                    if (readThread.sdk.valueCallBack == null) return;
                    readThread.sdk.valueCallBack.onError(value[8] & 0xff);
                }
            }
        } else {
            if (!readThread.sdk.verify(value, value.length)) {
                if (readThread.sdk.valueCallBack == null) return;
                readThread.sdk.valueCallBack.onError(value[8] & 0xff);
            } else {
                if (value[8] == 0x00) {
                    if (readThread.sdk.valueCallBack == null) return;
                    readThread.sdk.valueCallBack.onSuccessful(new ColorBean((value[9] & 0xff), (value[10] & 0xff), (value[11] & 0xff), (value[12] & 0xff)));
                } else {
                    if (readThread.sdk.valueCallBack == null) return;
                    readThread.sdk.valueCallBack.onError(value[8] & 0xff);
                }
            }
        }
    }
}
