/*
 * Lets a user who has forgotten the lock secret set a new one. The typed security answers are
 * compared with the values stored under SECA and SECN in the "MyPref" preferences, or the first
 * answer is compared with masterPassword. On success, "settlmode2" picks the password confirmation
 * screen (0) or the pattern creation screen (1). On failure the user is sent home, and finish is
 * called on this activity and on ApplockerActivity.fa. onCreate and onStart install the recovery
 * handler, and the correct flag links its result to onStop: leaving without a correct answer
 * closes both screens.
 */
package com.alsalor.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalor.patternlocklib.prefs.DisplayPrefs;
import com.alsalor.patternlocklib.prefs.SecurityPrefs;

public class ApplockerForgotPasswordAct extends Activity {

	private TextView secQ;
	private EditText secA;
	private EditText secN;
	private SharedPreferences prefs;
	/**
	 * If the first answer equals this value, the check succeeds whatever was typed in the second
	 * field.
	 */
	private String masterPassword = "MASTER_PASSWORD_PLACEHOLDER";
	/**
	 * One preference store holds the question, both answers and the lock mode read below.
	 */
	private String prefName = "MyPref";
	public static final String SECQ = "secq";
	public static final String SECA = "seca";
	public static final String SECN = "secn";

	/**
	 * Set to true only by a successful check. onStop reads it and then resets it to false, so each
	 * success excuses exactly one stop.
	 */
	boolean correct = false;

