/*
 * Binds each check box to one boolean preference key kept in its tag, so the single
 * onCheckedChanged saves any box, then starts or stops locking or the notification for the two
 * keys that need it. The lock mode radio group maps its buttons to indexes 0 to 2 through MODE_IDS
 * and saves the index as settlmode2. The relock spinner saves the relock_values entry at the
 * chosen position. The password, security question and pattern screens are started with the extra
 * they check.
 */
package com.alsalor.applock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alsalor.patternlocklib.prefs.DisplayPrefs;

/**
 * One control for each setting that the app reads from "MyPref", plus the theme picker, the
 * password change and the security question.
 */
public class ApplockerSettingsAct extends SherlockActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Button ids in mode-index order (0 password, 1 pattern, 2 fake crash); the saved index picks
	 * the button, so this order must match the mode numbers that ApplockerActivity passes to
	 * showLock.
	 */
	private static final int[] MODE_IDS = { R.id.sett_mode_password, R.id.sett_mode_pattern, R.id.sett_mode_fake };
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		prefs = getSharedPreferences(ApplockerActivity.prefName, MODE_PRIVATE);

		bind(R.id.sett_lock, "settlockenabled9", true);
		bind(R.id.sett_showpattern, "settshowpattern9", false);
		bind(R.id.sett_welcome, "settshowwtoast9", true);
		bind(R.id.sett_quicknotif, "settquicknotif9", false);
		bind(R.id.sett_wifi, ApplockerNetReceiver.WIFI_PROTECT, false);
		bind(R.id.sett_data, ApplockerNetReceiver.DATA_PROTECT, false);
		bind(R.id.sett_bt, BluetoothReceiver.BT_PROTECT, false);

		RadioGroup mode = (RadioGroup) findViewById(R.id.sett_mode);
		// check runs before the listener is set, so opening the screen does not start pattern
		// creation or the practise.
		mode.check(MODE_IDS[prefs.getInt("settlmode2", 0)]);
		mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ChooseMode(checkedId);
			}
		});

		final int[] relockValues = getResources().getIntArray(R.array.relock_values);
		Spinner relock = (Spinner) findViewById(R.id.sett_relock);
		// The saved delay is matched to its position by value; with no match, the spinner keeps
		// its default selection.
		int saved = prefs.getInt("settrelocktime0", 0);
		for (int i = 0; i < relockValues.length; i++) {
			if (relockValues[i] == saved) {
				relock.setSelection(i);
			}
		}
		// Android also calls this for the initial selection after layout, which saves the shown
		// entry's value again.
		relock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				prefs.edit().putInt("settrelocktime0", relockValues[position]).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.sett_theme).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ApplockerSettingsAct.this, ApplockerTheme.class));
			}
		});
		findViewById(R.id.sett_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password and security screens finish at once unless they get their action
				// and the extra added by startValidated.
				startValidated(new Intent(ApplockerPasswordConfirmAct.STARTCONFIRMACT, null,
						ApplockerSettingsAct.this, ApplockerPasswordConfirmAct.class));
			}
		});
		findViewById(R.id.sett_security).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startValidated(new Intent(ApplockerSecurityAct.STARTSECACT, null,
						ApplockerSettingsAct.this, ApplockerSecurityAct.class));
			}
		});
	}

	private void bind(int id, String key, boolean def) {
		CheckBox box = (CheckBox) findViewById(id);
		// The preference key is kept in the tag so one listener serves every box.
		box.setTag(key);
		box.setChecked(prefs.getBoolean(key, def));
		// The listener is set after setChecked, so restoring the saved value neither writes it
		// back nor starts or stops anything.
		box.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton box, boolean checked) {
		String key = (String) box.getTag();
		// Every key is saved first; only the lock and quick-notification keys have further
		// effects.
		prefs.edit().putBoolean(key, checked).commit();
		if (key.equals("settlockenabled9")) {
			if (checked) {
				// Turning locking on starts it; turning it off stops it through MasterStopVault.
				ApplockerUtil.StartVault(this);
			} else {
				ApplockerUtil.MasterStopVault(this);
			}
		} else if (key.equals("settquicknotif9")) {
			ApplockerUtil.MakeNotification(checked, this);
		}
	}

	/** Pattern mode leads to pattern creation, fake crash mode to its practise. */
	void ChooseMode(int checkedId) {
		// An id not in MODE_IDS leaves mode at 0, the password mode; for example, the pattern
		// button, at index 1, saves 1.
		int mode = 0;
		for (int i = 0; i < MODE_IDS.length; i++) {
			if (MODE_IDS[i] == checkedId) {
				mode = i;
			}
		}
		prefs.edit().putInt("settlmode2", mode).commit();
		if (mode == 1) {
			DisplayPrefs.setStealthMode(getApplicationContext(), false);
			Intent create = new Intent(ApplockerPatternAct.ACTION_CREATE_PATTERN, null, this, ApplockerPatternAct.class);
			create.putExtra(ApplockerPatternAct.EXTRA_LOCK_PACKAGENAME, getPackageName());
			startValidated(create);
		} else if (mode == 2) {
			Intent practise = new Intent(ApplockerFakeCrashAct.PRACTISE, null, this, ApplockerFakeCrashAct.class);
			// The fake crash practise runs against this app's own package name.
			practise.putExtra("blockedPackageName", getPackageName());
			startActivity(practise);
		}
	}

	private void startValidated(Intent intent) {
		// Adds the extra that ApplockerPasswordConfirmAct checks along with its action.
		intent.putExtra("com.alsalor.applock.valid_ita_tor_key", "com.alsalor.applock.valid_ita_tor_va_l");
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the settings and returns to the screen below.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
