/*
 * Relaunches this app when the broadcast it is registered for arrives, by starting the launch
 * intent that the package manager gives for the app's own package.
 */
package com.lorrirex.productsensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RelaunchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LOG", "Relaunch");
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(mStartActivity);
    }
}
