/*
 * Shows a static about screen under an ActionBarSherlock action bar with the app logo and no
 * title, and closes itself when the action bar home item or the back key is pressed.
 */
package com.alsalor.applock;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Activity_AboutPage extends SherlockActivity {
	
	Context cont;
	Typeface font_robo_reg = null;
	static final String TF_PATH_ROBOTO_REG = "fonts/Roboto-Regular.ttf";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		// Only below Ice Cream Sandwich is the green background drawable set; newer versions keep
		// whatever background the theme gives.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_color_green));
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.main_logo));
		
		
		// These two calls let a tap on the logo arrive in onOptionsItemSelected as
		// android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setHomeButtonEnabled(true);
		
		
		cont = this;
		font_robo_reg = Typeface.createFromAsset(getAssets(), TF_PATH_ROBOTO_REG);
	
	}
	
	@Override
	public void onResume()	{
		super.onResume();

	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:{
    		// Simply finishing returns to whatever activity lies beneath on the back stack.
    		finish();
    	        return true;
    	    }	    	    
	    default:
	        return super.onOptionsItemSelected(item);
	    }

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    // Only KEYCODE_BACK is consumed; any other key returns false without calling
	    // super.onKeyDown.
	    switch(keyCode){ 
	        case KeyEvent.KEYCODE_BACK:{
	        	finish();
	        	handled = true;
	        }
	        	
	    }
	    return handled;
	}


}
