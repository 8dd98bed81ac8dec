/*
 * Robolectric tests of NFCActivity. They cover the defaults written to preferences and shown in
 * its spinners on a fresh install, and picks that are stored as soon as they are made. They also
 * check that NfcService is stopped and started again on each resume, and that Save and the exit
 * menu both restart the service before the screen closes about two seconds later.
 */
package com.lorrirex.productsensor;

import static com.lorrirex.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.lorrirex.service.NfcService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NFCActivityTest {

    private static ActivityController<NFCActivity> start() {
        // setup drives the activity through create, start and resume, so NfcService has already
        // been started by the time this returns.
        return Robolectric.buildActivity(NFCActivity.class, new Intent(app(), NFCActivity.class)).setup();
    }

    private static String selected(NFCActivity activity, int id) {
        return (String) ((Spinner) activity.findViewById(id)).getSelectedItem();
    }

    private static boolean nfcServiceStarted() {
        // Removes the next entry from Robolectric's started-service queue, so each call looks at a
        // new start. It returns false when the queue is empty.
        Intent started = shadowOf(app()).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(NfcService.class.getName());
    }

    @Test
    public void freshInstallStoresAndShowsDefaultsAndPicksAreStoredAtOnce() {
        NFCActivity activity = start().get();
        assertEquals("USB", selected(activity, R.id.spr_connection));
        assertEquals("115200", selected(activity, R.id.spr_baudrate));
        assertEquals("Passive", selected(activity, R.id.spr_product_mode));
        assertEquals("dev/ttyS3", selected(activity, R.id.spr_port));
        // The default port is stored as well as shown, even though no pick was made.
        assertEquals("dev/ttyS3", activity.UserPreference.getStringShared("session_port"));

        ((Spinner) activity.findViewById(R.id.spr_product_mode)).setSelection(1);
        // The idle call lets the spinner listener run; position 1 of the mode list is "Active".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Active", activity.UserPreference.getStringShared("session_productmode"));
    }

    @Test
    public void nfcServiceIsRestartedOnEveryResume() {
        ActivityController<NFCActivity> controller = start();
        assertTrue(nfcServiceStarted());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), NfcService.class);
        // Listing NfcService as running makes resume stop it before starting it again, which the
        // next two asserts check.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        controller.pause().resume();
        assertEquals(NfcService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(nfcServiceStarted());
    }

    @Test
    public void saveAndExitRestartTheServiceAndCloseAfterTwoSeconds() {
        NFCActivity saved = start().get();
        // Clearing earlier starts leaves only the start caused by the click in the queue.
        shadowOf(app()).clearStartedServices();
        saved.findViewById(R.id.btn_save).performClick();
        assertTrue(nfcServiceStarted());
        // Waiting 1500 ms and then 600 ms more puts the close between those times: not finishing
        // at 1.5 s, finishing by 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(saved.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(saved.isFinishing());

        NFCActivity exited = start().get();
        shadowOf(app()).clearStartedServices();
        exited.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        assertTrue(nfcServiceStarted());
        // The exit menu uses the same delay, checked here only at 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(exited.isFinishing());
    }

    @Test
    public void readTagMenuOpensReaderActivity() {
        NFCActivity activity = start().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.read_tag));
        assertEquals(ReaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
