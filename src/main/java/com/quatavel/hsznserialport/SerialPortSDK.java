/*
 * Drives a device over a serial port: the singleton opens the port at 38400 baud when created,
 * starts reading tasks, and the query and setting methods turn their arguments into hex frames
 * that getCmd or setCmd writes while arming a timeout on timeoutHandler. Plot text is parsed into
 * CutterPoint groups, rotated, shifted, optionally scaled or mirrored, and written back as text.
 * getCutList then splits it into one header frame plus length-prefixed data frames, which sendCut
 * writes starting from cutIndex[0] under a pendingListener. Most frames have two encodings, chosen
 * by the last character of version: a two-byte calCRC checksum mixed with keyBytes, or a one-byte
 * additive sum masked to 0xff. init must run before any command so that key, keyBytes and timeout
 * are set.
 */
package com.quatavel.hsznserialport;

import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One instance is shared by the whole process through getInstance. The reply-handling state
 * (valueCallBack, defaultCallBack, cutCommands, cutIndex, pendingListener) is kept in plain
 * fields, so a new command replaces whatever the previous command of the same kind left there.
 */
public class SerialPortSDK implements ISerialPortSDK {

    /**
     * Set only by init. queryMachineVersion compares it directly to pick its command form, so it
     * must be non-null before that call.
     */
    static String key ;
    protected static final String TAG = SerialPortSDK.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to an
     * instance that is only partly built.
     */
    private static volatile SerialPortSDK instance;
    /**
     * Delay in milliseconds before commandTimeout fires after a getCmd write. init overwrites the
     * default of 2000, and setCmd ignores this value and always uses 2000.
     */
    private static int timeout = 2000;
    /**
     * The key encoded by init; calCRC appends these bytes after the frame bytes before hashing. It
     * stays null until init succeeds, so any keyed checksum before then fails inside calCRC.
     */
    private static byte[] keyBytes;
    private SerialPort serialPort = null;
    /**
     * Assigned in openSerialPort together with outputStream. getCmd, setCmd and sendCut all refuse
     * to write while either stream or serialPort is null.
     */
    InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ReadThread readThread = null;
    /**
     * Set to true once the port opens; nothing in this class sets it back to false.
     */
    boolean connected = false;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that first calls getInstance or init; that thread must have a Looper.
     */
    Handler timeoutHandler = new Handler();
    /**
     * One timeout task per command kind. Each send removes its own task before re-posting it, so
     * only the newest send of that kind has a pending timeout.
     */
    Runnable cutTimeout;
    Runnable commandTimeout;
    Runnable setTimeout;
    /**
     * Replaced on every getCmd or setCmd call, so only the most recent query or setting can
     * receive a reply or an error.
     */
    ISerialPortValueResultCallBack valueCallBack;
    ISerialPortDefaultResultCallBack defaultCallBack;
    String lastReply;
    /**
     * Frames of the current cut job in send order: the header first, then the data chunks. Every
     * public send method rebuilds this list.
     */
    List<String> cutCommands;
    /**
     * A one-element array holding the position in cutCommands. Each new job resets it to {0}.
     */
    int[] cutIndex;
    /**
     * The internal per-mode listener created by the public send methods; sendCut reports write
     * failures to it. cutListener holds the caller's own listener.
     */
    CutListener pendingListener;
    CutListener cutListener;
    /**
     * Empty until a value is stored. Its last character selects the keyed or additive checksum
     * encoding, and machineVersion returns it from index 4 on.
     */
    String version = "";
    /**
     * Counted in hex characters, so each data chunk carries 512 bytes; only the last chunk may be
     * shorter.
     */
    static private int chunkSize = 1024;
    Handler mainHandler = new Handler();


    /**
     * The timeout tasks are built before the port opens so they exist for the first command. The
     * constructor opens the port itself, so getInstance does I/O; if the open fails, serialPort
     * stays null and every command reports -1.
     */
    private SerialPortSDK() {
        cutTimeout = new SendTimeoutTask(this);
        commandTimeout = new CommandTimeoutTask(this);
        setTimeout = new SetTimeoutTask(this);

        openSerialPort();
}

    /**
     * Maps both arguments to 0..65535 with java_int_to_cpp_unsigned_short and sums them modulo
     * 65536. For example, add(65535, 2) gives 65537 % 65536 = 1, and add(-1, 2) also gives 1,
     * because -1 maps to 65535.
     */
    public static int add(int a, int b) {
        return (java_int_to_cpp_unsigned_short(a) + java_int_to_cpp_unsigned_short(b))% (int)(Math.pow(2, 16)) ;
    }

    /**
     * Keeps only the low 8 bits of each argument as 0..255 and sums them modulo 256. For example,
     * 200 + 100 gives 300 % 256 = 44.
     */
    public static short add(short a, short b) {
        return (short)((java_short_to_unsigned_char(a) + java_short_to_unsigned_char(b))% (int)(Math.pow(2, 8)) );
    }


