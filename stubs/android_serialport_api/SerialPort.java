// Stand-in for the JNI serial-port library: opens the device node as a plain file, with no
// termios set-up (the baud rate and flags are not applied).
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream input;
    private final FileOutputStream output;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // No read/write check or SecurityException here, unlike the library.
        input = new FileInputStream(device);
        try {
            output = new FileOutputStream(device);
        } catch (IOException e) {
            input.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
