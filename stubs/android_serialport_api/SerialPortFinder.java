// Stand-in for the JNI serial-port library's device finder: lists the serial device nodes
// (tty*) under /dev.
package android_serialport_api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        // Unlike the library, ignores /proc/tty/drivers.
        File[] nodes = new File("/dev").listFiles();
        if (nodes != null) {
            for (File node : nodes) {
                if (node.getName().startsWith("tty")) {
                    paths.add(node.getAbsolutePath());
                }
            }
        }
        return paths.toArray(new String[0]);
    }
}
