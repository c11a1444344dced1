/*
 * Runs the pattern lock screen flow: onCreate styles the window, then reads the launching intent's
 * action and starts the library pattern activity either to compare a pattern or to create a new
 * one. The outcome arrives in onActivityResult. A successful compare may switch mobile data, wifi
 * or bluetooth back on and may turn locking off for quick-notification launches; a failure appends
 * a timestamped entry to a capped log and sends the user home. The static finishIt flag and the
 * static cont context are shared by the instance methods and the static CallHome, so onStop can
 * tell a stop caused by opening the pattern screen from one caused by the user leaving.
 */
package com.alsalor.applock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.alsalor.patternlocklib.LockPatternActivity;
import com.alsalor.patternlocklib.prefs.DisplayPrefs;
import com.alsalor.patternlocklib.prefs.SecurityPrefs;

/**
 * Implements the receiver callback so the pattern screen can report a cancel through the
 * ResultReceiver passed in EnterPattern while that screen is still showing.
 */
@SuppressLint("DefaultLocale")
public class ApplockerPatternAct extends Activity implements ApplockerReciever.Receiver{

	/**
	 * Request codes that onActivityResult switches on; any other code falls into its default
	 * branch, which sends the user home.
	 */
	public static final int REQ_CREATE_PATTERN = 0;
	public static final int REQ_ENTER_PATTERN = 1;
	
	/**
	 * RESULT_FAILED (2) and RESULT_FORGOT (3) sit beside RESULT_OK (-1) and RESULT_CANCELED (0) as
	 * the four codes handled after a compare.
	 */
	public static final int RESULT_FAILED = 2;
	
	/**
	 * Both EnterPattern and EditPattern send this as EXTRA_LOCK_CALLINGPACKAGE.
	 */
	public static final String activityName = "com.alsalor.applock.ApplockerPatternAct";
	
	
	public static final String forgotActivityName = "com.alsalor.applock.ApplockerForgotPasswordAct";
	public static final String APP_PACKAGE_NAME = "com.alsalor.applock";
	
	public static final String ACTION_CREATE_PATTERN = "com.alsalor.patternlocklib.LockPatternActivity.create_pattern";
	public static final String ACTION_COMPARE_PATTERN = "com.alsalor.patternlocklib.LockPatternActivity.compare_pattern";
	/**
	 * The DATA, WIFI and BT variants show the same compare screen as ACTION_COMPARE_PATTERN, but
	 * after success they also switch the matching radio on.
	 */
	public static final String ACTION_COMPARE_PATTERN_FOR_DATA = "com.alsalor.patternlocklib.LockPatternActivity.compare_pattern_data";

	public static final String ACTION_COMPARE_PATTERN_FOR_WIFI = "com.alsalor.patternlocklib.LockPatternActivity.compare_pattern_wifi";

	public static final String ACTION_COMPARE_PATTERN_FOR_BT = "com.alsalor.patternlocklib.LockPatternActivity.compare_pattern_bt";

	
	public static final String EXTRA_THEME = "com.alsalor.patternlocklib.LockPatternActivity.theme";
	public static final String EXTRA_RETRY_COUNT = "com.alsalor.patternlocklib.LockPatternActivity.retry_count";
	public static final String EXTRA_PATTERN = "com.alsalor.patternlocklib.LockPatternActivity.pattern";

	public static final String EXTRA_LOCK_CALLINGPACKAGE = "com.alsalor.patternlocklib.LockPatternActivity.callingpackage";
	public static final String EXTRA_LOCK_FORGOT_PACKAGE = "com.alsalor.patternlocklib.LockPatternActivity.forgotpackage";

	
	public static final String EXTRA_LOCK_FORGOT = "com.alsalor.patternlocklib.LockPatternActivity.forgot";
	
	/**
	 * Extra {@link ResultReceiver} to receive the result.
	 * */
	public static final String EXTRA_RESULT_RECEIVER = "com.alsalor.patternlocklib.LockPatternActivity.result_receiver";

	/**
	 * Extra for {@link PendingIntent} that can be started to the calling. The intent is not defined
	 * for RESULT_FAILED.
	 * */
	public static final String EXTRA_OK_PENDING_INTENT = "com.alsalor.patternlocklib.LockPatternActivity.ok_pending_intent";
	/**
	 * Extra for {@link PendingIntent} that can be started to the calling. The intent is not defined
	 * for RESULT_FAILED.
	 * */
	public static final String EXTRA_CANCELLED_PENDING_INTENT = "com.alsalor.patternlocklib.LockPatternActivity.cancelled_pending_intent";

	/**
	 * Applicaton name to start after pattern unlock
	 * */
	public static final String EXTRA_LOCK_PACKAGENAME = "com.alsalor.patternlocklib.LockPatternActivity.lockapppackagename";

