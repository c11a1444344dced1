package com.alsalor.patternlocklib;

import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsalor.applock.R;
import com.alsalor.patternlocklib.encrypter.IEncrypter;
import com.alsalor.patternlocklib.prefs.DisplayPrefs;
import com.alsalor.patternlocklib.prefs.SecurityPrefs;

/**
 * Creates a pattern (drawn twice) or compares a drawn pattern with the stored one. Start it for
 * a result with {@link #ACTION_CREATE_PATTERN} or {@link #ACTION_COMPARE_PATTERN}. The result
 * is {@link Activity#RESULT_OK}, {@link Activity#RESULT_CANCELED} (back),
 * {@link #RESULT_FAILED} (compare: {@link #MAX_RETRIES} wrong patterns) or
 * {@link #RESULT_FORGOT} (compare: the "Forgot?" button); the same code goes to the
 * {@link ResultReceiver} in {@link #EXTRA_RESULT_RECEIVER}, if any.
 * <p>
 * Patterns are stored and compared in the form that the encrypter class in
 * {@link SecurityPrefs} gives, or as the plain cell ids when there is none. A created pattern
 * is stored only when {@link SecurityPrefs#isAutoSavePattern} is on.
 */
public class LockPatternActivity extends Activity implements
		LockPatternView.OnPatternListener {

	public static final String ACTION_CREATE_PATTERN = "com.alsalor.patternlocklib.LockPatternActivity.create_pattern";
	public static final String ACTION_COMPARE_PATTERN = "com.alsalor.patternlocklib.LockPatternActivity.compare_pattern";

	/** Style resource id of the theme (int). */
	public static final String EXTRA_THEME = "com.alsalor.patternlocklib.LockPatternActivity.theme";
	/** {@link ResultReceiver} that also gets the result code. */
	public static final String EXTRA_RESULT_RECEIVER = "com.alsalor.patternlocklib.LockPatternActivity.result_receiver";
	/** Package of the locked app, whose label and icon are shown. */
	public static final String EXTRA_LOCK_PACKAGENAME = "com.alsalor.patternlocklib.LockPatternActivity.lockapppackagename";
	/** When present (compare only), a "Forgot?" button ends with {@link #RESULT_FORGOT}. */
	public static final String EXTRA_LOCK_FORGOT = "com.alsalor.patternlocklib.LockPatternActivity.forgot";

	public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
	public static final int RESULT_FORGOT = 3;

	/** Wrong patterns allowed when comparing, as on the password screen. */
	public static final int MAX_RETRIES = 3;
	/** Fewest cells of a new pattern. */
	public static final int MIN_CELLS = 4;

	private boolean mCreate;
	private int mRetries;
	/** Create: the first drawing, waiting to be confirmed. */
	private char[] mFirstPattern;
	private TextView mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(getIntent().getIntExtra(EXTRA_THEME, R.style.Theme_TH_BLACK));
		setContentView(R.layout.lock_pattern);

		final String action = getIntent().getAction();
		mCreate = ACTION_CREATE_PATTERN.equals(action);
		if (!mCreate && !ACTION_COMPARE_PATTERN.equals(action)) {
			finishWithResult(RESULT_CANCELED);
			return;
		}

		mInfo = (TextView) findViewById(R.id.alp_info);
		mInfo.setText(mCreate ? R.string.alp_msg_draw_new : R.string.alp_msg_draw_to_unlock);

		LockPatternView patternView = (LockPatternView) findViewById(R.id.alp_pattern);
		patternView.setOnPatternListener(this);
		// a new pattern is always shown, so that it can be drawn again
		patternView.setInStealthMode(!mCreate && DisplayPrefs.isStealthMode(this));

		String lockPackage = getIntent().getStringExtra(EXTRA_LOCK_PACKAGENAME);
		if (lockPackage != null) {
			try {
				PackageManager pm = getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(lockPackage, 0);
				((TextView) findViewById(R.id.alp_app_name)).setText(pm.getApplicationLabel(ai));
				((ImageView) findViewById(R.id.alp_app_icon)).setImageDrawable(pm.getApplicationIcon(ai));
			} catch (Exception e) {
				// not found: the layout's own name and icon stay
			}
		}

		if (!mCreate && getIntent().hasExtra(EXTRA_LOCK_FORGOT)) {
			View forgot = findViewById(R.id.alp_forgot);
			forgot.setVisibility(View.VISIBLE);
			forgot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishWithResult(RESULT_FORGOT);
				}
			});
		}
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		if (isFinishing()) {
			return;
		}
		if (mCreate) {
			createPattern(pattern);
		} else {
			comparePattern(pattern);
		}
	}

	private void createPattern(List<LockPatternView.Cell> pattern) {
		if (mFirstPattern == null) {
			if (pattern.size() < MIN_CELLS) {
				mInfo.setText(R.string.alp_msg_too_short);
				return;
			}
			mFirstPattern = encrypt(pattern);
			mInfo.setText(R.string.alp_msg_confirm);
			return;
		}
		char[] confirmed = encrypt(pattern);
		if (!Arrays.equals(mFirstPattern, confirmed)) {
			// start over with a new first drawing
			mFirstPattern = null;
			mInfo.setText(R.string.alp_msg_mismatch);
			return;
		}
		if (SecurityPrefs.isAutoSavePattern(this)) {
			SecurityPrefs.setPattern(this, confirmed);
		}
		finishWithResult(RESULT_OK);
	}

	private void comparePattern(List<LockPatternView.Cell> pattern) {
		char[] saved = SecurityPrefs.getPattern(this);
		if (saved != null && Arrays.equals(saved, encrypt(pattern))) {
			finishWithResult(RESULT_OK);
			return;
		}
		mRetries++;
		if (mRetries >= MAX_RETRIES) {
			finishWithResult(RESULT_FAILED);
		} else {
			mInfo.setText(R.string.alp_msg_wrong);
		}
	}

	/**
	 * @return the pattern in the form of the encrypter class in {@link SecurityPrefs}, or its
	 *         plain cell ids when there is none or it fails.
	 */
	private char[] encrypt(List<LockPatternView.Cell> pattern) {
		char[] result = null;
		Class<? extends IEncrypter> encrypterClass = SecurityPrefs.getEncrypterClass(this);
		if (encrypterClass != null) {
			try {
				result = encrypterClass.newInstance().encrypt(this, pattern);
			} catch (Exception e) {
			}
		}
		return result != null ? result : LockPatternView.patternToString(pattern).toCharArray();
	}

	@Override
	public void onBackPressed() {
		finishWithResult(RESULT_CANCELED);
	}

	private void finishWithResult(int resultCode) {
		setResult(resultCode);
		try {
			ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
			if (receiver != null) {
				receiver.send(resultCode, null);
			}
		} catch (Exception e) {
		}
		finish();
	}
}
