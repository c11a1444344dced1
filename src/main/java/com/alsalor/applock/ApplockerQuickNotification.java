/*
 * Handles quick-notification taps by toggling the lock. When settlockenabled9 is false, it turns
 * locking back on, clears SCREEN_OFF, refreshes the notification and restarts the vault. When
 * locking is on, it opens the pattern or password screen chosen by settlmode2. A pattern launch
 * carries the CUSTOM_INTENT marker, and on success ApplockerPatternAct writes the flag false. Both
 * classes read and write the same "MyPref" preferences.
 */
package com.alsalor.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alsalor.patternlocklib.prefs.DisplayPrefs;
import com.alsalor.patternlocklib.prefs.SecurityPrefs;

public class ApplockerQuickNotification extends BroadcastReceiver {

    //custom intent
    public static String CUSTOM_INTENT = "com.alsalor.applock.QUICKNOTIFCLASS";
    
    /**
     * Static, and reloaded on every broadcast before it is used.
     */
    private static SharedPreferences prefs;
	private static String prefName = "MyPref";
	
	//for screen off / power buttons
	private static String SCREEN_OFF = "SCREEN_OFF";
	
    @Override
    public void onReceive(Context cont, Intent intent) {
    	final Context context = cont.getApplicationContext();
    	    	
        final String action = intent.getAction();
        if (action != null){
        	prefs = cont.getSharedPreferences(
        		      prefName, Context.MODE_PRIVATE);
	        try{
	        	if (action.equals(CUSTOM_INTENT)) {
	        		//check enabled
	        		if (!prefs.getBoolean("settlockenabled9", true)){
	        			//if not enabled -> enable and lock the app again
	        			prefs.edit().putBoolean("settlockenabled9", true).commit();
	        			
	        			//also reset shutdown flag
	        			prefs.edit().putBoolean(SCREEN_OFF, false).commit();
	        			//show notification and start vault again
	        			ApplockerUtil.MakeNotification(true, context);
	        			ApplockerUtil.StartVault(context.getApplicationContext());
	        		}
	        		else{
	        		//if enabled -> ask for pattern and immediately shut down 
	        			int lock = prefs.getInt("settlmode2", 0);
	        			// Mode 1 asks for the pattern; 0 (the default) and 2 ask for the password;
	        			// any other value does nothing.
	        			switch(lock){
		        			case 1:
		        				// -> ask for pattern to unlock
		        				// delegate to the pattern activity
		        				SecurityPrefs.setAutoSavePattern(context, true);
		        				SecurityPrefs.setEncrypterClass(context, ApplockerLPEncrypter.class);
		        				if (!prefs.getBoolean("settshowpattern9", false)){
		        					DisplayPrefs.setStealthMode(context,true);
		        				}
		        				final Intent intentActivity = new Intent(ApplockerPatternAct.ACTION_COMPARE_PATTERN, null,
		        						context, ApplockerPatternAct.class);
		        				// NEW_TASK is required because a receiver's context is not an
		        				// activity.
		        				intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        				intentActivity.putExtra(ApplockerPatternAct.EXTRA_LOCK_PACKAGENAME, ApplockerPatternAct.APP_PACKAGE_NAME);
		        				// This marker makes ApplockerPatternAct turn locking off and stop
		        				// the vault after a correct pattern.
		        				intentActivity.putExtra(CUSTOM_INTENT, CUSTOM_INTENT);
		        				context.startActivity(intentActivity);
		        				
		        				break;
		        			case 2:   //password
		        			case 0:
		        				//prompt for password
		        				final Intent dialogIntent = new Intent(context, ApplockerPasswordAct.class);
		        		        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		        // Passes this app's own package as the blocked package, as the
		        		        // pattern branch does with EXTRA_LOCK_PACKAGENAME.
		        		        dialogIntent.putExtra("blockedPackageName", ApplockerPatternAct.APP_PACKAGE_NAME);
		        				dialogIntent.putExtra(CUSTOM_INTENT, CUSTOM_INTENT);
		        		        context.startActivity(dialogIntent);
		        			break;
	        			}
	        		}	            
	        }
	        }catch (Exception e){
	        	//forget it
	        }
        }
    }

}
