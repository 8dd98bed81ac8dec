/*
 * Test support shared by the activity tests. It creates SerialDeviceService from settings written
 * with store, so tests call store first and serialDeviceService second. It also fakes hardware for
 * that service: a USB device the UsbManager reports, and a pseudo-terminal opened through the C
 * library. RecordingUsbConnection, a Robolectric shadow, keeps in static fields what the service
 * sends over USB, so a test can read back the bytes and line settings. waitFor lets results
 * produced on other threads reach the main looper before a test asserts.
 */
package com.lorrirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.lorrirex.productsensor.UserPreference;
import com.lorrirex.service.SerialDeviceService;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: services created for bindService, packages
 * installed, time passing for work on other threads.
 */
public class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates SerialDeviceService from the stored settings and hands its binder to every bindService.
     */
    public static ServiceController<SerialDeviceService> serialDeviceService() {
        // create() runs onCreate, which reads the stored connection settings and opens the link at
        // once, so settings must be stored before this call. The service is created but not
        // started.
        ServiceController<SerialDeviceService> controller = Robolectric.buildService(SerialDeviceService.class).create();
        // Registering this binder under the service's component makes every bindService for
        // SerialDeviceService connect to this one instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SerialDeviceService.class), controller.get().onBind(null));
        return controller;
    }

    public static void store(String key, String value) {
        // A fresh instance opens the same preferences file the service and activities use, and
        // putString commits at once.
        UserPreference preference = new UserPreference();
        preference.init(app());
        preference.putString(key, value);
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs messages already posted, such as lines posted by the service,
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still passes. Otherwise the loop sleeps 20 ms to give other threads time.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Installs the i3D app with a launcher activity.
     */
    public static void installI3dApp() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.lorrirex.fmt";
        launcher.activityInfo.name = "com.lorrirex.fmt.MainActivity";
        // The intent matches the one getLaunchIntentForPackage looks up, so code asking for this
        // package's launch activity finds one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lorrirex.fmt");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(main, launcher);
    }

    /**
     * A USB device with one interface holding a bulk IN endpoint (one byte a packet, so each byte
     * read arrives at once) and a bulk OUT endpoint, added to the UsbManager.
     */
    public static UsbDevice usbDevice(boolean permitted) {
        // By the USB standard, address 0x81 has the direction bit set, which makes it an IN
        // endpoint; its max packet size is 1. The OUT endpoint at 0x02 has a max packet size of
        // 64.
        UsbEndpoint in = ReflectionHelpers.callConstructor(UsbEndpoint.class, arg(0x81), arg(UsbConstants.USB_ENDPOINT_XFER_BULK), arg(1), arg(0));
        UsbEndpoint out = ReflectionHelpers.callConstructor(UsbEndpoint.class, arg(0x02), arg(UsbConstants.USB_ENDPOINT_XFER_BULK), arg(64), arg(0));
        UsbInterface usbInterface = ReflectionHelpers.callConstructor(UsbInterface.class, arg(0), arg(0),
                ClassParameter.from(String.class, "serial"), arg(UsbConstants.USB_CLASS_CDC_DATA), arg(0), arg(0));
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = ReflectionHelpers.callConstructor(UsbConfiguration.class, arg(1),
                ClassParameter.from(String.class, "config"), arg(0), arg(50));
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The constructor is not public and is reached through reflection. The serial reader
        // argument is a proxy from createNullProxy.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), arg(0x0403), arg(0x6001), arg(0), arg(0), arg(0),
                ClassParameter.from(String.class, "Lorrirex"), ClassParameter.from(String.class, "NFC reader"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(IUsbSerialReader.class, ReflectionHelpers.createNullProxy(IUsbSerialReader.class)),
                bool(), bool(), bool(), bool(), bool());
        // permitted becomes what UsbManager.hasPermission reports for this device. That decides
        // whether the service opens the device at once or asks for permission first.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private static ClassParameter<Integer> arg(int value) {
        return ClassParameter.from(int.class, value);
    }

    /**
     * Fills the five boolean parameters at the end of the UsbDevice constructor, each with false.
     */
    private static ClassParameter<Boolean> bool() {
        return ClassParameter.from(boolean.class, false);
    }

    /**
     * The actions of the broadcasts sent so far.
     */
    public static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Lists every broadcast sent since the test began, in send order.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    /**
     * Records the connection that claimed an interface last and every SET_LINE_CODING request, and
     * answers a string descriptor request with the product name.
     */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so the shadow and test code share it. It holds the last connection to claim an
         * interface, which is the one written reads from.
         */
        public static UsbDeviceConnection claimed;
        public static final List<byte[]> lineCodings = new ArrayList<>();
        @RealObject
        private UsbDeviceConnection real;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // Recorded before delegating, so claimed is set even when the default claim fails.
            claimed = real;
            return super.claimInterface(intf, force);
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // The buffer is copied to length bytes, since the caller may reuse the array.
            if (request == 0x20) lineCodings.add(Arrays.copyOf(buffer, length));
            if (request == 6 && value >> 8 == 3) { // GET_DESCRIPTOR of a string: the product name
                byte[] name = "NFC reader".getBytes(StandardCharsets.UTF_16LE);
                // Example: "NFC reader" is 10 characters, which is 20 bytes in UTF-16LE. The
                // length byte is therefore 22, the type byte is 3, and 22 is returned as the
                // transfer size.
                buffer[0] = (byte) (name.length + 2);
                buffer[1] = 3;
                System.arraycopy(name, 0, buffer, 2, name.length);
                return name.length + 2;
            }
            // Every other request keeps the default shadow behaviour.
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }

        /** The first bytes sent to the device that claimed an interface last. */
        public static byte[] written(int length) throws IOException {
            byte[] bytes = new byte[length];
            // Reads from the outgoing stream of claimed, so an interface must have been claimed
            // before this call.
            new DataInputStream(shadowOf(claimed).getOutgoingDataStream()).readFully(bytes);
            return bytes;
        }

        public static int lastBaudRate() {
            // The last recorded request decides. Its first four bytes are the rate in
            // little-endian order, so 115200 arrives as 00 C2 01 00. With nothing recorded, get
            // throws IndexOutOfBoundsException.
            byte[] coding = lineCodings.get(lineCodings.size() - 1);
            return ByteBuffer.wrap(coding, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
    }

    /**
     * A pseudo-terminal: the service opens slave(); the test is the device on the master side.
     */
    public static class Pty {
        private interface LibC extends Library {
            /**
             * Native.load binds each interface method to the C library function of the same name
             * when the interface is first used.
             */
            LibC C = Native.load("c", LibC.class);

            int posix_openpt(int flags);

            int grantpt(int fd);

            int unlockpt(int fd);

            String ptsname(int fd);

            long read(int fd, byte[] buffer, long count);

            long write(int fd, byte[] buffer, long count);
        }

        /**
         * The leading 0 makes 0400 and 04000 octal literals in Java.
         */
        private static final int O_RDWR = 2, O_NOCTTY = 0400, O_NONBLOCK = 04000;
        /**
         * Opened non-blocking, so a read on the master returns at once when nothing is waiting.
         */
        private final int master = LibC.C.posix_openpt(O_RDWR | O_NOCTTY | O_NONBLOCK);

        public Pty() {
            // grantpt and unlockpt must both succeed before the slave path can be opened. A
            // failure throws here, in the test, rather than later in the service.
            if (master < 0 || LibC.C.grantpt(master) != 0 || LibC.C.unlockpt(master) != 0) throw new IllegalStateException("no pty");
        }

        public String slave() {
            // ptsname gives the path of the slave device, the path to hand to the service as its
            // port.
            return LibC.C.ptsname(master);
        }

        public void write(byte... bytes) {
            // The count that write returns is ignored.
            LibC.C.write(master, bytes, bytes.length);
        }

        /**
         * What the service has written so far.
         */
        public byte[] read() {
            byte[] buffer = new byte[4096];
            // With nothing written, read on the non-blocking master returns -1, which Math.max
            // turns into an empty array.
            long n = LibC.C.read(master, buffer, buffer.length);
            return Arrays.copyOf(buffer, (int) Math.max(n, 0));
        }
    }
}
