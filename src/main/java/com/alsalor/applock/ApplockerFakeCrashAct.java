/*
 * Shows a dialog that imitates an application crash, naming the app given in the
 * "blockedPackageName" extra. A long click on the message text is the hidden way past it: it calls
 * ApplockerUtil.checkRelock, may show a welcome toast, and finishes. "Force Close", any key on the
 * dialog and Back instead send the user to the home screen. When the intent action is PRACTISE the
 * same screen runs as an exercise: the message carries a hint, and Force Close relaunches the
 * exercise. onCreate builds the dialog and keeps it in the dialog field, so onStart rebuilds the
 * screen only when onCreate failed before that assignment.
 */
package com.alsalor.applock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class ApplockerFakeCrashAct extends Activity {

	/**
	 * Any non-null action other than PRACTISE takes the same path as this one, so the normal decoy
	 * behaviour does not depend on this exact value.
	 */
	public static final String SHOWFAKE = "com.alsalor.applock.fake.show";
	/**
	 * This action turns the screen into a practice run. The message gets a hint, a long click
	 * calls setFirstTime(true) instead of checkRelock, and Force Close starts a fresh practice
	 * screen.
	 */
	public static final String PRACTISE = "com.alsalor.applock.fake.practise";
	/**
	 * Set to this activity in onCreate. The anonymous listeners use it for toasts, preferences and
	 * the application context.
	 */
	Context cont = null;

	String action = null;
	/**
	 * Assigned only once onCreate reaches the builder. A non-null value tells onStart that the
	 * dialog is already showing.
	 */
	AlertDialog dialog = null;
	
	@SuppressLint("InflateParams") @Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);
			try {
				// The overlay window type is applied only below Android M or when overlay
				// permission is granted. A failure here is ignored, so the dialog still shows in
				// an ordinary window.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
					getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			} catch (Exception e) {

			}
			setContentView(R.layout.fake);
			cont = this;
			String appname = "";
			Bundle extras = getIntent().getExtras();
			String packName = "";
			setTitle("");
			// With no extras, or an empty name, appname and packName both stay "". If the package
			// is not installed, NameNotFoundException leaves appname "" but keeps packName in the
			// message.
			if (extras != null) {
				packName = extras.getString("blockedPackageName");
				if (packName != null && packName.length() > 0) {

					PackageManager pm = this.getApplicationContext()
							.getPackageManager();
					ApplicationInfo ai;
					try {
						ai = pm.getApplicationInfo(packName, 0);
						appname = (ai != null ? pm
								.getApplicationLabel(ai) : "").toString();
						setTitle(appname);
					} catch (final PackageManager.NameNotFoundException e) {

					}

				}
			}
			// Example: package "com.example.mail" labelled "Mail" gives "The application Mail
			// (process com.example.mail) has stopped unexpectedly. Please try again."
			String s = "The application " + appname + " (process " + packName
					+ ") has stopped unexpectedly. Please try again.";
			TextView myMsg = (TextView) this.getLayoutInflater().inflate(
					R.layout.tvtemplate, null);
			String action = getIntent().getAction();
			if (action != null) {
				try {
					if (action.equals(PRACTISE)) {
						s = "[[" + "Fake Crash Practise: Long click me"
								+ "]]\n\n" + s;
					}
				} catch (Exception e) {
				}
			}
			myMsg.setText(s);
			// The long click is the only gesture on this screen that finishes it without sending
			// the user home.
			myMsg.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					try {
						String action1 = getIntent().getAction();
						// With a null action nothing happens here, and the long click is still
						// consumed. An exception ends the screen with setFirstTime(false).
						if (action1 != null) {
							if (action1.equals(PRACTISE)) {
								Toast.makeText(cont, "Great! You did it Master.",
										Toast.LENGTH_LONG).show();
								ApplockerActivity.setFirstTime(true);
								finish();
							} else {
								// Non-practice path: the relock check runs first. Then the
								// "settshowwtoast9" preference, which defaults to true, decides
								// whether "Welcome" is shown before finishing.
								ApplockerUtil.checkRelock(cont);
								boolean showWel = cont
										.getSharedPreferences(ApplockerActivity.prefName,
												MODE_PRIVATE).getBoolean(
												"settshowwtoast9", true);
								if (showWel) {
									Toast.makeText(getBaseContext(), "Welcome",
											Toast.LENGTH_LONG).show();
								}
								finish();
							}
						}
					} catch (Exception eq) {
						ApplockerActivity.setFirstTime(false);
						finish();
					}
					// Returning true consumes the long press, so no normal click follows it.
					return true;
				}
			});

			Spannable WordtoSpan = new SpannableString("Sorry!");
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
					WordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			int icId = R.drawable.ic_dialog_alert;
			// The holo dark icon replaces the plain alert icon from Honeycomb onward.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				icId = R.drawable.ic_dialog_alert_holo_dark;
			}

			// setCancelable(false) stops touches outside the dialog from dismissing it. The key
			// listener below receives every key event on the dialog and returns true for each, so
			// every key ends in the home screen.
			dialog = new AlertDialog.Builder(this).setTitle(WordtoSpan).setView(myMsg)
					.setIcon(icId)
					.setPositiveButton("Force Close", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								String action = getIntent().getAction();
								if (action != null) {
									if (action.equals(PRACTISE)) {
										// The practice Force Close relaunches this activity with
										// PRACTISE and this app's own package name. A new practice
										// dialog appears while this one finishes, and the toast
										// tells the user to try the long click.
										Intent dialogIntent = new Intent(
												PRACTISE,
												null,
												cont.getApplicationContext(),
												com.alsalor.applock.ApplockerFakeCrashAct.class);
										dialogIntent
												.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										Bundle ext = new Bundle();
										ext.putString("blockedPackageName",
												"com.alsalor.applock");
										dialogIntent.putExtras(ext);
										getApplication().startActivity(
												dialogIntent);
										Toast.makeText(
												cont,
												"Pressing this will get you Home! Now practise long clicking center text.",
												Toast.LENGTH_LONG).show();
										ApplockerActivity.setFirstTime(true);
										finish();
									} else {
										// Normal Force Close: the home intent puts the launcher in
										// front, setFirstTime(false) is recorded, and the decoy
										// finishes.
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_MAIN)
												.addCategory(
														Intent.CATEGORY_HOME)
												.addFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										cont.getApplicationContext()
												.startActivity(intent);
										ApplockerActivity.setFirstTime(false);
										finish();
									}
								} else {
									// A null action is treated like a normal decoy and goes home.
									try {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_MAIN)
												.addCategory(
														Intent.CATEGORY_HOME)
												.addFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										cont.getApplicationContext()
												.startActivity(intent);
										ApplockerActivity.setFirstTime(false);
										finish();
									} catch (Exception e22) {
									}
								}
							} catch (Exception e2) {
								// If the branch above throws, going home is tried again, so the
								// user is never left on a dialog that did nothing.
								try {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_MAIN)
											.addCategory(Intent.CATEGORY_HOME)
											.addFlags(
													Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									cont.getApplicationContext().startActivity(
											intent);
									ApplockerActivity.setFirstTime(false);
									finish();
								} catch (Exception e22) {
								}
							}
						}
					}).setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							// This handler checks neither keyCode nor the event type, so the first
							// key event sent to the dialog already goes home.
							try {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_MAIN)
										.addCategory(Intent.CATEGORY_HOME)
										.addFlags(
												Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								cont.getApplicationContext().startActivity(
										intent);
								ApplockerActivity.setFirstTime(false);
								finish();
							} catch (Exception r) {

							}
							return true;
						}
					}).show();

		} catch (Exception e) {

		}

	}

	@SuppressLint("InflateParams") @Override
	public void onStart() {

		super.onStart();

		try {
			// onCreate has shown the crash dialog already
			if (dialog != null) {
				return;
			}
			// Code from here runs only when onCreate threw before assigning dialog. It rebuilds
			// the same message, listeners and buttons so the screen is never left empty.
			String appname = "";
			Bundle extras = getIntent().getExtras();
			String packName = "";
			setTitle("");
			if (extras != null) {
				packName = extras.getString("blockedPackageName");
				if (packName != null && packName.length() > 0) {

					PackageManager pm = this.getApplicationContext()
							.getPackageManager();
					ApplicationInfo ai;
					try {
						ai = pm.getApplicationInfo(packName, 0);
						appname = (ai != null ? pm
								.getApplicationLabel(ai) : "").toString();
						setTitle(appname);
					} catch (final PackageManager.NameNotFoundException e) {

					}

				}
			}
			String s = "The application " + appname + " (process " + packName
					+ ") has stopped unexpectedly. Please try again.";
			TextView myMsg = (TextView) this.getLayoutInflater().inflate(
					R.layout.tvtemplate, null);
			String action = getIntent().getAction();
			if (action != null) {
				try {
					if (action.equals(PRACTISE)) {
						s = "[[" + "Fake Crash Practise: Long click me"
								+ "]]\n\n" + s;
					}
				} catch (Exception e) {
				}
			}
			myMsg.setText(s);
			myMsg.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					try {
						String action1 = getIntent().getAction();
						if (action1 != null) {
							if (action1.equals(PRACTISE)) {
								Toast.makeText(cont, "Great! You did it Master.",
										Toast.LENGTH_LONG).show();
								ApplockerActivity.setFirstTime(true);
								finish();
							} else {
								ApplockerUtil.checkRelock(cont);
								boolean showWel = cont
										.getSharedPreferences(ApplockerActivity.prefName,
												MODE_PRIVATE).getBoolean(
										"settshowwtoast9", true);
								if (showWel) {
									Toast.makeText(getBaseContext(), "Welcome",
											Toast.LENGTH_LONG).show();
								}
								finish();
							}
						}
					} catch (Exception eq) {
						ApplockerActivity.setFirstTime(false);
						finish();
					}
					return true;
				}
			});

			Spannable WordtoSpan = new SpannableString("Sorry!");
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
					WordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			int icId = R.drawable.ic_dialog_alert;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				icId = R.drawable.ic_dialog_alert_holo_dark;
			}
			// This dialog is not stored in the field. A later onStart of this instance would show
			// another one, but onStop finishes the activity first.
			new AlertDialog.Builder(this).setTitle(WordtoSpan).setView(myMsg)
					.setIcon(icId)
					.setPositiveButton("Force Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								String action = getIntent().getAction();
								if (action != null) {
									if (action.equals(PRACTISE)) {
										Intent dialogIntent = new Intent(
												PRACTISE,
												null,
												cont.getApplicationContext(),
												com.alsalor.applock.ApplockerFakeCrashAct.class);
										dialogIntent
												.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										Bundle ext = new Bundle();
										ext.putString("blockedPackageName",
												"com.alsalor.applock");
										dialogIntent.putExtras(ext);
										getApplication().startActivity(
												dialogIntent);
										Toast.makeText(
												cont,
												"Pressing this will get you Home! Now practise long clicking center text.",
												Toast.LENGTH_LONG).show();
										ApplockerActivity.setFirstTime(true);
										finish();
									} else {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_MAIN)
												.addCategory(
														Intent.CATEGORY_HOME)
												.addFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										cont.getApplicationContext()
												.startActivity(intent);
										ApplockerActivity.setFirstTime(false);
										finish();
									}
								} else {
									try {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_MAIN)
												.addCategory(
														Intent.CATEGORY_HOME)
												.addFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										cont.getApplicationContext()
												.startActivity(intent);
										ApplockerActivity.setFirstTime(false);
										finish();
									} catch (Exception e22) {

									}
								}
							} catch (Exception e2) {
								try {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_MAIN)
											.addCategory(Intent.CATEGORY_HOME)
											.addFlags(
													Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									cont.getApplicationContext().startActivity(
											intent);
									ApplockerActivity.setFirstTime(false);
									finish();
								} catch (Exception e22) {
								}
							}
						}
					}).setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							try {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_MAIN)
										.addCategory(Intent.CATEGORY_HOME)
										.addFlags(
												Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								cont.getApplicationContext().startActivity(
										intent);
								ApplockerActivity.setFirstTime(false);
								finish();
							} catch (Exception r) {
							}
							return true;
						}
					}).create().show();

		} catch (Exception e) {
		}

	}
	
	/**
	 * Finishing before super.onStop means any way of hiding the screen, such as home or another
	 * app, destroys it. The next launch then builds a fresh dialog.
	 */
	@Override
	public void onStop() {

		finish();
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Handles keys that reach the activity rather than the dialog. In practice mode, Back ends the
	 * exercise with setFirstTime(false) and no home intent. Otherwise Back goes home, and other
	 * keys fall through to super. Back always returns true, so the default back action never runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				String action = getIntent().getAction();
				if (action != null && action.equals(PRACTISE)) {
					ApplockerActivity.setFirstTime(false);
					finish();
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN)
							.addCategory(Intent.CATEGORY_HOME)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					ApplockerActivity.setFirstTime(false);
					finish();
				}
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
		}
		return result;
	}

}
