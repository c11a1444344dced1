/*
 * Re-arms the locker after the device boots: when the lock setting is on (it defaults to on), it
 * clears the stored screen-off flag, starts the vault and restarts the lock service, then shows
 * the quick notification if that setting is on. Every exception, including one from a null action,
 * is swallowed, so the receiver never fails at boot.
 */
package com.alsalor.applock;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BroadCastReceiverLocker extends BroadcastReceiver {
	/**
	 * Held in a static field, so each broadcast reloads it from the same preference file before
	 * reading.
	 */
	private static SharedPreferences prefs;
	Context cont;
	private static NotificationManager myNotificationManager;
	private static String SCREEN_OFF="SCREEN_OFF";

	public static NotificationManager getMyNotificationManager() {
		return myNotificationManager;
	}

	public void setMyNotificationManager(
			NotificationManager notificationManager) {
		myNotificationManager = notificationManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			if (intent.getAction()
					.equals("android.intent.action.BOOT_COMPLETED")) {

				cont = context;
				prefs = cont.getSharedPreferences(
						ApplockerActivity.prefName, Context.MODE_PRIVATE);

				if (prefs.getBoolean("settlockenabled9", true)) {
					prefs.edit().putBoolean(SCREEN_OFF, false).commit();
					ApplockerUtil.StartVault(context.getApplicationContext());
					try {
						Intent i = new Intent(cont, ApplockerService2s.class); // explicit
																				// intent
																				// of
																				// new
																				// service
																				// class
						try {
							// Stopping first makes a service that is still running restart instead
							// of carrying on; a failed stop is ignored so the start still runs.
							cont.stopService(i);
						} catch (Exception e1) {
						}
						cont.startService(i);
					} catch (Exception e) {

					}

				}

				if (prefs.getBoolean("settquicknotif9", false)) {
					ApplockerUtil.MakeNotification(true, cont);
				}
			}
		} catch (Exception e) {

		}

	}

}
