/*
 * Robolectric tests drive the app's receivers, services, alarms and lock screens through the
 * emulated framework. Each test sets preferences, fires a broadcast, alarm or pending intent,
 * drains the main looper, then reads what was started from the shadow application's queues. setUp
 * leaves only the code 1234 saved, so any password screen can be passed with the keypad helper.
 * The queue helpers consume what they read, and a bare services() call is used to throw away
 * starts made before the step under test. network rebuilds the connectivity state before
 * broadcasting a change.
 */
package com.alsalor.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** The background work: screen off/on, boot, keep-alive alarm, quick notification, Wi-Fi/data and Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * Indexed by digit, so KEYS['7' - '0'] is the id of button7.
	 */
	private static final int[] KEYS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = app.getSharedPreferences(ApplockerActivity.prefName, 0);
		// An editor applies clear before its puts on commit, whatever the call order, so passww
		// survives.
		prefs.edit().clear().putString("passww", "1234").commit();
	}

	/** Sends a broadcast as Android does and runs what it posts. */
	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		// Delivery runs on the main looper, so idling it is what makes the receivers' onReceive
		// actually run before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drains the started-service queue and returns short class names such as ".ApplockerService";
	 * a second call only sees starts made since the first.
	 */
	private List<String> services() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			names.add(i.getComponent().getShortClassName());
		}
		return names;
	}

	private Intent nextActivity() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static void type(Activity a, String code) {
		for (char c : code.toCharArray()) {
			// Only digits are valid; any other character gives an index outside the ten-entry
			// table.
			a.findViewById(KEYS[c - '0']).performClick();
		}
	}

	private Activity passwordScreen(Intent i) {
		// Checks the intent targets the password screen, then builds that screen with the same
		// intent and runs it to the resumed state.
		assertEquals(ApplockerPasswordAct.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ApplockerPasswordAct.class, i).setup().get();
	}

	private boolean enabled(Class<?> receiver) {
		// Only an explicitly enabled component counts; the default state returns false.
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver))
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(23);
	}

	private String title() {
		return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** Runs the ApplockerUpdateService start that ApplockerScreenDetect asks for after a screen broadcast. */
	private void screen(String action) {
		send(action);
		// Takes exactly the next started service, so earlier starts must already be drained;
		// screen_state must be true for screen-off and false for screen-on.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(ApplockerUpdateService.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.ACTION_SCREEN_OFF.equals(action), i.getBooleanExtra("screen_state", false));
		// Robolectric does not run started services itself, so the test creates the service with
		// that intent and delivers one start command.
		Robolectric.buildService(ApplockerUpdateService.class, i).create().startCommand(0, 1);
	}

	private void foreground(String pack) {
		// Adds a usage record for pack whose last use is now, covering the second before it, so it
		// is the newest entry the stats manager reports.
		long now = System.currentTimeMillis();
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
				UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pack)
						.setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
	}

	// screen off and on
	@Test
	public void screenOffSendsHomeFromChosenAppAndScreenOnStartsVault() {
		// Packages are stored joined by "&&&&"; the chosen one is second here, so a match beyond
		// the first entry is needed.
		prefs.edit().putString("selectedpackname", "com.other&&&&com.chosen").commit();
		foreground("com.chosen");
		// Only created, not started, so its onCreate has run before the screen broadcasts are
		// sent.
		Robolectric.buildService(ApplockerService2s.class).create();

		screen(Intent.ACTION_SCREEN_OFF);
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
		screen(Intent.ACTION_SCREEN_ON);
		assertTrue(services().contains(".ApplockerService"));
	}

	@Test
	public void screenOffStaysInPatternModeOrOtherAppAndDoesNothingWhileLockIsOff() {
		// Mode 1 is pattern mode; screen-off with the chosen app in front must start nothing.
		prefs.edit().putString("selectedpackname", "com.chosen").putInt("settlmode2", 1).commit();
		foreground("com.chosen");
		Robolectric.buildService(ApplockerService2s.class).create();
		screen(Intent.ACTION_SCREEN_OFF);
		assertNull(nextActivity());

		// Mode 2 with a package that is not in the list also leads to no home intent.
		prefs.edit().putInt("settlmode2", 2).commit();
		foreground("com.free");
		screen(Intent.ACTION_SCREEN_OFF);
		assertNull(nextActivity());

		// With the lock off, screen-on starts no service; services() idles the looper, so the
		// broadcast is still delivered.
		prefs.edit().putBoolean("settlockenabled9", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(services().isEmpty());
	}

	// boot
	@Test
	public void bootStartsVaultAndServiceAndPostsQuickNotification() {
		// StartVault enables the receiver; the services() call discards what it started, so only
		// starts caused by the boot broadcast are counted.
		ApplockerUtil.StartVault(app);
		assertTrue(enabled(BroadCastReceiverLocker.class));
		services();
		prefs.edit().putBoolean("settquicknotif9", true).commit();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<String> started = services();
		assertTrue(started.toString(), started.contains(".ApplockerService") && started.contains(".ApplockerService2s"));
		assertNotNull(notification());
	}

	// keep-alive alarm
	@Test
	public void keepAliveAlarmRestartsVaultAndScreenService() throws Exception {
		ApplockerUtil.StartVault(app);
		services();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the first scheduled alarm's pending intent directly, as the alarm manager would.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		List<String> started = services();
		assertTrue(started.toString(), started.contains(".ApplockerService") && started.contains(".ApplockerService2s"));

		// With a relock time of 30000, AlarmLocker starts only ApplockerService2s.
		prefs.edit().putInt("settrelocktime0", 30000).commit();
		new AlarmLocker().onReceive(app, new Intent(app, AlarmLocker.class));
		assertEquals("[.ApplockerService2s]", services().toString());

		prefs.edit().putInt("settrelocktime0", 0).commit();
		// Reports both services as already running; with relock time 0 the receiver then starts
		// nothing.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> c : new Class<?>[] { ApplockerService.class, ApplockerService2s.class }) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, c);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
		new AlarmLocker().onReceive(app, new Intent(app, AlarmLocker.class));
		assertTrue(services().isEmpty());
	}

	// quick notification
	@Test
	public void quickNotificationTapAsksPasswordThenTurnsLockOffAndOnAgain() throws Exception {
		// Posts the ongoing notification in its on state, read back through the title helper.
		ApplockerUtil.MakeNotification(true, app);
		Notification n = notification();
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("App Locker is On", title());

		// A tap asks for the password, marked with the CUSTOM_INTENT extra; the right code turns
		// the lock off and rewrites the title.
		n.contentIntent.send();
		Intent ask = nextActivity();
		assertTrue(ask.hasExtra(ApplockerQuickNotification.CUSTOM_INTENT));
		type(passwordScreen(ask), "1234");
		assertFalse(prefs.getBoolean("settlockenabled9", true));
		assertEquals("App Locker is Off", title());
		services();

		// A second tap while off turns the lock on again and restarts ApplockerService.
		notification().contentIntent.send();
		assertTrue(services().contains(".ApplockerService"));
		assertTrue(prefs.getBoolean("settlockenabled9", false));
		assertEquals("App Locker is On", title());
	}

	/**
	 * When false, network leaves the mobile entry unset, as on a device without a mobile radio.
	 */
	private boolean mobileRadio = true;

	/**
	 * Only the active type takes the given state; the other is disconnected. network(TYPE_WIFI,
	 * CONNECTED) makes Wi-Fi active and connected, while network(TYPE_WIFI, DISCONNECTED) leaves
	 * no active network at all.
	 */
	private void network(int active, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
				active == ConnectivityManager.TYPE_WIFI ? state : NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true,
				active == ConnectivityManager.TYPE_MOBILE ? state : NetworkInfo.State.DISCONNECTED);
		// a null active network clears the shadow's network table, so it goes first
		shadowOf(cm).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? (active == ConnectivityManager.TYPE_WIFI ? wifi : mobile) : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileRadio ? mobile : null);
		send(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	// Wi-Fi and mobile data protection
	@Test
	public void wifiProtectionSwitchesWifiOffUntilTheRightCode() {
		prefs.edit().putBoolean("wifiprotect", true).commit();
		ApplockerUtil.StartVault(app);
		assertTrue(enabled(ApplockerNetReceiver.class));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);

		// A protected Wi-Fi connection is switched off at once and the Wi-Fi password screen is
		// asked for.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertFalse(wifi.isWifiEnabled());
		Intent ask = nextActivity();
		assertEquals(ApplockerPasswordAct.ACTION_COMPARE_PASSWORD_FOR_WIFI, ask.getAction());
		type(passwordScreen(ask), "1234");
		assertTrue(wifi.isWifiEnabled() && prefs.getBoolean("passedinternet", false));

		// Once passedinternet is set, a new connection keeps Wi-Fi on; a disconnect then clears
		// the flag.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertTrue(wifi.isWifiEnabled());
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertFalse(prefs.getBoolean("passedinternet", true));

		// a device without a mobile radio
		mobileRadio = false;
		// With the flag cleared, a device without a mobile entry still gets Wi-Fi switched off and
		// the password asked for.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(ApplockerPasswordAct.ACTION_COMPARE_PASSWORD_FOR_WIFI, nextActivity().getAction());
	}

	@Test
	public void dataProtectionAsksItsOwnScreenAndOnlyForAProtectedNetwork() {
		prefs.edit().putBoolean("dataprotect", true).commit();
		ApplockerUtil.StartVault(app);
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		Intent ask = nextActivity();
		assertEquals(ApplockerPasswordAct.ACTION_COMPARE_PASSWORD_FOR_DATA, ask.getAction());
		type(passwordScreen(ask), "1234");
		assertTrue(prefs.getBoolean("passedinternet", false));

		// Only Wi-Fi is protected now, so a mobile connection asks for nothing.
		prefs.edit().putBoolean("passedinternet", false).putBoolean("dataprotect", false).putBoolean("wifiprotect", true).commit();
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertNull(nextActivity());
	}

	// Bluetooth protection
	@Test
	public void bluetoothProtectionSwitchesBluetoothOffUntilTheRightCode() {
		prefs.edit().putBoolean("btprotect", true).commit();
		ApplockerUtil.StartVault(app);
		assertTrue(enabled(BluetoothReceiver.class));
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		bt.enable();

		// A state-change broadcast with Bluetooth on and protected turns it off and asks for the
		// Bluetooth password.
		send(BluetoothAdapter.ACTION_STATE_CHANGED);
		assertFalse(bt.isEnabled());
		Intent ask = nextActivity();
		assertEquals(ApplockerPasswordAct.ACTION_COMPARE_PASSWORD_FOR_BT, ask.getAction());
		type(passwordScreen(ask), "1234");
		assertTrue(bt.isEnabled() && prefs.getBoolean("passedbt", false));

		// Switching Bluetooth off clears passedbt, so the next enable is asked for again.
		bt.disable();
		send(BluetoothAdapter.ACTION_STATE_CHANGED);
		assertFalse(prefs.getBoolean("passedbt", true));
	}

	/** Passes the pattern screen that ApplockerPatternAct opens for the intent a receiver started. */
	private void passPattern(Intent ask, String action) {
		// The pattern screen opens another activity for a result; answering RESULT_OK stands for a
		// correctly drawn pattern, after which the screen must finish.
		assertEquals(ApplockerPatternAct.class.getName(), ask.getComponent().getClassName());
		assertEquals(action, ask.getAction());
		Activity a = Robolectric.buildActivity(ApplockerPatternAct.class, ask).setup().get();
		Intent lock = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(lock, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	// Wi-Fi, Bluetooth and the quick notification in pattern mode (settlmode2 1)
	@Test
	public void patternModeAsksPatternAndItsPassUndoesEachProtection() throws Exception {
		// Pattern mode with both protections on, so each receiver must open the pattern screen
		// with its own action instead of the keypad.
		prefs.edit().putInt("settlmode2", 1).putBoolean("wifiprotect", true).putBoolean("btprotect", true).commit();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertFalse(wifi.isWifiEnabled());
		passPattern(nextActivity(), ApplockerPatternAct.ACTION_COMPARE_PATTERN_FOR_WIFI);
		assertTrue(wifi.isWifiEnabled());

		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		bt.enable();
		send(BluetoothAdapter.ACTION_STATE_CHANGED);
		passPattern(nextActivity(), ApplockerPatternAct.ACTION_COMPARE_PATTERN_FOR_BT);
		assertTrue(bt.isEnabled() && prefs.getBoolean("passedbt", false));

		// In pattern mode the quick-notification broadcast also goes through the pattern screen,
		// and passing it turns the lock off.
		send(ApplockerQuickNotification.CUSTOM_INTENT);
		Intent ask = nextActivity();
		assertTrue(ask.hasExtra(ApplockerQuickNotification.CUSTOM_INTENT));
		passPattern(ask, ApplockerPatternAct.ACTION_COMPARE_PATTERN);
		assertFalse(prefs.getBoolean("settlockenabled9", true));
	}
}
