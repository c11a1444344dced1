/*
 * Robolectric tests that drive the app's lock screens from start to finish. They cover the pattern
 * lock ApplockerPatternAct, which opens the library's LockPatternActivity and acts on the result,
 * and the fake crash screen. Each test seeds the app's preferences and the stored pattern, opens a
 * screen the way the app does, and feeds it touches or clicks. It then checks the started
 * activities, toasts, log text and alarms. Robolectric only records started activities, so the
 * helpers build each lock screen from the recorded intent. They then pass its result code back to
 * the caller with receiveResult.
 */
package com.alsalor.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alsalor.patternlocklib.LockPatternActivity;
import com.alsalor.patternlocklib.LockPatternView;
import com.alsalor.patternlocklib.prefs.SecurityPrefs;

@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {

	private static final String CHOSEN = "com.example.chosen";
	/**
	 * These are cell ids 0 to 8, counted row by row on the 3x3 grid, so id 4 is the middle cell.
	 * The two lists differ, so drawing OTHER never matches PATTERN.
	 */
	private static final int[] PATTERN = { 0, 1, 2, 4, 6 }, OTHER = { 0, 3, 6, 7, 8 };
	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = app.getSharedPreferences(ApplockerActivity.prefName, Context.MODE_PRIVATE);
		// A launchable package labelled Chosen exists, so the lock screens have a real app to
		// block and to name in the log.
		RunApp.installApps("Chosen", CHOSEN);
		// a fresh process: ApplockerUtil's own preferences are not read yet
		Field f = ApplockerUtil.class.getDeclaredField("prefs");
		f.setAccessible(true);
		f.set(null, null);
		// Static fields outlive each test in the same JVM, so this one is cleared as well.
		ApplockerActivity.fa = null;
	}

	@Test
	public void launcherUnlockByPattern() {
		// A stored code keeps the launch from asking for a new password. Setting settlmode2 to 1
		// is what the settings screen writes for pattern mode, so the launch opens the pattern
		// lock.
		prefs.edit().putString("passww", "1234").putInt("settlmode2", 1).commit();
		// The pattern is stored in the encrypter's form, the same form that pattern creation
		// saves.
		SecurityPrefs.setPattern(app, new ApplockerLPEncrypter().encrypt(app, cells(PATTERN)));
		Activity main = Robolectric.buildActivity(ApplockerActivity.class).setup().get();
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(ApplockerPatternAct.class.getName(), lock.getComponent().getClassName());
		ApplockerPatternAct act = Robolectric.buildActivity(ApplockerPatternAct.class, lock).setup().get();
		// One correct draw finishes the library screen with a result, and act acts on it.
		draw(act, PATTERN);
		assertTrue(act.isFinishing());
		assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
		// The main screen stays under its own lock screen and is not closed.
		assertFalse(main.isFinishing());
	}

	@Test
	public void patternFailuresBackAndForgot() {
		SecurityPrefs.setPattern(app, new ApplockerLPEncrypter().encrypt(app, cells(PATTERN)));
		prefs.edit().putString("LOG", "").commit();
		ApplockerPatternAct act = comparePattern();
		// All three wrong draws go to one lock screen, which gives up after the third.
		draw(act, OTHER, OTHER, OTHER);
		assertTrue(prefs.getString("LOG", "").contains("Pattern unlock failed for Chosen. Possible breach attempt."));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		act = comparePattern();
		// The intent is peeked rather than taken, so lockScreen() can still build the activity
		// from it. receiveResult then gets the same intent.
		Intent lockIntent = shadowOf(app).peekNextStartedActivity();
		LockPatternActivity lock = lockScreen();
		lock.onBackPressed();
		// Runs the work that the back press posted, so the result code is set before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(act).receiveResult(lockIntent, shadowOf(lock).getResultCode(), null);
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		act = comparePattern();
		lockIntent = shadowOf(app).peekNextStartedActivity();
		lock = lockScreen();
		lock.findViewById(R.id.alp_forgot).performClick();
		shadowOf(act).receiveResult(lockIntent, shadowOf(lock).getResultCode(), null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ApplockerForgotPasswordAct.class.getName(), next.getComponent().getClassName());
		// Forgot starts only the forgot-password screen and not the home screen as well.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void patternCreationSavesThroughTheEncrypterAndUnlocksAfterwards() {
		Intent create = new Intent(ApplockerPatternAct.ACTION_CREATE_PATTERN, null, app, ApplockerPatternAct.class);
		// The settings test shows that the settings screen sends this same extra pair when it asks
		// for a new pattern.
		create.putExtra("com.alsalor.applock.valid_ita_tor_key", "com.alsalor.applock.valid_ita_tor_va_l");
		ApplockerPatternAct act = Robolectric.buildActivity(ApplockerPatternAct.class, create).setup().get();
		// Drawn twice: the first entry and its confirmation.
		draw(act, PATTERN, PATTERN);
		assertTrue(act.isFinishing());
		// The saved bytes equal the encrypter's output, so creating and comparing agree on the
		// stored form.
		assertArrayEquals(new ApplockerLPEncrypter().encrypt(app, cells(PATTERN)), SecurityPrefs.getPattern(app));
		act = comparePattern();
		draw(act, PATTERN);
		assertTrue(act.isFinishing());
		assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fakeCrashUnlocksOnLongClickAndForceCloseGoesHome() {
		// A non-zero relock time gives checkRelock a delay to schedule. The settings spinner
		// writes values such as 30000 to this key.
		prefs.edit().putInt("settrelocktime0", 5000).commit();
		ApplockerFakeCrashAct act = fakeCrash(ApplockerFakeCrashAct.SHOWFAKE);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The hidden unlock is a long click on the crash dialog's view, not any button.
		assertTrue(shadowOf(dialog()).getView().performLongClick());
		assertTrue(act.isFinishing());
		assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
		// checkRelock: the relock alarm is set
		assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

		act = fakeCrash(ApplockerFakeCrashAct.SHOWFAKE);
		// The dialog's positive button leaves and sends the user to the home screen.
		click(dialog());
		assertTrue(act.isFinishing());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void fakeCrashPractise() {
		ApplockerFakeCrashAct act = fakeCrash(ApplockerFakeCrashAct.PRACTISE);
		click(dialog());
		// In practise mode the button starts the practise screen again instead of going home.
		assertEquals(ApplockerFakeCrashAct.PRACTISE, shadowOf(app).getNextStartedActivity().getAction());
		act = fakeCrash(ApplockerFakeCrashAct.PRACTISE);
		shadowOf(dialog()).getView().performLongClick();
		assertTrue(act.isFinishing());
		assertEquals("Great! You did it Master.", ShadowToast.getTextOfLatestToast());
	}

	private ApplockerFakeCrashAct fakeCrash(String action) {
		Intent intent = new Intent(action, null, app, ApplockerFakeCrashAct.class);
		// blockedPackageName is the extra key that also names the package in MainScreenTest's lock
		// intent.
		intent.putExtra("blockedPackageName", CHOSEN);
		return Robolectric.buildActivity(ApplockerFakeCrashAct.class, intent).setup().get();
	}

	private static void click(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, such as finishing or starting activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// Runs the main looper first so the dialog that setup posted is actually shown.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The pattern lock as ApplockerUtil.showLock opens it. */
	private ApplockerPatternAct comparePattern() {
		// The empty loop drains earlier started intents, so the next one is the intent showLock
		// starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		ApplockerUtil.showLock(app, 1, CHOSEN, false);
		return Robolectric.buildActivity(ApplockerPatternAct.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private LockPatternActivity lockScreen() {
		return Robolectric.buildActivity(LockPatternActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** Draws each pattern on the LockPatternActivity that act started, then hands its result back. */
	private void draw(ApplockerPatternAct act, int[]... patterns) {
		// Peeked, so lockScreen() below takes this same intent and it can be passed back as the
		// request.
		Intent intent = shadowOf(app).peekNextStartedActivity();
		LockPatternActivity lock = lockScreen();
		LockPatternView view = (LockPatternView) lock.findViewById(R.id.alp_pattern);
		// Several patterns go to one screen, for example a first entry and its confirmation, or
		// three failures in a row.
		for (int[] ids : patterns) {
			long now = SystemClock.uptimeMillis();
			// The loop runs ids.length + 1 times. For PATTERN that means DOWN on 0, MOVE on 1, 2,
			// 4 and 6, then UP on 6, because the index is held at the last cell.
			for (int i = 0; i <= ids.length; i++) {
				int id = ids[Math.min(i, ids.length - 1)];
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i < ids.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
				// Each touch lands at the centre of its cell. Id 5 is column 2, row 1, so x = 2.5
				// × width / 3 and y = 1.5 × height / 3.
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (id % 3 + 0.5f) * view.getWidth() / 3,
						(id / 3 + 0.5f) * view.getHeight() / 3, 0));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Only a finished lock screen has a result. After the first entry of a new pattern the
		// screen stays open and nothing is delivered.
		if (lock.isFinishing()) {
			shadowOf(act).receiveResult(intent, shadowOf(lock).getResultCode(), null);
		}
	}

	private static List<LockPatternView.Cell> cells(int... ids) {
		List<LockPatternView.Cell> cells = new ArrayList<LockPatternView.Cell>();
		for (int id : ids) {
			// Cell.of takes the row, then the column, so id 7 becomes row 2, column 1.
			cells.add(LockPatternView.Cell.of(id / 3, id % 3));
		}
		return cells;
	}
}
