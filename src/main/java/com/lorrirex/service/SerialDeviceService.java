/*
 * Opens one data link when the service is created, chosen from stored settings: the serial port at
 * the stored path when the connection is "Serial Port", and otherwise the first attached USB
 * device, so an unset connection also takes the USB path. Text from either link goes through
 * onReceivedData, which cuts it into lines and posts each one to the handler given by setHandler.
 * The serial link is polled on its own thread, while the USB link pushes bytes through a library
 * callback. Baud rate and board type are read once in onCreate, so a changed setting takes effect
 * only when the service is created again.
 */
package com.lorrirex.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.felhr.usbserial.UsbSerialDevice;
import com.lorrirex.productsensor.UserPreference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Reads the device picked in MainActivity, a serial port for "Serial Port" and a USB serial device
 * for every other connection value, and posts each line it reads to the handler given by
 * setHandler as what 0; CTS and DSR changes go as what 1 and 2. USB status is broadcast with the
 * actions that ReaderActivity listens for.
 */
public class SerialDeviceService extends Service {
    private static final String TAG = "SerialDeviceService";
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.lorrirex.productsensor.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.lorrirex.productsensor.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_NO_USB = "com.lorrirex.productsensor.NO_USB";
    public static final String ACTION_USB_DISCONNECTED = "com.lorrirex.productsensor.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.lorrirex.productsensor.USB_NOT_SUPPORTED";
    /**
     * These are the what values of posted messages. MESSAGE_FROM_SERIAL_PORT carries the trimmed
     * line as obj, and the other two carry the state passed by the USB library callback.
     */
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;

    /**
     * True while a serial port or USB serial connection is open.
     */
    public static boolean SERVICE_CONNECTED = false;

    public UserPreference UserPreference = new UserPreference();
    private final IBinder binder = new ServiceBinder();
    /**
     * Volatile because setHandler and the threads that post can differ, so a handler set on one
     * thread must be seen by the reader thread or the USB callback.
     */
    private volatile Handler mHandler;
    private String session_baudrate;
    private String session_board_type;

    // Serial port
    private SerialPort serialPort;
    /**
     * Cleared by onDestroy. The read loop checks it before each poll, so the thread ends at its
     * next check.
     */
    private volatile boolean running;

    // Usb
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialDevice;

    /**
     * Holds a partial line between reads.
     */
    private String buffer = "";

    /**
     * Returned by onBind, so a bound client can call getService and then setHandler on the same
     * instance.
     */
    public class ServiceBinder extends Binder {
        public SerialDeviceService getService() {
            return SerialDeviceService.this;
        }
    }

