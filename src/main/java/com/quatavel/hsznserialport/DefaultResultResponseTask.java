/*
 * Handles a reply that carries only a status and reports it through the SDK's defaultCallBack
 * instead of the value callback. The version string's last character selects shaVerify or verify.
 * When that check returns false, or when status byte 8 is nonzero, the status goes to onError. A
 * zero status calls onSuccessful with no argument, and a missing callback is skipped without
 * error.
 */
package com.quatavel.hsznserialport;

class DefaultResultResponseTask implements Runnable {
    final ReadThread owner;
    final byte[] frame;

    DefaultResultResponseTask(ReadThread owner, byte[] frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void run() {
        if(!owner.sdk.version.isEmpty() && owner.sdk.version.substring(owner.sdk.version.length()-1, owner.sdk.version.length()).equals(StringFogHelper.decrypt(new byte[]{(byte)0xAB}, new byte[]{}))){
            if(!owner.sdk.shaVerify(frame))
            {
                if(owner.sdk.defaultCallBack == null) return;
                // Error codes are masked with 0xFF, so a status of 0x80 arrives as 128, not -128.
                owner.sdk.defaultCallBack.onError(frame[8] & 0xFF);
                return;
            }

            if(frame[8] == 0x00)
            {
                if(owner.sdk.defaultCallBack == null) return;
                owner.sdk.defaultCallBack.onSuccessful();
            }
            else{
                if(owner.sdk.defaultCallBack == null) return;
                owner.sdk.defaultCallBack.onError(frame[8] & 0xFF);
            }
        }else {
            // This branch runs whenever the version is empty or its last character does not match,
            // including before any version has been read.
            if(!owner.sdk.verify(frame, frame.length))
            {
                if(owner.sdk.defaultCallBack == null) return;
                owner.sdk.defaultCallBack.onError(frame[8] & 0xFF);
                return;
            }

            if(frame[8] == 0x00)
            {
                if(owner.sdk.defaultCallBack == null) return;
                owner.sdk.defaultCallBack.onSuccessful();
            }
            else{
                if(owner.sdk.defaultCallBack == null) return;
                owner.sdk.defaultCallBack.onError(frame[8] & 0xFF);
            }
        }


    }
}
