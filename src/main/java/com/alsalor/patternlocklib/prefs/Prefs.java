package com.alsalor.patternlocklib.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The pattern lock library's own preferences file, apart from the app's "MyPref".
 */
final class Prefs {

	static final String FILE_NAME = "com.alsalor.patternlocklib.prefs";

	private Prefs() {
	}

	static SharedPreferences get(Context context) {
		return context.getApplicationContext().getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
	}
}