	Context cont = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);
			cont = this;
			// requestWindowFeature and setTheme must run before setContentView, or the title
			// feature and theme would not apply to the inflated layout.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			int val = ApplockerUtil.getThemeRes(cont);
			setTheme(val);
			try {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				// The overlay window type is used only when the platform allows it. Errors are
				// swallowed so the form still opens.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
					getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			} catch (Exception e) {

			}
			setContentView(R.layout.forgot);

			secQ = (TextView) findViewById(R.id.secQForgot);
			secA = (EditText) findViewById(R.id.secAForgot);
			secN = (EditText) findViewById(R.id.secNForgot);
			prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE);
			// With no stored question the label is blank, but the answer check works the same.
			String s = prefs.getString(SECQ, "");
			secQ.setText(s);
			Button saveBut = (Button) findViewById(R.id.buttonForgotRecover);
			saveBut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE);
					// Both answers must match their stored values, or the first field must equal
					// masterPassword. Matching is exact and case-sensitive, with no trimming.
					if ((secA.getText().toString().equals(prefs.getString(SECA,
							"")) && secN.getText().toString()
							.equals(prefs.getString(SECN, "")))
							|| (secA.getText().toString()
									.equals(masterPassword))) {
						correct = true;
						// 0 opens the password screen and 1 the pattern screen. Any other value
						// opens nothing, but the activity still finishes.
						int lock = prefs.getInt("settlmode2", 0);
						if (lock == 0) {
							Intent intentActivity = new Intent(cont,
									ApplockerPasswordConfirmAct.class);
							intentActivity
									.setAction("com.alsalor.applock.ApplockerPasswordConfirmAct");
							intentActivity
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// The next screen receives this key and value pair as an extra along
							// with the launch.
							intentActivity.putExtra(
									"com.alsalor.applock.valid_ita_tor_key",
									"com.alsalor.applock.valid_ita_tor_va_l");
							cont.getApplicationContext().startActivity(
									intentActivity);
						} else if (lock == 1) {
							// The pattern library is configured before launch: auto-save on,
							// ApplockerLPEncrypter as the encrypter, stealth mode off. The new
							// pattern is then stored using these settings.
							SecurityPrefs
									.setAutoSavePattern(
											cont.getApplicationContext(), true);
							SecurityPrefs
									.setEncrypterClass(
											cont.getApplicationContext(),
											ApplockerLPEncrypter.class);
							DisplayPrefs.setStealthMode(
									cont.getApplicationContext(), false);
							Intent intentActivity = new Intent(
									"com.alsalor.patternlocklib.LockPatternActivity.create_pattern",
									null, cont.getApplicationContext(),
									com.alsalor.applock.ApplockerPatternAct.class);
							intentActivity
									.putExtra(
											"com.alsalor.patternlocklib.LockPatternActivity.lockapppackagename",
											"com.alsalor.applock");
							intentActivity
									.putExtra(
											"com.alsalor.applock.valid_ita_tor_key",
											"com.alsalor.applock.valid_ita_tor_va_l");
							intentActivity
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							cont.getApplicationContext().startActivity(
									intentActivity);
						}
						finish();
					} else {
						// Failure path: after the toast the launcher comes to front and both
						// screens are closed. correct stays false, so onStop also records
						// setFirstTime(false).
						Toast.makeText(getBaseContext(),
								"Wrong security answers!", Toast.LENGTH_LONG)
								.show();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_MAIN)
								.addCategory(Intent.CATEGORY_HOME)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						cont.getApplicationContext().startActivity(intent);
						try {
							ApplockerActivity.fa.finish();
						} catch (Exception e) {

							e.printStackTrace();
						}
						finish();
					}
				}
			});

		} catch (Exception e) {

		}
	}

	/**
	 * Replaces the listener set in onCreate with an equivalent one whose failure branch also calls
	 * setFirstTime(false).
	 */
	@Override
	public void onStart() {

		try {
			super.onStart();
			Button saveBut = (Button) findViewById(R.id.buttonForgotRecover);
			// If onCreate failed before setContentView, findViewById returns null and this call
			// throws, which leads to the catch below.
			saveBut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE);
					if ((secA.getText().toString().equals(prefs.getString(SECA,
							"")) && secN.getText().toString()
							.equals(prefs.getString(SECN, "")))
							|| (secA.getText().toString()
									.equals(masterPassword))) {
						correct = true;
						int lock = prefs.getInt("settlmode2", 0);
						if (lock == 0) {
							Intent intentActivity = new Intent(cont,
									ApplockerPasswordConfirmAct.class);
							intentActivity
									.setAction("com.alsalor.applock.ApplockerPasswordConfirmAct");
							intentActivity
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intentActivity.putExtra(
									"com.alsalor.applock.valid_ita_tor_key",
									"com.alsalor.applock.valid_ita_tor_va_l");
							cont.getApplicationContext().startActivity(
									intentActivity);
						} else if (lock == 1) {
							SecurityPrefs
									.setAutoSavePattern(
											cont.getApplicationContext(), true);
							SecurityPrefs
									.setEncrypterClass(
											cont.getApplicationContext(),
											ApplockerLPEncrypter.class);
							DisplayPrefs.setStealthMode(
									cont.getApplicationContext(), false);
							Intent intentActivity = new Intent(
									"com.alsalor.patternlocklib.LockPatternActivity.create_pattern",
									null, cont.getApplicationContext(),
									com.alsalor.applock.ApplockerPatternAct.class);
							intentActivity
									.putExtra(
											"com.alsalor.patternlocklib.LockPatternActivity.lockapppackagename",
											"com.alsalor.applock");
							intentActivity
									.putExtra(
											"com.alsalor.applock.valid_ita_tor_key",
											"com.alsalor.applock.valid_ita_tor_va_l");
							intentActivity
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							cont.getApplicationContext().startActivity(
									intentActivity);
						}
						finish();
					} else {
						Toast.makeText(getBaseContext(),
								"Wrong security answers!", Toast.LENGTH_LONG)
								.show();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_MAIN)
								.addCategory(Intent.CATEGORY_HOME)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						cont.getApplicationContext().startActivity(intent);
						ApplockerActivity.setFirstTime(false);
						try {
							ApplockerActivity.fa.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						finish();
					}
				}
			});
		} catch (Exception e) {
			// The catch sends the user home and closes the screens, so a broken form never stays
			// open.
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_HOME)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cont.getApplicationContext().startActivity(intent);
				try {
					ApplockerActivity.fa.finish();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				finish();
			} catch (Exception r) {

			}
		}

	}

	@Override
	public void onStop() {

		// Leaving without a correct answer, by home, Back or anything else, counts as giving up.
		// firstTime is set to false and both activities are finished.
		if (!correct) {
			ApplockerActivity.setFirstTime(false);
			try {
				ApplockerActivity.fa.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		} else {
			// Reset here so a later stop, after the new-secret screen returns, is treated as a
			// failure again.
			correct = false;
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back goes home and finishes both activities. The onStop that follows also calls
		// setFirstTime(false), because correct is still false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_HOME)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				try {
					ApplockerActivity.fa.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			} catch (Exception e) {
			}
		} else {
			try {
				// Other keys keep their default handling. An exception there leaves result true,
				// so the key counts as consumed.
				result = super.onKeyDown(keyCode, event);
			} catch (Exception e) {
			}
		}
		return result;

	}

}
