/*
 * Static helpers that start, restart and stop the locking services, turn the app's broadcast
 * receivers on or off through PackageManager component state, schedule the AlarmLocker and
 * AlarmRelocker broadcasts with AlarmManager, switch Bluetooth, Wi-Fi and mobile data, and open
 * the lock screen that matches a mode. StartVault first calls stopAll, then enables the receivers
 * the settings need, sets RUN_FLAG, arms a repeating alarm and restarts the services. stopAll
 * disables the network and Bluetooth receivers, cancels both alarms, clears RUN_FLAG and stops the
 * services. MasterStopVault also writes settlockenabled9 as false, which the start methods check.
 * Most steps catch and drop their own exceptions, so one failing step does not stop the ones after
 * it.
 */
package com.alsalor.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.alsalor.patternlocklib.prefs.DisplayPrefs;
import com.alsalor.patternlocklib.prefs.SecurityPrefs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class ApplockerUtil {

	
	
	/**
	 * Found by reflection and invoked on iConnectivityManager; setMobileDataEnabledGingerplus
	 * looks both up again on every call.
	 */
	static Method    setMobileDataEnabledMethod =  null; 
	// set while one mobile-data switch tries the other, so the two do not call each other forever
	private static boolean dataSwitchFallback = false;
    /**
     * Value of ConnectivityManager's private mService field, read by
     * setMobileDataEnabledGingerplus.
     */
    static Object iConnectivityManager = null;
    /**
     * Last Context passed to JustBindVault, StartVault, ReStartVault or stopAll; no method in this
     * class reads it back.
     */
    static Context conte; 
    /**
     * Reassigned by each method that writes flags into the prefName file; methods that declare a
     * local prefs variable use that one instead.
     */
    private static SharedPreferences prefs;
	/**
	 * Fixed id, so MakeNotification's notify replaces the same notification and its cancel removes
	 * it.
	 */
	private static int NOTIFICATION_ID=23;
    private static String prefName = "MyPref";
    /**
     * Key in the prefName file: StartVault sets it true after its stopAll call, and stopAll sets
     * it false.
     */
    public static String RUN_FLAG="runflagforservice";
	/**
	 * Reads the receiver's current state and writes only when a change is needed. DEFAULT counts
	 * as disabled here, so enabling a receiver still in its manifest default state sets it
	 * explicitly to ENABLED. DONT_KILL_APP keeps the app's process alive. Errors such as an
	 * unknown component are ignored.
	 */
	public static void RegBroadcast(Context cont, Class<?> cls, boolean toEnable)
	{


		try {
			ComponentName receiver = new ComponentName(cont, cls);
			PackageManager pm = cont.getPackageManager();
			int stat = pm.getComponentEnabledSetting(receiver);


			// Only an explicitly enabled component is disabled; one in DEFAULT state stays as it
			// is when toEnable is false.
			if ((stat == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
					&& !toEnable) 
			{
				pm.setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			} 
			else if (((stat == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) || (stat == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))
					&& toEnable) 
			{
				pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);

			}

		} catch (Exception e) {
		}
	}	
	/**
	 * Maps the stored "themeselected" value, default 1, to a style: 0 gives Theme_TH_BLACK and 1
	 * gives Theme_TH_ONE. Any other value keeps the black default, so a stored 5 gives
	 * Theme_TH_BLACK and a missing key gives Theme_TH_ONE.
	 */
	public static int getThemeRes(Context cont) {

		int themeRes = R.style.Theme_TH_BLACK;
		int val =cont.getSharedPreferences(ApplockerActivity.prefName,
				Context.MODE_PRIVATE).getInt("themeselected", 1);
		
		switch (val)
		{
		case 0:
			themeRes = R.style.Theme_TH_BLACK;
			break;
		case 1:
			themeRes = R.style.Theme_TH_ONE;
			break;
		}

		return themeRes;

	}	
	/**
	 * Uses the same key and mapping as getThemeRes, so the two switches must change together to
	 * keep style and preview drawable matched.
	 */
	public static int getThemeDrawableRes(Context cont) {
		int drawableRes = R.drawable.theme_black;

		int val =cont.getSharedPreferences(ApplockerActivity.prefName,
				Context.MODE_PRIVATE).getInt("themeselected", 1);
		
		switch (val)
		{
		case 0:
			drawableRes = R.drawable.theme_black;
			break;
		case 1:
			drawableRes = R.drawable.theme1;
			break;
		}
		return drawableRes;

	}		
	
	/**
	 * When tog is false, disables the adapter if it is on or discovering and records passedbt
	 * false. When tog is true, asks the adapter to enable and then records passedbt true. A device
	 * without an adapter gets no change and no flag. If tog is false and Bluetooth is already off,
	 * the flag is left untouched.
	 */
	public static void bttogg(boolean tog, Context cont)
	{

	    final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean hasAdapter = false;


	    if (mBluetoothAdapter != null) {
	    	hasAdapter = true;
	    }
	    if (hasAdapter)
	    {
	    	try 
	    	{
	    		if(!tog)
	    		{    			
	    			if (mBluetoothAdapter.isEnabled() || mBluetoothAdapter.isDiscovering())
	    			{
	        			mBluetoothAdapter.disable();
	    				prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    				prefs.edit().putBoolean("passedbt", false).commit();
	        		}
	    			// Returning here keeps the disable path from reaching the block below that
	    			// writes passedbt true.
	    			return;
	    		}
	    		else
	    		{
	    			mBluetoothAdapter.enable();
	    			
	    		}
	    		
	    	} catch (Exception e) {
	    		// A failed enable or disable returns before any flag is written.
	    		e.printStackTrace();
	    		return;

	    	}
	    	// Reached only after enable() returned without throwing.
	    	try{    	    	
	    	    prefs = cont.getSharedPreferences(prefName,
	    	            Context.MODE_PRIVATE);
	    			prefs.edit().putBoolean("passedbt", true).commit();

	    		}
	    		catch(Exception e){}

	    }
	}

	/**
	 * Writes passedinternet before trying the switch, so the flag holds the requested state even
	 * if the switch fails. The reflection reads ConnectivityManager's private mService, finds
	 * setMobileDataEnabled(boolean) declared on that object's runtime class, and invokes it.
	 * getDeclaredMethod sees only members declared on that exact class, not inherited ones.
	 */
	public static void setMobileDataEnabledGingerplus(Context context,boolean enabled) 
	{
		try{
			prefs = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);        	
			prefs.edit().putBoolean("passedinternet", enabled).commit();
		}
		catch(Exception e){}

		try
		{
			ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class<?> conmanClass = Class.forName(conman.getClass().getName());
			Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			iConnectivityManager = iConnectivityManagerField.get(conman);
			Class<?> iConnectivityManagerClass =  Class.forName(iConnectivityManager.getClass().getName());
			setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		    return;
		}
		catch(SecurityException e){}
		catch(IllegalArgumentException e){}
		catch(ClassNotFoundException e){}
		catch(NoSuchFieldException e){}
		catch(IllegalAccessException e){}
		catch(NoSuchMethodException e){}
		catch(InvocationTargetException e)
		{
			// When the invoked method itself throws, this falls back to the ITelephony route once.
			if (!dataSwitchFallback) {
				// Trace: this route throws InvocationTargetException, the flag becomes true, and
				// the ITelephony route runs; if that also throws, its handler sees the flag and
				// does not call back here; then the flag returns to false for the next request.
				dataSwitchFallback = true;
				switchMobileDataEnabledGingerLess(context, enabled);
				dataSwitchFallback = false;
			}
		}
		catch(Exception e){}


	}
	/**
	 * The ITelephony route: gets the stub from TelephonyManager's hidden getITelephony, then calls
	 * its no-argument enableDataConnectivity or disableDataConnectivity. Like the other route, it
	 * records passedinternet first.
	 */
	public static void switchMobileDataEnabledGingerLess(Context cont, boolean isEnable) {

		try{
			prefs = cont.getSharedPreferences(prefName,Context.MODE_PRIVATE);        	
			prefs.edit().putBoolean("passedinternet", isEnable).commit();

		}
		catch(Exception e){}



		try
		{
			Method dataConnSwitchmethod;
			Class<?> telephonyManagerClass;
			Object ITelephonyStub;
			Class<?> ITelephonyClass;

			TelephonyManager telephonyManager = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManagerClass = null;
			// If this lookup fails, telephonyManagerClass stays null. The getDeclaredMethod call
			// below then throws NullPointerException, which the inner catches do not list, so the
			// outer catch ends the method.
			try {
				telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
			} catch (ClassNotFoundException e) {}      
			try
			{
				Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");
				getITelephonyMethod.setAccessible(true);		
				ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
				ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());
				if (!isEnable) {
					dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");
				} else {
					dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity");
				}
				dataConnSwitchmethod.setAccessible(true);
				dataConnSwitchmethod.invoke(ITelephonyStub);

			} 
			catch(SecurityException e){}
			catch(IllegalArgumentException e){}
			catch(NoSuchMethodException e){}
			catch(IllegalAccessException e){}
			catch(InvocationTargetException e)
			{
				// Same guard as in setMobileDataEnabledGingerplus, so the two routes try each
				// other at most once for each request.
				if (!dataSwitchFallback) {
					dataSwitchFallback = true;
					setMobileDataEnabledGingerplus(cont, isEnable);
					dataSwitchFallback = false;
				}
			}
			catch (ClassNotFoundException e) {}

			// The outer try only catches what the inner catch list leaves out.
			return;
		}
		catch(Exception e){}
	}	
	/**
	 * Writes the same passedinternet key as the two mobile-data methods, so the flag holds the
	 * last request made through any of the three. It is written before WifiManager is asked.
	 */
	public static void setWifiEnable(Context cont, boolean isEnable) {
		try{
			prefs = cont.getSharedPreferences(prefName,Context.MODE_PRIVATE);
			prefs.edit().putBoolean("passedinternet", isEnable).commit();

		}
		catch(Exception e){}
		try{
			WifiManager wifiManager = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(isEnable);

		}
		catch(Exception e){}
	}


	/**
	 * When settlockenabled9 is true (missing counts as true), stops and then starts each locking
	 * service so that every call restarts it. It does not touch receivers, alarms or RUN_FLAG.
	 */
	public static void JustBindVault(Context cont)
	{


		Intent serviceIntent;

		try
		{	
			conte = cont;

			if(cont.getSharedPreferences(ApplockerActivity.prefName,
					Context.MODE_PRIVATE).getBoolean("settlockenabled9",true))
			{

				// SDK_INT above JELLY_BEAN_MR1 means API 18 and newer; only there is
				// ApplockerService1 run.
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					try
					{
						cont.stopService(new Intent(cont, ApplockerService1.class));
					}
					catch(Exception e){}                            
					serviceIntent = new Intent(cont, ApplockerService1.class); 
					cont.startService(serviceIntent);

				}
				try
				{
					cont.stopService(new Intent(cont, ApplockerService.class));
				}
				catch(Exception e){}
				serviceIntent = new Intent(cont, ApplockerService.class);                             
				cont.startService(serviceIntent);

			} 
		}
		catch(Exception e){}    

	}

	/**
	 * Writes settlockenabled9 false first, so later JustBindVault, StartVault and ReStartVault
	 * calls skip starting. If that write throws, the method returns before stopping anything.
	 * After cancelling the AlarmLocker alarm it runs stopAll, stops ApplockerService2s, and
	 * disables the two receivers that stopAll leaves enabled.
	 */
	public static void MasterStopVault(Context cont)
	{
		try {
			SharedPreferences prefs = cont.getSharedPreferences(ApplockerActivity.prefName,Context.MODE_PRIVATE);
			prefs.edit().putBoolean("settlockenabled9", false).commit();

			try 
			{

				Intent activate = new Intent(cont, AlarmLocker.class);
				// Built with the same target, request code 0 and flags 0 as in StartVault, so it
				// matches the scheduled PendingIntent and cancel finds it.
				PendingIntent recurring = PendingIntent.getBroadcast(cont, 0,activate, 0);
				AlarmManager alarms = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);
				// Cancels three times, and each attempt catches its own errors.
				for(int i=0; i<3; i++)
				{
					try{alarms.cancel(recurring);}catch(Exception e){}        		
				}

			} 
			catch (Exception e) {}
		}
		catch(Exception e){
			return;
		}
		stopAll(cont);

		Intent i= new Intent(cont, ApplockerService2s.class);            
		try{cont.stopService(i);}catch(Exception e){}

		try{RegBroadcast(cont, BroadCastReceiverLocker.class, false);}catch(Exception e){}        
		try{RegBroadcast(cont, ApplockerScreenDetect.class, false);}catch(Exception e){}    	


	}

	public static void  StartVault(Context cont)
	{


		Intent serviceIntent;

		try
		{
			conte = cont;
			SharedPreferences prefs = cont.getSharedPreferences(ApplockerActivity.prefName,Context.MODE_PRIVATE);
			if(prefs.getBoolean("settlockenabled9",true))
			{
				// stopAll first clears the network and Bluetooth receivers, both alarms, the
				// services and RUN_FLAG, and waits 200 ms. The lines after it then re-enable only
				// what the current settings ask for.
				stopAll(cont);
				RegBroadcast(cont, BroadCastReceiverLocker.class, true);
				
				// The network receiver is needed only when data or Wi-Fi protection is on; the
				// Bluetooth receiver only when btprotect is on.
				if(prefs.getBoolean("dataprotect",false) || prefs.getBoolean("wifiprotect",false))
				{
				    RegBroadcast(cont, ApplockerNetReceiver.class, true);
				}
				
				if(prefs.getBoolean("btprotect",false))
				{
				    RegBroadcast(cont, BluetoothReceiver.class, true);
				}
				try{RegBroadcast(cont, ApplockerScreenDetect.class, true);}catch(Exception e){}
				try{RegBroadcast(cont, AlarmRelocker.class, true);}catch(Exception e){}
				try{RegBroadcast(cont, AlarmLocker.class, true);}catch(Exception e){}
				SharedPreferences sharedPreferences = cont.getSharedPreferences(prefName,Context.MODE_PRIVATE);
				try{

					sharedPreferences.edit().putBoolean(RUN_FLAG,true).commit();
				}catch(Exception e){}

				try 
				{
					Intent activate = new Intent(cont, AlarmLocker.class);
					PendingIntent recurring = PendingIntent.getBroadcast(cont, 0,activate, 0);

					AlarmManager alarms = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);
					try{alarms.cancel(recurring);}catch(Exception e){}

					// Wakes the device on the elapsed-realtime clock. Example: if elapsedRealtime
					// is 50000, AlarmLocker first fires near 50100, then asks for 51100, 52100 and
					// so on. The cancel just above clears any earlier schedule for the same
					// PendingIntent.
					try{alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+100 ,1000, recurring);}catch(Exception e){}
				} 
				catch (Exception e) {}

				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					try
					{
						cont.stopService(new Intent(cont, ApplockerService1.class));
					}
					catch(Exception e){}                            
					serviceIntent = new Intent(cont, ApplockerService1.class); 
					cont.startService(serviceIntent);

				}
				// One intent is used for both stop and start, so ApplockerService is recreated.
				serviceIntent = new Intent(cont, ApplockerService.class);
				try
				{
					cont.stopService(serviceIntent);
				}
				catch(Exception e){}                            
				cont.startService(serviceIntent);
			}
		}
		catch(Exception e){}        
	}

	/**
	 * Uses the same settlockenabled9 check and service restarts as JustBindVault. Receivers,
	 * alarms and RUN_FLAG stay as StartVault or stopAll last left them.
	 */
	public static void ReStartVault(Context cont)
	{

		Intent serviceIntent;

		try
		{
			conte = cont;
			if(cont.getSharedPreferences(ApplockerActivity.prefName,Context.MODE_PRIVATE).getBoolean("settlockenabled9",true))
			{



				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					try
					{
						cont.stopService(new Intent(cont, ApplockerService1.class));
					}
					catch(Exception e){}                            
					serviceIntent = new Intent(cont, ApplockerService1.class); 
					cont.startService(serviceIntent);

				}     		

				serviceIntent = new Intent(cont, ApplockerService.class);

				try
				{
					cont.stopService(serviceIntent);
				}
				catch(Exception e){}    				                         
				cont.startService(serviceIntent);

			}
		}
		catch(Exception e){}



	}

	/**
	 * Formats the current time with Date.toString, which uses the default time zone; returns an
	 * empty string if that fails.
	 */
	public static String getDateTime()
	{
		String sdateTime="";
		try
		{
			long milisTime= System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(milisTime);
			Date date= cal.getTime();
			sdateTime=date.toString();
		}
		catch(Exception e){}
		return sdateTime;
	}


	/**
	 * Returns the first front-facing camera that opens, or null. The scan runs only when SDK_INT
	 * is above GINGERBREAD, so API 9 also gets null. The caller owns the returned Camera and must
	 * release it.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static Camera openFrontFacingCameraGingerbread(){
		int cameraCount = 0;
		Camera cam = null;
		try 
		{
			// The loop stops at the first front camera that opens, so no other is left open.
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD)
			{
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				cameraCount = Camera.getNumberOfCameras();
				// A front camera that fails to open throws RuntimeException, which is caught, and
				// the scan goes on to the next index.
				for ( int camIdx = 0; cam == null && camIdx < cameraCount; camIdx++ )
				{
					Camera.getCameraInfo( camIdx, cameraInfo );
					if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
					{
						try 
						{
							cam = Camera.open( camIdx );
						} 
						catch (RuntimeException e) {}
					}
				}
			}
		}
		catch (Exception e) {}
		return cam;
	}

	@SuppressLint("NewApi")
	public static boolean isScreenActive(Context cont)
	{
		PowerManager powermanager=(PowerManager) cont.getSystemService(Context.POWER_SERVICE);
		// API 20 and newer use isInteractive; older releases use isScreenOn.
		return 	Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH? powermanager.isInteractive():powermanager.isScreenOn();      		
		
	}
	
	/**
	 * When isMake is true, posts a notification whose title and text follow settlockenabled9; when
	 * false, cancels it. The fixed NOTIFICATION_ID makes repeat calls update one notification.
	 */
	public static void MakeNotification(boolean isMake,Context cont)
	{
		try
		{
			NotificationManager myNotificationManager = (NotificationManager) cont.getSystemService(Context.NOTIFICATION_SERVICE);
			if (isMake) {
				CharSequence NotificationTicket = "App Locker";
				CharSequence NotificationTitle = "App Locker is On";
				CharSequence NotificationContent = "Click to turn Off";

				SharedPreferences prefs = cont.getSharedPreferences(ApplockerActivity.prefName,Context.MODE_PRIVATE);
				// Defaults to true like the start methods, so a missing setting shows "On".
				if(!prefs.getBoolean("settlockenabled9",true))
				{
					NotificationTitle = "App Locker is Off";
					NotificationContent = "Click to turn On";
				}

				Notification notification = new Notification(R.drawable.ic_launcher, NotificationTicket, 0);
				// Tapping the notification toggles the locker via ApplockerQuickNotification
				Intent notificationIntent = new Intent(cont.getApplicationContext(), ApplockerQuickNotification.class);
				notificationIntent.setAction(ApplockerQuickNotification.CUSTOM_INTENT);
				PendingIntent contentIntent = PendingIntent.getBroadcast(cont.getApplicationContext(), 0, notificationIntent, 0);        
				notification.setLatestEventInfo(cont.getApplicationContext(), NotificationTitle, NotificationContent, contentIntent);
				// Ongoing and no-clear flags keep the user from swiping or clearing it away.
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.flags |= Notification.FLAG_NO_CLEAR;
				myNotificationManager.notify(NOTIFICATION_ID, notification);
			} else
				myNotificationManager.cancel(NOTIFICATION_ID);
		}
		catch(Exception e){}
	}    

	/**
	 * Reads settrelocktime0 (default 0) as milliseconds, because it is added to elapsedRealtime. A
	 * value above 0 stops everything and schedules one AlarmRelocker broadcast: 30000 fires about
	 * 30 s later. -1 only stops everything, and 0 or any other negative value does nothing.
	 */
	public static void checkRelock(Context cont)
	{
		try
		{
			int relockTime=cont.getSharedPreferences(ApplockerActivity.prefName,Context.MODE_PRIVATE).getInt("settrelocktime0", 0);
			if(relockTime>0)
			{      
				// stopAll also cancels any pending AlarmRelocker alarm, so the set call below
				// replaces it.
				stopAll(cont.getApplicationContext());

				Intent activate = new Intent(cont.getApplicationContext(), AlarmRelocker.class);
				PendingIntent recurring = PendingIntent.getBroadcast(cont.getApplicationContext(), 0,activate, 0);

				AlarmManager alarms = (AlarmManager) cont.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				try
				{
					alarms.cancel(recurring);
				}
				catch(Exception e){}

				try
				{
					alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+relockTime,recurring);
				}
				catch(Exception e){}
			}
			else if(relockTime==-1)
			{
				ApplockerUtil.stopAll(cont.getApplicationContext());
			}
		}
		catch(Exception e){}
	}        
	/**
	 * Disables the network and Bluetooth receivers, clears RUN_FLAG, and three times cancels both
	 * alarms and stops the services, each step catching its own errors. It leaves
	 * BroadCastReceiverLocker, ApplockerScreenDetect and settlockenabled9 unchanged, which
	 * MasterStopVault handles.
	 */
	public static void stopAll(Context cont)
	{

		try{conte =cont;}catch(Exception e){return;}    	

		try 
		{

			ApplockerUtil.RegBroadcast(cont, ApplockerNetReceiver.class, false);

			RegBroadcast(cont, BluetoothReceiver.class, false);

			Intent activate = new Intent(cont, AlarmLocker.class);
			// Same target, request code 0 and flags 0 as where the alarms are set, so each
			// PendingIntent matches the scheduled one and cancel finds it.
			PendingIntent recurring1 = PendingIntent.getBroadcast(cont, 0,activate, 0);

			Intent activate2 = new Intent(cont, AlarmRelocker.class);
			PendingIntent recurring2 = PendingIntent.getBroadcast(cont, 0,activate2, 0);

			AlarmManager alarms1 = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);


			prefs = cont.getSharedPreferences(prefName,Context.MODE_PRIVATE);
			try{
				prefs.edit().putBoolean(RUN_FLAG,false).commit();
			}
			catch(Exception e){}


			for(int i=0; i<3; i++)
			{
				try{alarms1.cancel(recurring2);}catch(Exception e){}
				try{alarms1.cancel(recurring1);}catch(Exception e){}

				try
				{
					cont.stopService(new Intent(cont, AlarmRelocker.class));
				}
				catch(Exception e){}        		
				try
				{
					cont.stopService(new Intent(cont, AlarmLocker.class));
				}
				catch(Exception e){} 
				try
				{
					if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1)
					{
						cont.stopService(new Intent(cont, ApplockerService1.class));
					}
				}
				catch(Exception e){}     
				try
				{
					cont.stopService(new Intent(cont, ApplockerService.class));
				}
				catch(Exception e){}       			



			}

		} 
		catch (Exception e) {}
		try{
			// Blocks the calling thread for 200 ms after the stop requests, and does so on every
			// call, including from StartVault and checkRelock.
			Thread.sleep(200);
		}
		catch(Exception e){}
	}
	
	/**
	 * Mode 0 opens the password screen, mode 1 the pattern screen, and mode 2 the fake crash
	 * screen, or the password screen when checkIfHome is true. Any other mode opens nothing. The
	 * blocked package name goes to the screen as an extra.
	 */
	public static void showLock(Context instance, int modesettled, String packageName,boolean checkIfHome)
	{
		switch(modesettled)
		{
		case 0://lockapppass
			try
			{
				Intent intentActivity = new Intent(instance,ApplockerPasswordAct.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because instance may be a Context that is not
				// an Activity, such as a service.
				intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundleGetIntentAction = new Bundle();
		    	bundleGetIntentAction.putString("blockedPackageName", packageName);
				intentActivity.putExtras(bundleGetIntentAction);
				instance.startActivity(intentActivity);
			}
			catch(Exception e)
			{
			
			}			
			
			break;
		case 1://lockapppattern			
			
			   try
			   {
					// Configures the pattern library before launch: auto-saving patterns, the
					// encrypter class, and stealth mode. Stealth is the inverse of
					// settshowpattern9, so the default false turns stealth on.
					SecurityPrefs.setAutoSavePattern(instance.getApplicationContext(), true);	
					SecurityPrefs.setEncrypterClass(instance.getApplicationContext(), ApplockerLPEncrypter.class);
						
					prefs = instance.getSharedPreferences(prefName,Context.MODE_PRIVATE);
					if(!prefs.getBoolean("settshowpattern9",false))
					{
						DisplayPrefs.setStealthMode(instance.getApplicationContext(), true);	
					}
					else
					{
						DisplayPrefs.setStealthMode(instance.getApplicationContext(), false);	
					}
					// An explicit component plus the library's compare action; the package name
					// goes under the library's own extra key.
					Intent intentActivity2 = new Intent("com.alsalor.patternlocklib.LockPatternActivity.compare_pattern",null,instance.getApplicationContext(),ApplockerPatternAct.class);
					intentActivity2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentActivity2.putExtra("com.alsalor.patternlocklib.LockPatternActivity.lockapppackagename",packageName);            
					instance.getApplicationContext().startActivity(intentActivity2);
				}
				catch(Exception e){}			

			break;
		case 2://lockapppassfake
			
			// A checkIfHome request gets the real password screen, the same as mode 0, instead of
			// the fake crash.
			if(!checkIfHome)
			{
				try
				{
					Intent intentActivity = new Intent("com.alsalor.applock.fake.show",null,instance.getApplicationContext(),ApplockerFakeCrashAct.class);
					intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundleGetIntentAction = new Bundle();
			    	bundleGetIntentAction.putString("blockedPackageName", packageName);
					intentActivity.putExtras(bundleGetIntentAction);
					instance.startActivity(intentActivity);
				}
				catch(Exception e)
				{
				
				}
		
			}
			else
			{
				try
				{
					Intent intentActivity = new Intent(instance,ApplockerPasswordAct.class);
					intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundleGetIntentAction = new Bundle();
			    	bundleGetIntentAction.putString("blockedPackageName", packageName);
					intentActivity.putExtras(bundleGetIntentAction);
					instance.startActivity(intentActivity);
				}
				catch(Exception e)
				{
				
				}
			}
			break;
		}
	}	
    
}
