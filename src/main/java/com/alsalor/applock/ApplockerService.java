/*
 * Runs as a sticky foreground service that watches which app is in front and calls
 * ApplockerUtil.showLock for the packages the user selected. Each start reads the "&&&&"-delimited
 * package list from the "MyPref" preferences into the static selpackNameList through getPrefs,
 * then replaces any running MonitorLogThread with a new one. That thread polls
 * getRunningForegroundPackname every 100 ms while the screen is active and the run-flag preference
 * is true, and stops the service when its loop ends. The list, the thread handle and the
 * showIt/prevPack pair that prevents repeated locks are static, so service instances and static
 * callers share them.
 */
package com.alsalor.applock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ApplockerService extends Service{

	/**
	 * Static reference to the current service, set on create and on each start and cleared in
	 * onDestroy; the monitor thread uses it as its context.
	 */
	private static Context instance;
	private static Thread mThread;
	private static SharedPreferences prefs;
	private static List<String> selpackNameList = new ArrayList<String>();
	private static String prefName = "MyPref";
	private static String prefstrings;
	public static final String SELPACK_NAME = "selectedpackname";
	public static final String SELAPP_NAME = "selectedapp";
	public static final String HASTURNON = "hastoturnon";
	static String constdelimiter = "&&&&";
	private static final int NOTIFICATION_ID = 90;
	private final IBinder binder = new MyBinder();
	/**
	 * showIt is true when the next match of a selected package may be returned; prevPack holds the
	 * last package that was returned for locking.
	 */
	static boolean showIt=true;
	static String prevPack = "###7777$$$##";

	boolean shown = false;
	public  ActivityManager appman = null;
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onCreate() {
		instance = this;
	}

	@Override
	public void onDestroy() {
		// The interrupt makes the thread's next sleep throw, and the thread returns from run.
		if (mThread != null) {
			mThread.interrupt();
		}

		instance = null;
		try{
			stopForeground(true);}  catch (Exception e) {			}

		super.onDestroy();
	}

	/**
	 * Legacy start callback that loads the list and restarts the monitor thread the same way
	 * onStartCommand does, but never calls startForeground.
	 */
	@Override
	public void onStart(Intent intent, int startId) {		
		try{
			prefs=getSharedPreferences(prefName,Context.MODE_PRIVATE);
			prefstrings = prefs.getString(SELPACK_NAME, "");

			instance = this;
			getPrefs();

			 appman = (ActivityManager) instance
					.getSystemService(ACTIVITY_SERVICE);

			handleCommand(intent);  
		} catch (Exception e) {
		}
	}  

	public Notification createDefaultNotification() {			
		Notification note=null;
	// Up to API 17 a bare Notification with icon 0 is used; event info is attached only on API 14
	// to 16, with a PendingIntent for an empty intent.
	if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1){
		try{
			note = new Notification(0, null, System
					.currentTimeMillis());	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, new Intent(), 0);
				note.setLatestEventInfo(this, "", "", pendingIntent);}
		}catch (Exception e) {	}	
	}else{
		try{			
			// From JellyBean 4.3 on, the notification is built with NotificationCompat
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentText("App Locker is protecting your apps")
			.setContentTitle("App Locker running");					
			
			Bitmap largeIcon=BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);			
			mBuilder.setLargeIcon(largeIcon);
			
			// This makes a bigstyle notification
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText("Disable this notification?\nPress here, and uncheck \"Show notifications\" in App Locker App info page");
			mBuilder.setStyle(bigTextStyle);
			
			// Tapping the notification opens this app's details page in system settings.
			Intent i = ApplicationInfoIntent("com.alsalor.applock");
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);					
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
			mBuilder.setContentIntent(pi);
			mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
			
			note = mBuilder.build();
		}catch (Exception e) {
			
		}
	}
		// FLAG_NO_CLEAR stops a clear-all action from removing the notification.
		note.flags |= Notification.FLAG_NO_CLEAR;
		return note;		

	}

	/**
	 * On API 9 and later this uses the application-details settings action with a package: URI.
	 * Older levels target the settings component directly, and the extra key depends on whether
	 * the level is FROYO. Any failure yields an empty Intent.
	 */
	public static Intent ApplicationInfoIntent(String packageName) {
		Intent intent=null;
		try{
			intent=new Intent();
			final int apiLevel = Build.VERSION.SDK_INT;
			if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // above 2.3	
				String pkgScheme = "package";
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				Uri uri = Uri.fromParts(pkgScheme, packageName, null);
				intent.setData(uri);
			} else { // below (2.2)
				final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg"
						: "com.android.settings.ApplicationPkgName");
				intent.setAction("android.intent.action.VIEW");
				intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				intent.putExtra(appPkgName, packageName);
			}	
		}catch (Exception e) {intent= new Intent();
		}
		return intent;		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try{
			prefs=getSharedPreferences(prefName,Context.MODE_PRIVATE);
			prefstrings = prefs.getString(SELPACK_NAME, "");

			instance = this;
			getPrefs();

			 appman = (ActivityManager) instance
					.getSystemService(ACTIVITY_SERVICE);

			handleCommand(intent);		

		} catch (Exception e) {}		

		try{			
			// startForeground runs after the monitor thread has started and sits in its own try,
			// so a notification failure does not stop monitoring.
			startForeground(NOTIFICATION_ID,createDefaultNotification());
		} catch (Exception e){ } 
		
		// START_STICKY asks the system to recreate the service after it is killed; this method
		// then runs again and restarts the thread.
		return START_STICKY;

	}



	private void handleCommand(Intent intent) {		
			startMonitorThread((ActivityManager) getSystemService(ACTIVITY_SERVICE));
	}



	/**
	* Replaces any running monitor thread with a new one.
	*/
	private void startMonitorThread(final ActivityManager am) {
		// Once interrupted, the previous thread exits at its next sleep.
		if (mThread != null) {
			mThread.interrupt();
		}

		mThread = new MonitorLogThread();		
		mThread.start();
	}

	/*Returns the delimited string of selected package names*/
	public static String getPrefstrings() {
		return prefstrings;
	}

	/*Sets the delimited string of selected package names*/
	public static void setPrefstrings(String prefstrings) {
		ApplockerService.prefstrings = prefstrings;
	}

	/*Split the stored string into the list of selected packages*/
	public static void  getPrefs(){ 
		try{
		// The list is cleared first. An empty prefstrings therefore leaves no package selected,
		// and a null one throws into the catch with the list already empty.
		selpackNameList.clear();
		if(prefstrings.length()>0)
		{
		// String.split treats the delimiter as a regex, but '&' has no special meaning, so
		// "a.b&&&&c.d" splits into "a.b" and "c.d".
		List<String> tmpList=Arrays.asList(prefstrings.split(constdelimiter));
		if(tmpList!=null && !tmpList.isEmpty())
		{selpackNameList.clear();
		for(int k=0;k<tmpList.size();k++)
		{selpackNameList.add(tmpList.get(k));
		}
		return ; }
		}
		}catch (Exception e) {
		}
	}	

	/**
	* Polls the foreground app and shows the lock for selected packages.
	*/
	public class MonitorLogThread extends Thread {
		public MonitorLogThread() {
			try{
			// The list is reloaded only when it is empty, which covers a thread created before any
			// start call has parsed the preferences.
			if(selpackNameList.isEmpty())
			{	prefs=getSharedPreferences(prefName,Context.MODE_PRIVATE);
			prefstrings = prefs.getString(SELPACK_NAME, "");
			getPrefs();
			} 
			}catch (Exception e) {
			}
		}



		@Override
		public void run(){					
			
			try{
				// When "settlockenabled9" is false the thread ends at once without stopping the
				// service. The lock mode is read once and passed to every showLock call.
				if(prefs.getBoolean("settlockenabled9", true))	
					{	int lock = prefs.getInt("settlmode2", 0);
				prefs=getSharedPreferences(prefName,Context.MODE_PRIVATE);
				// running thread
				boolean run_flag = true;			
				// The flag read inside the loop is only acted on at the next check, so setting
				// RUN_FLAG to false allows at most one more poll before the loop ends and the
				// service stops.
				while (run_flag &&  ApplockerUtil.isScreenActive(instance)) {
					// updating run flag				
					run_flag = prefs.getBoolean(ApplockerUtil.RUN_FLAG, true);
					try {
						Thread.sleep(100);// poll every 100ms
					} catch (InterruptedException e) {
						// replaced by a newer thread, or the service is destroyed
						return;
					}
					// A non-null result means a selected package has come to the front and has not
					// been returned since the user last left it.
					String topApp = getRunningForegroundPackname();
					if(topApp!=null)
					{	ApplockerUtil.showLock(instance, lock, topApp, false);	}
				}
				ApplockerService.this.stopSelf();
}
			}catch (Exception e) {
			}
			
		}
	}



	public static void destroyThread() {
		if(mThread!=null)	
			mThread.interrupt();	
	}	

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String getRunningForegroundPackname() {
		String rePack = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Queries usage stats from one minute ago to one day ahead and picks the entry with
			// the latest last-used time at or after the start. Equal times go to the later entry,
			// and if no entry qualifies the first one is used.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			Calendar cal2 = Calendar.getInstance();//for past log
			cal2.setTimeInMillis(System.currentTimeMillis()-60000);
			Calendar cal3 = Calendar.getInstance();//for future log
			cal3.setTimeInMillis(System.currentTimeMillis()+86400000);
			UsageStatsManager usm = (UsageStatsManager) instance.getSystemService("usagestats");
			List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, cal2.getTimeInMillis(), cal3.getTimeInMillis());	
			long time = cal2.getTimeInMillis();
			int curr_index = 0;						
			if(stats.size()>0)
			{
				for (int i=0;i<stats.size(); i++){
					if(stats.get(i).getLastTimeUsed()>= time){
						time=stats.get(i).getLastTimeUsed();
						curr_index=i;
					}					
				}
				String currPack = stats.get(curr_index).getPackageName();
				// showIt is re-armed on reaching one of the two listed packages, or any package
				// other than the last locked one and this app. This app's own screen leaves it
				// unchanged, so returning from the lock screen to the same app does not lock it
				// again.
				if(currPack.equals("com.android.launcher") || currPack.equals("com.google.android.googlequicksearchbox"))
					showIt=true;
				if((currPack.equals(prevPack) || currPack.equals("com.alsalor.applock")))
					;
				else
					showIt=true; 

				if(!(currPack.equals("com.alsalor.applock") || currPack.equals("com.android.launcher")|| currPack.equals("com.google.android.googlequicksearchbox")))
				{	
					// Example: selected X comes to the front with showIt true, so X is returned
					// and showIt is cleared. Later polls that still see X return null until the
					// user moves to another package.
					if(selpackNameList.contains(currPack) && showIt)	
					{	showIt = false;	
					prevPack = currPack;
					rePack= prevPack;
					}
				}
			}				
		}else{

			// Below API 21 the top task comes from getRunningTasks(1). An unknown package leaves
			// the package info null, which ends in the outer catch and returns null.
			ActivityManager.RunningTaskInfo foregroundTaskInfo = ((ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
			try{
			String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();

			/*
			 * Get the foreground task's actual package - the application actually shown on the screen, not just the task.
			 */
			PackageManager pm = this.getBaseContext().getPackageManager();
			PackageInfo foregroundAppPackageInfo = null;
			try {
				foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskPackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(foregroundAppPackageInfo.packageName!=null){
				/*
				 * check if in selection or the app itself
				 */
				if (selpackNameList.contains(foregroundAppPackageInfo.packageName)){
					/* Lock only when the task's base activity is on top (always for WhatsApp),
					 * which avoids triggering twice for one launch
					 */
					if (foregroundTaskInfo.topActivity.equals(foregroundTaskInfo.baseActivity) || foregroundAppPackageInfo.packageName.equals("com.whatsapp")){
						if(showIt)
						{	showIt = false;																    									
						prevPack = foregroundAppPackageInfo.packageName;
						rePack= prevPack;}
					}



				}else if(!(foregroundAppPackageInfo.packageName.contains("com.alsalor.applock")) && !(foregroundAppPackageInfo.packageName.contains(prevPack)) && !selpackNameList.contains(foregroundAppPackageInfo.packageName))
				{
					// Leaving for an unselected package other than this app re-arms showIt. Names
					// are compared with contains, so a package whose name includes prevPack does
					// not count as leaving.
					showIt=true;
				}}
			}catch (Exception e) {
			}
		}
		return rePack;
	}


	/**
	 * Local binder that hands bound clients this service instance directly.
	 */
	public class MyBinder extends Binder {
		ApplockerService getService() {
			return ApplockerService.this;
		}
	}	
}
