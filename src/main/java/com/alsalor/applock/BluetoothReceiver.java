/*
 * Locks Bluetooth on any received broadcast. If Bluetooth counts as on, the locker is enabled,
 * "btprotect" is set and "passedbt" is not, it turns Bluetooth off through ApplockerUtil.bttogg
 * and opens the screen chosen by "settlmode2". If Bluetooth counts as off, it clears "passedbt" so
 * the next switch-on asks again.
 */
package com.alsalor.applock;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alsalor.patternlocklib.prefs.DisplayPrefs;
import com.alsalor.patternlocklib.prefs.SecurityPrefs;

public class BluetoothReceiver extends BroadcastReceiver
{
	/**
	 * These keys are shared with ApplockerUtil, whose bttogg writes "passedbt" and whose
	 * StartVault reads "btprotect".
	 */
	public static final String PASSED_BT = "passedbt";
	public static final String BT_PROTECT = "btprotect";
	private SharedPreferences prefs;
	/**
	 * Each onReceive overwrites this with the context of the latest broadcast.
	 */
	private Context cont;
	private String prefName = "MyPref" ;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
					cont =context;
	
						if(isBTEnabled())
						{
							prefs = cont.getSharedPreferences(prefName,Context.MODE_PRIVATE);
							if(prefs.getBoolean("settlockenabled9",true))
							{
		
								// Uses the same values as showLock: 0 opens the password screen, 1
								// the pattern screen, and 2 also opens the password screen here.
								final int lock = prefs.getInt("settlmode2",0);
								if(!prefs.getBoolean(PASSED_BT, false))
								{
							    	// the lock waits for Bluetooth to be fully on, so the turning-on and
							    	// turning-off states ask nothing
							    	if(prefs.getBoolean(BT_PROTECT, false) && BluetoothAdapter.getDefaultAdapter().isEnabled())
							    	{		    	
								    		// Bluetooth is switched off before the lock screen
								    		// opens, and bttogg(false) also clears "passedbt".
								    		ApplockerUtil.bttogg(false,context);				
		
											switch (lock) {
													case 0://lockapppass
		
														    Intent intentActivity = new Intent("com.alsalor.applock.compare_password_bt",null,cont.getApplicationContext(),ApplockerPasswordAct.class);
														    intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														    cont.getApplicationContext().startActivity(intentActivity);
		
														break;
													case 1://lockapppattern
		
														   SecurityPrefs.setAutoSavePattern(cont.getApplicationContext(), true);
														   SecurityPrefs.setEncrypterClass(cont.getApplicationContext(), ApplockerLPEncrypter.class);
														   
														   if(!prefs.getBoolean("settshowpattern9",false))
														   {
															   DisplayPrefs.setStealthMode(cont.getApplicationContext(), true);
														   }
		
														   Intent intentActivity2 = new Intent("com.alsalor.patternlocklib.LockPatternActivity.compare_pattern_bt",null,cont.getApplicationContext(),ApplockerPatternAct.class);
														   // The pattern screen is given this app's own package
														   // as the locked package, with the Bluetooth-specific
														   // compare action.
														   intentActivity2.putExtra("com.alsalor.patternlocklib.LockPatternActivity.lockapppackagename","com.alsalor.applock");
														   
														    intentActivity2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														    cont.getApplicationContext().startActivity(intentActivity2);
														    
														break;
													case 2://lockapppassfake
		
														Intent intentActivity1 = new Intent("com.alsalor.applock.compare_password_bt",null,cont.getApplicationContext(),ApplockerPasswordAct.class);
														intentActivity1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														cont.getApplicationContext().startActivity(intentActivity1);
		
														break;
											}
							    		
							        	
							    	}	
								}
							}
						}
						else
						{	    			
							// Here "passedbt" is cleared only when Bluetooth counts as off, so
							// after an unlock Bluetooth stays allowed until it is turned off.
							prefs = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
							prefs.edit().putBoolean(PASSED_BT, false).commit();
						}
				}
				
				catch(Exception e){}
				        

	}		

	/**
	 * Any state besides STATE_OFF or 0 counts as on, so a turning-on state keeps "passedbt".
	 */
	boolean isBTEnabled()
	{		
		boolean btEnabled = false;
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	    if (mBluetoothAdapter != null)
	    {
	    	if (mBluetoothAdapter.isEnabled())
	    	{
                btEnabled = true;
            } 
	    	else if ( mBluetoothAdapter.isDiscovering())
	    	{
	            btEnabled = true;
	        } 
	    	// any state other than off (10) or 0 counts as enabled
	    	else if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF && mBluetoothAdapter.getState() != 0)
	    	{
	            btEnabled = true;
	        } 
	    }
	    return btEnabled;		
	}


}