	public final String PREFCHANCEPAT = "prefchancepat";
	public static final int RESULT_FORGOT = 3;
	
	/**
	 * Built in onCreate with a Handler created on the main thread, so onReceiveResult runs there.
	 */
	public ApplockerReciever mReceiver;
	/**
	 * Holds the latest instance so that the static CallHome can start the home intent.
	 */
	static Context cont = null;
	
	/**
	 * Static, so it survives between this activity's callbacks. EnterPattern clears it just before
	 * the pattern screen covers this one, and onStop then resets it instead of finishing.
	 */
	private static boolean finishIt = true;
	private SharedPreferences prefs;
	private String prefName ="MyPref";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
		super.onCreate(savedInstanceState);
		// Assigned before anything else because getThemeRes and the later helper calls read it.
		cont = this;
		prefs = this.getSharedPreferences(
			      this.prefName, MODE_PRIVATE);
		// A window feature has to be requested before content is added, so it comes before the
		// theme and window flags.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int val = ApplockerUtil.getThemeRes(cont);
		setTheme(val);
		
		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			// Window tweaks are best effort. The window manager refuses the overlay type, when
			// it adds the window after this try, to an app that may not draw over other apps,
			// so only such an app asks for it; otherwise the activity opens as a normal window.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
				getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
	
		} catch (Exception ex) {
		}

		mReceiver = new com.alsalor.applock.ApplockerReciever(new Handler());
		mReceiver.setReceiver(this);
		
		// Set before either pattern screen starts, so the library saves a created pattern itself
		// and uses ApplockerLPEncrypter.
		SecurityPrefs.setAutoSavePattern(this, true);
		SecurityPrefs.setEncrypterClass(this, ApplockerLPEncrypter.class);
		final String act = this.getIntent().getAction();
		if (act != null){
			if (ACTION_COMPARE_PATTERN.equals(act) || ACTION_COMPARE_PATTERN_FOR_DATA.equals(act)|| ACTION_COMPARE_PATTERN_FOR_WIFI.equals(act)|| ACTION_COMPARE_PATTERN_FOR_BT.equals(act)) {
				// The pattern is drawn invisibly unless settshowpattern9 is true. Stealth mode is
				// only ever switched on here, never off.
				if ( !prefs.getBoolean("settshowpattern9", false) ){
					DisplayPrefs.setStealthMode(cont,true);
				}
				EnterPattern(this);
			}
			else if (ACTION_CREATE_PATTERN.equals(act)) {
				//check the key first
				String validatakey ="com.alsalor.applock.valid_ita_tor_key";
				// A pattern is created only when the key extra matches. If the extra is absent,
				// calling equals on null throws, the outer catch absorbs it, and no pattern screen
				// opens.
				if (this.getIntent().getStringExtra(validatakey).equals("com.alsalor.applock.valid_ita_tor_va_l")){
					EditPattern(this);
				}
			}
				
		}
		}catch (Exception e){}
	}
	
	
		/**
		 * Stores each char as a one-char string under Status_0 to Status_{n-1}, plus Status_size =
		 * n. For example, {'1','5','9'} gives size 3 and keys Status_0 to Status_2. Keys left over
		 * from a longer earlier save remain, but loadArray never reads past size.
		 */
		public void  SaveShared(char[] p){
			try{
				this.prefs = cont.getApplicationContext().getSharedPreferences(
					      this.prefName, MODE_PRIVATE);
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putInt("Status_size", p.length);
				
				for(int i=0;i<p.length;i++){
					editor.remove("Status_" + i);
					editor.putString("Status_" + i,
							String.valueOf(p[i]));
				}
				editor.commit();
			}catch(Exception e){
			}
		}


		/**
		 * Reverses SaveShared. When no size is stored it returns a one-element array holding a
		 * space instead of an empty array. If any read throws, for example charAt(0) on an empty
		 * stored string, it returns null.
		 */
		public char[] loadArray(Context mContext) {
			char[] p;
			try{
				this.prefs = cont.getApplicationContext().getSharedPreferences(
					      this.prefName, MODE_PRIVATE);
				int size = prefs.getInt("Status_size", 0);
				p = size > 0 ? new char [size] : new char [] {' '};
				for(int i=0;i<size;i++) p[i] = prefs.getString("Status_" + i, "").charAt(0);
				return p;
			}catch(Exception e){}
			return null;
		}
		

	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		
		switch (requestCode) {

			// Both outcomes mark the first-time state true and close this activity, so a cancelled
			// creation leaves just as a completed one does.
			case REQ_CREATE_PATTERN: {
				try{
					if (resultCode == Activity.RESULT_OK) {
						//if auto save on, no need to re-save pattern
						ApplockerActivity.setFirstTime(true);
						this.finish();
					}else{
						ApplockerActivity.setFirstTime(true);
						this.finish();
					}
				}catch (Exception e){}
			}
			break;
	
			case REQ_ENTER_PATTERN: {
				/*
				 * NOTE that there are 4 possible result codes!!!
				 */
				try{
					switch (resultCode) {
					case RESULT_OK:{
						
							// The user passed
							//initially verify DATA
							try{
								// The action of this activity's own launching intent decides which
								// radio to switch on. Above API 9 a different data helper is used.
								if (ACTION_COMPARE_PATTERN_FOR_DATA.equals(this.getIntent().getAction())){
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
										ApplockerUtil.setMobileDataEnabledGingerplus(cont, true);//enable
									}else{
				    					ApplockerUtil.switchMobileDataEnabledGingerLess(cont, true);
									}
								}
								else  if (ACTION_COMPARE_PATTERN_FOR_WIFI.equals(this.getIntent().getAction())){
									ApplockerUtil.setWifiEnable(cont, true);
								}
								else if (ACTION_COMPARE_PATTERN_FOR_BT.equals(this.getIntent().getAction())){
									ApplockerUtil.bttogg(true, cont);
								}
							}catch(Exception e){}
							
							try {							
								ApplockerUtil.checkRelock(cont);
								
								// The welcome toast appears unless settshowwtoast9 has been set to
								// false.
								boolean showWel = prefs.getBoolean("settshowwtoast9", true);
								if (showWel){
									Toast.makeText(getBaseContext(),
										"Welcome", Toast.LENGTH_LONG)
									     .show();
								}
								
								/*
								 * quick notification intent -> call pattern (instead of password) 
								 * - and then stop vault
								 */
								if (getIntent().hasExtra(ApplockerQuickNotification.CUSTOM_INTENT)
										&& getIntent().getStringExtra(ApplockerQuickNotification.CUSTOM_INTENT).equals(ApplockerQuickNotification.CUSTOM_INTENT)){
									try{
										// Writes settlockenabled9 as false before stopping the
										// vault; the next quick-notification tap sees false and
										// turns locking back on.
										prefs.edit().putBoolean("settlockenabled9", false).commit();
										ApplockerUtil.MakeNotification(true, cont);
										ApplockerUtil.MasterStopVault(cont);
									}catch(Exception e){}
								}
								
								this.finish();
							} catch (Exception ex) {
								
							}
						
					}
					break;
					// finishIt is set true so that the stop which follows closes this activity
					// rather than keeping it.
					case Activity.RESULT_CANCELED: {
						try{
							ApplockerActivity.setFirstTime(false);
							//cancelled
							finishIt = true;
							CallHome();
							}
							catch (Exception ex){
							}
					}
						break;
	
					case RESULT_FAILED: {
						//failed to complete
						try{							
							Toast.makeText(getBaseContext(),
									"Locker strongly locked. Event logged.", Toast.LENGTH_LONG)
								     .show();
							try{
								this.prefs = this.getSharedPreferences(
									      this.prefName, MODE_PRIVATE);
								String log = this.prefs.getString("LOG", "");
								
								String app = "";
								if (this.getIntent().hasExtra(EXTRA_LOCK_PACKAGENAME)){
									final String lockPackage = this.getIntent().getStringExtra(EXTRA_LOCK_PACKAGENAME);
									if (lockPackage != null &&
											lockPackage.length() > 0){
										final PackageManager pm = this.getApplicationContext().getPackageManager();
									    try {
									        final ApplicationInfo ai = pm.getApplicationInfo(lockPackage, 0);
										    // The label is appended only when it is longer than
										    // one character; otherwise the " for " prefix is
										    // dropped as well.
										    app = " for ";
										    final String appl = (ai != null ? pm.getApplicationLabel(ai) : "").toString();
										    if (appl.length() > 1){
										    	app += appl;
										    }
										    else{
										    	app = "";
										    }
									    } catch (final Exception ee) {
									    }
									}
								}
								
								// Each entry begins with "| " so that trimming below can realign
								// the log to an entry boundary.
								log += "| " + ApplockerUtil.getDateTime() + ": Pattern unlock failed" + app + ". Possible breach attempt.\n\n";
								SharedPreferences.Editor editor = this.prefs.edit() ;
										//take only second part of log 
								if (log.length() > 5000){
									log = log.substring(3000);
									log = log.substring(log.indexOf("|"));
								}
				                editor.putString("LOG",
				                		log);
				                editor.commit(); 
				            }catch (Exception e){
				            	e.printStackTrace();
				            }
				            
							ApplockerActivity.setFirstTime(false);
							CallHome();
		                }
						catch (Exception ex){
						}
						}
							break;
	
					// Opens the forgot-password screen without finishing this activity or sending
					// the user home.
					case RESULT_FORGOT:
						//user forgot pattern
						try{
							final Intent intentActivity = new Intent(cont, ApplockerForgotPasswordAct.class);
							
							cont.startActivity(intentActivity);
						}catch(Exception e){}
						
						break;
	
					}
				}
				catch (Exception ex){
					
				}
			}
			break;
	
			default: {
				try{
				ApplockerActivity.setFirstTime(false);
				CallHome();
				}
				catch (Exception ex){
				}
			}
	
			break;
		}
	}

	/**
	 * Static so the result-receiver callback can use it. It relies on cont from the most recent
	 * onCreate. It finishes ApplockerActivity.fa, then opens the home launcher in a new task so
	 * the locked app is no longer in front.
	 */
	public static void CallHome(){
		//go back to home 
		finishIt = true;
		try{
		ApplockerActivity.fa.finish();
		}catch (Exception e){e.printStackTrace();}
		try{
		Intent intent = new Intent();			
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cont.startActivity(intent);
		}catch(Exception e){}
	}
	
	/**
	 * Only a cancel reported through the receiver does anything; other result codes are ignored
	 * here and handled in onActivityResult.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		//result from dialogue if being use while dialogue is displayed -> call home
		if (RESULT_CANCELED == resultCode) {
			ApplockerActivity.setFirstTime(false);
			finishIt = true;
			CallHome();
		}
	}
	
	/**
	 * Forwards the locked package name when present and adds the forgot-password extras and the
	 * result receiver, none of which EditPattern sends.
	 */
	void EnterPattern(Activity aThis) {
		 try{
		final Intent intentActivity = new Intent(ACTION_COMPARE_PATTERN, null,
				aThis, LockPatternActivity.class);
		int val = ApplockerUtil.getThemeRes(cont);
		intentActivity
		.putExtra(EXTRA_THEME, val);
		intentActivity.putExtra(EXTRA_LOCK_CALLINGPACKAGE, this.activityName);
		intentActivity.putExtra(EXTRA_LOCK_FORGOT_PACKAGE, this.APP_PACKAGE_NAME);
		
		intentActivity.putExtra(EXTRA_LOCK_FORGOT, forgotActivityName);
				
		if (aThis.getIntent().hasExtra(EXTRA_LOCK_PACKAGENAME)){
	        	intentActivity.putExtra(EXTRA_LOCK_PACKAGENAME, aThis.getIntent().getStringExtra(EXTRA_LOCK_PACKAGENAME));
	    }
		
		// Cleared right before launching, so the onStop caused by the pattern screen covering this
		// one keeps the activity alive.
		finishIt = false;

		intentActivity.putExtra(EXTRA_RESULT_RECEIVER,
				mReceiver);
		aThis.startActivityForResult(intentActivity, REQ_ENTER_PATTERN);
		 }catch(Exception e){}
	}
	
	// back button -> go home
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Back goes to the home launcher and closes this activity instead of returning to the
	    // locked app.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	    	
		    try{
				ApplockerActivity.setFirstTime(false);
				Intent intent = new Intent();			
				intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cont.startActivity(intent);
				this.finish();
			}catch(Exception e){}
		    
	        return true; 
	    } 	   
	    // Other keys go to the default handling; if that throws, the key is reported as consumed.
	    try{
	    return super.onKeyDown(keyCode, event);    
	    }catch(Exception e){}
		return true;
	    
	}
	
	@Override
	public void onStop() {
		
		final String act = this.getIntent().getAction();
		// Only plain compare launches close on a stop while finishIt is true. Every other case
		// just resets the flag for the next stop.
		if (finishIt && ACTION_COMPARE_PATTERN.equals(act)) {
			ApplockerActivity.setFirstTime(false);
			try{
				ApplockerActivity.fa.finish();
			}catch (Exception e){e.printStackTrace();}
			//finished with no unlock -> close this activity
			this.finish();
		}else{
			finishIt = true;
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	void EditPattern(Activity aThis) {
		 try{
		final Intent intentActivity = new Intent(ACTION_CREATE_PATTERN, null,
				aThis, LockPatternActivity.class);
		int val = ApplockerUtil.getThemeRes(cont);
		intentActivity
		.putExtra(EXTRA_THEME, val);
		
		intentActivity.putExtra(EXTRA_LOCK_CALLINGPACKAGE, this.activityName);
		
		if (aThis.getIntent().hasExtra(EXTRA_LOCK_PACKAGENAME)){
        	intentActivity.putExtra(EXTRA_LOCK_PACKAGENAME, aThis.getIntent().getStringExtra(EXTRA_LOCK_PACKAGENAME));
		}
        
		// Set before launching so the state is already true while the creation screen is open;
		// onActivityResult sets it true again.
		ApplockerActivity.setFirstTime(true);
		
		aThis.startActivityForResult(intentActivity, REQ_CREATE_PATTERN);
		}catch (Exception e){}
	}

}
