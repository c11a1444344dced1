/*
 * Lets the user set a security question, answer, four-digit number and hint, stores them in the
 * private "MyPref" preferences, and offers to send them through a share chooser as a backup. The
 * screen opens only when the intent carries the STARTSECACT action and a fixed string extra;
 * otherwise it clears the first-time flag and closes. onCreate fills the four fields from the
 * stored values. onStart attaches watchers that enable the save button only while the inputs are
 * complete. A save click writes the fields with SaveShared and then shares the text from
 * GetBackupString. Every exit path, whether saving, a confirmed back press or onStop, calls
 * ApplockerActivity.setFirstTime(false) and finishes.
 */
package com.alsalor.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class ApplockerSecurityAct extends Activity {

	/**
	 * Action that must be on the intent, together with the fixed string extra checked in onCreate,
	 * for the screen to open.
	 */
	public static final String STARTSECACT = "com.alsalor.applock.ApplockerSecurityAct";
	private  EditText  secA, secN, secQ, secH;

	private SharedPreferences prefs;
	/**
	 * Preference keys for the "MyPref" file; SECN holds only the first four characters of the
	 * number field.
	 */
	public static final String SECQ = "secq";
	public static final String SECA = "seca";
	public static final String SECN = "secn";
	public static final String HINT = "hint";


	Context cont = null;
	private String prefName = "MyPref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		cont = this;		
		// Both the action and the extra must match; an intent with the action but without the
		// extra is handled like a direct launch and finishes at once.
		if(STARTSECACT.equals(getIntent().getAction()) && "com.alsalor.applock.valid_ita_tor_va_l".equals(getIntent().getStringExtra("com.alsalor.applock.valid_ita_tor_key")))
		{
			// Window features must be requested before setContentView, which is why this call
			// comes first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			int val = ApplockerUtil.getThemeRes(cont);
			setTheme(val);
			try{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			// The system-alert window type is set only below Android M or once overlay permission
			// is granted; any failure in these window calls is swallowed, so the screen still
			// opens as a normal activity.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
				getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);		    
		    }catch (Exception e) {}

			setContentView(R.layout.secquestion);
			secQ = (EditText)findViewById(R.id.secQ);
			secA = (EditText)findViewById(R.id.secA);
			secN = (EditText) findViewById(R.id.secN);
			secH = (EditText) findViewById(R.id.secH);
			prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE);	

			secQ.setText(prefs.getString(SECQ, ""));
			secA.setText(prefs.getString(SECA, ""));
			secN.setText(prefs.getString(SECN, ""));
			secH.setText(prefs.getString(HINT, ""));
			// The initial enable rule needs a non-empty answer and question and a number longer
			// than three characters, so a stored "1234" enables saving while "123" does not.
			if(secA.getText().toString().length() > 0 && secN.getText().toString().length() > 3 && secQ.getText().toString().length() > 0)
                {
				EnableOrDisableSave(true);
                }
			else
			{
                EnableOrDisableSave(false);
			}
		}else{//when someone directly opens the security act
			ApplockerActivity.setFirstTime(false);
			this.finish();
		}

	}

	/**
	 * Writes all four fields in a single commit, looking the views up again by id rather than
	 * relying on the fields set in onCreate.
	 */
	private void SaveShared(){
		try{
			prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE);	
			SharedPreferences.Editor editor = prefs.edit();
			secQ = (EditText)findViewById(R.id.secQ);
			secA = (EditText)findViewById(R.id.secA);		
			secN = (EditText)findViewById(R.id.secN);
			secH = (EditText)findViewById(R.id.secH);

			editor.putString(HINT, secH.getText().toString());
			editor.putString(SECQ, secQ.getText().toString());
			editor.putString(SECA, secA.getText().toString());
			try{
			// substring(0, 4) throws for input shorter than four characters. Catching it here lets
			// the hint, question and answer still be committed while the stored number keeps its
			// old value. For "123456" the stored value is "1234".
			editor.putString(SECN, secN.getText().toString().substring(0, 4));
			} catch (Exception e) {}
			editor.commit();
		}catch (Exception e) {
		}		
	}

	@Override
	public void onStart()
	{
		try{
		super.onStart();		
		// Every watcher callback on the question, answer and number fields re-checks the same
		// rule: both texts must be non-empty and the number exactly four characters long, so
		// typing a fifth digit disables saving.
		secQ.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(
					Editable s) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			
			}

			@Override
			public void beforeTextChanged(
					CharSequence s, int start,
					int count, int after) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}

			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}});

		secA.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}
		});

		secN.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}
		});

		secH.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				if(secA.getText().toString().length() > 0 && secN.getText().toString().length() == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(secA.getText().toString().length() > 0 && (before+1) == 4 && secQ.getText().toString().length() > 0)
                    EnableOrDisableSave(true);
				else
	                EnableOrDisableSave(false);
			}
		});

		// A click always stores the fields first, then tries to open the share chooser, and
		// finishes whether or not sharing succeeds.
		Button saveBut = (Button)findViewById(R.id.buttonSecSave);
		saveBut.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(
					View view) {
				SaveShared();
				// Offer to send the security details as a backup
				try{
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("plain/text");
					i.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { "Your Mail Id here" });
					i.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"App Locker Security Backup");
					// The body is read from the on-screen fields, so it can include a number
					// longer than the four characters that were saved.
					i.putExtra(android.content.Intent.EXTRA_TEXT,GetBackupString());
					startActivity(Intent.createChooser(i,
							"Backup for recovering password. Highly recommended"));	
				}catch (Exception e) {}

				// This is the same flag reset that every other exit from this screen performs.
				ApplockerActivity.setFirstTime(false);
				ApplockerSecurityAct.this.finish();
			}

		});
		}catch (Exception e) {
		}

}

	/**
	 * Builds a numbered plain-text backup of the question, answer and number; the hint is left
	 * out. Returns an empty string if a view lookup or read throws.
	 */
	String GetBackupString() {		
		String s = "";
		try{
			secQ = (EditText)findViewById(R.id.secQ);
			secA = (EditText)findViewById(R.id.secA);		
			secN = (EditText)findViewById(R.id.secN);
			secH = (EditText)findViewById(R.id.secH);

			s = "Backup details:\n1. Your question: "+secQ.getText().toString()+"\n2. Your Answer: "+ secA.getText().toString()+"\n3. Your most remembered phone number's last 4 digits: "+ secN.getText().toString()+"\nDetails are confidential.\n";
		}catch (Exception e) {
			s="";
		}
		return s;
	}




	/**
	 * The single place that toggles the save button, looked up by id on each call.
	 */
	private void EnableOrDisableSave(boolean b) {
		Button saveBut = (Button)findViewById(R.id.buttonSecSave);
		saveBut.setEnabled(b);
	}



	/**
	 * Back shows a confirmation and returns true, so the key is consumed whichever button is
	 * pressed; No just dismisses the dialog. Other keys get the default handling, and if that
	 * throws the method still returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			try{
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Exit?")
			.setMessage("Want to exit without saving new security inputs?")
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {		
					ApplockerActivity.setFirstTime(false);
					ApplockerSecurityAct.this.finish();

				}

			})

			.setNegativeButton(R.string.no, null)
			.show();
			}catch (Exception e) {			}
		}else
			try{
			result=  super.onKeyDown(keyCode, event);
			}catch (Exception e) {			}

		return result;

	}

	@Override
	public void onStop() {
		// Anything that stops the screen, such as pressing Home, also finishes it. Unsaved input
		// is then discarded, and the screen can only be reopened with the required intent.
		ApplockerActivity.setFirstTime(false);
		this.finish();
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}
}
