/*
 * Handles a reply frame carrying one unsigned byte at index 7 and delivers it to the SDK's shared
 * value callback. The last character of the SDK's version string chooses between shaVerify and
 * verify over the whole frame. A false result, or a nonzero status byte at index 8, sends that
 * status to onError. Each branch returns quietly when no callback is set.
 */
package com.quatavel.hsznserialport;

class ByteAt7ResponseTask implements Runnable {
    final ReadThread owner;
    final byte[] frame;

    ByteAt7ResponseTask(ReadThread owner, byte[] frame) {
        this.owner = owner;
        this.frame = frame;
    }


    @Override
    public void run() {
        // The isEmpty test must stay first, because substring on an empty version string would
        // throw.
        if(!owner.sdk.version.isEmpty() && owner.sdk.version.substring(owner.sdk.version.length()-1, owner.sdk.version.length()).equals(StringFogHelper.decrypt(new byte[]{(byte)0xC5}, new byte[]{(byte)0x86,(byte)0xCB}))){
            if(!owner.sdk.shaVerify(frame))
            {
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
                return;
            }
            if(frame[8] == 0x00)
            {
                if(owner.sdk.valueCallBack == null) return;
                // The 0xFF mask keeps values above 127 positive, so byte 0xC8 is reported as 200
                // rather than -56.
                owner.sdk.valueCallBack.onSuccessful(frame[7] & 0xFF);
            }
            else{
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
            }
        }
        else{
            if(!owner.sdk.verify(frame, frame.length))
            {
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
                return;
            }
            if(frame[8] == 0x00)
            {
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onSuccessful(frame[7] & 0xFF);
            }
            else{
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
            }
        }


    }
}
