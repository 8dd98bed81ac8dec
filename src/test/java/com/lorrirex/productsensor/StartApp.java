package com.lorrirex.productsensor;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrirex.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test (surefire's default run leaves it out): the README's start command. Starts the app from
 * its launch intent, as the launcher does, and prints what the settings screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        var app = TestHost.app();
        // Robolectric creates no service on bindService: the host's part is done here.
        TestHost.serialDeviceService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        print((ViewGroup) activity.findViewById(android.R.id.content));
    }

    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) continue;
            if (view instanceof Spinner) {
                System.out.println(((Spinner) view).getSelectedItem() + " \u25BE");
            } else if (view instanceof TextView) {
                System.out.println(((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                print((ViewGroup) view);
            }
        }
    }
}
