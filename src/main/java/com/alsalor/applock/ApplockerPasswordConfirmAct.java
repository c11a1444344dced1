/*
 * Collects a new numeric code from an on-screen keypad and asks for it twice before storing it in
 * the private preferences file. Typed digits accumulate in a string field, and a masked number
 * field mirrors them. onCreate shows nothing unless the intent carries the expected action and
 * extra. onClick routes each button, and confirm moves between a first-entry and a confirm stage
 * held in firstEntry. The Back key and the back button both leave for the launcher's home screen.
 */
package com.alsalor.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Sets the password: the new code is typed twice on the keypad and saved as passww when both
 * match; then the security question is asked for when none is saved yet.
 */
public class ApplockerPasswordConfirmAct extends Activity {

	public static final String STARTCONFIRMACT = "com.alsalor.applock.ApplockerPasswordConfirmAct";
	private String prefName = "MyPref";
	/**
	 * Digits typed since the last clear; the EditText only mirrors this string, so confirm and the
	 * delete key work on it rather than on the field's text.
	 */
	private String password = "";
	/**
	 * Null while the first entry is being typed; afterwards it holds that first code until a
	 * matching or mismatching second entry.
	 */
	private String firstEntry = null;
	private EditText numbers;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both the action and the key/value extra must match, so an intent without them, as in a
		// plain launch of this class, ends the screen at once.
		if (!STARTCONFIRMACT.equals(getIntent().getAction()) || !"com.alsalor.applock.valid_ita_tor_va_l"
				.equals(getIntent().getStringExtra("com.alsalor.applock.valid_ita_tor_key"))) {
			// when someone directly opens the confirm act
			ApplockerActivity.setFirstTime(false);
			finish();
			return;
		}
		// requestWindowFeature must run before setContentView or the framework throws; the theme
		// is also set first so the layout inflates with it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(ApplockerUtil.getThemeRes(this));
		setContentView(R.layout.password);
		numbers = (EditText) findViewById(R.id.numberField);
		numbers.setInputType(InputType.TYPE_CLASS_NUMBER);
		numbers.setTransformationMethod(PasswordTransformationMethod.getInstance());
		title = (TextView) findViewById(R.id.password_appname);
		title.setText("Enter the new password");
	}

	/**
	 * Every view other than back, delete and Ok is treated as a digit key whose label text is
	 * appended, so any other view sent here must be a TextView.
	 */
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.buttonBack) {
			goHome();
		} else if (id == R.id.buttonDel) {
			// Delete on an empty entry does nothing; otherwise it drops the last digit and redraws
			// the field from the string, e.g. "246" becomes "24".
			if (password.length() > 0) {
				password = password.substring(0, password.length() - 1);
				numbers.setText(password);
			}
		} else if (id == R.id.buttonOk) {
			confirm();
		} else {
			String digit = ((TextView) view).getText().toString();
			password += digit;
			numbers.append(digit);
		}
	}

	/**
	 * Trace: Ok with "2468" stores it as firstEntry and clears; Ok with "2469" differs, so it goes
	 * back to the first stage; two Oks with "2468" save and finish. Ok on an empty entry only
	 * shows a toast and keeps the stage.
	 */
	private void confirm() {
		if (password.length() == 0) {
			Toast.makeText(getBaseContext(), "Type the new password", Toast.LENGTH_LONG).show();
		} else if (firstEntry == null) {
			firstEntry = password;
			title.setText("Confirm the new password");
		} else if (firstEntry.equals(password)) {
			SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
			// commit writes synchronously, so the question check below and the next screen read
			// the new value.
			prefs.edit().putString(ApplockerPasswordAct.PASWW, password).commit();
			Toast.makeText(getBaseContext(), "Password saved", Toast.LENGTH_LONG).show();
			// A missing or empty question opens the security screen with the same action/extra
			// pair that screen's own check expects.
			if (prefs.getString(ApplockerSecurityAct.SECQ, "").length() == 0) {
				ApplockerActivity.setFirstTime(true);
				Intent sec = new Intent(this, ApplockerSecurityAct.class);
				sec.setAction(ApplockerSecurityAct.STARTSECACT);
				sec.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sec.putExtra("com.alsalor.applock.valid_ita_tor_key", "com.alsalor.applock.valid_ita_tor_va_l");
				startActivity(sec);
			}
			finish();
			// Returning here skips the clearing below, since the activity is already finishing.
			return;
		} else {
			firstEntry = null;
			title.setText("Enter the new password");
			Toast.makeText(getBaseContext(), "Passwords do not match!", Toast.LENGTH_LONG).show();
		}
		// Each path that does not save starts the next entry from an empty string.
		password = "";
		numbers.setText(password);
	}

	private void goHome() {
		ApplockerActivity.setFirstTime(false);
		// Any exception from finishing the main screen is swallowed, so going home still goes
		// ahead.
		try {
			ApplockerActivity.fa.finish();
		} catch (Exception e) {
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and goes home instead of returning to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goHome();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
