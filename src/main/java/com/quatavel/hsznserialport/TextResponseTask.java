/*
 * Decodes a variable-length text reply, stores it in the SDK's version field, and reports it to
 * the value callback. The version stored here is what the other reply tasks read to pick their
 * integrity check. Whether SerialPortSDK.key matches a decoded constant selects shaVerify or
 * verify. The two branches also strip a different number of trailing bytes.
 */
package com.quatavel.hsznserialport;

import android.util.Log;

class TextResponseTask implements Runnable {
    final ReadThread owner;
    final byte[] frame;

    TextResponseTask(ReadThread owner, byte[] frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void run() {
        if(SerialPortSDK.key.equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            if(!(owner.sdk.shaVerify(frame)))
            {
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
                // After an error in this branch the value callback is cleared. Later replies then
                // find no callback and return without reporting until a new one is set.
                owner.sdk.valueCallBack = null;
                return;
            }else {
                if (frame[8] == 0x00) {
                    // The text spans index 9 up to the last 5 bytes. For a 20-byte frame this
                    // copies indices 9 to 14, six bytes. A frame shorter than 14 bytes makes the
                    // array size negative and throws.
                    byte[] by = new byte[frame.length - 9 - 5];
                    for (int i = 9; i < frame.length - 5; i++) {
                        by[i - 9] = frame[i];
                    }

                    String str = ByteCodec.decodeText(by);
                    str = str.replace("", "");
                    // The version is stored before the callback check, so it updates even when no
                    // listener is set.
                    owner.sdk.version = str;
                    if (owner.sdk.valueCallBack == null) return;
                    owner.sdk.valueCallBack.onSuccessful(owner.sdk.version);
                } else {
                    if (owner.sdk.valueCallBack == null) return;
                    owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
                    owner.sdk.valueCallBack = null;
                }
            }
        }else {
            if(!owner.sdk.verify(frame, frame.length))
            {
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
                return;
            }

            if(frame[8] == 0x00)
            {
                // This branch leaves only 4 trailing bytes, so a 20-byte frame yields indices 9 to
                // 15, seven bytes. Here the frame must be at least 13 bytes long.
                byte[] by = new byte[frame.length - 9 -4];
                for (int i = 9; i < frame.length - 4; i++) {
                    by[i - 9] = frame[i];
                }

                String str = ByteCodec.decodeText(by);
                str = str.replace("", "");
                owner.sdk.version=str;
                // The decoded version is logged at error level before it is delivered, so it
                // appears in the log even when no callback is set.
                Log.e(SerialPortSDK.TAG, StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + owner.sdk.version);
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onSuccessful(owner.sdk.version);
            }
            else{
                if(owner.sdk.valueCallBack == null) return;
                // Unlike the other branch, the callback is kept after an error, so later replies
                // can still reach it.
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
            }
        }

    }


}
