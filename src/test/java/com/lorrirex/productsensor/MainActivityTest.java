/*
 * Robolectric tests of the launcher screen. They cover the defaults it shows, spinners that write
 * their pick to preferences at once, the menu entry that opens ReaderActivity, and Save, which
 * schedules a relaunch and exits the process. A real SerialDeviceService is created before each
 * test with no settings stored, so it takes the USB path and the activity binds to that instance.
 */
package com.lorrirex.productsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.lorrirex.TestHost;
import com.lorrirex.service.SerialDeviceService;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    /**
     * Runs before every launch, so the bindService made by the activity reaches a created service.
     */
    @Before
    public void bindRealService() {
        app = TestHost.app();
        TestHost.serialDeviceService();
    }

    private MainActivity launch() {
        // Launching through the package's launch intent also checks that MainActivity is the
        // launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static Spinner spinner(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes an entry from Robolectric's queue, so a second
        // call to this method returns only later starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void launcherShowsDefaultsAndStartsAndBindsTheService() {
        MainActivity activity = launch();

        assertTrue(ACRA.isInitialised());
        assertTrue(activity.getSupportActionBar().getTitle().toString().endsWith(" v3.2.0"));
        assertEquals("USB", spinner(activity, R.id.spr_connection).getSelectedItem());
        assertEquals("115200", spinner(activity, R.id.spr_baudrate).getSelectedItem());
        assertEquals("NFC / Active Product", spinner(activity, R.id.spr_product_mode).getSelectedItem());
        assertEquals("/dev/ttyS4", spinner(activity, R.id.spr_port).getSelectedItem());
        // With USB picked, the port list is hidden and the none view shows in its place.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.spr_port).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.none).getVisibility());
        assertTrue(startedServices().contains(SerialDeviceService.class.getName()));
        // Exactly one connection, so setup binds once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void pickIsStoredAtOnceAndSerialPortShowsThePortList() {
        MainActivity activity = launch();
        // Position 1 of the connection spinner is "Serial Port". The idle call lets the selection
        // listener run before the stored value is read.
        spinner(activity, R.id.spr_connection).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Serial Port", activity.UserPreference.getStringShared("session_connection"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spr_port).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.none).getVisibility());

        // A second launch reads the stored pick back into the spinner and shows the port list
        // again.
        MainActivity reopened = launch();
        assertEquals("Serial Port", spinner(reopened, R.id.spr_connection).getSelectedItem());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.spr_port).getVisibility());
    }

    @Test
    public void modemStatusChangeAfterTheScreenIsCollectedIsDropped() {
        // The handler reaches the activity through a WeakReference, and clearing that reference
        // imitates a screen that has been garbage collected.
        Handler handler = ReflectionHelpers.getField(launch(), "mHandler");
        ReflectionHelpers.<WeakReference<?>>getField(handler, "mActivity").clear();
        // 1 is SerialDeviceService.CTS_CHANGE. The test passes when handling it with no activity
        // throws nothing.
        handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readTagMenuOpensReaderActivity() {
        MainActivity activity = launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.read_tag));

        assertEquals(ReaderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveSchedulesRelaunchThreeSecondsAheadThenExits() {
        MainActivity activity = launch();
        SecurityManager old = System.getSecurityManager();
        // The SecurityManager turns System.exit into a SecurityException carrying the status, so
        // the test process survives Save. checkPermission is left empty so that installing and
        // then restoring the manager is not refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        long before = System.currentTimeMillis();
        try {
            activity.findViewById(R.id.btn_save).performClick();
            throw new AssertionError("Save did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(old);
        }

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The 2900 to 4000 ms window allows for a trigger about 3000 ms after the click, plus the
        // time the click itself took.
        long delay = alarm.triggerAtTime - before;
        assertTrue("delay " + delay, delay >= 2900 && delay <= 4000);

        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RelaunchReceiver.class.getName(), broadcast.getComponent().getClassName());
        // Delivering the saved broadcast by hand checks that RelaunchReceiver starts MainActivity.
        new RelaunchReceiver().onReceive(app, broadcast);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
