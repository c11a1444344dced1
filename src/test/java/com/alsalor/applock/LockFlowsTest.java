/*
 * Runs the foreground lock flows end to end under Robolectric: the monitor service choosing a lock
 * screen, the password, recovery, security-question and theme screens, the relock alarm and the
 * master stop. setUp passes two apps, CHOSEN and OTHER, to RunApp.installApps. Before starting
 * ApplockerService by hand, the tests make one app the most recent in the shadow
 * UsageStatsManager. The service's monitor runs on a real thread, so lock screens are awaited with
 * a time limit, and each run is ended with stopThreads before the next one starts. The other tests
 * build activities directly and drive them with clicks and setText.
 */
package com.alsalor.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alsalor.patternlocklib.LockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class LockFlowsTest {

	private static final String CHOSEN = "com.example.chosen", OTHER = "com.example.other";
	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = app.getSharedPreferences(ApplockerActivity.prefName, Context.MODE_PRIVATE);
		// The label Chosen given here is the name that the failure log line below is expected to
		// contain.
		RunApp.installApps("Chosen", CHOSEN, "Other", OTHER);
	}

	@Test
	public void serviceOpensTheLockOfTheChosenModeForAChosenPackageOnly() throws Exception {
		// Indexed by settlmode2: 0 expects the password screen, 1 the pattern screen, and 2 the
		// fake crash screen.
		String[] screens = { "ApplockerPasswordAct", "ApplockerPatternAct", "ApplockerFakeCrashAct" };
		prefs.edit().putString(ApplockerService.SELPACK_NAME, "com.example.x&&&&" + CHOSEN).commit();
		for (int mode = 0; mode < 3; mode++) {
			prefs.edit().putInt("settlmode2", mode).commit();
			foreground(OTHER);
			startService();
			// An app outside the list must open nothing within 400 ms, while the chosen app must
			// get its screen within 3000 ms.
			assertNull(awaitActivity(400));
			stopThreads();
			foreground(CHOSEN);
			startService();
			Intent lock = awaitActivity(3000);
			stopThreads();
			// substring(1) drops the leading dot of the short class name. The pattern screen
			// carries the package in its own extra, and the others in BlockedPackageName.
			assertEquals(screens[mode], lock.getComponent().getShortClassName().substring(1));
			assertEquals(CHOSEN, mode == 1 ? lock.getStringExtra(ApplockerPatternAct.EXTRA_LOCK_PACKAGENAME)
					: lock.getStringExtra(ApplockerPasswordAct.BlockedPackageName));
		}
		// A second start command replaces the monitor thread: the first one ends.
		startService();
		// A second instance delivers start id 2 while the first monitor still runs. After 500 ms,
		// only one MonitorLogThread may be alive.
		Robolectric.buildService(ApplockerService.class).create().startCommand(0, 2);
		Thread.sleep(500);
		assertEquals(1, monitorThreads());
		stopThreads();
		// The last app unticked: nothing stays locked.
		prefs.edit().putString(ApplockerService.SELPACK_NAME, "").commit();
		foreground(OTHER);
		startService();
		stopThreads();
		foreground(CHOSEN);
		startService();
		// With an empty selection, even the chosen app in front must open no screen within 1000
		// ms.
		assertNull(awaitActivity(1000));
		stopThreads();
	}

	@Test
	public void passwordUnlocksAndThirdWrongCodeIsLoggedAndGoesHome() {
		prefs.edit().putString("passww", "1234").putString("LOG", "").commit();
		ApplockerPasswordAct right = password(null);
		// Four right digits unlock without OK, and the screen finishes with a Welcome toast.
		keys(right, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		assertTrue(right.isFinishing());
		assertEquals("Welcome", ShadowToast.getTextOfLatestToast());

		ApplockerPasswordAct wrong = password(null);
		// A single 9 with OK is the first wrong attempt. The two that follow make three, which
		// finishes the screen, writes the log line and starts home.
		keys(wrong, R.id.button9, R.id.buttonOk);
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		keys(wrong, R.id.button9, R.id.buttonOk, R.id.button9, R.id.buttonOk);
		assertTrue(wrong.isFinishing());
		assertTrue(prefs.getString("LOG", "").contains("Password unlock failed for Chosen. Possible breach attempt."));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// full-length codes cleared with Del, OK never pressed: each counts as a wrong attempt
		ApplockerPasswordAct guessed = password(null);
		for (int i = 0; i < 3; i++) {
			keys(guessed, R.id.button9, R.id.button9, R.id.button9, R.id.button9, R.id.buttonDel);
		}
		assertTrue(guessed.isFinishing());
	}

	@Test
	public void passwordUnlockSwitchesWifiBluetoothAndDataBackOn() {
		prefs.edit().putString("passww", "1234").commit();
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(false);
		keys(password(ApplockerPasswordAct.ACTION_COMPARE_PASSWORD_FOR_WIFI), R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		assertTrue(wifi.isWifiEnabled());
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		bt.disable();
		keys(password(ApplockerPasswordAct.ACTION_COMPARE_PASSWORD_FOR_BT), R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		assertTrue(bt.isEnabled());
		// Reset first, so the assert below shows that the data screen itself set passedinternet.
		prefs.edit().putBoolean("passedinternet", false).commit();
		keys(password(ApplockerPasswordAct.ACTION_COMPARE_PASSWORD_FOR_DATA), R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		assertTrue(prefs.getBoolean("passedinternet", false));
	}

	@Test
	public void recoveryLeadsToANewPasswordOrPatternAndWrongAnswersGoHome() {
		// The stored answer rex and number 1234 are what recover() types for the passing runs;
		// 9999 later fails.
		prefs.edit().putString("secq", "Pet?").putString("seca", "rex").putString("secn", "1234").commit();
		for (int mode = 0; mode < 2; mode++) {
			prefs.edit().putInt("settlmode2", mode).commit();
			Activity forgot = recover("rex", "1234");
			assertTrue(forgot.isFinishing());
			// Mode 0 leads to the password setup screen, and mode 1 to the pattern screen.
			Class<? extends Activity> cls = mode == 0 ? ApplockerPasswordConfirmAct.class : ApplockerPatternAct.class;
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(cls.getName(), next.getComponent().getClassName());
			// the screen it leads to takes it: the password setup stays open, the pattern one starts the creation
			assertFalse(Robolectric.buildActivity(cls, next).setup().get().isFinishing());
			if (mode == 1) {
				assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, shadowOf(app).getNextStartedActivity().getAction());
			}
		}
		// A wrong number alone is enough to fail recovery with a toast and send the user home.
		Activity forgot = recover("rex", "9999");
		assertTrue(forgot.isFinishing());
		assertEquals("Wrong security answers!", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void securityQuestionSavesOnceAllIsFilled() {
		Intent intent = new Intent(ApplockerSecurityAct.STARTSECACT, null, app, ApplockerSecurityAct.class);
		intent.putExtra("com.alsalor.applock.valid_ita_tor_key", "com.alsalor.applock.valid_ita_tor_va_l");
		Activity sec = Robolectric.buildActivity(ApplockerSecurityAct.class, intent).setup().get();
		View save = sec.findViewById(R.id.buttonSecSave);
		assertFalse(save.isEnabled());
		type(sec, R.id.secQ, "Pet?");
		type(sec, R.id.secA, "rex");
		type(sec, R.id.secN, "123");
		// Three digits in the number field keep Save disabled. It turns on only after a four-digit
		// number and the hint are both filled.
		assertFalse(save.isEnabled());
		type(sec, R.id.secN, "1234");
		type(sec, R.id.secH, "my pet");
		assertTrue(save.isEnabled());
		save.performClick();
		assertTrue(sec.isFinishing());
		assertEquals("Pet? rex 1234 my pet", prefs.getString("secq", "") + " " + prefs.getString("seca", "") + " "
				+ prefs.getString("secn", "") + " " + prefs.getString("hint", ""));
		// After saving, the screen also starts a chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void themePickerMarksAndKeepsTheChoiceAndTheLockScreensUseIt() {
		// Removing the key makes the picker show its default, the item at position 1.
		prefs.edit().remove("themeselected").commit();
		Activity theme = Robolectric.buildActivity(ApplockerTheme.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) theme.findViewById(R.id.activity_gridview_gv);
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.grid_sel).getVisibility());
		// Clicking item 0 must store 0, move the mark to it, and make the password screen use
		// Theme_TH_BLACK.
		grid.getChildAt(0).findViewById(R.id.grid_parentrel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs.getInt("themeselected", 1));
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.grid_sel).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.grid_sel).getVisibility());
		assertEquals(R.style.Theme_TH_BLACK, password(null).getThemeResId());
	}

	@Test
	public void unlockWithRelockDelayStopsTheVaultUntilAlarmRelockerStartsItAgain() {
		prefs.edit().putString("passww", "1234").putInt("settrelocktime0", 30000).commit();
		ApplockerUtil.StartVault(app);
		while (shadowOf(app).getNextStartedService() != null) ;
		// StartVault's own starts have just been drained. Unlocking with a 30000 ms relock time
		// must then clear RUN_FLAG, stop ApplockerService and schedule one AlarmRelocker alarm.
		keys(password(null), R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		assertFalse(prefs.getBoolean(ApplockerUtil.RUN_FLAG, true));
		assertTrue(stoppedServices().contains(ApplockerService.class.getName()));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm relock = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmRelocker.class.getName(), shadowOf(relock.operation).getSavedIntent().getComponent().getClassName());
		// The alarm must fall 30000 ms after now on the elapsed-realtime clock, with 1000 ms of
		// slack for the time the test takes.
		assertEquals(SystemClock.elapsedRealtime() + 30000, relock.triggerAtTime, 1000);
		// Firing it must set RUN_FLAG again and leave ApplockerService as the last started
		// service.
		alarms.fireAlarm(relock);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean(ApplockerUtil.RUN_FLAG, false));
		assertEquals(ApplockerService.class.getName(), lastStartedService());
	}

	@Test
	public void masterStopVaultTurnsEverythingOff() {
		prefs.edit().putBoolean("settlockenabled9", true).putBoolean("wifiprotect", true).putBoolean("btprotect", true).commit();
		ApplockerUtil.StartVault(app);
		Class<?>[] receivers = { BroadCastReceiverLocker.class, ApplockerScreenDetect.class, ApplockerNetReceiver.class,
				BluetoothReceiver.class };
		for (Class<?> r : receivers) {
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(r));
		}
		assertFalse(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		// MasterStopVault must undo everything StartVault did: clear the lock flag, cancel the
		// alarms, stop the three services and disable all four receivers.
		ApplockerUtil.MasterStopVault(app);
		assertFalse(prefs.getBoolean("settlockenabled9", true));
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		assertTrue(stoppedServices().containsAll(List.of(ApplockerService.class.getName(),
				ApplockerService1.class.getName(), ApplockerService2s.class.getName())));
		for (Class<?> r : receivers) {
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(r));
		}
	}

	/**
	 * Returns the raw setting, which the tests compare against both ENABLED and DISABLED.
	 */
	private int enabled(Class<?> cls) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, cls));
	}

	private Set<String> stoppedServices() {
		Set<String> names = new HashSet<String>();
		// Because the queue is drained, a second call sees only services stopped since the first.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	private String lastStartedService() {
		String last = null;
		// Drains every queued start and keeps the class name of the last one, or null when none
		// was queued.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			last = i.getComponent().getClassName();
		}
		return last;
	}

	private Activity recover(String answer, String number) {
		Activity forgot = Robolectric.buildActivity(ApplockerForgotPasswordAct.class).setup().get();
		// The stored question must be shown before the answer and number are typed and Recover is
		// pressed.
		assertEquals("Pet?", ((TextView) forgot.findViewById(R.id.secQForgot)).getText().toString());
		type(forgot, R.id.secAForgot, answer);
		type(forgot, R.id.secNForgot, number);
		forgot.findViewById(R.id.buttonForgotRecover).performClick();
		return forgot;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private ApplockerPasswordAct password(String action) {
		// A null action opens the plain app lock, and the blocked package is always CHOSEN.
		Intent intent = new Intent(action, null, app, ApplockerPasswordAct.class);
		intent.putExtra(ApplockerPasswordAct.BlockedPackageName, CHOSEN);
		return Robolectric.buildActivity(ApplockerPasswordAct.class, intent).setup().get();
	}

	private static void keys(Activity a, int... ids) {
		for (int id : ids) {
			// performClick returns true only when a click listener ran, so a button without one
			// fails here.
			assertTrue(a.findViewById(id).performClick());
		}
	}

	private void foreground(String pack) {
		// Reset first so that only this package has usage, making it the one the service sees in
		// front.
		ShadowUsageStatsManager.reset();
		long now = System.currentTimeMillis();
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
				UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
						.setPackageName(pack).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
	}

	/** As the main screen starts locking: StartVault, then the service it started. */
	private void startService() {
		ApplockerUtil.StartVault(app);
		Intent started;
		// StartVault may queue several services, and those before ApplockerService are skipped.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(ApplockerService.class.getName()));
		// Robolectric only records the start, so the service is created and given start id 1 here.
		Robolectric.buildService(ApplockerService.class, started).create().startCommand(0, 1);
	}

	private static void stopThreads() throws InterruptedException {
		// Each MonitorLogThread must end within 3000 ms of stopAll, so no monitor from one run can
		// open a screen in the next.
		ApplockerUtil.stopAll(RuntimeEnvironment.getApplication());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ApplockerService.MonitorLogThread) {
				t.join(3000);
				assertFalse(t.isAlive());
			}
		}
	}

	private static int monitorThreads() {
		int alive = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ApplockerService.MonitorLogThread && t.isAlive()) {
				alive++;
			}
		}
		return alive;
	}

	private Intent awaitActivity(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		Intent next;
		// Polls every 20 ms until an activity start is queued or the time runs out. A null result
		// means none came.
		while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return next;
	}
}
