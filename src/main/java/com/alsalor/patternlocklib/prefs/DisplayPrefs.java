package com.alsalor.patternlocklib.prefs;

import android.content.Context;

/**
 * Display settings of the pattern lock screen.
 */
public class DisplayPrefs {

	private static final String STEALTH_MODE = "stealth_mode";

	private DisplayPrefs() {
	}

	/**
	 * In stealth mode the drawn pattern is not shown while comparing.
	 */
	public static void setStealthMode(Context context, boolean stealth) {
		Prefs.get(context).edit().putBoolean(STEALTH_MODE, stealth).commit();
	}

	public static boolean isStealthMode(Context context) {
		return Prefs.get(context).getBoolean(STEALTH_MODE, false);
	}
}
