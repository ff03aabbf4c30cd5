/*
 * Extracts a fixed 12-byte identifier field from a reply frame, decodes it with
 * ByteCodec.decodeId, and passes the string to the SDK's value callback. The last character of the
 * version string picks shaVerify or verify. A false check, or a nonzero status byte 8, sends the
 * status to onError. Both paths copy the same bytes and differ only in the check.
 */
package com.quatavel.hsznserialport;

class StringResponseTask implements Runnable {
    final ReadThread owner;
    final byte[] frame;

    StringResponseTask(ReadThread owner, byte[] frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void run() {
        if(!owner.sdk.version.isEmpty() && owner.sdk.version.substring(owner.sdk.version.length()-1, owner.sdk.version.length()).equals(StringFogHelper.decrypt(new byte[]{(byte)0xE2}, new byte[]{(byte)0xA1,(byte)0xFE}))){
            if(!owner.sdk.shaVerify(frame))
            {
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
                return;
            }

            if(frame[8] == 0x00)
            {
                if(owner.sdk.valueCallBack == null) return;
                // Exactly 12 bytes are copied, frame indices 9 through 20. A successful frame must
                // therefore be at least 21 bytes long, or the copy throws
                // ArrayIndexOutOfBoundsException.
                byte[] by = new byte[12];
                by[0] = frame[9];
                by[1] = frame[10];
                by[2] = frame[11];
                by[3] = frame[12];
                by[4] = frame[13];
                by[5] = frame[14];
                by[6] = frame[15];
                by[7] = frame[16];
                by[8] = frame[17];
                by[9] = frame[18];
                by[10] = frame[19];
                by[11] = frame[20];

                // decodeId receives only the copied field, so anything after index 20, such as
                // trailing check bytes, never reaches the string.
                String str = ByteCodec.decodeId(by);
                str = str.replace("", "");
                owner.sdk.valueCallBack.onSuccessful(str);
            }
            else{
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
            }
        }else {
            // This branch runs when the version is empty or ends in another character, so an
            // identifier request made before any version is known is checked with verify.
            if(!owner.sdk.verify(frame, frame.length))
            {
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
                return;
            }

            if(frame[8] == 0x00)
            {
                if(owner.sdk.valueCallBack == null) return;
                // The same fixed field, indices 9 to 20, is copied here, so the minimum frame
                // length of 21 bytes holds on both paths.
                byte[] by = new byte[12];
                by[0] = frame[9];
                by[1] = frame[10];
                by[2] = frame[11];
                by[3] = frame[12];
                by[4] = frame[13];
                by[5] = frame[14];
                by[6] = frame[15];
                by[7] = frame[16];
                by[8] = frame[17];
                by[9] = frame[18];
                by[10] = frame[19];
                by[11] = frame[20];

                String str = ByteCodec.decodeId(by);
                str = str.replace("", "");
                owner.sdk.valueCallBack.onSuccessful(str);
            }
            else{
                if(owner.sdk.valueCallBack == null) return;
                owner.sdk.valueCallBack.onError(frame[8] & 0xFF);
            }
        }


    }


}