    /**
     * Matches this class's name against the services ActivityManager reports as running. A service
     * counts as running even when no link is open, unlike SERVICE_CONNECTED.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SerialDeviceService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UserPreference.init(this);
        session_baudrate = UserPreference.getStringShared("session_baudrate");
        session_board_type = UserPreference.getStringShared("session_board_type");

        // getStringShared returns "" for an unset key, so equals is safe here and a missing value
        // falls to the USB branch.
        if (UserPreference.getStringShared("session_connection").equals("Serial Port")) {
            startSerialPort(UserPreference.getStringShared("session_port"));
        } else {
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // The receiver is registered before findUsbDevice so that the answer to a permission
            // request made there is not missed. The filter holds only the permission action and
            // detach, which is why the receiver treats any other action as a detach.
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbReceiver, filter);
            findUsbDevice();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reopens the link.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        if (serialPort != null) serialPort.close();
        // usbManager is set only in the USB branch of onCreate, the same branch that registers the
        // receiver. This check keeps unregisterReceiver from running for a receiver that was never
        // registered, which would throw.
        if (usbManager != null) {
            unregisterReceiver(usbReceiver);
            closeUsb();
        }
        SERVICE_CONNECTED = false;
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    private void startSerialPort(String port) {
        try {
            serialPort = new SerialPort(new File(port), Integer.parseInt(session_baudrate), 0);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot open " + port, e);
            return;
        }
        SERVICE_CONNECTED = true;
        running = true;
        final InputStream inputStream = serialPort.getInputStream();
        new Thread(TAG) {
            @Override
            public void run() {
                // Each read takes at most 1024 bytes, and the count read returns sets the length
                // of the string built from them.
                byte[] bytes = new byte[1024];
                try {
                    while (running) {
                        // available() is polled so that read runs only when bytes are waiting;
                        // otherwise the thread sleeps 10 ms and checks running again.
                        if (inputStream.available() > 0) {
                            onReceivedData(new String(bytes, 0, inputStream.read(bytes), StandardCharsets.UTF_8));
                        } else {
                            Thread.sleep(10);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // An interrupt or a read error ends the thread for good, while the port stays
                    // open until onDestroy.
                    Log.e(TAG, "Serial port read ended", e);
                }
            }
        }.start();
    }

    /**
     * Posts every complete line, trimmed; a partial line waits in buffer for the next read.
     */
    private synchronized void onReceivedData(String data) {
        // Synchronized so buffer is changed by one caller at a time. Example: "scan:SN10" leaves
        // that text waiting; a following "02\r\n" makes "scan:SN1002\r\n", with the newline at
        // index 11. That posts "scan:SN1002", since trim drops the \r, and leaves buffer empty.
        buffer += data;
        int index;
        // A chunk with several newlines posts several lines in one call, and a line that is blank
        // after trim is still posted as "".
        while ((index = buffer.indexOf('\n')) != -1) {
            String line = buffer.substring(0, index).trim();
            buffer = buffer.substring(index + 1);
            post(MESSAGE_FROM_SERIAL_PORT, line);
        }
    }

    private void post(int what, Object obj) {
        // mHandler is read once into a local, so the null check and the send use the same handler
        // even if setHandler changes it meanwhile. With no handler the message is dropped, not
        // queued.
        Handler handler = mHandler;
        if (handler != null) handler.obtainMessage(what, obj).sendToTarget();
    }

    private void findUsbDevice() {
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices.isEmpty()) {
            sendBroadcast(new Intent(ACTION_NO_USB));
            return;
        }
        // With several devices, the first value in HashMap iteration order is used, not the first
        // device attached.
        device = devices.values().iterator().next();
        if (usbManager.hasPermission(device)) {
            openUsb();
        } else {
            // The PendingIntent broadcasts ACTION_USB_PERMISSION, which usbReceiver handles by
            // opening the device when the grant extra is true.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
        }
    }

    private void openUsb() {
        connection = usbManager.openDevice(device);
        serialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection);
        // A null from createUsbSerialDevice means the library found no driver for the device. In
        // that case, or when open fails, only ACTION_USB_NOT_SUPPORTED is sent and
        // SERVICE_CONNECTED stays false.
        if (serialDevice == null || !serialDevice.open()) {
            sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
            return;
        }
        // Configuration runs before the read callback is registered, so incoming bytes are handled
        // only after the stored baud rate and board type have been passed on.
        NfcService.configure(serialDevice, session_baudrate, session_board_type);
        serialDevice.read(bytes -> onReceivedData(new String(bytes, StandardCharsets.UTF_8)));
        serialDevice.getCTS(state -> post(CTS_CHANGE, state));
        serialDevice.getDSR(state -> post(DSR_CHANGE, state));
        SERVICE_CONNECTED = true;
    }

    private void closeUsb() {
        // Each part is closed only if set and then nulled, so a second call closes nothing and
        // only clears SERVICE_CONNECTED.
        if (serialDevice != null) serialDevice.close();
        if (connection != null) connection.close();
        serialDevice = null;
        connection = null;
        SERVICE_CONNECTED = false;
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // The grant broadcast goes out before openUsb, so listeners hear it even if
                    // the device then turns out to be unsupported.
                    sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                    openUsb();
                } else {
                    sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                }
            } else {
                // Any other action reaching here is UsbManager.ACTION_USB_DEVICE_DETACHED, the
                // only other action in the filter. Which device was detached is not checked.
                sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                closeUsb();
            }
        }
    };
}
