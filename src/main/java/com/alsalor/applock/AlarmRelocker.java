/*
 * On each broadcast, this receiver starts the vault when locking is enabled (missing setting
 * counts as enabled) and the screen is active; any exception is swallowed.
 */
package com.alsalor.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmRelocker extends BroadcastReceiver {
    private SharedPreferences prefs;
    Context cont = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        cont = context;
        try{
            cont = context.getApplicationContext();
            context = cont;
        }catch(Exception e){
            //If context is null use received context
            cont = context;
        }
        try {
            // The settings file name comes from ApplockerActivity, so this reads the same prefs as
            // the rest of the app.
            prefs = cont.getSharedPreferences(ApplockerActivity.prefName, Context.MODE_PRIVATE);
            if (prefs.getBoolean("settlockenabled9", true)) {
                if (ApplockerUtil.isScreenActive(cont)) {
                    ApplockerUtil.StartVault(context);
                }
            }
        } catch (Exception e) {
            // Ignore
        }

    }

}