    /**
     * Parses the plot text, rotates it about a center taken from the parsed coordinates, and
     * passes it twice through modifyCoordinates: first with mirroring, then without. The result is
     * written back in the same text form. The first move can be split into three steps when
     * isOutPD is set.
     */
    private String addCutWL(String cut, int outX, int outY, int scaleX, int scaleY, boolean turnX, boolean turnY, double angle, boolean isOutPD){
        // Splits the text into items. Empty items, items with fewer than two fields, and items
        // whose first field contains neither marker are all dropped.
        String[] items = cut.split(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        List<CutterPoint> points = new ArrayList<CutterPoint>();
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            if(item.isEmpty()){
                continue;
            }
            String[] vs = item.split(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
            if(vs.length < 2){
                continue;
            }
            CutterPoint point = null;
            // The first marker is tested first, so an item whose first field contains both markers
            // becomes a PU point.
            if(vs[0].contains(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
                point = new CutterPoint(CutterPoint.PU);
            } else if (vs[0].contains(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
                point = new CutterPoint(CutterPoint.PD);
            }
            if(point != null){
                loadPoint(point, vs);
                points.add(point);
            }
        }

        // Flattened copies of every coordinate, used only to find the center. If no item was
        // parsed, getCenter fails on index 0.
        List<Integer> xs = new ArrayList<>();
        List<Integer> ys = new ArrayList<>();
        for (CutterPoint point: points){
            xs.addAll(point.xList);
            ys.addAll(point.yList);
        }
        // The center comes from the coordinates as parsed, before the first modifyCoordinates call
        // moves them, so the rotation pivot is not re-derived after shifting.
        Point center = getCenter(xs, ys);
        // Normalizes to a zero minimum, centers in the scaleX*40 by scaleY*40 box, subtracts the
        // out offsets and applies the turnX/turnY mirroring.
        modifyCoordinates(outX, outY, scaleX, scaleY, turnX, turnY, points);

        // Rotates each point in place. The loop uses the size of xList and reads yList at the same
        // index, so a group with fewer y than x values fails here.
        for (CutterPoint cutterPoint: points) {
            for (int j = 0; j < cutterPoint.xList.size(); j++) {
                Point rotate = pointRotate(center, new Point(cutterPoint.xList.get(j), cutterPoint.yList.get(j)), angle);
                cutterPoint.xList.set(j, rotate.x);
                cutterPoint.yList.set(j, rotate.y);

            }
        }
        // Rotation can push coordinates below zero, so a second pass renormalizes them and
        // re-centers without mirroring.
        modifyCoordinates(outX, outY, scaleX, scaleY, points);
        // The output starts with a fixed leading string and ends with a fixed trailing string
        // appended at the return.
        StringBuffer buffer = new StringBuffer();
        buffer.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        for (int i = 0; i < points.size(); i++) {
            CutterPoint cutterPoint = points.get(i);

            // Picks the command prefix for the group from its type: one string for PU, another for
            // PD.
            String m = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
            if (cutterPoint.type == CutterPoint.PD) {
                m = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
            }
            for (int j = 0; j < cutterPoint.xList.size(); j++) {
                String res = "";
                // The first-move split only applies when the prefix equals the tested string;
                // every other prefix is written as plain coordinates.
                if (m.equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
                    if (!isOutPD) {
                        res = m + cutterPoint.xList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + cutterPoint.yList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                    } else {

                        // Only the very first coordinate of the first group can be split.
                        if (j == 0 && i == 0) {
                            int x = cutterPoint.xList.get(j);
                            int y = cutterPoint.yList.get(j);
                            // 第一个点过远时先分两段移动过去
                            if (x > 2e3 || y > 2e3) {
                                // Integer division splits the move into thirds. For x=6000, y=900
                                // it emits (2000,300), (4000,600), then (6000,900); for x=7001 the
                                // steps are 2333, 4666, 7001, so the last step always lands
                                // exactly on the target.
                                int x2 = x / 3;
                                int y2 = y / 3;
                                res = m + x2 + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + y2 + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                                res += m + x2 * 2 + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + y2 * 2 + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                                res += m + x +   StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + y + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                            } else {
                                res = m + cutterPoint.xList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + cutterPoint.yList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                            }
                        } else {

                            res = m + cutterPoint.xList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + cutterPoint.yList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                        }
                    }
                } else {
                    res = m + cutterPoint.xList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + cutterPoint.yList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                }
                buffer.append(res);
            }
        }

        return buffer.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{})).toString();
    }

    /**
     * Builds the checksum for keyed frames: takes the low 8 bits of each int, appends keyBytes,
     * hashes with ByteHasher.digest and folds the digest into two bytes. The same frame bytes and
     * key always give the same two bytes, and an empty array hashes the key alone.
     */
    private byte[] calCRC(int[] bytes) {
        // keyBytes must be non-null here, so init has to have succeeded before any keyed frame is
        // built.
        byte[] outArr = new byte[bytes.length + keyBytes.length];
        for (int i = 0; i < outArr.length; i++) {
            if(i < bytes.length){
                // The (byte) cast keeps only the low 8 bits, so 0x1ff becomes 0xff; callers pass
                // values already masked to one byte.
                outArr[i] = (byte) bytes[i];
            }else {
                outArr[i] = keyBytes[i - bytes.length];
            }

        }
        // The folding below reads indexes 0 to 31, so the digest must be at least 32 bytes long.
        byte[] digest = ByteHasher.digest(outArr);
        byte[] crc = new byte[2];

        // 摘要前16字节与后16字节分别累加
        for (int i = 0; i < 16; i++) {
            // Java byte addition wraps, so each sum is modulo 256; 100 + 100 stores -56 (0xc8).
            // crc[0] folds digest bytes 0 to 15 and crc[1] folds bytes 16 to 31.
            crc[0] += digest[i];
            crc[1] += digest[i+16];
        }
        return crc;
    }


    /**
     * Finds the bounding box of the points and returns half its width and half its height,
     * measured from 0 rather than from the minimum. For xs 10,50,30 and ys 0,20,40 the box is 40
     * by 40 and the result is (20,20), even though x spans 10..50.
     */
    private static Point getCenter(List<Integer> xList, List<Integer> yList) {
        Integer[] xList1 = xList.toArray(new Integer[xList.size()]);
        Integer[] yList1 = yList.toArray(new Integer[yList.size()]);
        // Index 0 is read without a size check, so empty lists throw here.
        int xMin = xList1[0];
        int xMax = xList1[0];
        int yMin = yList1[0];
        int yMax = yList1[0];
        // 相邻两点两两比较，得到较小值和较大值
        for (int i = 1, len = xList1.length; i < len; i++) {
            // Each neighbouring pair is first ordered so that t1<=t2 and t3<=t4; the running
            // minimum then takes the smaller value and the running maximum the larger one. This
            // covers every element.
            int t1 = xList1[i-1];
            int t3 = yList1[i-1];
            int t2;
            if (t1 <= xList1[i]) {
                t2 = xList1[i];
            } else {
                t2 = t1;
                t1 = xList1[i];
            }
            int t4;
            if (t3 <= yList1[i]) {
                t4 = yList1[i];
            } else {
                t4 = t3;
                t3 = yList1[i];
            }
            // The loop bound comes from the x array only, so the y array must be at least as long.
            xMin = Math.min(xMin, t1);
            xMax = StrictMath.max(xMax, t2);
            yMin = Math.min(yMin, t3);
            yMax = StrictMath.max(yMax, t4);
        }
        int height = StrictMath.abs((yMax) - (yMin));
        int width = StrictMath.abs(xMax - xMin);

        // Integer division rounds down, so a width of 41 gives 20.
        Point center = new Point(width/2, height/2);


        return center;
    }


    /**
     * Sends a query whose reply comes back through valueCallBack. If the port or either stream is
     * missing, the callback gets -1 and no timeout is armed; otherwise the hex is written and
     * commandTimeout is re-armed for timeout milliseconds.
     */
    private void getCmd(String cmd, ISerialPortValueResultCallBack callBack) {
        if(serialPort == null ||outputStream == null ||inputStream == null){
            if(callBack != null) {
                callBack.onError(-1);
            }
            return;
        }
        // Stored before writing, even when it is null, so a reply from the device is matched to
        // this call and not to an earlier one.
        valueCallBack = callBack;
        try {
            // The command must be a hex string that ByteCodec.hexToBytes can parse.
            byte[] buffer = ByteCodec.hexToBytes(cmd);
            outputStream.write(buffer,0, buffer.length);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write reports a string error instead of a code, and the finally block still
            // arms the timeout afterwards.
            if(valueCallBack != null){
                valueCallBack.onError(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
            }
        }finally {
            // Removing the task first keeps at most one pending commandTimeout, counted from this
            // latest send.
            timeoutHandler.removeCallbacks(commandTimeout);
            timeoutHandler.postDelayed(commandTimeout, timeout);
        }

    }
    /**
     * Builds the frames for a plot sent as it is, with no geometry change. The first element is a
     * header frame; the rest are the text bytes in chunkSize hex pieces, each with a sequence
     * index and a two-byte little-endian length.
     */
    private List<String> getCutList(String content, String pltStr) {
        List<String> list=new ArrayList<>();
        // When content contains the marker, pltStr is decrypted with ByteCodec.decrypt. If that
        // throws, the stack trace is printed and the original text is sent instead.
        if(content.contains(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            try {
                pltStr = ByteCodec.decrypt(pltStr, StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The text is turned into bytes for the data frames, and ByteCodec.intToBytes gives the
        // four values of the text length that go into the header.
        byte[] bytes = ByteCodec.toByteArray(ByteCodec.toIntList(pltStr, pltStr.length()));
        int[] ints = ByteCodec.intToBytes(pltStr.length());
        // Sixteen values parsed from a fixed string go into the header after the length values.
        ArrayList<Integer> intArr = ByteCodec.toIntList(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), 16);
        StringBuilder cbhCommandBuilder = new StringBuilder();
        // Header layout: a fixed prefix, the four length values, the sixteen fixed values, the
        // checksum, then a fixed suffix.
        cbhCommandBuilder.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[0]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[1]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[2]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[3]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(0)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(1)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(2)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(3)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(4)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(5)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(6)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(7)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(8)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(9)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(10)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(11)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(12)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(13)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(14)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(15)));
        String cmdCrc = "";
        // Same encoding switch as the commands: version must be non-empty, and its last character
        // must match the fixed string.
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){

            // The checksum covers the leading constants 0xcc, 0x01, 0x30, 0x14, 0x00 plus the
            // twenty header values, even though the constants are not built into the header here.
            int[] header = {0xcc, 0x01, 0x30, 0x14, 0x00,  ints[0], ints[1], ints[2], ints[3],
                    intArr.get(0), intArr.get(1), intArr.get(2), intArr.get(3),
                    intArr.get(4), intArr.get(5), intArr.get(6), intArr.get(7),
                    intArr.get(8), intArr.get(9), intArr.get(10), intArr.get(11),
                    intArr.get(12), intArr.get(13), intArr.get(14), intArr.get(15),
            };



            byte[] calBytes = calCRC(header);
            cmdCrc =ByteCodec.bytesToHex(calBytes);
        }else {
            // The additive form sums the same constants and values and keeps the low byte. The
            // constants alone add up to 0x111, so with every other value zero the result is 0x11.
            cmdCrc= String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (
                    ints[0]+0xcc +0x01+0x30+0x14+0x00+
                            ints[1] + ints[2] + ints[3]+intArr.get(0)+intArr.get(1)+
                            intArr.get(2)+intArr.get(3)+intArr.get(4)+intArr.get(5)+intArr.get(6)+
                            intArr.get(7)+intArr.get(8)+intArr.get(9)+intArr.get(10)+
                            intArr.get(11)+intArr.get(12)+intArr.get(13)+intArr.get(14)+intArr.get(15))& 0xff);
        }


        cbhCommandBuilder.append(cmdCrc);
        cbhCommandBuilder.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));

