/*
 * Dispatches a progress reply by its status byte at index 8, with no integrity check on the frame.
 * Status zero reports byte 3 to the pending listener as progress. Status 0x05 starts a thread that
 * sends a cut command after a delay. Any other status goes to the listener's onError.
 */
package com.quatavel.hsznserialport;

class ProgressResponseTask implements Runnable {
    final ReadThread owner;
    final byte[] frame;

    ProgressResponseTask(ReadThread owner, byte[] frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void run() {
        if(frame[8] == 0x00)
        {
            if(owner.sdk.pendingListener != null) {
                owner.sdk.pendingListener.onProgress(frame[3] & 0xFF);
            }
            else if(owner.sdk.pendingListener != null){
                owner.sdk.pendingListener.onError(frame[8] & 0xFF);
            }

        }
        else if(frame[8] == 0x05)
        {
            // A separate thread keeps the 1.5 second wait in CutDelayTask from blocking the caller
            // of run.
            new Thread(new CutDelayTask(this)).start();
        }
        else if(owner.sdk.pendingListener != null)
        {
            owner.sdk.pendingListener.onError(frame[8] & 0xFF);
        }
    }
}
