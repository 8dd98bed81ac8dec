/*
 * Stand-in for felHR85's UsbSerial library (com.felhr.usbserial), which no registry serves: the
 * constants and callbacks that this app uses. The line settings are the values of the USB CDC
 * SET_LINE_CODING request that UsbSerialDevice sends.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