        // The header is always added, so cutCommands.get(0) exists even when the text is empty.
        list.add(cbhCommandBuilder.toString());
        // Hex of 512 bytes is 1024 characters, so a 1300-byte text gives chunks of 512, 512 and
        // 276 bytes.
        List<String> data = ByteCodec.splitByLength(ByteCodec.bytesToHex(bytes), chunkSize);
        for (int i = 0; i < data.size(); i++) {

            String dataStr = data.get(i);
            // Two hex characters per byte, so a 1024-character chunk has dataLength 512.
            int dataLength = dataStr.length() / 2;

            // Chunk i gets sequence number i+2 and wraps once it passes 255. i=253 keeps 255;
            // i=254 gives 254/253*2 + 254 - 255 + 1 = 2; i=300 gives 2 + 300 - 255 + 1 = 48.
            int number = i + 2;
            if (number > 255) {
                number = i / 253 * 2 + i - 255 + 1;
            }
            String index = null;
            // The last chunk always uses a fixed index string in place of its number. With a
            // single chunk, that chunk is also the last one and gets the fixed string.
            if (i == data.size()-1){
                index = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
            }else {
                index = String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), number);
            }
            // The length goes low byte first: 512 is written as 0x00 then 0x02, and 276 as 0x14
            // then 0x01.
            dataStr = String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), dataLength & 0xff)+
                    String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), dataLength >> 8 & 0xff) +
            dataStr;

            // A fixed prefix, the index and a fixed separator are added in front of the length and
            // the data.
            dataStr = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + index +
                    StringFogHelper.decrypt(new byte[]{}, new byte[]{})+
                    dataStr;
            list.add(dataStr);
        }

        return list;
    }
    /**
     * Same framing as the plain getCutList, but the decrypted text first goes through the
     * nine-argument addCutWL. The length in the header is therefore that of the transformed text,
     * not of the input.
     */
    private List<String> getCutList(String content, String pltStr, int outX, int outY, int scaleX, int scaleY, boolean turnX, boolean turnY, int angle, boolean isOutPD) {
        List<String> list=new ArrayList<>();
        if(content.contains(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            try {
                pltStr = ByteCodec.decrypt(pltStr, StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Decryption has to happen before this call, because addCutWL parses plain plot text; the
        // int angle is widened to double for the rotation.
        pltStr = addCutWL(pltStr, outX, outY, scaleX, scaleY, turnX, turnY, angle, isOutPD);

        byte[] bytes = ByteCodec.toByteArray(ByteCodec.toIntList(pltStr, pltStr.length()));
        int[] ints = ByteCodec.intToBytes(pltStr.length());
        ArrayList<Integer> intArr = ByteCodec.toIntList(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), 16);
        StringBuilder cbhCommandBuilder = new StringBuilder();
        cbhCommandBuilder.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[0]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[1]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[2]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[3]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(0)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(1)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(2)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(3)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(4)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(5)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(6)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(7)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(8)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(9)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(10)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(11)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(12)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(13)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(14)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(15)));
        String cmdCrc = "";
        // The header checksum follows the same two encodings, over the transformed text length.
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
             int[] header = {0xcc, 0x01, 0x30, 0x14, 0x00,  ints[0], ints[1], ints[2], ints[3],
                    intArr.get(0), intArr.get(1), intArr.get(2), intArr.get(3),
                    intArr.get(4), intArr.get(5), intArr.get(6), intArr.get(7),
                    intArr.get(8), intArr.get(9), intArr.get(10), intArr.get(11),
                    intArr.get(12), intArr.get(13), intArr.get(14), intArr.get(15),
            };



            byte[] calBytes = calCRC(header);
            cmdCrc =ByteCodec.bytesToHex(calBytes);
        }else {
            cmdCrc= String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (
                    ints[0]+0xcc +0x01+0x30+0x14+0x00+
                    ints[1] + ints[2] + ints[3]+intArr.get(0)+intArr.get(1)+
                    intArr.get(2)+intArr.get(3)+intArr.get(4)+intArr.get(5)+intArr.get(6)+
                    intArr.get(7)+intArr.get(8)+intArr.get(9)+intArr.get(10)+
                    intArr.get(11)+intArr.get(12)+intArr.get(13)+intArr.get(14)+intArr.get(15))& 0xff);
        }

        cbhCommandBuilder.append(cmdCrc);
        cbhCommandBuilder.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));

        list.add(cbhCommandBuilder.toString());

        // Chunking, numbering and length prefixes match the plain getCutList, so 513 bytes give a
        // 512-byte chunk and a final 1-byte chunk.
        List<String> data = ByteCodec.splitByLength(ByteCodec.bytesToHex(bytes), chunkSize);
        for (int i = 0; i < data.size(); i++) {

            String dataStr = data.get(i);
            int dataLength = dataStr.length() / 2;

            int number = i + 2;
            if (number > 255) {
                number = i / 253 * 2 + i - 255 + 1;
            }
            String index = null;
            if (i == data.size()-1){
                index = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
            }else {
                index = String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), number);
            }
            dataStr = String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), dataLength & 0xff)+
                    String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), dataLength >> 8 & 0xff) +
                    dataStr;

            dataStr = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + index +
                    StringFogHelper.decrypt(new byte[]{}, new byte[]{})+
                    dataStr;
            list.add(dataStr);
        }

        return list;
    }
    /**
     * Frames a plot that is rotated by angle and shifted by the out offsets, with no scaling or
     * mirroring. outIsPD controls whether a long first move is split into thirds.
     */
    private List<String> getCutList(String content, String pltStr, int outX, int outY, boolean outIsPD, int angle) {
        List<String> list=new ArrayList<>();
        if(content.contains(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            try {
                pltStr = ByteCodec.decrypt(pltStr, StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The five-argument addCutWL rotates first and then subtracts outX and outY after
        // normalizing.
        pltStr = addCutWL(pltStr,  outIsPD,outX, outY, angle);

        byte[] bytes = ByteCodec.toByteArray(ByteCodec.toIntList(pltStr, pltStr.length()));
        int[] ints = ByteCodec.intToBytes(pltStr.length());
        ArrayList<Integer> intArr = ByteCodec.toIntList(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), 16);
        StringBuilder cbhCommandBuilder = new StringBuilder();
        cbhCommandBuilder.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[0]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[1]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[2]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ints[3]));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(0)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(1)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(2)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(3)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(4)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(5)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(6)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(7)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(8)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(9)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(10)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(11)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(12)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(13)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(14)));
        cbhCommandBuilder.append(String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), intArr.get(15)));
        String cmdCrc = "";
        // The header and chunk layout below is the same as in the other getCutList methods.
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){

            int[] header = {0xcc, 0x01, 0x30, 0x14, 0x00,  ints[0], ints[1], ints[2], ints[3],
                    intArr.get(0), intArr.get(1), intArr.get(2), intArr.get(3),
                    intArr.get(4), intArr.get(5), intArr.get(6), intArr.get(7),
                    intArr.get(8), intArr.get(9), intArr.get(10), intArr.get(11),
                    intArr.get(12), intArr.get(13), intArr.get(14), intArr.get(15),
            };



            byte[] calBytes = calCRC(header);
            cmdCrc =ByteCodec.bytesToHex(calBytes);
        }else {
            cmdCrc= String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (
                    ints[0]+0xcc +0x01+0x30+0x14+0x00+
                            ints[1] + ints[2] + ints[3]+intArr.get(0)+intArr.get(1)+
                            intArr.get(2)+intArr.get(3)+intArr.get(4)+intArr.get(5)+intArr.get(6)+
                            intArr.get(7)+intArr.get(8)+intArr.get(9)+intArr.get(10)+
                            intArr.get(11)+intArr.get(12)+intArr.get(13)+intArr.get(14)+intArr.get(15))& 0xff);
        }
        cbhCommandBuilder.append(cmdCrc);
        cbhCommandBuilder.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));

        list.add(cbhCommandBuilder.toString());

        List<String> data = ByteCodec.splitByLength(ByteCodec.bytesToHex(bytes), chunkSize);
        for (int i = 0; i < data.size(); i++) {

            String dataStr = data.get(i);
            int dataLength = dataStr.length() / 2;

            int number = i + 2;
            if (number > 255) {
                number = i / 253 * 2 + i - 255 + 1;
            }
            String index = null;
            if (i == data.size()-1){
                index = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
            }else {
                index = String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), number);
            }
            dataStr = String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), dataLength & 0xff)+
                    String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), dataLength >> 8 & 0xff) +
                    dataStr;

            dataStr = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + index +
                    StringFogHelper.decrypt(new byte[]{}, new byte[]{})+
                    dataStr;
            list.add(dataStr);
        }

        return list;
    }

    /**
     * Double-checked lazy creation: the volatile read skips the lock once the instance exists. A
     * failed port open is not retried here; openSerialPort can be called again and only opens
     * while serialPort is null.
     */
    public static SerialPortSDK getInstance() {
        if (instance == null) {
            synchronized (SerialPortSDK.class) {
                if (instance == null) instance = new SerialPortSDK();
            }
        }
        return instance;
    }


    /**
     * Linear scan for the maximum; get(0) throws on an empty list, and each caller passes every
     * coordinate of the job.
     */
    private static int getMax(List<Integer> list) {
        int max = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            if (max < list.get(i)) {
                max = list.get(i);
            }
        }
        return max;
    }

    /**
     * Linear scan for the minimum, with the same failure on an empty list.
     */
    private static int getMin(List<Integer> list) {
        int min = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            if (min > list.get(i)) {
                min = list.get(i);
            }
        }
        return min;
    }

    /**
     * The ReadThread is created once and reused; a new ReaderTask thread is started on each call.
     * serialPort is never reset in this class, so openSerialPort reaches this at most once per
     * instance.
     */
    private void startReading() {
        if (readThread == null)
            readThread = new ReadThread(this);
        readThread.start();
        new Thread(new ReaderTask(this)).start();
    }

    /**
     * Must run before commands: it sets timeout and the key, encodes keyBytes for calCRC, and
     * creates the instance, which opens the port. A second call updates key and timeout but does
     * not reopen anything; a null key throws at getBytes.
     */
    public static void init(String key,int timeoutTime) {
        timeout = timeoutTime;
        SerialPortSDK.key = key;
        //跟密钥转为字节数组方便计算
        try {
            // If the charset is rejected, the exception is only printed, keyBytes keeps its
            // previous value (null on the first call), and keyed commands then fail in calCRC.
            SerialPortSDK.keyBytes = key.getBytes(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SerialPortSDK.getInstance();

    }

    /**
     * Keeps the low 16 bits as an unsigned value. 70000 becomes 70000 - 65536 = 4464, and -5
     * becomes 65531.
     */
    public static int java_int_to_cpp_unsigned_short(int java_int) {
        return (((short)java_int + (int)(Math.pow(2, 16))) % (int)(Math.pow(2, 16)));
    }

    /**
     * Keeps the low 8 bits as an unsigned value: 300 becomes 44 and -1 becomes 255.
     */
    public static short java_short_to_unsigned_char(short java_short) {
        //java是有符号的
        return (short)(((byte)java_short + (int)(Math.pow(2, 8)))% (int)(Math.pow(2, 8)));
    }

    /**
     * Fills the point from the fields after removing two fixed substrings from each one. Even
     * field indexes go to x and odd ones to y, so five fields give three x and two y values. A
     * field that does not parse throws NumberFormatException to the caller.
     */
    private static void loadPoint(CutterPoint point, String[] vs) {
        for (int i = 0; i < vs.length; i++) {
            if(i == 0){
                point.xList.add(Integer.valueOf(vs[i].replace(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), "").replace(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), "")));
            }else if (i == 1){
                point.yList.add(Integer.valueOf(vs[i].replace(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), "").replace(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), "")));
            }else {
                if(i %2 == 0){
                    point.xList.add(Integer.valueOf(vs[i].replace(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), "").replace(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), "")));
                }else {
                    point.yList.add(Integer.valueOf(vs[i].replace(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), "").replace(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), "")));
                }
            }
        }
    }

    /**
     * Moves the points so both minimums are 0, then centers them in a box of scaleX*40 by
     * scaleY*40, subtracts outX and outY, and mirrors an axis when asked. The changes are made in
     * place on the CutterPoint lists.
     */
    private void modifyCoordinates(int outX, int outY, int scaleX, int scaleY, boolean turnX, boolean turnY, List<CutterPoint> points) {
        // These flat lists are new copies, shifted alongside the points only so that the minimum
        // and maximum can be recomputed.
        List<Integer> xList = new ArrayList<>();
        List<Integer> yList = new ArrayList<>();
        for (CutterPoint point : points) {
            xList.addAll(point.xList);
            yList.addAll(point.yList);
        }

        int minX = SerialPortSDK.getMin(xList);
        int maxX = SerialPortSDK.getMax(xList);

        int minY = SerialPortSDK.getMin(yList);
        int maxY = SerialPortSDK.getMax(yList);

        // Either branch leaves minX at 0 and maxX equal to the width; when minX is already 0
        // nothing moves.
        if (minX < 0) {
            int a = -minX;
            for (int i = 0; i < xList.size(); i++) {
                xList.set(i, xList.get(i) + a);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.xList.size(); i++) {
                    point.xList.set(i, point.xList.get(i) + a);
                }
            }
            minX = SerialPortSDK.getMin(xList);
            maxX = SerialPortSDK.getMax(xList);
        }else if(minX > 0) {
            int a = minX;
            for (int i = 0; i < xList.size(); i++) {
                xList.set(i, xList.get(i) - a);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.xList.size(); i++) {
                    point.xList.set(i, point.xList.get(i) - a);
                }
            }
            minX = SerialPortSDK.getMin(xList);
            maxX = SerialPortSDK.getMax(xList);
        }
        if (minY < 0) {
            int b = -minY;
            for (int i = 0; i < yList.size(); i++) {
                yList.set(i, yList.get(i) + b);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.yList.size(); i++) {
                    point.yList.set(i, point.yList.get(i) + b);
                }
            }
            minY = SerialPortSDK.getMin(yList);
            maxY = SerialPortSDK.getMax(yList);
        }else if(minY > 0) {
            int b = minY;
            for (int i = 0; i < yList.size(); i++) {
                yList.set(i, yList.get(i) - b);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.yList.size(); i++) {
                    point.yList.set(i, point.yList.get(i) - b);
                }
            }
            minY = SerialPortSDK.getMin(yList);
            maxY = SerialPortSDK.getMax(yList);
        }
        int height = StrictMath.abs((maxY) - (minY));
        int width = StrictMath.abs(maxX - minX);
        // 图形居中后再减去偏移量
        int newy = (scaleX * 40 - height) / 2 - minY - outY;
        int newx = (scaleY * 40 - width) / 2 - minX - outX;

        for (CutterPoint point : points) {
            for (int i = 0; i < point.xList.size(); i++) {
                // Mirroring maps x to maxX - x before the offset, so with maxX 300 and newx 10 an
                // x of 0 becomes 310 and an x of 300 becomes 10.
                if(turnX){
                    point.xList.set(i, maxX - point.xList.get(i) + newx);
                }else {
                    point.xList.set(i, point.xList.get(i) + newx);
                }
            }
            for (int i = 0; i < point.yList.size(); i++) {
                // With turnY, a y of 0 becomes maxY + newy; with maxY 200 and newy 70 that is 270.
                if(turnY){
                    point.yList.set(i, maxY - point.yList.get(i) + newy);
                }else {
                    point.yList.set(i, point.yList.get(i) + newy);
                }
            }
        }
    }

    /**
     * Normalizes both axes to a zero minimum, then subtracts outX and outY. An x range of 0..300
     * with outX 50 ends up as -50..250.
     */
    private void modifyCoordinates(int outX, int outY, List<CutterPoint> points) {
        List<Integer> xList = new ArrayList<>();
        List<Integer> yList = new ArrayList<>();
        for (CutterPoint point : points) {
            xList.addAll(point.xList);
            yList.addAll(point.yList);
        }

        int minX = SerialPortSDK.getMin(xList);
        int maxX = SerialPortSDK.getMax(xList);

        int minY = SerialPortSDK.getMin(yList);
        int maxY = SerialPortSDK.getMax(yList);

        if (minX < 0) {
            int a = -minX;
            for (int i = 0; i < xList.size(); i++) {
                xList.set(i, xList.get(i) + a);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.xList.size(); i++) {
                    point.xList.set(i, point.xList.get(i) + a);
                }
            }
            minX = SerialPortSDK.getMin(xList);
            maxX = SerialPortSDK.getMax(xList);
        }else if(minX > 0) {
            int a = minX;
            for (int i = 0; i < xList.size(); i++) {
                xList.set(i, xList.get(i) - a);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.xList.size(); i++) {
                    point.xList.set(i, point.xList.get(i) - a);
                }
            }
            minX = SerialPortSDK.getMin(xList);
            maxX = SerialPortSDK.getMax(xList);
        }
        if (minY < 0) {
            int b = -minY;
            for (int i = 0; i < yList.size(); i++) {
                yList.set(i, yList.get(i) + b);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.yList.size(); i++) {
                    point.yList.set(i, point.yList.get(i) + b);
                }
            }
            minY = SerialPortSDK.getMin(yList);
            maxY = SerialPortSDK.getMax(yList);
        }else if(minY > 0) {
            int b = minY;
            for (int i = 0; i < yList.size(); i++) {
                yList.set(i, yList.get(i) - b);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.yList.size(); i++) {
                    point.yList.set(i, point.yList.get(i) - b);
                }
            }
            minY = SerialPortSDK.getMin(yList);
            maxY = SerialPortSDK.getMax(yList);
        }

        int newyOut = 0 - outY;
        int newxOut = 0 - outX;

        // minY and minX are 0 after normalization, so these reduce to -outY and -outX.
        int newy = -minY + newyOut;
        int newx = -minX + newxOut;

        for (CutterPoint point : points) {
            for (int i = 0; i < point.xList.size(); i++) {
                point.xList.set(i, point.xList.get(i) + newx);
            }
            for (int i = 0; i < point.yList.size(); i++) {
                point.yList.set(i, point.yList.get(i) + newy);
            }
        }
    }


    /**
     * Same centering as the seven-argument version, but with no mirroring. Used as the second pass
     * after rotation, so it re-centers whatever the rotation moved.
     */
    private void modifyCoordinates(int outX, int outY, int scaleX, int scaleY, List<CutterPoint> points) {
        List<Integer> xList = new ArrayList<>();
        List<Integer> yList = new ArrayList<>();
        for (CutterPoint point : points) {
            xList.addAll(point.xList);
            yList.addAll(point.yList);
        }

        int minX = SerialPortSDK.getMin(xList);
        int maxX = SerialPortSDK.getMax(xList);

        int minY = SerialPortSDK.getMin(yList);
        int maxY = SerialPortSDK.getMax(yList);

        if (minX < 0) {
            int a = -minX;
            for (int i = 0; i < xList.size(); i++) {
                xList.set(i, xList.get(i) + a);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.xList.size(); i++) {
                    point.xList.set(i, point.xList.get(i) + a);
                }
            }
            minX = SerialPortSDK.getMin(xList);
            maxX = SerialPortSDK.getMax(xList);
        }else if(minX > 0) {
            int a = minX;
            for (int i = 0; i < xList.size(); i++) {
                xList.set(i, xList.get(i) - a);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.xList.size(); i++) {
                    point.xList.set(i, point.xList.get(i) - a);
                }
            }
            minX = SerialPortSDK.getMin(xList);
            maxX = SerialPortSDK.getMax(xList);
        }
        if (minY < 0) {
            int b = -minY;
            for (int i = 0; i < yList.size(); i++) {
                yList.set(i, yList.get(i) + b);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.yList.size(); i++) {
                    point.yList.set(i, point.yList.get(i) + b);
                }
            }
            minY = SerialPortSDK.getMin(yList);
            maxY = SerialPortSDK.getMax(yList);
        }else if(minY > 0) {
            int b = minY;
            for (int i = 0; i < yList.size(); i++) {
                yList.set(i, yList.get(i) - b);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.yList.size(); i++) {
                    point.yList.set(i, point.yList.get(i) - b);
                }
            }
            minY = SerialPortSDK.getMin(yList);
            maxY = SerialPortSDK.getMax(yList);
        }
        int height = StrictMath.abs((maxY) - (minY));
        int width = StrictMath.abs(maxX - minX);
        int newy = (scaleX * 40 - height) / 2 - minY - outY;
        int newx = (scaleY * 40 - width) / 2 - minX - outX;

        for (CutterPoint point : points) {
            for (int i = 0; i < point.xList.size(); i++) {
                point.xList.set(i, point.xList.get(i) + newx);
            }
            for (int i = 0; i < point.yList.size(); i++) {
                point.yList.set(i, point.yList.get(i) + newy);
            }
        }
    }

    /**
     * Static helper that needs no port and no init: parses the plot, rotates it about getCenter,
     * shifts it with reloadPoint so both minimums are 0, and writes it back with the same prefixes
     * and end strings as addCutWL, without splitting any move.
     */
    public static String pltMake(String plt, int angle) {
        String[] items = plt.split(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        List<CutterPoint> points = new ArrayList<CutterPoint>();
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            if(item.isEmpty()){
                continue;
            }
            String[] vs = item.split(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
            if(vs.length < 2){
                continue;
            }
            CutterPoint point = null;
            if(vs[0].contains(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
                point = new CutterPoint(CutterPoint.PU);
            } else if (vs[0].contains(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
                point = new CutterPoint(CutterPoint.PD);
            }
            if(point != null){
                loadPoint(point, vs);
                points.add(point);
            }
        }

        List<Integer> xs = new ArrayList<>();
        List<Integer> ys = new ArrayList<>();
        for (CutterPoint point: points){
            xs.addAll(point.xList);
            ys.addAll(point.yList);
        }
        // The pivot comes from the unrotated coordinates; after the rotation reloadPoint moves the
        // result back to start at 0.
        Point center = getCenter(xs, ys);

        for (CutterPoint cutterPoint: points) {
            for (int j = 0; j < cutterPoint.xList.size(); j++) {
                Point rotate = pointRotate(center, new Point(cutterPoint.xList.get(j), cutterPoint.yList.get(j)), angle);
                cutterPoint.xList.set(j, rotate.x);
                cutterPoint.yList.set(j, rotate.y);

            }
        }
        reloadPoint(points);
        StringBuffer buffer = new StringBuffer();
        buffer.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        for (int i = 0; i < points.size(); i++) {
            CutterPoint cutterPoint = points.get(i);

            String m = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
            if (cutterPoint.type == CutterPoint.PD) {
                m = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
            }
            for (int j = 0; j < cutterPoint.xList.size(); j++) {
                // String.valueOf of an Integer gives its decimal digits, so a point at (120, -4)
                // would be written as 120 and -4, though reloadPoint has already made both values
                // non-negative.
                String res = m + String.valueOf(cutterPoint.xList.get(j)) + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.valueOf(cutterPoint.yList.get(j)) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                buffer.append(res);
            }
        }

        return buffer.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{})).toString();
    }

    /**
     * Turns degrees into radians and rotates the offset from center by the standard 2D rotation
     * with the sign of sin swapped. Center (0,0), point (10,0) and 90 degrees give (0,-10).
     */
    private static Point pointRotate(Point center, Point point, double angle) {
        Point rotated = new Point();
        double v = angle * Math.PI / 180;
        double x = (point.x - center.x) * Math.cos(v) + (point.y - center.y) * Math.sin(v) + center.x;
        double y = -(point.x - center.x) * Math.sin(v) + (point.y - center.y) * Math.cos(v) + center.y;
        // (int) truncates toward zero, so 9.9999 becomes 9 and -2.7 becomes -2; a tiny floating
        // error just under a whole number loses one unit.
        rotated.x = (int)x;
        rotated.y = (int)y;
        return rotated;
    }

    /**
     * Moves every point so that the smallest x and smallest y are both 0, leaving the shape's size
     * unchanged. Empty input throws in getMin.
     */
    private static void reloadPoint(List<CutterPoint> points) {
        List<Integer> xList = new ArrayList<>();
        List<Integer> yList = new ArrayList<>();
        for (CutterPoint point : points) {
            xList.addAll(point.xList);
            yList.addAll(point.yList);
        }

        int minX = SerialPortSDK.getMin(xList);
        int maxX = SerialPortSDK.getMax(xList);

        int minY = SerialPortSDK.getMin(yList);
        int maxY = SerialPortSDK.getMax(yList);

        if (minX < 0) {
            int a = -minX;
            for (int i = 0; i < xList.size(); i++) {
                xList.set(i, xList.get(i) + a);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.xList.size(); i++) {
                    point.xList.set(i, point.xList.get(i) + a);
                }
            }
            minX = SerialPortSDK.getMin(xList);
            maxX = SerialPortSDK.getMax(xList);
        }else if(minX > 0) {
            int a = minX;
            for (int i = 0; i < xList.size(); i++) {
                xList.set(i, xList.get(i) - a);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.xList.size(); i++) {
                    point.xList.set(i, point.xList.get(i) - a);
                }
            }
            minX = SerialPortSDK.getMin(xList);
            maxX = SerialPortSDK.getMax(xList);
        }
        if (minY < 0) {
            int b = -minY;
            for (int i = 0; i < yList.size(); i++) {
                yList.set(i, yList.get(i) + b);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.yList.size(); i++) {
                    point.yList.set(i, point.yList.get(i) + b);
                }
            }
            minY = SerialPortSDK.getMin(yList);
            maxY = SerialPortSDK.getMax(yList);
        }else if(minY > 0) {
            int b = minY;
            for (int i = 0; i < yList.size(); i++) {
                yList.set(i, yList.get(i) - b);
            }
            for (CutterPoint point : points) {
                for (int i = 0; i < point.yList.size(); i++) {
                    point.yList.set(i, point.yList.get(i) - b);
                }
            }
            minY = SerialPortSDK.getMin(yList);
            maxY = SerialPortSDK.getMax(yList);
        }

    }
    /**
     * Writes one cut frame and re-arms cutTimeout for 10000 ms, five times the default query
     * timeout. It is package-private and final, so other classes in the package that hold this
     * instance can call it.
     */
    final void sendCut(String cmd) {
        if(serialPort == null ||outputStream == null ||inputStream == null){
            // With no port, pendingListener receives -1, no timeout is armed, and cutIndex stays
            // where it was.
            if(pendingListener != null) {
                pendingListener.onError(-1);
            }
            return;
        }
        try {
            byte[] buffer = ByteCodec.hexToBytes(cmd);
            outputStream.write(buffer,0, buffer.length);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // pendingListener is used without a null check on this path and is cleared afterwards,
            // so later errors in the same job are not reported to it.
            pendingListener.onError(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
            pendingListener = null;
        }finally {
            // The finally block runs after a failed write as well, so the 10-second timeout is
            // armed even after onError.
            timeoutHandler.removeCallbacks(cutTimeout);
            timeoutHandler.postDelayed(cutTimeout, 10000);
        }

    }
    /**
     * Same flow as getCmd for setting commands, but it stores defaultCallBack and always uses a
     * fixed 2000 ms timeout. A null callback, as from setXYPoint, means neither errors nor replies
     * are reported.
     */
    private void setCmd(String cmd, ISerialPortDefaultResultCallBack callBack) {
        if(serialPort == null ||outputStream == null ||inputStream == null){
            if(callBack != null) {
                callBack.onError(-1);
            }
            return;
        }
        defaultCallBack = callBack;
        try {
            byte[] buffer = ByteCodec.hexToBytes(cmd);
            outputStream.write(buffer,0, buffer.length);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            if(defaultCallBack != null){
                defaultCallBack.onError(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
            }
        }finally {
            timeoutHandler.removeCallbacks(setTimeout);
            timeoutHandler.postDelayed(setTimeout, 2000);
        }

    }
    /**
     * Checks a keyed reply: calCRC runs over every byte except the first two and the last four,
     * and its result must equal the bytes at length-4 and length-3. For a 12-byte reply that
     * covers indexes 2..7, with the checksum at 8 and 9. Replies shorter than 6 bytes throw.
     */
    final boolean shaVerify(byte[] buffer) {
        int[] bytes = new int[buffer.length-6];
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are sign-extended into int here and cut back to 8 bits inside calCRC, so no
            // value changes.
            bytes[i]=buffer[i+2];
        }
        byte[] calCrcByte = calCRC(bytes);
        if(calCrcByte[0] == buffer[buffer.length - 4] && calCrcByte[1] == buffer[buffer.length - 3]){
            return true;
        }
        return false;
    }
    /**
     * Checks an additive reply: wraps the sum of the bytes at indexes 2 through size-4 into one
     * byte and compares it with buffer[size-3]. For size 8 it sums indexes 2..4; 0x7f + 0x02 +
     * 0x00 wraps to 0x81, and that must be found at index 5.
     */
    final boolean verify(byte[] buffer, int size) {
        // 按字节累加，溢出后回绕
        byte crc = 0;
        for (int i = 0; i < size; i++) {
            if(i > 1 && i <size -3){
                crc+=buffer[i];
            }
        }
        if (crc == buffer[size-3]) {
            return true;
        }
        return false;
    }

    /**
     * Rotates the parsed plot about getCenter, then normalizes it to zero minimums and subtracts
     * outX and outY; there is no scaling or mirroring. When outIsPD is true and the first
     * coordinate exceeds 2000, the first move is split into thirds as in the private addCutWL.
     */
    public String addCutWL(String cut, boolean outIsPD, int outX, int outY, int angle){
        String[] items = cut.split(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        List<CutterPoint> points = new ArrayList<CutterPoint>();
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            if(item.isEmpty()){
                continue;
            }
            String[] vs = item.split(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
            if(vs.length < 2){
                continue;
            }
            CutterPoint point = null;
            if(vs[0].contains(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
                point = new CutterPoint(CutterPoint.PU);
            } else if (vs[0].contains(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
                point = new CutterPoint(CutterPoint.PD);
            }
            if(point != null){
                loadPoint(point, vs);
                points.add(point);
            }
        }

        List<Integer> xs = new ArrayList<>();
        List<Integer> ys = new ArrayList<>();
        for (CutterPoint point: points){
            xs.addAll(point.xList);
            ys.addAll(point.yList);
        }
        Point center = getCenter(xs, ys);

        for (CutterPoint cutterPoint: points) {
            for (int j = 0; j < cutterPoint.xList.size(); j++) {
                Point rotate = pointRotate(center, new Point(cutterPoint.xList.get(j), cutterPoint.yList.get(j)), angle);
                cutterPoint.xList.set(j, rotate.x);
                cutterPoint.yList.set(j, rotate.y);

            }
        }
        // The shift runs after the rotation, so negative coordinates from the rotation are cleared
        // before the offsets are applied.
        modifyCoordinates(outX, outY, points);

        StringBuffer buffer = new StringBuffer();
        buffer.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        for (int i = 0; i < points.size(); i++) {
            CutterPoint cutterPoint = points.get(i);

            String m = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
            if (cutterPoint.type == CutterPoint.PD) {
                m = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
            }
            for (int j = 0; j < cutterPoint.xList.size(); j++) {
                String res = "";
                if (m.equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
                    if(!outIsPD){
                        res = m + cutterPoint.xList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + cutterPoint.yList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                    }else {

                        if (j == 0 && i == 0) {
                            int x = cutterPoint.xList.get(j);
                            int y = cutterPoint.yList.get(j);
                            // Same split as the private variant: x=3000, y=600 gives (1000,200),
                            // (2000,400), (3000,600).
                            if (x > 2e3 || y > 2e3) {
                                int x2 = x / 3;
                                int y2 = y / 3;
                                res = m + x2 + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + y2 + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                                res += m + x2 * 2 + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + y2 * 2 + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                                res += m + x +   StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + y + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                            } else {
                                res = m + cutterPoint.xList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + cutterPoint.yList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                            }
                        } else {

                            res = m + cutterPoint.xList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + cutterPoint.yList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                        }
                    }
                }else {
                    res = m + cutterPoint.xList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + cutterPoint.yList.get(j) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
                }
                buffer.append(res);
            }
        }

        return buffer.append(StringFogHelper.decrypt(new byte[]{}, new byte[]{})).toString();
    }
    @Override
    public void checkMaterials(ISerialPortValueResultCallBack<Integer> callBack) {
        // The default frame is a fixed string; the keyed form replaces it when version selects the
        // keyed encoding.
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        // This check is repeated in most commands: version must be non-empty and its last
        // character must match the fixed string. An empty version always selects the first form.
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            // calCRC of an empty array hashes keyBytes alone, so every command that passes an
            // empty array gets the same two checksum bytes for a given key.
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    /**
     * The additive form embeds 0xe1 as its checksum byte directly; the keyed form uses calCRC.
     */
    @Override
    public void clearXYPoint(ISerialPortDefaultResultCallBack callBack) {
        String cmd;
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }else {
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), 0xe1) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * matches() must match the whole string, and the pattern is compiled again on every call.
     */
    public boolean isContainsLetter(String numStr){
        Pattern p = Pattern.compile(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        return p.matcher(numStr).matches();
    }

    /**
     * Returns the result of a full match against a fixed pattern, compiled again on each call.
     */
    public boolean isNumeric(String str) {

        Pattern pattern = Pattern.compile(StringFogHelper.decrypt(new byte[]{}, new byte[]{}));
        if (!pattern.matcher(str).matches()) {
            return false;
        }
        return true;
    }

    /**
     * Returns version from index 4 on, or an empty string while version is empty. A version of 1
     * to 3 characters throws StringIndexOutOfBoundsException; a 10-character version returns its
     * last 6 characters.
     */
    @Override
    public String machineVersion() {
        String serialNumber = "";
        if(version.length() > 0) {
            serialNumber = version.substring(4);
        }

        return serialNumber;
    }

    /**
     * Chooses the device path by whether SerialPortFinder lists a fixed path: if it does, one path
     * is used, otherwise the other. Returns true only when this call opens the port and starts
     * reading; it returns false if a port is already open or the open throws IOException.
     */
    public boolean openSerialPort() {
        StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        String[] allDevicesPath = new SerialPortFinder().getAllDevicesPath();
        boolean notFound = true;
        for (int i = 0; i < allDevicesPath.length; i++) {
            String s = allDevicesPath[i];
            // Logs every device path found, at error level.
            Log.e(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), StringFogHelper.decrypt(new byte[]{}, new byte[]{}) +s);
            if(s.equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
                notFound = false;
                break;
            }
        }
        String path;
        if(notFound){
            path = StringFogHelper.decrypt(new byte[]{-48, -74, -102, -92, -48, -90, -117, -85, -84, -29}, new byte[]{});
        }else {
            path = StringFogHelper.decrypt(new byte[]{54, 14, 124, 28, 54, 30, 109, 19, 74, 89}, new byte[]{});
        }

        // Only opens when no port is held, so repeated calls never open a second SerialPort or
        // start more readers.
        if(serialPort == null){
            try {
                // 38400 baud with flags 0; the streams are fetched right after so that commands
                // can write at once.
                serialPort = new SerialPort(new File(path), 38400, 0);
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();
                connected = true;

                startReading();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * in sends the value 1 and out sends 2. The additive checksum is 0xe0 plus that value (0xe1 or
     * 0xe2); the keyed checksum covers 0xbb, 0x00, 0x24, 0x01, 0x00 and the value.
     */
    @Override
    public void outPager(boolean in, ISerialPortDefaultResultCallBack callBack) {
        String cmd;
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (in ? 1 : 2)) + ByteCodec.bytesToHex(calCRC(new int[]{0xbb, 0x00,0x24, 0x01, 0x00, (in ? 1 : 2)})) +
                    StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }else {
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (in ? 1 : 2)) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xe0 + (in ? 1 : 2)) & 0xff) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * Sends a fixed query frame or its keyed form; the reply is delivered through valueCallBack.
     */
    @Override
    public void queryAutoSpeedLevel(ISerialPortValueResultCallBack<Integer> callBack) {
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    /**
     * Fixed query frame or its keyed form, sent through getCmd like the other queries.
     */
    @Override
    public void queryCutDistance(ISerialPortValueResultCallBack<Integer> callBack) {
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    /**
     * The additive frame has 0xcc as its checksum byte; the keyed form replaces the whole frame.
     */
    @Override
    public void queryMachineAutoPager(ISerialPortValueResultCallBack<Boolean> callBack) {
        String nCmd= StringFogHelper.decrypt(new byte[]{}, new byte[]{}) +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), 0xcc) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            nCmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(nCmd, callBack);
    }

    /**
     * The additive frame uses 0xde as its checksum byte.
     */
    @Override
    public void queryMachineAutoSpace(ISerialPortValueResultCallBack<Integer> callBack) {
        String cmd;
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }else {
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), 0xde) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    /**
     * The reply is typed as a String, but it is sent through getCmd like the numeric queries.
     */
    @Override
    public void queryMachineCode(ISerialPortValueResultCallBack<String> callBack) {
        String nCmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            nCmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(nCmd, callBack);
    }

    /**
     * The reply is typed as a Point, which matches the two values that setMachineGear writes.
     */
    @Override
    public void queryMachineGear(ISerialPortValueResultCallBack<Point> callBack) {
        String nCmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            nCmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(nCmd, callBack);
    }

    @Override
    public void queryMachineLimit(ISerialPortValueResultCallBack<Boolean> callBack) {
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    @Override
    public void queryMachinePressure(ISerialPortValueResultCallBack<Integer> callBack) {
        String nCmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            nCmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(nCmd, callBack);
    }

    @Override
    public void queryMachineSpeed(ISerialPortValueResultCallBack<Integer> callBack) {
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    @Override
    public void queryMachineStatus(ISerialPortValueResultCallBack<Integer> callBack) {
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    /**
     * Unlike the other commands, the form is chosen by comparing the static key, not version, so
     * the choice does not depend on version having been set. A null key throws here.
     */
    @Override
    public void queryMachineVersion(ISerialPortValueResultCallBack<String> callBack) {
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(key.equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    /**
     * Fixed frame or its keyed form; the reply reaches valueCallBack only while no other query has
     * replaced it.
     */
    @Override
    public void queryMachineWide(ISerialPortValueResultCallBack<Integer> callBack) {
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }

        getCmd(cmd, callBack);
    }

    /**
     * Fixed query frame, or the keyed frame with the shared empty-input checksum.
     */
    @Override
    public void queryOutDistance(ISerialPortValueResultCallBack<Integer> callBack) {
        String destCmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            destCmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(destCmd, callBack);
    }

    /**
     * The additive frame uses 0xe0 as its checksum byte.
     */
    @Override
    public void queryPressureCompensate(ISerialPortValueResultCallBack<Integer> callBack) {
        String cmd;
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }else {
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), 0xe0) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    /**
     * Fixed query frame, or the keyed variant when version selects it.
     */
    @Override
    public void queryWorkMode(ISerialPortValueResultCallBack<Integer> callBack) {

        String cmd =StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        getCmd(cmd, callBack);
    }

    /**
     * A setting command with no arguments: fixed frame or keyed form, sent through setCmd with a
     * 2000 ms timeout.
     */
    @Override
    public void resetKnife(ISerialPortDefaultResultCallBack callBack) {
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{})) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * Starts a job with scaling, mirroring, rotation and offsets. isLeftOrBottom becomes turnX and
     * isUpOrRight becomes turnY. Calling it during a running job replaces that job's frames, index
     * and listeners.
     */
    @Override
    public void sendCut(String pltStr, String macVersion, int X, int Y, int scaleX, int scaleY, boolean isLeftOrBottom, boolean isUpOrRight, int angle, boolean isOutPD, CutListener callBack) {
        cutListener=callBack;
        cutCommands = getCutList(macVersion,pltStr, X, Y, scaleX, scaleY, isLeftOrBottom, isUpOrRight, angle, isOutPD);
        cutIndex = new int[]{0};
        pendingListener = new CutWLListener(this);
        // get(0) is always the header frame, because getCutList adds it first; the later frames
        // are not sent from here.
        sendCut(cutCommands.get(cutIndex[0]));
    }

    /**
     * Starts a job that sends the plot text without changing its geometry; DefaultCutListener
     * tracks this job.
     */
    @Override
    public void sendDefault(String pltStr, String macVersion, CutListener callBack) {
        cutListener=callBack;
        cutCommands = getCutList(macVersion,pltStr);
        cutIndex = new int[]{0};
        pendingListener = new DefaultCutListener(this);
        sendCut(cutCommands.get(cutIndex[0]));
    }

    /**
     * Starts a job with rotation and offsets only; NoneCutListener tracks it.
     */
    @Override
    public void sendNone(String pltStr, String macVersion, int outX, int outY, boolean outIsPD, int angle, CutListener callBack) {
        cutListener=callBack;
        cutCommands = getCutList(macVersion,pltStr, outX, outY, outIsPD, angle);
        cutIndex = new int[]{0};
        pendingListener = new NoneCutListener(this);
        sendCut(cutCommands.get(cutIndex[0]));
    }

    /**
     * The level is written low byte first. The additive frame is always built and then replaced
     * when the keyed form applies. Level 300 (0x012c) gives 0x2c, 0x01 and checksum (0xf5 + 0x2c +
     * 0x01) & 0xff = 0x22.
     */
    @Override
    public void setAutoSpeedLevel(int level, ISerialPortDefaultResultCallBack callBack) {
        String cmd=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), level & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), level >> 8 &0xff)
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xf5 + (level & 0xff)+(level >> 8 &0xff)) &0xff) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), level & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), level >> 8 &0xff)
                    + ByteCodec.bytesToHex(calCRC(new int[]{0xbb, 0x00,0x38, 0x02, 0x00,(level & 0xff), (level >> 8 &0xff)})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }

        setCmd(cmd, callBack);
    }

    /**
     * Distance 1000 (0x03e8) gives bytes 0xe8, 0x03 and the additive checksum (0xf9 + 0xe8 + 0x03)
     * & 0xff = 0xe4. The keyed form covers 0xbb, 0x00, 0x3c, 0x02, 0x00 and the two bytes. The
     * command is logged before sending.
     */
    @Override
    public void setCutDistance(int distance, ISerialPortDefaultResultCallBack callBack) {
        String cutDis=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance >> 8 &0xff)
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xf9 + (distance & 0xff)+(distance >> 8 &0xff)) &0xff) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cutDis = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance >> 8 &0xff)
                    + ByteCodec.bytesToHex(calCRC(new int[]{0xbb, 0x00, 0x3c, 0x02, 0x00,(distance & 0xff), (distance >> 8 &0xff)})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        Log.e(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), cutDis);
        setCmd(cutDis, callBack);
    }

    /**
     * Only the low byte of num is sent, so 300 goes out as 44. The additive checksum for num 10 is
     * (0xf9 + 10) & 0xff = 0x03.
     */
    @Override
    public void setCutNumbers(int num, ISerialPortDefaultResultCallBack callBack) {
        String cmd=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), num & 0xff)+
                String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xf9 + (num & 0xff)) &0xff)+ StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), num & 0xff)
                    + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * The flag picks one of two fixed byte strings. The additive checksum is 0xdd + flag + 1, that
     * is 0xdf for true and 0xde for false, both within one byte.
     */
    @Override
    public void setMachineAutoPager(boolean flag, ISerialPortDefaultResultCallBack callBack) {
        String cmd=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + (flag ? StringFogHelper.decrypt(new byte[]{-128, 41}, new byte[]{}) : StringFogHelper.decrypt(new byte[]{105, 23}, new byte[]{})) +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), 0xdd + (flag ? 1 : 0) +0x01)+ StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + (flag ? StringFogHelper.decrypt(new byte[]{-30, -43}, new byte[]{}) : StringFogHelper.decrypt(new byte[]{125, 5}, new byte[]{}))
                    + ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * Little-endian distance with the additive base 0xf1; the keyed form covers 0xbb, 0x00, 0x34,
     * 0x02, 0x00 and the two bytes.
     */
    @Override
    public void setMachineAutoSpace(int distance, ISerialPortDefaultResultCallBack callBack) {
        String cmd=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance >> 8 &0xff)
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xf1 + (distance & 0xff)+(distance >> 8 &0xff)) &0xff)+StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance >> 8 &0xff)
                    + ByteCodec.bytesToHex(calCRC(new int[]{0xbb, 0x00, 0x34, 0x02, 0x00,(distance & 0xff), (distance >> 8 &0xff)})) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * x and y are each written as two bytes, low byte first. The whole additive sum is masked
     * because + binds before &: x=0x0102, y=0x0003 gives 0x02 + 0xd1 + 0x01 + 0x03 + 0x00 = 0xd7.
     */
    @Override
    public void setMachineGear(Point point, ISerialPortDefaultResultCallBack callBack) {
        String cmd;
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd= StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (point.x & 0xff)) +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (point.x >> 8 &0xff))
                    +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (point.y & 0xff)) +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (point.y >> 8 &0xff))
                    + ByteCodec.bytesToHex(calCRC(new int[]{})) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }else {
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (point.x & 0xff)) +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (point.x >> 8 &0xff)) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (point.y & 0xff)) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (point.y >> 8 &0xff))
                    + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ((point.x & 0xff)+0xd1+(point.x >> 8 &0xff) +(point.y & 0xff) +(point.y >> 8 &0xff)&0xff)) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }

        setCmd(cmd, callBack);

    }

    /**
     * The flag picks fixed byte strings; the additive checksum is 0xd5 for true and 0xd4 for
     * false.
     */
    @Override
    public void setMachineLimit(boolean flag, ISerialPortDefaultResultCallBack callBack) {
        String cmd=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + (flag ? StringFogHelper.decrypt(new byte[]{-71, 48}, new byte[]{}) : StringFogHelper.decrypt(new byte[]{124, -13}, new byte[]{})) +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), 0xd4 + (flag ? 1 : 0))+StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + (flag ? StringFogHelper.decrypt(new byte[]{8, 47}, new byte[]{}) : StringFogHelper.decrypt(new byte[]{-47, -4}, new byte[]{}))+ ByteCodec.bytesToHex(calCRC(new int[]{})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * Little-endian gears with the additive base 0xce; the keyed form covers 0xbb, 0x00, 0x11,
     * 0x02, 0x00 and the two bytes.
     */
    @Override
    public void setMachinePressure(int gears, ISerialPortDefaultResultCallBack callBack) {
        String cmd=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), gears & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), gears >> 8 &0xff)
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xce + (gears & 0xff)+(gears >> 8 &0xff)) &0xff)+StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), gears & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), gears >> 8 &0xff)
                    +ByteCodec.bytesToHex(calCRC(new int[]{0xbb, 0x00, 0x11, 0x02, 0x00,(gears & 0xff), (gears >> 8 &0xff)}))+ StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * Little-endian speed with the additive base 0xcd; the keyed form covers 0xbb, 0x00, 0x10,
     * 0x02, 0x00 and the two bytes.
     */
    @Override
    public void setMachineSpeed(int speed, ISerialPortDefaultResultCallBack callBack) {
        String cmd=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), speed & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), speed >> 8 &0xff)
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xcd + (speed & 0xff)+(speed >> 8 &0xff)) &0xff)+StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), speed & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), speed >> 8 &0xff)
                    +ByteCodec.bytesToHex(calCRC(new int[]{0xbb, 0x00, 0x10, 0x02, 0x00,(speed & 0xff), (speed >> 8 &0xff)}))+StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * Little-endian length with the additive base 0xd6; the keyed form covers 0xbb, 0x00, 0x19,
     * 0x02, 0x00 and the two bytes.
     */
    @Override
    public void setMachineWide(int length, ISerialPortDefaultResultCallBack callBack) {
        String cmd=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), length & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), length >> 8 &0xff)
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xd6 + (length & 0xff)+(length >> 8 &0xff)) &0xff)+StringFogHelper.decrypt(new byte[]{}, new byte[]{});

        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), length & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), length >> 8 &0xff)
                    + ByteCodec.bytesToHex(calCRC(new int[]{0xbb, 0x00, 0x19, 0x02, 0x00,(length & 0xff), (length >> 8 &0xff)})) +StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * Little-endian distance with the additive base 0xf8; the keyed form covers 0xbb, 0x00, 0x3b,
     * 0x02, 0x00 and the two bytes. The frame is logged before sending.
     */
    @Override
    public void setOutDistance(int distance, ISerialPortDefaultResultCallBack callBack) {
        String outDis= StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (distance >> 8 &0xff))
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xf8 + (distance & 0xff)+(distance >> 8 &0xff)) &0xff) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            outDis = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), distance >> 8 &0xff)
                    + ByteCodec.bytesToHex(calCRC(new int[]{0xbb, 0x00, 0x3b, 0x02, 0x00,(distance & 0xff), (distance >> 8 &0xff)})) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        Log.e(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), outDis);
        setCmd(outDis, callBack);
    }

    /**
     * Sends the size of gears as two bytes plus a sign byte: 1 for zero or positive, 0 for
     * negative. For gears -5 the bytes are 0x05, 0x00, 0x00 and the checksum is (0x05 + 0xf4 +
     * 0x00 + 0) & 0xff = 0xf9.
     */
    @Override
    public void setPressureCompensate(int gears, ISerialPortDefaultResultCallBack callBack) {
        int g = Math.abs(gears);
        String npress = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), g & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), g >> 8 &0xff)
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), gears >= 0 ? 1 : 0)
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), ((g & 0xff) + 0xf4 + (g >> 8 &0xff) + (gears < 0 ? 0 : 1)) &0xff) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            npress = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), g &0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), g >> 8 &0xff)
                    + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (gears >= 0 ? 1 : 0)) + ByteCodec.bytesToHex(calCRC(new int[]{})) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(npress, callBack);

    }

    /**
     * Neither mode nor its checksum is masked with 0xff, so the value passed to String.format can
     * exceed one byte; mode 10 gives 0xf5 + 10 + 1 = 256.
     */
    @Override
    public void setWorkMode(int mode, ISerialPortDefaultResultCallBack callBack) {
        String cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), mode) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xf5 + mode + 1)) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))){
            cmd = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) +String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), mode) + ByteCodec.bytesToHex(calCRC(new int[]{ })) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(cmd, callBack);
    }

    /**
     * x and y are each sent as one value without masking. The additive checksum is (0xe2 + x + y)
     * & 0xff, so x=10, y=20 gives 0. A null callback is passed, so the caller hears of neither
     * errors nor replies.
     */
    @Override
    public void setXYPoint(int x, int y) {
        String point;
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
            point= StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), x) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), y) + ByteCodec.bytesToHex(calCRC(new int[]{ 0xbb, 0x00, 0x25, 0x02, 0x00, x, y })) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }else {
            point= StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), x) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), y) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xe2 + x + y&0xff)) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(point, null);
    }

    /**
     * A fixed frame or its keyed form, sent through setCmd with the caller's callback.
     */
    @Override
    public void testMachine(ISerialPortDefaultResultCallBack callBack) {

        String test = StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
            test = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + ByteCodec.bytesToHex(calCRC(new int[]{ })) + StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(test,callBack);


    }

    /**
     * Little-endian gears with the additive base 0xf4; the keyed form covers 0xbb, 0x00, 0x37,
     * 0x02, 0x00 and the two bytes.
     */
    @Override
    public void testPressure(int gears, ISerialPortDefaultResultCallBack callBack) {
        String st=StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), gears & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), gears >> 8 &0xff)
                + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), (0xf4 + (gears & 0xff)+(gears >> 8 &0xff)) &0xff)+StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        if(!version.isEmpty() && version.substring(version.length()-1, version.length()).equals(StringFogHelper.decrypt(new byte[]{}, new byte[]{}))) {
            st = StringFogHelper.decrypt(new byte[]{}, new byte[]{}) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), gears & 0xff) + String.format(StringFogHelper.decrypt(new byte[]{}, new byte[]{}), gears >> 8 &0xff)
                    +ByteCodec.bytesToHex(calCRC(new int[]{0xbb, 0x00, 0x37, 0x02, 0x00,(gears & 0xff), (gears >> 8 &0xff)}))+StringFogHelper.decrypt(new byte[]{}, new byte[]{});
        }
        setCmd(st,callBack);
    }

}
