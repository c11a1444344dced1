/*
 * Shows a full-screen numeric code prompt in front of a locked app or a radio toggle, and ends by
 * unlocking or by sending the user to the home screen. onCreate loads the stored code and hint
 * from the "MyPref" preferences, and the blocked package's icon and label from the launch extras.
 * Each key press extends the typed code and compares it with the stored one. A match turns on the
 * radio named by the intent action and then runs finalStuff. A third wrong code writes a log entry
 * and calls goHome, and onStop uses the correct flag to tell an unlock from leaving the prompt.
 */
package com.alsalor.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Reads an optional blocked package name extra. When the intent action is one of the
 * compare-password actions below, it turns on the matching radio after a correct code; with
 * neither, it acts as a plain code prompt.
 */
public class ApplockerPasswordAct extends SherlockFragmentActivity {
	/**
	 * Digits typed so far, kept in step with the masked field; this string, not the field's text,
	 * is what gets compared.
	 */
	private String password = "";
	private String appName = "";
	private EditText numbers;
	/**
	 * Stored code, read in onCreate; the digit keys compare against this copy, while OK re-reads
	 * preferences. Being static, it is shared by every instance of this activity.
	 */
	private static String pass = "pass";
	private SharedPreferences prefs;
	private Activity activity;
	private String prefName = "MyPref";
	Context cont = null;
	/**
	 * Counts OK evaluations from 1 and is incremented before each comparison, so the third wrong
	 * code makes it 4 and trips the retries > 3 lockout.
	 */
	int retries = 1;
	TextView forgotText;
	/**
	 * Set by finalStuff on a match so that onStop can tell a successful unlock from the user
	 * leaving the prompt; onStop clears it again.
	 */
	boolean correct = false;

	/**
	 * Intent actions that, after a correct code, switch on mobile data, Wi-Fi or Bluetooth
	 * respectively.
	 */
	public static final String ACTION_COMPARE_PASSWORD_FOR_WIFI = "com.alsalor.applock.compare_password_wifi";
	public static final String ACTION_COMPARE_PASSWORD_FOR_DATA = "com.alsalor.applock.compare_password_data";
	public static final String ACTION_COMPARE_PASSWORD_FOR_BT = "com.alsalor.applock.compare_password_bt";
	public static final String PASWW = "passww";
	/**
	 * BlockedPackageName is the extra onCreate reads to show the locked app's icon and label.
	 */
	public static final String BlockedPackageName = "blockedPackageName";
	public static final String BlockedAppName = "blockedAppName";
	public static final String BlockedSettings = "blockedSettings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Each new prompt starts its attempt count afresh.
			retries = 1;
			cont = this;
			activity = this;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The theme is set before setContentView so the layout inflates with it.
			int th = ApplockerUtil.getThemeRes(cont);
			setTheme(th);
			// Below API 23, or with overlay permission granted, the window is raised to the system
			// alert type so it sits above other apps; any failure here is ignored and the prompt
			// shows as a normal window.
			try {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
					getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			} catch (Exception e) {
			}

			setContentView(R.layout.password);
			forgotText = (TextView) findViewById(R.id.forgot);

