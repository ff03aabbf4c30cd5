/*
 * Runs on its own thread, waits 1.5 seconds, and then sends the cut command selected by the first
 * entry of the SDK's cutIndex array.
 */
package com.quatavel.hsznserialport;

class CutDelayTask implements Runnable {
    final ProgressResponseTask owner;

    CutDelayTask(ProgressResponseTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1500);//延时后发送切刀指令
            owner.owner.sdk.sendCut(owner.owner.sdk.cutCommands.get(owner.owner.sdk.cutIndex[0]));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
