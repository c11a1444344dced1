package com.alsalor.applock;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps ApplockerScreenDetect registered for screen on and off while it runs; those broadcasts
 * reach only receivers registered at run time.
 */
public class ApplockerService2s extends Service {

	private ApplockerScreenDetect screenDetect;

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenDetect = new ApplockerScreenDetect();
		registerReceiver(screenDetect, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(screenDetect);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
