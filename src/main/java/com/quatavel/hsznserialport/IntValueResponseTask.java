/*
 * Decodes a 16-bit unsigned value from a reply frame and passes it to the SDK's value callback.
 * The version string's last character picks shaVerify or verify. A false check, or a nonzero
 * status in byte 8, reports the status through onError. Otherwise bytes 9 and 10 are combined into
 * the result.
 */
package com.quatavel.hsznserialport;

class IntValueResponseTask implements Runnable {
    final ReadThread owner;
    final byte[] frame;

    IntValueResponseTask(ReadThread owner, byte[] frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void run() {
        if (!this.owner.sdk.version.isEmpty() && this.owner.sdk.version.substring(this.owner.sdk.version.length() - 1, this.owner.sdk.version.length()).equals(StringFogHelper.decrypt(new byte[]{-24}, new byte[]{-85, -80}))) {
            if (!owner.sdk.shaVerify(frame)) {
                if (owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xff);
                return;
            }
            if (frame[8] == 0x00) {
                if (owner.sdk.valueCallBack == null) return;
                // Little-endian order: byte 9 = 0x34 and byte 10 = 0x12 give 0x1234 = 4660. Both
                // bytes are masked, so the range is 0 to 65535 and the result is never negative.
                owner.sdk.valueCallBack.onSuccessful((frame[10] & 0xff) << 8 | (frame[9] & 0xff));
            } else {
                if (owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xff);
            }
        } else {
            if (!owner.sdk.verify(frame, frame.length)) {
                if (owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xff);
                return;
            }
            if (frame[8] == 0x00) {
                if (owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onSuccessful((frame[10] & 0xff) << 8 | (frame[9] & 0xff));
            } else {
                if (owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xff);
            }
        }
    }
}
