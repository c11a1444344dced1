package com.alsalor.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.alsalor.patternlocklib.prefs.DisplayPrefs;
import com.alsalor.patternlocklib.prefs.SecurityPrefs;

//This is the class that is going to check if your data or wifi is connected, and it will turn it off and ask for the lock. 
public class ApplockerNetReceiver extends BroadcastReceiver {
	//these variables hold the data that is stored in a special file on the device. prefs is a shared preferences object.
	private String prefName="MyPref";
	public static final String DATA_PROTECT="dataprotect";
	public static final String WIFI_PROTECT="wifiprotect";
	public static final String PASSED_INTERNET="passedinternet";
	private SharedPreferences prefs;
	private Context cont;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// getNetworkInfo yields null for a network the device lacks, such as mobile on a device
		// without a mobile radio; that network counts as not connected.
		try {
			//gets the context, and a ConnectivityManager object that holds info on if you are connected to network/internet
			cont = context;
			ConnectivityManager cm=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			//gets the state of the network
			if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED || 
					wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED ||
					mobile != null && mobile.getState() == NetworkInfo.State.CONNECTING || 
					wifi != null && wifi.getState() == NetworkInfo.State.CONNECTING) 
			{
				prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				//gets the preference for if the lock is enabled, returns true (by default) if there is no value
				if (prefs.getBoolean("settlockenabled9", true)) {
					//fetches the shared preferences again
					prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
					//gets info on passedinternet preference, if you passed already. 
					if (!prefs.getBoolean(PASSED_INTERNET, false)) { 
						NetworkInfo mActiveNetwork = cm.getActiveNetworkInfo();
						// With no active network, nothing is switched off and no screen is shown.
						if (mActiveNetwork != null)
						{
							//settlmode2 is the mode of protection. 1=pattern, 0 and 2 use the password screen
							int lock = prefs.getInt("settlmode2", 0);
							//checks to see if you're connected to wifi, and you have wifi protection enabled, and then switches wifi off
							if(mActiveNetwork.getType() == ConnectivityManager.TYPE_WIFI && prefs.getBoolean(WIFI_PROTECT, false))
							{
								// Wifi is switched off before the lock screen opens, so the
								// connection is already gone while the user is asked. Any
								// settlmode2 value other than 0, 1 or 2 leaves wifi off and shows
								// no screen.
								ApplockerUtil.setWifiEnable(cont, false);
								switch (lock)// 1=pattern; 0 and 2=password screen
								{
								case 0:
									try {
										//open the password activity
										Intent intentActivity = new Intent(
												"com.alsalor.applock.compare_password_wifi", 
												null,cont.getApplicationContext(),ApplockerPasswordAct.class);
										// NEW_TASK is needed because the activity is started from
										// a receiver, not from an activity.
										intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										cont.getApplicationContext().startActivity(intentActivity);
									} catch (Exception e) {
										
									}
									break;
								case 1:
									try {
										//if you have pattern enabled, open the pattern activity
										SecurityPrefs.setAutoSavePattern(cont.getApplicationContext(),true);
										SecurityPrefs.setEncrypterClass(cont.getApplicationContext(), ApplockerLPEncrypter.class);
										// Stealth mode is set only when settshowpattern9 is false;
										// when it is true, the stealth setting is not touched
										// here.
										if (!prefs.getBoolean("settshowpattern9",false))
											DisplayPrefs.setStealthMode(cont.getApplicationContext(), true);
										Intent intentActivity = new Intent(
												"com.alsalor.patternlocklib.LockPatternActivity.compare_pattern_wifi", 
												null,cont.getApplicationContext(),ApplockerPatternAct.class);

										intentActivity.putExtra("com.alsalor.patternlocklib.LockPatternActivity.lockapppackagename", "com.alsalor.applock");
										intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										cont.getApplicationContext().startActivity(intentActivity);
									} catch (Exception e) {
									}
									break;
								case 2:
									//open the password activity
									try {
										Intent intentActivity = new Intent(
												"com.alsalor.applock.compare_password_wifi", 
												null,cont.getApplicationContext(),ApplockerPasswordAct.class);
										intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										cont.getApplicationContext().startActivity(intentActivity);
									} catch (Exception e) {
										
									}
									break;
					
								}
							}

							//if you're connected over mobile data and data protection is enabled, switch data off and ask for the lock
							if(mActiveNetwork.getType() == ConnectivityManager.TYPE_MOBILE && prefs.getBoolean(DATA_PROTECT, false))
							{
								// API 10 and above use the Gingerplus switch; API 9 and below use
								// the GingerLess one.
								if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD)
									ApplockerUtil.setMobileDataEnabledGingerplus(cont, false);
								else
									ApplockerUtil.switchMobileDataEnabledGingerLess(cont, false);
								// These cases have no inner try, so a failure here is absorbed by
								// the outer catch. Any other settlmode2 value leaves data off and
								// shows no screen.
								switch (lock)// 1=pattern; 0 and 2=password screen
								{
								case 0:
									//open the password activity
									Intent intentActivity = new Intent(
											"com.alsalor.applock.compare_password_data", 
											null,cont.getApplicationContext(),ApplockerPasswordAct.class);
									intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									cont.getApplicationContext().startActivity(intentActivity);
									break;
								case 1:
									//if you're using a pattern lock, open the pattern activity
									SecurityPrefs.setAutoSavePattern(cont.getApplicationContext(),true);
									SecurityPrefs.setEncrypterClass(cont.getApplicationContext(), ApplockerLPEncrypter.class);
									if (!prefs.getBoolean("settshowpattern9",false))
										DisplayPrefs.setStealthMode(cont.getApplicationContext(), true);
									Intent intentActivity1 = new Intent(
											"com.alsalor.patternlocklib.LockPatternActivity.compare_pattern_data", 
											null,cont.getApplicationContext(),ApplockerPatternAct.class);

									intentActivity1.putExtra("com.alsalor.patternlocklib.LockPatternActivity.lockapppackagename", "com.alsalor.applock");
									intentActivity1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									cont.getApplicationContext().startActivity(intentActivity1);
									break;
								case 2:
									//open the password activity
									Intent intentActivity3 = new Intent(
																"com.alsalor.applock.compare_password_data", 
																null,cont.getApplicationContext(),ApplockerPasswordAct.class);
									intentActivity3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									cont.getApplicationContext().startActivity(intentActivity3);
									break;
								}
								
							}
						}
					}
					
				}
			}
			else
			{
				//if you're not connected, then set the passedinternet to false
				prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				// The literal key matches PASSED_INTERNET. Clearing it here means the next
				// connection asks for the lock again.
				prefs.edit().putBoolean("passedinternet", false).commit();
			}
			
			

			
		} catch (Exception e) {
		}
		


	}
		
	

}
