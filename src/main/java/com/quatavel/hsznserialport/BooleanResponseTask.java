/*
 * Handles a reply frame whose result is a yes/no flag and reports it through the SDK's shared
 * value callback. run picks one of two integrity checks from the last character of the SDK's
 * stored version string. It then reads the status byte at index 8: zero sends byte 9 to
 * onSuccessful as a boolean, and any other status goes to onError. When the check returns false,
 * byte 8 is also reported through onError.
 */
package com.quatavel.hsznserialport;

class BooleanResponseTask implements Runnable {
    final ReadThread owner;
    final byte[] frame;

    BooleanResponseTask(ReadThread owner, byte[] frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void run() {
        if(!owner.sdk.version.isEmpty() && owner.sdk.version.substring(owner.sdk.version.length()-1, owner.sdk.version.length()).equals(StringFogHelper.decrypt(new byte[]{(byte)0xA5}, new byte[]{}))){
            if(!owner.sdk.shaVerify(frame))
            {
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
                return;
            }
            if(frame[8] == 0x00)
            {
                if(owner.sdk.valueCallBack == null) return;
                // Any nonzero byte 9 maps to true, for example 0x01 or 0xFF; only 0x00 gives
                // false.
                owner.sdk.valueCallBack.onSuccessful((frame[9] & 0xFF) != 0);
            }
            else{
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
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
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onSuccessful((frame[9] & 0xFF) != 0);
            }
            else{
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
            }
        }


    }


}
