/*
 * Robolectric tests of SerialDeviceService, the transport that turns bytes from a serial port or a
 * USB device into whole lines. Lines reach MainActivity, or a Handler given with setHandler.
 * Connection state shows in the static SERVICE_CONNECTED flag and in broadcasts prefixed with the
 * package name. Over USB the tests follow the permission path: there is no device, permission is
 * refused and then granted, and the device is detached. Each step is checked through the baud
 * rates that RecordingUsbConnection records.
 */
package com.lorrirex.service;

import static com.lorrirex.TestHost.RecordingUsbConnection;
import static com.lorrirex.TestHost.app;
import static com.lorrirex.TestHost.broadcasts;
import static com.lorrirex.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.lorrirex.TestHost;
import com.lorrirex.productsensor.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbConnection.class)
public class SerialDeviceServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private static final String PREFIX = "com.lorrirex.productsensor.";

    @Before
    public void settings() {
        // Static list; cleared so lastBaudRate and isEmpty see only this test's line codings.
        RecordingUsbConnection.lineCodings.clear();
        TestHost.store("session_connection", "USB");
        TestHost.store("session_baudrate", "57600");
        TestHost.store("session_board_type", "11");
    }

    @Test
    public void serialPortLinesSentInChunksReachMainActivityWholeAndInOrder() throws Exception {
        // A plain file serves as the port; the SerialPort class on the test classpath reads and
        // appends to a plain file without running stty.
        File port = folder.newFile("ttyS4");
        TestHost.store("session_connection", "Serial Port");
        TestHost.store("session_port", port.getPath());
        ServiceController<SerialDeviceService> service = TestHost.serialDeviceService();
        // MainActivity must exist, since the received lines are checked through its
        // "MainActivity/Received" log entries.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(SerialDeviceService.SERVICE_CONNECTED);

        try (FileOutputStream out = new FileOutputStream(port, true)) {
            // The chunks break inside "1234", inside the CRLF line and inside the JSON; the 50 ms
            // pauses make the service read them separately. Only whole lines may come out:
            // "scan:1234" ended by CRLF, then the nfc line ended by LF.
            for (String chunk : new String[]{"scan:12", "34\r\nnfc:{\"rea", "der1\":[\"A\"]}\n"}) {
                out.write(chunk.getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(50);
            }
        }
        List<String> received = new ArrayList<>();
        waitFor(() -> {
            // Rebuilt on each poll, since the log only grows and earlier passes would otherwise be
            // counted twice.
            received.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity/Received")) received.add(item.msg);
            return received.size() == 2;
        });
        assertEquals("scan:1234", received.get(0));
        assertEquals("nfc:{\"reader1\":[\"A\"]}", received.get(1));
        service.destroy();
        assertFalse(SerialDeviceService.SERVICE_CONNECTED);
    }

    @Test
    public void usbWithoutDeviceBroadcastsNoUsb() {
        TestHost.serialDeviceService();
        assertEquals(List.of(PREFIX + "NO_USB"), broadcasts());
    }

    @Test
    public void deviceWithoutPermissionIsOpenedOnlyOnceGranted() {
        TestHost.usbDevice(false);
        TestHost.serialDeviceService();
        // No line coding means the device was not opened before permission was granted.
        assertTrue(RecordingUsbConnection.lineCodings.isEmpty());

        app().sendBroadcast(new Intent(SerialDeviceService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Idling the main looper runs the service's receiver for the broadcast just sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts().contains(PREFIX + "USB_PERMISSION_NOT_GRANTED"));
        assertFalse(SerialDeviceService.SERVICE_CONNECTED);

        app().sendBroadcast(new Intent(SerialDeviceService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts().contains(PREFIX + "USB_PERMISSION_GRANTED"));
        // Granting opens the device at the stored 57600.
        assertEquals(57600, RecordingUsbConnection.lastBaudRate());
        assertTrue(SerialDeviceService.SERVICE_CONNECTED);
    }

    @Test
    public void permittedDeviceIsOpenedAtTheStoredBaudRateAndItsLinesReachTheHandler() throws Exception {
        TestHost.usbDevice(true);
        SerialDeviceService service = TestHost.serialDeviceService().get();
        List<Object> received = new ArrayList<>();
        // Each line arrives with what 0 and the line as obj, recorded as for example "0 scan:SN1".
        service.setHandler(new Handler(Looper.getMainLooper(), message -> received.add(message.what + " " + message.obj)));

        assertEquals(57600, RecordingUsbConnection.lastBaudRate());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, RecordingUsbConnection.written(11));

        // "scan:" in the first transfer is completed by "SN2\n" in the second, so SN2 arrives as
        // one line and not as two.
        shadowOf(RecordingUsbConnection.claimed).writeIncomingData("scan:SN1\nscan:".getBytes(StandardCharsets.UTF_8));
        shadowOf(RecordingUsbConnection.claimed).writeIncomingData("SN2\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> received.size() == 2);
        assertEquals(List.of("0 scan:SN1", "0 scan:SN2"), received);

        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Detaching the device broadcasts USB_DISCONNECTED and clears the connected flag.
        assertTrue(broadcasts().contains(PREFIX + "USB_DISCONNECTED"));
        assertFalse(SerialDeviceService.SERVICE_CONNECTED);
    }
}
