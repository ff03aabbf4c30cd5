/*
 * Declares the cutter's command set, one method per command, grouped by how the answer comes back.
 * Queries hand an ISerialPortValueResultCallBack typed to the value reported. Settings and actions
 * hand an ISerialPortDefaultResultCallBack that only succeeds or fails. The three plot senders
 * take a CutListener that follows the packets. Each query that has a matching setter uses the same
 * kind of value, such as Point for gear and Boolean for limit and auto pager. Only machineVersion
 * and setXYPoint take no callback.
 */
package com.quatavel.hsznserialport;

import android.graphics.Point;

/**
 * The cutter commands that SerialPortSDK offers; replies come back through the given callbacks.
 */
public interface ISerialPortSDK {
    void checkMaterials(ISerialPortValueResultCallBack<Integer> callBack);
    void clearXYPoint(ISerialPortDefaultResultCallBack callBack);
    /**
     * Returns a String directly, with no callback or timeout, unlike queryMachineVersion, which
     * waits for the machine's reply.
     */
    String machineVersion();
    void outPager(boolean in, ISerialPortDefaultResultCallBack callBack);
    void queryAutoSpeedLevel(ISerialPortValueResultCallBack<Integer> callBack);
    void queryCutDistance(ISerialPortValueResultCallBack<Integer> callBack);
    void queryMachineAutoPager(ISerialPortValueResultCallBack<Boolean> callBack);
    void queryMachineAutoSpace(ISerialPortValueResultCallBack<Integer> callBack);
    void queryMachineCode(ISerialPortValueResultCallBack<String> callBack);
    void queryMachineGear(ISerialPortValueResultCallBack<Point> callBack);
    void queryMachineLimit(ISerialPortValueResultCallBack<Boolean> callBack);
    void queryMachinePressure(ISerialPortValueResultCallBack<Integer> callBack);
    void queryMachineSpeed(ISerialPortValueResultCallBack<Integer> callBack);
    void queryMachineStatus(ISerialPortValueResultCallBack<Integer> callBack);
    /**
     * ReaderTask calls this with a null callback as soon as the port is open, so an implementation
     * has to accept null here. ReadThread routes the answer by whether the version is still empty.
     */
    void queryMachineVersion(ISerialPortValueResultCallBack<String> callBack);
    void queryMachineWide(ISerialPortValueResultCallBack<Integer> callBack);
    void queryOutDistance(ISerialPortValueResultCallBack<Integer> callBack);
    void queryPressureCompensate(ISerialPortValueResultCallBack<Integer> callBack);
    void queryWorkMode(ISerialPortValueResultCallBack<Integer> callBack);
    void resetKnife(ISerialPortDefaultResultCallBack callBack);
    /**
     * Unlike sendDefault and sendNone, this sender takes an offset, scales, two side flags, an
     * angle and a pen flag. CutWLListener paces its packets exactly as DefaultCutListener does.
     */
    void sendCut(String pltStr, String macVersion, int X, int Y, int scaleX, int scaleY, boolean isLeftOrBottom, boolean isUpOrRight, int angle, boolean isOutPD, CutListener callBack);
    void sendDefault(String pltStr, String macVersion, CutListener callBack);
    /**
     * The out point and its pen state are given here as values rather than through a later
     * setXYPoint call.
     */
    void sendNone(String pltStr, String macVersion, int outX, int outY, boolean outIsPD, int angle, CutListener callBack);
    void setAutoSpeedLevel(int level, ISerialPortDefaultResultCallBack callBack);
    void setCutDistance(int distance, ISerialPortDefaultResultCallBack callBack);
    void setCutNumbers(int num, ISerialPortDefaultResultCallBack callBack);
    void setMachineAutoPager(boolean flag, ISerialPortDefaultResultCallBack callBack);
    void setMachineAutoSpace(int distance, ISerialPortDefaultResultCallBack callBack);
    void setMachineGear(Point point, ISerialPortDefaultResultCallBack callBack);
    void setMachineLimit(boolean flag, ISerialPortDefaultResultCallBack callBack);
    void setMachinePressure(int gears, ISerialPortDefaultResultCallBack callBack);
    void setMachineSpeed(int speed, ISerialPortDefaultResultCallBack callBack);
    void setMachineWide(int length, ISerialPortDefaultResultCallBack callBack);
    void setOutDistance(int distance, ISerialPortDefaultResultCallBack callBack);
    void setPressureCompensate(int gears, ISerialPortDefaultResultCallBack callBack);
    void setWorkMode(int mode, ISerialPortDefaultResultCallBack callBack);
    /**
     * The only setter without a callback, so the caller never learns whether the machine took the
     * point.
     */
    void setXYPoint(int x, int y);
    void testMachine(ISerialPortDefaultResultCallBack callBack);
    void testPressure(int gears, ISerialPortDefaultResultCallBack callBack);
}
