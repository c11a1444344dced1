/*
 * Robolectric tests for the launcher flow: the launch intent, its lock screen, the sticky-header
 * app list, the back dialog that starts locking, the set-password screen, the settings that write
 * preference keys and the side menu. setUp installs three packages through RunApp so the list has
 * fixed contents. launch idles the main looper so work the screen posts has run before checks.
 * type finds keypad buttons by resource name, so it works on any screen whose buttons are named
 * button0 to button9.
 */
package com.alsalor.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The launcher screen, start locking, the password, settings, side menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = app.getSharedPreferences(ApplockerActivity.prefName, Context.MODE_PRIVATE);
		// Label and package pairs; the first shows up first, under the system header.
		RunApp.installApps("Android Settings", "com.android.settings", "Messages", "com.example.messages",
				"Photos", "com.example.photos");
	}

	private ActivityController<ApplockerActivity> launch() {
		// Uses the package's real launch intent, so the screen starts exactly as the launcher
		// would start it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<ApplockerActivity> main = Robolectric.buildActivity(ApplockerActivity.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private void type(android.app.Activity keypad, String code) {
		for (char c : code.toCharArray()) {
			// Ids are found by name at run time, e.g. '5' gives R.id.button5.
			keypad.findViewById(keypad.getResources().getIdentifier("button" + c, "id", app.getPackageName())).performClick();
		}
	}

	@Test
	public void firstRunAsksForANewPassword() {
		// With no passww saved, launching goes to the confirm screen with its own action.
		launch();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ApplockerPasswordConfirmAct.class.getName(), next.getComponent().getClassName());
		assertEquals(ApplockerPasswordConfirmAct.STARTCONFIRMACT, next.getAction());
	}

	@Test
	public void launchUnlocksThenListsAppsAndKeepsATap() {
		// A saved code makes the launch open the lock screen for this app's own package.
		prefs.edit().putString("passww", "4321").commit();
		ActivityController<ApplockerActivity> main = launch();
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(ApplockerPasswordAct.class.getName(), lock.getComponent().getClassName());
		assertEquals(app.getPackageName(), lock.getStringExtra("blockedPackageName"));

		// Stopping while its own lock screen covers it must not close the main screen.
		main.pause().stop();
		assertFalse("covered by its own lock screen, it stays", main.get().isFinishing());
		ApplockerPasswordAct unlock = Robolectric.buildActivity(ApplockerPasswordAct.class, lock).setup().get();
		type(unlock, "4321");
		assertTrue(unlock.isFinishing());
		main.restart().resume();

		StickyListHeadersListView list = (StickyListHeadersListView) main.get().findViewById(R.id.app_list);
		ApplockerArrayAdapter adapter = (ApplockerArrayAdapter) list.getAdapter();
		// Three apps, one system app first; header 0 and header 1 fall into different sections.
		assertEquals(3, adapter.getCount());
		assertEquals("Android Settings", ((Item_PackInfo) adapter.getItem(0)).getAppName());
		assertEquals("System apps", header(adapter, 0));
		assertEquals("Installed apps", header(adapter, 1));

		// Clicking list position 1 selects Messages and saves its package under SELPACK_NAME.
		list.getWrappedList().performItemClick(null, 1, 1);
		assertTrue(((Item_PackInfo) adapter.getItem(1)).isSel());
		assertEquals("com.example.messages", prefs.getString(ApplockerService.SELPACK_NAME, ""));

		main.pause().stop();
		// The relaunch rereads the saved selection, so position 1 is still marked.
		assertTrue("left without a cover, it closes, so the next launch asks again", main.get().isFinishing());
		list = (StickyListHeadersListView) launch().get().findViewById(R.id.app_list);
		assertTrue(((Item_PackInfo) list.getAdapter().getItem(1)).isSel());
	}

	private String header(ApplockerArrayAdapter adapter, int position) {
		View header = adapter.getHeaderView(position, null, new android.widget.FrameLayout(app));
		return ((TextView) header.findViewById(R.id.id_header_title)).getText().toString();
	}

	@Test
	public void backOffersToStartLocking() {
		prefs.edit().putString("passww", "4321").putString(ApplockerService.SELPACK_NAME, "com.example.photos").commit();
		ApplockerActivity main = launch().get();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clears earlier starts so that only the positive button's effects are checked.
		shadowOf(app).clearStartedServices();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("com.example.photos", prefs.getString(ApplockerService.SELPACK_NAME, ""));
		assertTrue(startedService(ApplockerService.class));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		assertTrue(main.isFinishing());
	}

	private boolean startedService(Class<?> service) {
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			// Implicit intents have no component and are skipped.
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void setPasswordNeedsTheSameCodeTwice() {
		// A security question is already saved, so a matching entry goes straight to finishing.
		prefs.edit().putString("passww", "1111").putString("secq", "pet?").commit();
		// The action and the key/value extra that onCreate requires.
		Intent start = new Intent(ApplockerPasswordConfirmAct.STARTCONFIRMACT, null, app, ApplockerPasswordConfirmAct.class)
				.putExtra("com.alsalor.applock.valid_ita_tor_key", "com.alsalor.applock.valid_ita_tor_va_l");
		ApplockerPasswordConfirmAct confirm = Robolectric.buildActivity(ApplockerPasswordConfirmAct.class, start).setup().get();
		type(confirm, "2468");
		confirm.findViewById(R.id.buttonOk).performClick();
		// A mismatched second entry keeps the old code and the screen; a matching pair then saves
		// 2468 and finishes.
		type(confirm, "2469");
		confirm.findViewById(R.id.buttonOk).performClick();
		assertEquals("1111", prefs.getString("passww", ""));
		assertFalse(confirm.isFinishing());

		type(confirm, "2468");
		confirm.findViewById(R.id.buttonOk).performClick();
		type(confirm, "2468");
		confirm.findViewById(R.id.buttonOk).performClick();
		assertEquals("2468", prefs.getString("passww", ""));
		assertTrue(confirm.isFinishing());
	}

	@Test
	public void setPasswordWithoutItsActionJustCloses() {
		// No intent action or extra, so the screen finishes at once.
		ApplockerPasswordConfirmAct confirm = Robolectric.buildActivity(ApplockerPasswordConfirmAct.class).setup().get();
		assertTrue(confirm.isFinishing());
	}

	@Test
	public void settingsWriteTheKeysAsTheCodeReadsThem() {
		ApplockerSettingsAct settings = Robolectric.buildActivity(ApplockerSettingsAct.class).setup().get();
		((CheckBox) settings.findViewById(R.id.sett_wifi)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.sett_welcome)).setChecked(false);
		((Spinner) settings.findViewById(R.id.sett_relock)).setSelection(1);
		// Runs posted callbacks, such as the spinner's selection, before reading the preferences.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean(ApplockerNetReceiver.WIFI_PROTECT, false));
		assertFalse(prefs.getBoolean("settshowwtoast9", true));
		// Spinner index 1 stores a relock time of 30000.
		assertEquals(30000, prefs.getInt("settrelocktime0", 0));

		((RadioGroup) settings.findViewById(R.id.sett_mode)).check(R.id.sett_mode_pattern);
		assertEquals(1, prefs.getInt("settlmode2", 0));
		Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(ApplockerPatternAct.ACTION_CREATE_PATTERN, create.getAction());
		assertEquals("com.alsalor.applock.valid_ita_tor_va_l", create.getStringExtra("com.alsalor.applock.valid_ita_tor_key"));

		((CheckBox) settings.findViewById(R.id.sett_lock)).setChecked(false);
		assertFalse(prefs.getBoolean("settlockenabled9", true));
		assertEquals(ApplockerService2s.class.getName(), lastStopped().getComponent().getClassName());
	}

	private Intent lastStopped() {
		Intent last = null;
		// Drains the stopped-service queue and returns its last entry, null when it is empty.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			last = i;
		}
		return last;
	}

	@Test
	public void sideMenuOpensPagesAndTheBreachLog() {
		prefs.edit().putString("passww", "4321").putString("LOG", "| breach\n\n").commit();
		ApplockerActivity main = launch().get();
		// Drops the launch's lock screen so the menu checks read only menu starts.
		shadowOf(app).clearNextStartedActivities();
		ListFragment menu = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// Indexed by menu position; null entries are positions not checked this way.
		String[] pages = { Activity_PremiumFeatures.class.getName(), ApplockerSettingsAct.class.getName(), null, null,
				null, null, Activity_AboutPage.class.getName() };
		for (int position : new int[] { 0, 1, 6 }) {
			menu.onListItemClick(menu.getListView(), null, position, position);
			assertEquals(pages[position], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// Position 2 opens a chooser rather than a page of this app.
		menu.onListItemClick(menu.getListView(), null, 2, 2);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

		menu.onListItemClick(menu.getListView(), null, 7, 7);
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the stored log after two newlines; the negative button empties LOG to
		// "".
		assertEquals("\n\n| breach\n\n", shadowOf(log).getMessage().toString());
		log.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs.getString("LOG", null));
	}
}
