/*
 * On each broadcast, when locking is enabled, this receiver makes sure the locking services are
 * up. If ApplockerService is not running, the screen is active and the relock time is 0, it starts
 * the vault through ApplockerUtil. If ApplockerService2s is not running, it is stopped and started
 * again.
 */
package com.alsalor.applock;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmLocker extends BroadcastReceiver {
    private Context cont;

    private boolean isMyServiceRunning(Context c, String serv) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service and matches the fully qualified class name exactly.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serv.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        cont = context;
        try {
            // Uses the application context for the preference read and the service calls.
            cont = context.getApplicationContext();
            context = cont;
        } catch (Exception e) {
            //If context is null use received context
            cont = context;
        }

        prefs = context.getSharedPreferences(ApplockerActivity.prefName, Context.MODE_PRIVATE);

        // A missing setting counts as enabled.
        if (prefs.getBoolean("settlockenabled9", true)) {
            // Start or restart fast locking service
            try {
                if (!isMyServiceRunning(context, "com.alsalor.applock.ApplockerService") && ApplockerUtil.isScreenActive(cont)) {
                    int relockTime = prefs.getInt("settrelocktime0", 0);
                    // Only a relock time of 0 starts the vault here; any other value leaves it
                    // alone.
                    if (relockTime == 0) {
                        ApplockerUtil.StartVault(context);
                    }
                }
                if (!isMyServiceRunning(context, "com.alsalor.applock.ApplockerService2s")) {
                    Intent i = new Intent(cont, ApplockerService2s.class);
                    try {
                        // Any error from the stop is ignored, so startService still runs.
                        cont.stopService(i);
                    } catch (Exception e) {
                        // ignore
                    }
                    cont.startService(i);
                }
            } catch (Exception e) {
                // Context error - ignore
            }
        }

    }

}
