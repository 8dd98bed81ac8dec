/*
 * Stand-in for felHR85's UsbSerial library (com.felhr.usbserial), which no registry serves: a small
 * USB serial driver over android.hardware.usb for a device with an interface that has a bulk IN and
 * a bulk OUT endpoint. Line settings go out as the USB CDC SET_LINE_CODING request, DTR and RTS as
 * SET_CONTROL_LINE_STATE. An interrupt IN endpoint on that interface, where there is one, carries
 * modem status bytes laid out as a 16550 modem status register (0x10 CTS, 0x20 DSR).
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int CDC_REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int MODEM_CTS = 0x10;
    private static final int MODEM_DSR = 0x20;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final UsbEndpoint statusEndpoint;
    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;
    private volatile boolean open;
    private UsbRequest dataRequest;
    private UsbRequest statusRequest;
    private UsbCTSCallback ctsCallback;
    private UsbDSRCallback dsrCallback;
    private int modemStatus;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface,
                            UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, UsbEndpoint statusEndpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        this.statusEndpoint = statusEndpoint;
    }

    /**
     * Null when there is no connection or no interface with both bulk endpoints.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (connection == null) return null;
        // Here the first interface with both a bulk IN and a bulk OUT endpoint is taken, and every
        // device is driven with CDC class requests. The library instead picks a chip-specific
        // driver from the device's vendor and product IDs (for example FTDI, CP210x, CH34x or
        // PL2303) and uses CDC only for devices it takes to be CDC.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null, out = null, status = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                boolean isIn = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (isIn) in = endpoint;
                    else out = endpoint;
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && isIn) {
                    status = endpoint;
                }
            }
            if (in != null && out != null) return new UsbSerialDevice(connection, usbInterface, in, out, status);
        }
        return null;
    }

    public boolean open() {
        if (!connection.claimInterface(usbInterface, true)) return false;
        open = true;
        // DTR and RTS on.
        connection.controlTransfer(CDC_REQUEST_TYPE, SET_CONTROL_LINE_STATE, 0x03, usbInterface.getId(), null, 0, 0);
        return setLineCoding();
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /**
     * FLOW_CONTROL_OFF is the only mode: nothing is sent.
     */
    public void setFlowControl(int flowControl) {
    }

    private boolean setLineCoding() {
        if (!open) return false;
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits};
        return connection.controlTransfer(CDC_REQUEST_TYPE, SET_LINE_CODING, 0, usbInterface.getId(), coding, coding.length, 0) >= 0;
    }

    public int syncWrite(byte[] buffer, int timeout) {
        return connection.bulkTransfer(outEndpoint, buffer, buffer.length, timeout);
    }

    public int syncRead(byte[] buffer, int timeout) {
        return connection.bulkTransfer(inEndpoint, buffer, buffer.length, timeout);
    }

    /**
     * Starts reading: each bulk IN transfer reaches the callback on a worker thread, and modem status
     * changes reach the CTS and DSR callbacks given by getCTS and getDSR.
     */
    public boolean read(final UsbReadCallback callback) {
        dataRequest = new UsbRequest();
        if (!dataRequest.initialize(connection, inEndpoint)) return false;
        if (statusEndpoint != null) {
            statusRequest = new UsbRequest();
            if (!statusRequest.initialize(connection, statusEndpoint)) return false;
        }
        new Thread("UsbSerialDevice read") {
            @Override
            public void run() {
                ByteBuffer data = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                ByteBuffer status = statusEndpoint == null ? null : ByteBuffer.allocate(statusEndpoint.getMaxPacketSize());
                if (!dataRequest.queue(data) || status != null && !statusRequest.queue(status)) return;
                while (open) {
                    UsbRequest done = connection.requestWait();
                    if (done == null || !open) return;
                    ByteBuffer buffer = done == dataRequest ? data : status;
                    byte[] bytes = Arrays.copyOf(buffer.array(), buffer.position());
                    if (done == dataRequest) {
                        if (bytes.length > 0) callback.onReceivedData(bytes);
                    } else if (bytes.length > 0) {
                        onModemStatus(bytes[bytes.length - 1]);
                    }
                    buffer.clear();
                    if (!done.queue(buffer)) return;
                }
            }
        }.start();
        return true;
    }

    private void onModemStatus(int status) {
        int changed = status ^ modemStatus;
        modemStatus = status;
        if ((changed & MODEM_CTS) != 0 && ctsCallback != null) ctsCallback.onCTSChanged((status & MODEM_CTS) != 0);
        if ((changed & MODEM_DSR) != 0 && dsrCallback != null) dsrCallback.onDSRChanged((status & MODEM_DSR) != 0);
    }

    public void getCTS(UsbCTSCallback ctsCallback) {
        this.ctsCallback = ctsCallback;
    }

    public void getDSR(UsbDSRCallback dsrCallback) {
        this.dsrCallback = dsrCallback;
    }

    public void close() {
        open = false;
        if (dataRequest != null) dataRequest.close();
        if (statusRequest != null) statusRequest.close();
        connection.releaseInterface(usbInterface);
    }
}
