package com.alsalor.applock;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Foreground service that posts an ongoing notification on each start command and then stops
 * itself about half a second later.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ApplockerService1 extends Service {

	private static final int NOTIFICATION_ID = 90;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final IBinder binder = new MyBinder();

	public class MyBinder extends Binder {
		ApplockerService1 getService() {
			return ApplockerService1.this;
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		try {
			// Passing true also removes the notification posted by startForeground.
			stopForeground(true);
		} catch (Exception ex) {

		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	public Notification createDefaultNotification() {
		Notification note = null;
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.ic_launcher)
					.setContentText("App Locker is protecting your apps")
					.setContentTitle("App Locker running");

				Bitmap icon = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				mBuilder.setLargeIcon(icon);

			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText("Disable this notification?\nPress here, and uncheck \"Show notifications\" in App Locker Free App info page");
			mBuilder.setStyle(bigStyle);

			// Tapping the notification opens this app's info page in system settings
			Intent resultIntent = ApplicationInfoIntent("com.alsalor.applock");
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Request code 0 and flags 0, so a later call with an equal intent reuses the same
			// PendingIntent.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
					resultIntent, 0);
			
			mBuilder.setContentIntent(resultPendingIntent);
			// Minimum priority keeps the ongoing notification at the bottom of the shade.
			mBuilder.setPriority(Notification.PRIORITY_MIN);
			note = mBuilder.build();
		} catch (Exception ex) {
		}
		note.flags = note.flags | Notification.FLAG_ONGOING_EVENT;
		return note;
	}
	
	/**
	 * Returns an intent that opens Application details page for the Application provided in the parameter.
	 * 
	 * @param packageName package of the application to show info about
	 * @return
	 */
	public static Intent ApplicationInfoIntent(String packageName) {
	    Intent intent = null;
	    try {
	        intent = new Intent();
	        final int apiLevel = Build.VERSION.SDK_INT;
	 
	        // From API 9 the public details action takes a "package:" URI, e.g.
	        // package:com.alsalor.applock. Older releases address the Settings activity directly,
	        // with the extra key "pkg" on API 8 and the long key below that.
	        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
	            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS); // "android.settings.APPLICATION_DETAILS_SETTINGS"
	            Uri uri = Uri.fromParts("package",packageName, null);
	            intent.setData(uri);
	        } else {
	            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
	            intent.setAction(Intent.ACTION_VIEW);
	            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
	            intent.putExtra(appPkgName, packageName);
	        }
	    } catch (Exception ex) {
	        // On failure an empty Intent is returned, so callers never receive null.
	        intent = new Intent();
	    }
	    return intent;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Goes foreground before the stop thread is scheduled, so the notification is up
			// before stopSelf can run.
			startForeground(NOTIFICATION_ID, createDefaultNotification());
		} catch (Exception e) {
		}
		handleCommand();
		// The system may recreate the service after killing it, and each restart posts the
		// notification again and schedules another stop.
		return Service.START_STICKY;
	}

	/**
	 * Static, so it is shared by every instance. A new start interrupts the previous thread, which
	 * ends its sleep early and then still calls stopSelf.
	 */
	static private Thread mThread;

	private void handleCommand() {
		// interrupt any running thread and start a new one
		startMonitorThread();
	}

	private void startMonitorThread() {
		if (mThread != null) {
			mThread.interrupt();
		}

		mThread = new MonitorLogThread();
		mThread.start();
	}

	public static void destroyThread() {
		if (mThread != null) {
			mThread.interrupt();
		}
	}

	private class MonitorLogThread extends Thread {
		/**
		 * Stops the service shortly after it has been started
		 */
		public MonitorLogThread() {
		}

		public void run() {
			try {
				// An interrupt makes sleep throw, and the empty catch lets stopSelf run at once.
				Thread.sleep(500);
			} catch (Exception e) {
			}

			ApplockerService1.this.stopSelf();
		}

	} // end class - MonitorLogThread

}
