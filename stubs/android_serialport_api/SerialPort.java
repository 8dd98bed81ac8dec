/*
 * Stand-in for android_serialport_api.SerialPort, whose native device library no registry serves.
 * It opens the given path for reading and writing, as a tty is opened; where the path is a device
 * (a tty or pseudo-terminal) it is set raw, without echo, at the given baud rate with stty. A plain
 * file is read and appended to as it is.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    /**
     * flags are the extra open flags of the native library; a Java stream takes none.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.isFile()) {
            Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo", String.valueOf(baudrate))
                    .redirectErrorStream(true).start();
            try {
                if (stty.waitFor() != 0) {
                    throw new IOException("Cannot set " + device + " to " + baudrate + " baud");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device, true);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException ignored) {
        }
    }
}
