package com.alsalor.patternlocklib.encrypter;

import java.util.List;

import android.content.Context;

import com.alsalor.patternlocklib.LockPatternView;

/**
 * Turns a drawn pattern into the form that is stored and compared. The library creates it by
 * reflection (see SecurityPrefs.setEncrypterClass), so it needs a public no-argument constructor.
 */
public interface IEncrypter {

	/**
	 * @param pattern the drawn cells, in order.
	 * @return the stored form of the pattern.
	 */
	char[] encrypt(Context context, List<LockPatternView.Cell> pattern);
}