			numbers = (EditText) findViewById(R.id.numberField);
			numbers.setInputType(InputType.TYPE_CLASS_NUMBER);
			numbers.setTransformationMethod(PasswordTransformationMethod.getInstance());
			prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE);
			// An empty saved hint falls back to "Password", just as a missing one does.
			String hint = prefs.getString("hint", "Password");
			if (hint.length() == 0) {
				hint = "Password";
			}
			numbers.setHint(hint);

			ImageView im = (ImageView) findViewById(R.id.password_app_icon);
			TextView tv = (TextView) findViewById(R.id.password_appname);
			prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE);
			// When no "passww" value is stored, a built-in default code is used.
			pass = prefs.getString("passww", "1689168916891689");
			try {
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					String packName = extras.getString(BlockedPackageName);
					// A null or empty package name leaves the layout's own icon and label in
					// place.
					if (packName != null && packName.length() > 0) {
						Drawable icon = null;
						try {
							// Lookup failures, Errors included, are swallowed; the null icon then
							// selects the bundled default image below.
							icon = getPackageManager().getApplicationIcon(packName);
						} catch (Exception | Error e) {

						}
						PackageManager pm = getApplicationContext().getPackageManager();
						String appname = "App Locker";
						ApplicationInfo ai;

						try {
							ai = pm.getApplicationInfo(packName, 0);
							// The label view falls back to a generic title, while the appName
							// field keeps the bare label for the failure log. An uninstalled
							// package throws NameNotFoundException, which skips both views.
							appname = (ai != null ? pm.getApplicationLabel(ai) : appname).toString();
							this.appName = (ai != null ? pm.getApplicationLabel(ai) : "").toString();
							tv.setText(appname);
							if (icon != null) {
								im.setImageDrawable(icon);
							} else {
								im.setImageResource(R.drawable.icons_ui);
							}

						} catch (final PackageManager.NameNotFoundException e) {
						}
					}
				} // if extras not null

			} catch (Exception e) {
			}

			// Starting the recovery screen stops this activity, and since correct is still false,
			// onStop finishes this prompt and ApplockerActivity.fa.
			forgotText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intentActivity = new Intent(cont, ApplockerForgotPasswordAct.class);
					cont.startActivity(intentActivity);

					return;
				}
			});

		} catch (Exception e) {
		}
	}

	/**
	 * Completes a successful unlock. Setting correct first means the onStop that follows finish()
	 * skips the abandonment branch.
	 */
	public void finalStuff() {
		try {
			correct = true;
			ApplockerUtil.checkRelock(cont);

			// The welcome toast shows unless the "settshowwtoast9" preference is false; a missing
			// value means it shows.
			boolean showWel = prefs.getBoolean("settshowwtoast9", true);
			if (showWel) {
				Toast.makeText(getBaseContext(), "Welcome", Toast.LENGTH_LONG).show();
			}

			// When launched from the quick notification with the CUSTOM_INTENT marker, a correct
			// code also turns the lock off: "settlockenabled9" is stored as false,
			// MakeNotification is called with true and MasterStopVault runs.
			if (getIntent().hasExtra(ApplockerQuickNotification.CUSTOM_INTENT)) {

				if (getIntent().getStringExtra(ApplockerQuickNotification.CUSTOM_INTENT)
						.equals(ApplockerQuickNotification.CUSTOM_INTENT)) {
					try {
						prefs.edit().putBoolean("settlockenabled9", false).commit();
						ApplockerUtil.MakeNotification(true, cont);
						ApplockerUtil.MasterStopVault(cont);
					} catch (Exception e) {
					}
				}
			}
			// Runs on both the normal and the exception path, so a failure partway still closes
			// the prompt.
			ApplockerActivity.setFirstTime(false);
			finish();
		} catch (Exception e) {
			ApplockerActivity.setFirstTime(false);

			finish();
		}
	}

	@Override
	public void onStop() {
		// Any stop without a correct code, such as switching away or opening the recovery screen,
		// clears the first-time flag and finishes ApplockerActivity.fa. The prompt finishes either
		// way, so it never resumes with a half-typed code.
		if (!correct) {
			ApplockerActivity.setFirstTime(false);
			try {
				ApplockerActivity.fa.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		correct = false;
		finish();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Dispatches the keypad, OK, delete and back buttons by view id; all exceptions are swallowed
	 * so a bad press does not crash the prompt.
	 */
	public void onClick(View view) {
		try {
			switch (view.getId()) {

			case R.id.buttonBack: {
				goHome();
				return;
			}

			case R.id.buttonOk: {

				// OK reads the stored code again instead of using pass, so a code changed while
				// the prompt was open is compared here.
				prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE);
				String p = prefs.getString("passww", "1689168916891689");
				// Incremented before comparing, so every evaluation counts, right or wrong,
				// including the automatic ones from full-length digit entry.
				retries++;
				if (p.equals(password)) {

					try {
						// getAction() is null for a plain launch; the resulting exception is
						// swallowed and the unlock still reaches finalStuff. Any other action
						// turns on no radio.
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							// Versions above Gingerbread and those at or below it use different
							// ApplockerUtil helpers to switch mobile data on.
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				}

				else {

					// Trace: retries begins at 1, and wrong codes raise it to 2, 3 and then 4. The
					// third wrong code therefore enters this block, which toasts, logs and sends
					// the user home instead of clearing the field.
					forgotText.setVisibility(View.VISIBLE);
					if (retries > 3) {
						Toast.makeText(getBaseContext(), "Locker strongly locked. Event logged.", Toast.LENGTH_LONG).show();
						try {
							prefs = getSharedPreferences(prefName, MODE_PRIVATE);
							// The log is one string of entries, each beginning with "| " and
							// ending with a blank line; appName is added only when longer than one
							// character.
							String s = prefs.getString("LOG", "");
							String ap = "";
							if (appName.length() > 1) {
								ap = " for " + appName;
							}
							s += "| " + ApplockerUtil.getDateTime() + ": Password unlock failed" + ap
									+ ". Possible breach attempt." + "\n\n";
							SharedPreferences.Editor editor = prefs.edit();
							// Past 5000 characters, the oldest 3000 are dropped and the rest is
							// cut forward to the next "|", so the log restarts on an entry
							// boundary. For example, 5200 characters keep at most the last 2200.
							if (s.length() > 5000) {
								s = s.substring(3000);
								s = s.substring(s.indexOf("|"));
							}
							editor.putString("LOG", s);
							editor.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							goHome();
						} catch (Exception e) {
						}
						return;
					}
					// Below the lockout threshold, the typed digits and the masked field are both
					// cleared for another try.
					password = "";
					numbers.setText(password);
					numbers.setSelected(true);

					Toast.makeText(getBaseContext(), "Wrong password!", Toast.LENGTH_LONG).show();

				}
				return;

			}

			case R.id.button1: {
				// Each digit key checks for a match at once, so a correct code unlocks without
				// pressing OK.
				password += "1";
				numbers.append("1");
				// Compared with the copy loaded in onCreate; a full-length mismatch is passed on
				// to the OK case as a wrong attempt.
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					// a full-length code that does not match counts as a wrong attempt
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			// Cases button2 to button0 repeat the button1 steps, each with its own digit.
			case R.id.button2: {
				password += "2";
				numbers.append("2");
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			case R.id.button3: {
				password += "3";
				numbers.append("3");
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			case R.id.button4: {
				password += "4";
				numbers.append("4");
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			case R.id.button5: {
				password += "5";
				numbers.append("5");
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			case R.id.button6: {
				password += "6";
				numbers.append("6");
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			case R.id.button7: {
				password += "7";
				numbers.append("7");
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			case R.id.button8: {
				password += "8";
				numbers.append("8");
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			case R.id.button9: {
				password += "9";
				numbers.append("9");
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {
					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			case R.id.button0: {
				password += "0";
				numbers.append("0");
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {

					}

					finalStuff();

				} else if (password.length() == pass.length()) {
					onClick(findViewById(R.id.buttonOk));
				}
				return;
			}
			case R.id.buttonDel: {
				// Delete trims the last character from password and from the field separately,
				// ignoring either one that is already empty.
				if (password.length() > 0) {
					password = password.subSequence(0, password.length() - 1).toString();
				}
				if (numbers.getText().length() > 0) {
					numbers.setText(numbers.getText().subSequence(0, numbers.getText().length() - 1));
				}

				// The shortened code is compared too, so reaching the stored code by deleting a
				// digit also unlocks; no wrong-attempt check is made here.
				if (pass.equals(password)) {

					try {
						if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_DATA)) {
							int currentapiVersion = android.os.Build.VERSION.SDK_INT;
							if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
								ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);
							} else {
								ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
							}

						} else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_WIFI)) {
							ApplockerUtil.setWifiEnable(cont, true);
						}

						else if (activity.getIntent().getAction().equals(ACTION_COMPARE_PASSWORD_FOR_BT)) {
							ApplockerUtil.bttogg(true, cont);
						}

					} catch (Exception e) {

					}

					finalStuff();

				}
				return;
			}

			// Any other view id is ignored.
			default:
				return;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Back never returns to the locked app; it goes to the home screen instead.
	 */
	@Override
	public void onBackPressed() {
		goHome();
		return;
	}

	/**
	 * Clears the first-time flag, finishes ApplockerActivity.fa, then launches the home screen as
	 * a new task and finishes this prompt. Failures in the first two steps are caught, so finish()
	 * is always reached.
	 */
	public void goHome() {
		ApplockerActivity.setFirstTime(false);
		try {
			ApplockerActivity.fa.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cont.startActivity(intent);
		} catch (Exception e) {
		}
		finish();
	}

	/**
	 * Consumes back by going home, and every other key gets the default handling. An exception
	 * while handling a key marks that key as consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pass on the event to the system if we don't require it.
		try {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				goHome();
				break;

			default:
				return super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
			return true;
		}
		return true;
	}
}
