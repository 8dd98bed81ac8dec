package com.lorrirex.service;

import static com.lorrirex.TestHost.RecordingUsbConnection;
import static com.lorrirex.TestHost.app;
import static com.lorrirex.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorrirex.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbConnection.class)
public class NfcServiceTest {
    private static final String SET_DATA = "com.lorrirex.fmt.plugin.deepintegration.DeepIntegrationSetData";

    @Before
    public void settings() {
        RecordingUsbConnection.lineCodings.clear();
        TestHost.store("session_baudrate", "57600");
        TestHost.store("session_board_type", "11");
        TestHost.store("session_productmode", "Passive");
    }

    /** DATA, and ENTITY where there is one, of each broadcast to the i3D app so far. */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
            if (!SET_DATA.equals(intent.getAction())) continue;
            String entity = intent.getStringExtra("ENTITY");
            events.add(intent.getStringExtra("DATA") + (entity == null ? "" : " " + entity));
        }
        return events;
    }

    private static Set<Integer> commands(TestHost.Pty pty) throws InterruptedException {
        Thread.sleep(100);
        pty.read();
        Thread.sleep(100);
        Set<Integer> commands = new TreeSet<>();
        for (byte b : pty.read()) commands.add((int) b);
        return commands;
    }

    @Test
    public void serialPortWritesCommandsUntilAcknowledgedAndBroadcastsFrames() throws Exception {
        TestHost.Pty pty = new TestHost.Pty();
        TestHost.store("session_connection", "Serial Port");
        TestHost.store("session_port", pty.slave().substring(1));
        Robolectric.buildService(NfcService.class).create();

        assertEquals(Set.of(1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21), commands(pty));
        pty.write((byte) (128 + 3), (byte) (128 + 5), (byte) (128 + 7), (byte) (128 + 9), (byte) (128 + 11),
                (byte) (128 + 13), (byte) (128 + 15), (byte) (128 + 17), (byte) (128 + 19), (byte) (128 + 21));
        Thread.sleep(100);
        assertEquals(Set.of(1), commands(pty));

        pty.write("{\"reader2\":[\"SHORT\"]}".getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(200);
        pty.write("{\"reader1\":[\"AB12\"],\n \"reader3\":[\"CD34\"]}".getBytes(StandardCharsets.US_ASCII));
        waitFor(() -> events().size() == 2);
        assertEquals(List.of("PASSIVE_SHOWCASE_01 {\"nfc_tag_id\":\"AB12\"}", "PASSIVE_SHOWCASE_01 {\"nfc_tag_id\":\"CD34\"}"), events());

        TestHost.store("session_productmode", "Active");
        pty.write("{\"reader1\":[\"AB\"],\"reader2\":[\"CD\"],\"reader3\":[\"EF\"],\"reader4\":[\"GH\"]}".getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(200);
        pty.write("{\"reader1\":[\"AB\"],\"reader3\":[\"EF\"],\"reader4\":[\"GH\"]}".getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(200);
        pty.write("{\"reader1\":[\"AB\"],\"reader3\":[\"EF\"],\"reader4\":[\"GH\"]}".getBytes(StandardCharsets.US_ASCII));
        waitFor(() -> events().size() == 3);
        Thread.sleep(100);
        assertEquals("NFC-02", events().get(2));
        assertEquals(3, events().size());
    }

    @Test
    public void usbDeviceIsNamedOpenedAfterTheHandshakeAndItsTagsBroadcast() throws Exception {
        TestHost.store("session_connection", "USB");
        TestHost.usbDevice(true);
        NfcService service = Robolectric.buildService(NfcService.class).create().get();

        assertEquals(List.of("NFC reader"), service.GetUSBDevices(app()));
        assertEquals(57600, RecordingUsbConnection.lastBaudRate());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, RecordingUsbConnection.written(11));

        shadowOf(RecordingUsbConnection.claimed).writeIncomingData("nfc:[\"AB12\"]\r\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> events().size() == 1);
        assertEquals("PASSIVE_SHOWCASE_01 {\"nfc_tag_id\":\"AB12\"}", events().get(0));
        assertEquals("AB12", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bytesToAsciiRefusesBadRangesAndMapsEachByteToOneChar() {
        byte[] bytes = {'a', 'b', (byte) 0xE9, 'c', 'd'};
        assertNull(NfcService.bytesToAscii(null, 0, 1));
        assertNull(NfcService.bytesToAscii(new byte[0], 0, 1));
        assertNull(NfcService.bytesToAscii(bytes, -1, 1));
        assertNull(NfcService.bytesToAscii(bytes, 0, 0));
        assertNull(NfcService.bytesToAscii(bytes, 5, 1));
        assertNull(NfcService.bytesToAscii(bytes, 3, 3));
        assertEquals("b\u00e9c", NfcService.bytesToAscii(bytes, 1, 3));
    }
}
