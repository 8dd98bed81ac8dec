package com.lorrirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.lorrirex.service.SerialDeviceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
        ServiceController<SerialDeviceService> controller = Robolectric.buildService(SerialDeviceService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SerialDeviceService.class), controller.get().onBind(null));
        return controller;
    }

    public static void store(String key, String value) {
        app().getSharedPreferences("com.lorrirex.productsensor", 0).edit().putString(key, value).commit();
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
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
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lorrirex.fmt");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(main, launcher);
    }
}
