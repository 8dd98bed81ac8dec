/*
 * Robolectric tests of NfcService, reached over either a pseudo-terminal (Serial Port) or a
 * shadowed USB device selected by the stored session_connection. Each test first stores its
 * session settings, then builds the service, feeds it bytes and checks what it writes back, which
 * broadcasts it sends to the i3D app, and the toasts and device names it reports. events() reduces
 * those broadcasts to comparable strings. awaitCommands and frame poll the pty until the service
 * has reacted, because the service reads and writes on its own threads.
 */
package com.lorrirex.service;

import static com.lorrirex.TestHost.RecordingUsbConnection;
import static com.lorrirex.TestHost.app;
import static com.lorrirex.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.lorrirex.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingUsbConnection.class, NfcServiceTest.PermittedUsbManager.class})
public class NfcServiceTest {
    /** As on a device, a USB device opens only once its permission is granted. */
    @Implements(UsbManager.class)
    public static class PermittedUsbManager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // hasPermission comes from ShadowUsbManager, so a device registered without permission
            // yields a null connection; the last USB test relies on this to see no device named.
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }

    private static final String SET_DATA = "com.lorrirex.fmt.plugin.deepintegration.DeepIntegrationSetData";

    @Before
    public void settings() {
        // lineCodings is static, so without clearing it lastBaudRate could report a rate set in an
        // earlier test.
        RecordingUsbConnection.lineCodings.clear();
        // Defaults shared by every test; a test overrides a key by storing it again before it
        // builds the service.
        TestHost.store("session_baudrate", "57600");
        TestHost.store("session_board_type", "11");
        TestHost.store("session_productmode", "Passive");
    }

    /** DATA, and ENTITY where there is one, of each broadcast to the i3D app so far. */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Iterates over a copy, so broadcasts the service sends meanwhile cannot disturb the loop.
        for (Intent intent : new ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
            if (!SET_DATA.equals(intent.getAction())) continue;
            String entity = intent.getStringExtra("ENTITY");
            // A broadcast with DATA "PASSIVE_SHOWCASE_01" and ENTITY {"nfc_tag_id":"AB12"} becomes
            // "PASSIVE_SHOWCASE_01 {"nfc_tag_id":"AB12"}"; one without ENTITY stays bare, for
            // example "NFC-02".
            events.add(intent.getStringExtra("DATA") + (entity == null ? "" : " " + entity));
        }
        return events;
    }

    /** Waits until the last 11 bytes the service wrote are these commands. */
    private static void awaitCommands(TestHost.Pty pty, Set<Integer> expected) {
        List<Integer> last = new ArrayList<>();
        waitFor(() -> {
            // Each byte is inserted at the front, so index 0 holds the newest byte and subList(0,
            // 11) holds the 11 most recent.
            for (byte b : pty.read()) last.add(0, (int) b);
            // The TreeSet drops both order and duplicates, so eleven writes of byte 1 equal
            // Set.of(1), while the first wait needs all eleven odd commands from 1 to 21.
            return last.size() >= 11 && new TreeSet<>(last.subList(0, 11)).equals(expected);
        });
    }

    /** Writes a frame; returns once the service has logged it and written again. */
    private static void frame(TestHost.Pty pty, String json) {
        // Counting entries first lets the wait below notice exactly one new log line for this
        // frame.
        int logged = ShadowLog.getLogsForTag("NfcService").size();
        pty.write(json.getBytes(StandardCharsets.US_ASCII));
        waitFor(() -> ShadowLog.getLogsForTag("NfcService").size() > logged);
        while (pty.read().length > 0) ;
        waitFor(() -> pty.read().length > 0);
    }

    @Test
    public void serialPortWritesCommandsUntilAcknowledgedAndBroadcastsFrames() throws Exception {
        TestHost.Pty pty = new TestHost.Pty();
        TestHost.store("session_connection", "Serial Port");
        TestHost.store("session_port", pty.slave().substring(1));
        ServiceController<NfcService> controller = Robolectric.buildService(NfcService.class).create();

        // Before any acknowledgement, the service keeps writing all eleven commands.
        awaitCommands(pty, Set.of(1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21));
        String acknowledgements = "";
        // Each acknowledgement is 128 plus its command, for example 131 for 3 and 149 for 21.
        // Command 1 is never acknowledged, so afterwards only 1 is still being written. ISO_8859_1
        // keeps each of these chars to one byte, where UTF-8 would use two.
        for (int command = 3; command <= 21; command += 2) acknowledgements += (char) (128 + command);
        // A frame follows the acknowledgements in the same write; the assertion below lists no
        // event for reader2's SHORT.
        pty.write((acknowledgements + "{\"reader2\":[\"SHORT\"]}").getBytes(StandardCharsets.ISO_8859_1));
        awaitCommands(pty, Set.of(1));

        // The frame is split across two writes 100 ms apart, with a newline and a space inside it.
        // The service must join the pieces, and readers 1 and 3 then give one event each, in
        // reader order.
        pty.write("{\"reader1\":[\"AB12\"],".getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(100);
        frame(pty, "\n \"reader3\":[\"CD34\"]}");
        assertEquals(List.of("PASSIVE_SHOWCASE_01 {\"nfc_tag_id\":\"AB12\"}", "PASSIVE_SHOWCASE_01 {\"nfc_tag_id\":\"CD34\"}"), events());

        // The mode changes while the service is running and is taken up for the next frame.
        TestHost.store("session_productmode", "Active");
        frame(pty, "{\"reader1\":[\"AB\"],\"reader2\":[\"CD\"],\"reader3\":[\"EF\"],\"reader4\":[\"GH\"]}");
        String withoutReader2 = "{\"reader1\":[\"AB\"],\"reader3\":[\"EF\"],\"reader4\":[\"GH\"]}";
        frame(pty, withoutReader2);
        frame(pty, withoutReader2);
        // In Active mode the full frame and a repeated frame add nothing. The first frame that
        // lacks reader2 adds exactly one "NFC-02".
        assertEquals(List.of("NFC-02"), events().subList(2, events().size()));

        controller.destroy();
        Thread.sleep(100);
        // Discards anything written before or just after destroy; the second read must then find
        // no new write.
        pty.read();
        Thread.sleep(100);
        assertEquals(0, pty.read().length);
    }

    @Test
    public void usbDeviceIsNamedOpenedAfterTheHandshakeAndItsTagsBroadcast() throws Exception {
        TestHost.store("session_connection", "USB");
        TestHost.usbDevice(true);
        NfcService service = Robolectric.buildService(NfcService.class).create().get();

        // "NFC reader" is the name under which TestHost.usbDevice registers the device.
        assertEquals(List.of("NFC reader"), service.GetUSBDevices(app()));
        assertEquals(57600, RecordingUsbConnection.lastBaudRate());
        // The same eleven commands, bytes 1 to 11, go out over USB once the device is opened.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, RecordingUsbConnection.written(11));

        // The line without a colon is skipped; the "nfc:" line yields tag AB12 as both a broadcast
        // and a toast.
        shadowOf(RecordingUsbConnection.claimed).writeIncomingData("no colon here\r\nnfc:[\"AB12\"]\r\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> events().size() == 1);
        assertEquals("PASSIVE_SHOWCASE_01 {\"nfc_tag_id\":\"AB12\"}", events().get(0));
        assertEquals("AB12", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usbDeviceTakesDefaultsAndActiveModeBroadcastsReadersThatLeave() {
        TestHost.store("session_connection", "USB");
        // An empty stored baud rate falls back to 115200.
        TestHost.store("session_baudrate", "");
        TestHost.store("session_productmode", "Active");
        TestHost.usbDevice(true);
        Robolectric.buildService(NfcService.class).create();
        assertEquals(115200, RecordingUsbConnection.lastBaudRate());

        shadowOf(RecordingUsbConnection.claimed).writeIncomingData(
                "nfc:{\"reader1\":[\"AB\"],\"reader2\":[\"CD\"],\"reader3\":[\"EF\"]}\n".getBytes(StandardCharsets.UTF_8));
        // With readers 1 to 3 present in Active mode, the single event is NFC-04, the reader
        // missing from the frame.
        waitFor(() -> events().size() == 1);
        assertEquals(List.of("NFC-04"), events());
    }

    @Test
    public void usbDeviceWithoutPermissionIsNotNamed() {
        TestHost.store("session_connection", "USB");
        TestHost.usbDevice(false);
        // Without permission the shadow opens no connection, so no device name is returned.
        assertEquals(List.of(), Robolectric.buildService(NfcService.class).create().get().GetUSBDevices(app()));
    }

    @Test
    public void bytesToAsciiRefusesBadRangesAndMapsEachByteToOneChar() {
        byte[] bytes = {'a', 'b', (byte) 0xE9, 'c', 'd'};
        // Gives null for a null or empty array, a negative offset, a zero length, an offset at the
        // end (5 of 5), or a range past the end (3 + 3 > 5).
        assertNull(NfcService.bytesToAscii(null, 0, 1));
        assertNull(NfcService.bytesToAscii(new byte[0], 0, 1));
        assertNull(NfcService.bytesToAscii(bytes, -1, 1));
        assertNull(NfcService.bytesToAscii(bytes, 0, 0));
        assertNull(NfcService.bytesToAscii(bytes, 5, 1));
        assertNull(NfcService.bytesToAscii(bytes, 3, 3));
        // Offset 1 and length 3 take 'b', 0xE9 and 'c'. 0xE9 is read unsigned, as the single char
        // U+00E9, not as a UTF-8 sequence.
        assertEquals("b\u00e9c", NfcService.bytesToAscii(bytes, 1, 3));
    }
}
