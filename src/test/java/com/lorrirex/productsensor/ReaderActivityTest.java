/*
 * End-to-end tests of ReaderActivity fed by a real SerialDeviceService. A temporary file is stored
 * as the serial port, and text appended to it reaches the activity as lines read by the service.
 * I3dAppServer answers the activity's product requests when a test opens the activity with the
 * server running. Without it, or with a plain HTTP server on the same port that returns only a
 * status, the activity shows a dialog offering to start or restart the com.lorrirex.fmt package.
 * Results from other threads are awaited with waitFor and dialogAfter before any assert.
 */
package com.lorrirex.productsensor;

import static com.lorrirex.TestHost.app;
import static com.lorrirex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrirex.TestHost;
import com.lorrirex.service.SerialDeviceService;

import com.sun.net.httpserver.HttpServer;

import i3dapp.I3dAppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private I3dAppServer i3d;
    private File port;
    private ServiceController<SerialDeviceService> service;
    private ActivityController<ReaderActivity> controller;
    private ReaderActivity activity;

    @Before
    public void serialPortService() throws IOException {
        // Settings are stored before the service is created, since its onCreate reads them once
        // and opens the port at that path.
        port = folder.newFile("ttyS4");
        TestHost.store("session_connection", "Serial Port");
        TestHost.store("session_port", port.getPath());
        TestHost.store("session_baudrate", "115200");
        service = TestHost.serialDeviceService();
    }

    @After
    public void stop() {
        // Destroying the service clears its running flag, which ends the read loop. The server is
        // stopped so the next test can bind its port.
        service.destroy();
        if (i3d != null) i3d.stop();
    }

    /** Opens ReaderActivity from MainActivity's menu, with the i3D stand-in running or not. */
    private void open(boolean i3dRunning) throws IOException {
        // The server starts before the activity, so the product request made on resume finds it.
        if (i3dRunning) i3d = new I3dAppServer(I3dAppServer.PRODUCTS);
        // MainActivity is opened first and its read_tag menu intent is reused, so ReaderActivity
        // gets the same intent a tap on that menu gives.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.read_tag));
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        activity = controller.get();
        // The products arrive from another thread. Waiting for a count of 3 ensures the list is
        // filled before any assert reads it.
        if (i3dRunning) waitFor(() -> spinner().getCount() == 3);
    }

    private Spinner spinner() {
        return activity.findViewById(R.id.spLinkSku);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void read(String line) throws IOException {
        // Opened in append mode, so each call adds after what the service already read. Closing at
        // once flushes the bytes.
        try (FileOutputStream out = new FileOutputStream(port, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static AlertDialog dialogAfter(android.app.Dialog previous) {
        // The dialog must differ from previous and be showing. Passing the last dialog waits for
        // the next one, and passing null waits for any dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void resumeLoadsProductsShowsUsbStatusAndPleaseScan() throws IOException {
        open(true);
        assertEquals("Canvas Cap / CAP-01", spinner().getItemAtPosition(0));
        assertEquals("Wool Scarf / SCARF-03", spinner().getItemAtPosition(2));

        // Each pair maps the action suffix the service broadcasts to the name of the string
        // resource expected in the toast.
        String[][] statuses = {
                {"USB_PERMISSION_GRANTED", "usb_permission_granted"}, {"NO_USB", "no_usb"},
                {"USB_DISCONNECTED", "usb_disconnected"}, {"USB_NOT_SUPPORTED", "usb_not_supported"},
                {"USB_PERMISSION_NOT_GRANTED", "usb_permission_not_granted"}};
        for (String[] status : statuses) {
            app().sendBroadcast(new Intent("com.lorrirex.productsensor." + status[0]));
            shadowOf(Looper.getMainLooper()).idle();
            int id = activity.getResources().getIdentifier(status[1], "string", activity.getPackageName());
            assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
        }

        // After two seconds of main-looper time, the status line shows please_scan in green.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.please_scan), text(R.id.tvNFC_Reader_Status));
        assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.tvNFC_Reader_Status)).getCurrentTextColor());
    }

    @Test
    public void i3dAppNotAnsweringOffersToStartIt() throws IOException {
        TestHost.installI3dApp();
        open(false);
        // With no server, the first dialog appears on opening. It is kept so that the dialog after
        // the Link click can be told apart from it.
        AlertDialog first = dialogAfter(null);
        read("scan:SN1001\n");
        // Waiting for the link row shows the scan was handled even though no products loaded.
        waitFor(() -> activity.findViewById(R.id.ll_link_to_sku).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btnLinkSku).performClick();
        AlertDialog dialog = dialogAfter(first);
        assertEquals("i3D App is not running. Unable to get i3D settings.", message(dialog));
        // The positive button launches the com.lorrirex.fmt package and finishes the activity, as
        // the next asserts check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.lorrirex.fmt", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answerWithoutSettingsOffersToRestartTheI3dApp() throws IOException {
        // The server binds I3dAppServer.PORT, so the activity reaches it where the product server
        // would be. Every path answers {"status":"1"}, with no settings.
        HttpServer wrongApp = HttpServer.create(new InetSocketAddress("localhost", I3dAppServer.PORT), 0);
        wrongApp.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        wrongApp.start();
        try {
            TestHost.installI3dApp();
            open(false);
            AlertDialog dialog = dialogAfter(null);
            assertEquals("Unable to get i3D settings.", message(dialog));
            assertEquals("Restart i3D App", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("com.lorrirex.fmt", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        } finally {
            // Stopped in finally, so the port is freed even when an assert fails.
            wrongApp.stop(0);
        }
    }

    @Test
    public void scannedSerialShowsProductAndSelectsItsSku() throws IOException {
        open(true);
        // The line is split over two writes. The service holds "scan:SN10" until the newline
        // arrives, so only "scan:SN1002" is looked up, with the \r trimmed.
        read("scan:SN10");
        read("02\r\n");
        waitFor(() -> text(R.id.tvProductSkuValue).equals("BELT-02"));
        assertEquals("Serial Number: SN1002", text(R.id.tvReaderValue));
        assertTrue(text(R.id.tvProductInfoValue).contains("Leather Belt"));
        // Position 1 is the BELT-02 product, picked to match the scanned serial.
        assertEquals(1, spinner().getSelectedItemPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_link_to_sku).getVisibility());

        // An unknown value sets the info text to no_content and marks the SKU not found. Pausing
        // and resuming then hides the link row.
        read("scan:UNKNOWN\n");
        waitFor(() -> text(R.id.tvProductSkuValue).equals("NOT FOUND IN I3D APP"));
        assertEquals(activity.getString(R.string.no_content), text(R.id.tvProductInfoValue));
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_link_to_sku).getVisibility());
    }

    @Test
    public void nfcLineLooksUpTheLastTagOfTheReader() throws IOException {
        open(true);
        // The reader's array is ["FFFF","04A1B2C3"], and both the shown value and the lookup use
        // the last element, 04A1B2C3.
        read("nfc:{\"reader1\":[\"FFFF\",\"04A1B2C3\"]}\n");
        waitFor(() -> text(R.id.tvProductSkuValue).equals("CAP-01"));
        assertEquals("reader1 : 04A1B2C3", text(R.id.tvReaderValue));
    }

    @Test
    public void linkStoresTheValueOnThePickedSku() throws IOException {
        TestHost.installI3dApp();
        open(true);
        read("nfc:{\"reader2\":[\"NEWTAG\"]}\n");
        waitFor(() -> text(R.id.tvProductSkuValue).equals("NOT FOUND IN I3D APP"));
        // Picking position 2 writes that product's SKU, SCARF-03, into the edit field the Link
        // button reads.
        spinner().setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SCARF-03", ((EditText) activity.findViewById(R.id.etLinkSku)).getText().toString());

        activity.findViewById(R.id.btnLinkSku).performClick();
        AlertDialog success = dialogAfter(null);
        assertTrue(message(success).startsWith("Link success. SKU:SCARF-03"));
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lorrirex.fmt", launched.getComponent().getPackageName());
        // The relaunched package gets mode 1 as an extra.
        assertEquals(1, launched.getIntExtra("mode", 0));

        // Reading the same tag again now finds SCARF-03, so the link was stored on the server.
        read("nfc:{\"reader2\":[\"NEWTAG\"]}\n");
        waitFor(() -> text(R.id.tvProductSkuValue).equals("SCARF-03"));
    }

    @Test
    public void valueHeldByAnotherProductIsOverwrittenOnlyWhenAsked() throws IOException {
        open(true);
        read("scan:SN1001\n");
        waitFor(() -> text(R.id.tvProductSkuValue).equals("CAP-01"));
        spinner().setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        // SN1001 already belongs to CAP-01, so linking it to BELT-02 asks first. The negative
        // button is the choice that overwrites, after which the serial resolves to BELT-02.
        activity.findViewById(R.id.btnLinkSku).performClick();
        AlertDialog assigned = dialogAfter(null);
        assertEquals(activity.getString(R.string.already_assigned, "serial_number"), message(assigned));
        assigned.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog success = dialogAfter(assigned);
        assertTrue(message(success).startsWith("Link success. SKU:BELT-02"));

        read("scan:SN1001\n");
        waitFor(() -> text(R.id.tvProductSkuValue).equals("BELT-02"));
    }

    @Test
    public void unknownSkuIsRefused() throws IOException {
        open(true);
        read("scan:SN1001\n");
        waitFor(() -> activity.findViewById(R.id.ll_link_to_sku).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.etLinkSku)).setText("NO-SUCH-SKU");
        // The edit field was set by hand to a SKU no product has, so the check runs on the typed
        // text rather than on the spinner pick.
        activity.findViewById(R.id.btnLinkSku).performClick();
        assertEquals("SKU not exist in product. Please add product & import before tagging.", message(dialogAfter(null)));
    }
}
