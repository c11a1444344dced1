package com.alsalor.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Forwards screen on and off events to ApplockerUpdateService, but only while the lock is enabled.
 */
public class ApplockerScreenDetect extends BroadcastReceiver {

    private boolean screenOff = true;
	private Context cont;

    @Override
    public void onReceive(Context context, Intent intent) {
       	this.cont = context;
    	
 		SharedPreferences prefs = this.cont.getSharedPreferences(
  			      ApplockerActivity.prefName, Context.MODE_PRIVATE);
 		//only act while the lock is enabled
 		if (prefs.getBoolean("settlockenabled9", true)){
    		// try to have only one instance running
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            // The flag only feeds the extra sent with this event; no decision here reads an
	            // earlier value.
	            screenOff = true;
	            // All we need to know is the screen turn off. So forward this to
	            // a
	            // service.
	            final Intent i = new Intent(context, ApplockerUpdateService.class);
	            i.putExtra("screen_state", screenOff);
	            // The service is stopped before it is started, so every event starts it again with
	            // the new screen_state extra.
	            try {
	                context.stopService(i);
                } catch (Exception e) {
                }    	        
    	        context.startService(i);
	        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	            screenOff = false;
	            // And this for screen turn on
	            final Intent i = new Intent(context, ApplockerUpdateService.class);
	            i.putExtra("screen_state", screenOff);
	            try {
	                context.stopService(i);
                } catch (Exception e) {
                }    	        
    	        context.startService(i);
	        }
 		}
    }

}
