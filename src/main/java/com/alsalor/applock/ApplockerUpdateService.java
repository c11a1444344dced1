/*
 * Handles one start command per screen state change, read from the boolean extra "screen_state".
 * If the lock setting is on, a screen-off command stops ApplockerUtil's work and reloads the
 * selected package list. It then sends the user to the home screen when the foreground app is this
 * app or a selected one and the lock mode is not 1. A screen-on command calls
 * ApplockerUtil.StartVault instead. Selected packages live in a static list that getPrefs fills
 * and isSelectedApp reads, so getPrefs must run before ifAVault.
 */
package com.alsalor.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ApplockerUpdateService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private static SharedPreferences prefs;
	private static String prefstrings;
	/**
	 * Static and shared. getPrefs refills it from the stored string; an empty one empties it.
	 */
	private static List<String> selpackNameList = new ArrayList<String>();
	private static String prefName = "MyPref";
	/**
	 * The stored string is split on this value, e.g. "a.b&&&&c.d" gives [a.b, c.d]. split reads it
	 * as a regex, and it holds no special characters.
	 */
	static String constdelimiter = "&&&&";
	public static final String SELPACK_NAME = "selectedpackname";
	public static final String SELAPP_NAME = "selectedapp";

	public static void getPrefs(Context cont) {
		try {
			prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			prefstrings = prefs.getString(SELPACK_NAME, "");
			selpackNameList.clear();
			// The split runs only on a non-empty string, because splitting "" would yield one
			// empty entry. Any exception leaves the list cleared.
			if (prefstrings.length() > 0) {
				List<String> tmpList = Arrays.asList(prefstrings.split(constdelimiter));
				if (!tmpList.isEmpty()) {
					selpackNameList.clear();
					for (int k = 0; k < tmpList.size(); k++) {
						selpackNameList.add(tmpList.get(k));
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		boolean screenOff;
		SharedPreferences prefs;
		boolean ifLockEnabled;

		try {
			// A null intent or one without the extra does nothing and is not restarted.
			if (intent == null || !intent.hasExtra("screen_state")) {
				return START_NOT_STICKY;
			}
			screenOff = intent.getBooleanExtra("screen_state", true);

			prefs = getSharedPreferences(
					ApplockerActivity.prefName, Context.MODE_PRIVATE);
			// Locking counts as enabled when the setting was never stored.
			ifLockEnabled = prefs.getBoolean(
					"settlockenabled9", true);
		} catch (Exception ex) {
			return START_NOT_STICKY;
		}
		if (ifLockEnabled) {
			if (screenOff) {
				try {
					ApplockerUtil
							.stopAll(getApplicationContext());
					// The list is reloaded here because ifAVault reads it through isSelectedApp.
					getPrefs(ApplockerUpdateService.this);
					if (ifAVault(ApplockerUpdateService.this)) {
						int locktype = prefs.getInt("settlmode2", 0);
						// Lock mode 1 skips the redirect. Any other value, including the default
						// 0, starts the home screen on top of the foreground app.
						if (locktype != 1) {
							Intent i = new Intent();
							i.setAction(Intent.ACTION_MAIN)
									.addCategory(
											Intent.CATEGORY_HOME)
									.addFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
						}
					}

				} catch (Exception ex) {
				}

			} else {
				try {
					ApplockerUtil.StartVault(getApplicationContext());
				} catch (Exception ex) {
				}
			}
		}
		// The service stops after each command whichever branch ran.
		try {
			stopSelf();
		} catch (Exception e) {
		}

		return START_NOT_STICKY;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	boolean ifAVault(Context context) {
		boolean ifAdded = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			long timeout = 1000 * 60;
			int interval = UsageStatsManager.INTERVAL_BEST;
			Calendar bgncal = Calendar.getInstance();
			// The query window runs from one minute ago to one day ahead.
			bgncal.setTimeInMillis(System.currentTimeMillis() - timeout);
			Calendar endcal = Calendar.getInstance();
			endcal.setTimeInMillis(System.currentTimeMillis() + (1000 * 60 * 60 * 24));
			// query the usage stats between start time and end time.
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) context
					.getSystemService("usagestats");
			List<UsageStats> stats = mUsageStatsManager.queryUsageStats(interval,
					bgncal.getTimeInMillis(), endcal.getTimeInMillis());

			// Only entries last used at or after the window start can win. Because of >=, a later
			// index wins a tie. If none qualify, selindex stays 0 and the first entry is checked,
			// e.g. entries used 90 s and 10 s ago select index 1.
			long lastUsed = bgncal.getTimeInMillis();
			int selindex = 0;
			if (stats.size() > 0) {
				for (int i = 0; i < stats.size(); i++) {
					if (stats.get(i).getLastTimeUsed() >= lastUsed) {
						lastUsed = stats.get(i).getLastTimeUsed();
						selindex = i;
					}
				}
				String mProcess = stats.get(selindex).getPackageName();
				if (mProcess.equals("com.alsalor.applock") || isSelectedApp(mProcess)) {
					ifAdded = true;
				}
			}
		} else {

			// Before Lollipop, the foreground app is read from the top activity of the most recent
			// running task.
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName foregroundTaskInfo = taskInfo.get(0).topActivity;
			String foregroundTaskPackageName = foregroundTaskInfo.getPackageName();
			PackageManager pm = context.getPackageManager();
			PackageInfo foregroundAppPackageInfo = null;
			try {
				foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskPackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (foregroundAppPackageInfo.packageName.equals("com.alsalor.applock") || isSelectedApp(foregroundAppPackageInfo.packageName )) {
				ifAdded = true;
			}
		}
		return ifAdded;
	}



	/**
	 * A package counts as selected only when it exactly matches an entry loaded by getPrefs.
	 */
	private static boolean isSelectedApp(String packageName) {
		boolean isSelected = false;
		if (selpackNameList.contains(packageName) ) {
			isSelected = true;
		}
		return isSelected;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding provided
		return null;
	}

}
