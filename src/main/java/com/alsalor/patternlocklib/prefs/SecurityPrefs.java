package com.alsalor.patternlocklib.prefs;

import android.content.Context;

import com.alsalor.patternlocklib.encrypter.IEncrypter;

/**
 * Security settings of the pattern lock and the stored pattern.
 */
public class SecurityPrefs {

	private static final String AUTO_SAVE_PATTERN = "auto_save_pattern";
	private static final String ENCRYPTER_CLASS = "encrypter_class";
	private static final String PATTERN = "pattern";

	private SecurityPrefs() {
	}

	/**
	 * When on, a newly created pattern is stored by the library.
	 */
	public static void setAutoSavePattern(Context context, boolean autoSave) {
		Prefs.get(context).edit().putBoolean(AUTO_SAVE_PATTERN, autoSave).commit();
	}

	public static boolean isAutoSavePattern(Context context) {
		return Prefs.get(context).getBoolean(AUTO_SAVE_PATTERN, false);
	}

	/**
	 * The class that turns a drawn pattern into its stored form. It needs a public no-argument
	 * constructor; {@code null} removes it.
	 */
	public static void setEncrypterClass(Context context,
			Class<? extends IEncrypter> clazz) {
		Prefs.get(context).edit()
				.putString(ENCRYPTER_CLASS, clazz != null ? clazz.getName() : null)
				.commit();
	}

	/**
	 * @return the encrypter class, or {@code null} when none is set or it cannot be loaded.
	 */
	public static Class<? extends IEncrypter> getEncrypterClass(Context context) {
		String name = Prefs.get(context).getString(ENCRYPTER_CLASS, null);
		if (name == null) {
			return null;
		}
		try {
			return Class.forName(name).asSubclass(IEncrypter.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stores the pattern, in its stored form; {@code null} removes it.
	 */
	public static void setPattern(Context context, char[] pattern) {
		Prefs.get(context).edit()
				.putString(PATTERN, pattern != null ? new String(pattern) : null)
				.commit();
	}

	/**
	 * @return the stored pattern, or {@code null} when there is none.
	 */
	public static char[] getPattern(Context context) {
		String pattern = Prefs.get(context).getString(PATTERN, null);
		return pattern != null ? pattern.toCharArray() : null;
	}
}
