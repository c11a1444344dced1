/*
 * Robolectric tests for the library's LockPatternActivity on its own. setUp turns on auto-save and
 * plugs in the app's encrypter, so a created pattern is written to SecurityPrefs in encrypted
 * form. start opens the screen for an action, optionally with a result receiver. draw sends one
 * pattern as touch events. Checks read the result code, the finishing state, the stored pattern
 * and the info text.
 */
package com.alsalor.patternlocklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alsalor.applock.ApplockerLPEncrypter;
import com.alsalor.applock.ApplockerReciever;
import com.alsalor.applock.R;
import com.alsalor.patternlocklib.prefs.SecurityPrefs;

@RunWith(RobolectricTestRunner.class)
public class LockPatternActivityTest {

	private static final int[] PATTERN = { 0, 1, 2, 4, 6 };
	private static final int[] OTHER = { 0, 3, 6, 7, 8 };

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		SecurityPrefs.setAutoSavePattern(context, true);
		// With this set, the saved pattern is ApplockerLPEncrypter's output and not the raw cells.
		SecurityPrefs.setEncrypterClass(context, ApplockerLPEncrypter.class);
	}

	@Test
	public void createStoresEncryptedPattern() {
		Activity a = start(LockPatternActivity.ACTION_CREATE_PATTERN, null);
		draw(a, PATTERN);
		// The first entry only asks for confirmation, so the screen stays open.
		assertFalse(a.isFinishing());
		draw(a, PATTERN);

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertArrayEquals(new ApplockerLPEncrypter().encrypt(context, cells(PATTERN)),
				SecurityPrefs.getPattern(context));
	}

	@Test
	public void compareMatchingPattern() {
		Activity create = start(LockPatternActivity.ACTION_CREATE_PATTERN, null);
		draw(create, PATTERN);
		draw(create, PATTERN);

		Activity a = start(LockPatternActivity.ACTION_COMPARE_PATTERN, null);
		draw(a, PATTERN);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void threeWrongPatternsFail() {
		// The pattern is stored directly, so the test does not depend on creating one first.
		SecurityPrefs.setPattern(context, new ApplockerLPEncrypter().encrypt(context, cells(PATTERN)));
		final List<Integer> received = new ArrayList<Integer>();
		ApplockerReciever receiver = new ApplockerReciever(new Handler(Looper.getMainLooper()));
		// The receiver records every result code sent to it.
		receiver.setReceiver((code, data) -> received.add(code));

		Activity a = start(LockPatternActivity.ACTION_COMPARE_PATTERN, receiver);
		draw(a, OTHER);
		draw(a, OTHER);
		// Two wrong draws are not enough to finish the screen; the third one is.
		assertFalse(a.isFinishing());
		draw(a, OTHER);
		// The receiver was built on a main-looper Handler, so its call runs only once the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(a.isFinishing());
		assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(a).getResultCode());
		// Exactly one code arrives, which shows the failure is reported once.
		assertEquals(List.of(LockPatternActivity.RESULT_FAILED), received);
	}

	@Test
	public void mismatchOnConfirmSavesNothing() {
		Activity a = start(LockPatternActivity.ACTION_CREATE_PATTERN, null);
		draw(a, PATTERN);
		draw(a, OTHER);

		assertFalse(a.isFinishing());
		// A mismatched confirmation stores nothing, so getPattern is still null.
		assertNull(SecurityPrefs.getPattern(context));
		assertEquals(context.getString(R.string.alp_msg_mismatch),
				((TextView) a.findViewById(R.id.alp_info)).getText().toString());

		// starting over: a new pattern, drawn twice
		draw(a, OTHER);
		draw(a, OTHER);
		// Two matching draws of the new pattern then end with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	private Activity start(String action, ApplockerReciever receiver) {
		Intent intent = new Intent(action, null, context, LockPatternActivity.class);
		intent.putExtra(LockPatternActivity.EXTRA_THEME, R.style.Theme_TH_BLACK);
		intent.putExtra(LockPatternActivity.EXTRA_LOCK_PACKAGENAME, context.getPackageName());
		if (receiver != null) {
			intent.putExtra(LockPatternActivity.EXTRA_RESULT_RECEIVER, receiver);
		}
		return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
	}

	/** Draws the cells (ids 0 to 8) with one DOWN, a MOVE per further cell and an UP. */
	private static void draw(Activity a, int... ids) {
		LockPatternView view = (LockPatternView) a.findViewById(R.id.alp_pattern);
		// setup must have laid the view out. With zero size, every touch would land on one point.
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < ids.length; i++) {
			float x = (ids[i] % 3 + 0.5f) * view.getWidth() / 3;
			float y = (ids[i] / 3 + 0.5f) * view.getHeight() / 3;
			// The UP goes to the last cell after its MOVE. A pattern {0, 1, 2} sends DOWN on 0,
			// MOVE on 1, MOVE on 2, then UP on 2.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
			if (i == ids.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	private static List<LockPatternView.Cell> cells(int... ids) {
		List<LockPatternView.Cell> cells = new ArrayList<LockPatternView.Cell>();
		for (int id : ids) {
			// Id 5 becomes row 1, column 2.
			cells.add(LockPatternView.Cell.of(id / 3, id % 3));
		}
		return cells;
	}
}
