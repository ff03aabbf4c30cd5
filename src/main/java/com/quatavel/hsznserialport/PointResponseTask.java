/*
 * Decodes a pair of 16-bit coordinates from a reply frame into an android.graphics.Point and
 * passes it to the SDK's value callback. The last character of the version string decides whether
 * shaVerify or verify checks the frame. A false check or a nonzero status byte 8 is reported
 * through onError instead. Only a zero status builds the Point.
 */
package com.quatavel.hsznserialport;

import android.graphics.Point;

class PointResponseTask implements Runnable {
    final ReadThread owner;
    final byte[] frame;

    PointResponseTask(ReadThread owner, byte[] frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void run() {
        if(!owner.sdk.version.isEmpty() && owner.sdk.version.substring(owner.sdk.version.length()-1, owner.sdk.version.length()).equals(StringFogHelper.decrypt(new byte[]{0x7D}, new byte[]{(byte)0x3E,0x48}))){
            if(!owner.sdk.shaVerify(frame))
            {
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
                return;
            }

            if(frame[8] == 0x00)
            {
                // The callback is checked before the Point is built, so nothing is allocated when
                // no listener is set.
                if(owner.sdk.valueCallBack == null) return;
                // X is little-endian in bytes 9–10 and Y in bytes 11–12; bytes 0x10,0x00,0x20,0x01
                // give x = 16 and y = 0x0120 = 288. Each coordinate is unsigned, 0 to 65535, and
                // the frame needs at least 13 bytes.
                Point point=new Point(((frame[10] & 0xFF)<<8) + (frame[9] & 0xFF),((frame[12] & 0xFF) << 8) + (frame[11] & 0xFF));
                owner.sdk.valueCallBack.onSuccessful(point);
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
                Point point=new Point(((frame[10] & 0xFF)<<8) + (frame[9] & 0xFF),((frame[12] & 0xFF) << 8) + (frame[11] & 0xFF));
                owner.sdk.valueCallBack.onSuccessful(point);
            }
            else{
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
            }
        }


    }


}
