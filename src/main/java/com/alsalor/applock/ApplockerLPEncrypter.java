package com.alsalor.applock;

import java.security.MessageDigest;
import java.util.List;

import android.content.Context;

import com.alsalor.patternlocklib.LockPatternView;
import com.alsalor.patternlocklib.encrypter.IEncrypter;

/**
 * Stores a pattern as the SHA-1 digest (lower-case hex) of its cell ids, so that the pattern
 * itself is never kept. Named in SecurityPrefs.setEncrypterClass for LockPatternActivity.
 */
public class ApplockerLPEncrypter implements IEncrypter {

	@Override
	public char[] encrypt(Context context, List<LockPatternView.Cell> pattern) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					LockPatternView.patternToString(pattern).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString().toCharArray();
		} catch (Exception e) {
			return null;
		}
	}
}
