package com.selnofen.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecurePreferencesException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.ISecureUtility;
import com.selnofen.core.security.SecureUtility;

/**
 * Class for handling of {@link SharedPreferences} with data encryption.
 * <p>
 * An instance of this class wraps a native {@link SharedPreferences} instance. Values of type string, boolean, int
 * and long are stored encrypted by the provided {@link ISecureUtility}; keys are encrypted as well when requested.
 */
public class SecuredPreferences implements ISharedPreferences {

  private final SharedPreferences preferences;
  private final ISecureUtility secureUtility;
  /**
   * When true, every key goes through secureUtility.encrypt before any write, read, contains or
   * remove. A preferences file must always be opened with the same flag, or its existing entries
   * can no longer be found.
   */
  private final boolean encryptKeys;

  /**
   * Constructs SecurePreferences objects.
   *
   * @param appContext     A valid application context.
   * @param sharedPrefName Specifies the {@link SharedPreferences} that shall be wrapped by this service.
   * @param secureUtility  A utility service that uses a specific algorithm and key to handle secure work.
   * @param encryptKeys    Whether the keys are encrypted as well.
   * @throws SecurePreferencesException if sharedPrefName or secureUtility is null.
   */
  public SecuredPreferences(Context appContext, String sharedPrefName, ISecureUtility secureUtility, boolean encryptKeys)
  {
    // Arguments are checked before getSharedPreferences, so invalid arguments never open a
    // preferences file. appContext itself is not checked.
    if ((secureUtility == null) || (sharedPrefName == null))
      throw new SecurePreferencesException(
    	decodeString((short)stringTable[324],
  		     (int)(byte)stringTable[13],
  		     (short)(byte)(stringTable[13] | 0x25)));
    // MODE_PRIVATE limits the file to the calling application.
    this.preferences = appContext.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    this.secureUtility = secureUtility;
    this.encryptKeys = encryptKeys;
  }

  /**
   * Constructs SecurePreferences objects.
   *
   * @param sharedPreferences {@link SharedPreferences}  that shall be wrapped by this service.
   * @param secureUtility     A utility service that uses a specific algorithm and key to handle secure work.
   * @param encryptKeys       Whether the keys are encrypted as well.
   */
  public SecuredPreferences(SharedPreferences sharedPreferences, SecureUtility secureUtility, boolean encryptKeys) {
    // This constructor does no null checks. A null secureUtility shows up only as a
    // NullPointerException on the first put, get, contains or remove.
    this.preferences = sharedPreferences;
    this.secureUtility = secureUtility;
    this.encryptKeys = encryptKeys;
  }


  /**
   * Saves a new or modifies an existing String data for a given key.
   *
   * @param key   The name of the preference to save.
   * @param value The data for the field to store.
   * @throws NullPointerException indicates that value is null.
   */
  @Override
  public void putString(String key, final String value) throws NullPointerException {
    // A null value is rejected before the key is encrypted, so nothing is written.
    if (value != null) {
      // Encrypt key
      if (this.encryptKeys) {
        // A later lookup finds this entry only if encrypt returns the same output every time it is
        // given the same key.
        key = secureUtility.encrypt(key);
      }
      storeEncryptedValue(key, value);
    } else {
      int rotation = rotationB + 37;
      rotationA = rotation % 128;
      throw new NullPointerException(decodeString((short)386,
    	     (int)(byte)stringTable[17],
    	     (short)(byte)stringTable[324]));
    }
  }

  /**
   * Saves a new or modifies an existing int data for a given key.
   *
   * @param key   The name of the preference to save.
   * @param value The data for the field to store.
   * @throws NullPointerException indicates that value is null.
   */
  @Override
  public void putInt(String key, final Integer value) throws NullPointerException {
    if (value != null) {
      // Encrypt key
      if (this.encryptKeys) {
        key = secureUtility.encrypt(key);
      }
      // The int is stored as encrypted decimal text, so 42 becomes "42" before encryption. getInt
      // reverses this with Integer.valueOf.
      storeEncryptedValue(key, String.valueOf(value));
    } else {
      throw new NullPointerException(decodeString((short)386,
    	     (int)(byte)stringTable[17],
    	     (short)(byte)stringTable[324]));
    }
  }

  /**
   * Saves a new or modifies an existing boolean data for a given key.
   *
   * @param key   The name of the preference to save.
   * @param value The data for the field to store.
   * @throws NullPointerException indicates that value is null.
   */
  @Override
  public void putBoolean(String key, final Boolean value) throws NullPointerException {
    if (value != null) {
      // Encrypt key
      if (this.encryptKeys) {
        key = secureUtility.encrypt(key);
      }
      // The Boolean is stored as the encrypted text "true" or "false".
      storeEncryptedValue(key, String.valueOf(value));
    } else {
      int rotation = rotationA + 81;
      rotationB = rotation % 128;
      throw new NullPointerException(decodeString((short)386,
    	     (int)(byte)stringTable[17],
    	     (short)(byte)stringTable[324]));
    }
  }

  /**
   * Saves a new or modifies an existing long data for a given key.
   *
   * @param key   The name of the preference to save.
   * @param value The data for the field to store.
   * @throws NullPointerException indicates that value is null.
   */
  @Override
  public void putLong(String key, final Long value) throws NullPointerException {
    if (value != null) {
      // Encrypt key
      if (this.encryptKeys) {
        key = secureUtility.encrypt(key);
      }
      // The long is stored as encrypted decimal text, so -5 becomes "-5".
      storeEncryptedValue(key, String.valueOf(value));
    } else {
      throw new NullPointerException(decodeString((short)386,
     	     (int)(byte)stringTable[17],
     	     (short)(byte)stringTable[324]));
    }
  }

  /**
   * Checks whether the preferences contains a preference.
   *
   * @param key The name of the preference to check.
   * @return Returns true if the preference exists in the preferences, otherwise false.
   */
  @Override
  public boolean containsKey(String key) {
    // Encrypt key
    if (this.encryptKeys) {
      key = secureUtility.encrypt(key);
    }
    // With encryptKeys set, this only matches entries written by this class with the same flag.
    return preferences.contains(key);
  }

  /**
   * Removes the value of a given preference.
   *
   * @param key The name of the preference to remove.
   */
  @Override
  public void removeValue(String key) {
    // Encrypt key
    if (this.encryptKeys) {
      key = secureUtility.encrypt(key);
    }
    // commit writes synchronously before returning. Removing an absent key changes nothing.
    preferences.edit().remove(key).commit();
  }

  /**
   * Retrieves the stored data for the in parameter specified data field.
   *
   * @param key          The name of the preference to retrieve.
   * @param defaultValue Value to return if this preference does not exist.
   * @return Returns the preference value if it exists, or defaultValue. defaultValue is also returned if the stored
   * value cannot be read.
   * @throws SecurePreferencesException if decrypting the stored data fails.
   */
  @Override
  public String getString(String key, String defaultValue) throws SecurePreferencesException {
    // The key is encrypted separately for contains and for getString, and both calls must produce
    // the same text.
    if (preferences.contains((this.encryptKeys) ? secureUtility.encrypt(key) : key)) {
      final String encryptedValue =
              preferences.getString((this.encryptKeys) ? secureUtility.encrypt(key) : key, defaultValue);
      String decryptedValue = defaultValue;
      try {
        // Catch order matters. SecurePreferencesException and NullPointerException are reported
        // and rethrown. Any other Throwable is only reported, and defaultValue is returned. These
        // two catches must stay ahead of the Throwable catch, or they would be swallowed.
        decryptedValue = secureUtility.decrypt(encryptedValue);
      } catch (final SecurePreferencesException ex) {
        CaughtExceptionManager.handleException(ex);
        final String[] invalidFields = new String[1];
        invalidFields[0] = encryptedValue;
        throw ex;
      }
      catch (final NullPointerException ex) {
        CaughtExceptionManager.handleException(ex);
        final String[] invalidFields = new String[1];
        invalidFields[0] = encryptedValue;
        throw ex;
      } 
      catch (final Throwable throwable) {
        CaughtExceptionManager.handleException(throwable);
    	final String[] invalidFields = new String[1];
        invalidFields[0] = encryptedValue;
      }
      return decryptedValue;
    } else
      return defaultValue;
  }

  /**
   * Retrieves the stored data for the in parameter specified data field.
   *
   * @param key          The name of the preference to retrieve.
   * @param defaultValue Value to return if this preference does not exist.
   * @return Returns the preference value if it exists, or defaultValue. defaultValue is also returned if the stored
   * value cannot be converted.
   * @throws SecurePreferencesException if decrypting the stored data fails.
   */
  @Override
  public Integer getInt(String key, Integer defaultValue) throws SecurePreferencesException {
    if (preferences.contains((this.encryptKeys) ? secureUtility.encrypt(key) : key)) {
      final String encryptedValue =
              preferences.getString((this.encryptKeys) ? secureUtility.encrypt(key) : key, String.valueOf(defaultValue));
      Integer decryptedValue = defaultValue;
      try {
        // Decrypted text that is not a valid int, such as "12a" or "3000000000", throws
        // NumberFormatException. The Throwable branch handles it, so defaultValue is returned.
        decryptedValue = Integer.valueOf(secureUtility.decrypt(encryptedValue));
      } catch (final SecurePreferencesException ex) {
        CaughtExceptionManager.handleException(ex);
        final String[] invalidFields = new String[1];
        invalidFields[0] = encryptedValue;
       throw ex;
      }
      catch (final NullPointerException ex) {
          CaughtExceptionManager.handleException(ex);
          final String[] invalidFields = new String[1];
          invalidFields[0] = encryptedValue;
          throw ex;
        }
      catch (final Throwable throwable) {
        CaughtExceptionManager.handleException(throwable);
    	final String[] invalidFields = new String[1];
        invalidFields[0] = encryptedValue;
      }
      return decryptedValue;
    } else
      return defaultValue;
  }

  /**
   * Retrieves the stored data for the in parameter specified data field.
   *
   * @param key          The name of the preference to retrieve.
   * @param defaultValue Value to return if this preference does not exist.
   * @return Returns the preference value if it exists, or defaultValue. defaultValue is also returned if the stored
   * value cannot be read.
   * @throws SecurePreferencesException if decrypting the stored data fails.
   */
  @Override
  public Boolean getBoolean(String key, Boolean defaultValue) throws SecurePreferencesException {
    if (preferences.contains((this.encryptKeys) ? secureUtility.encrypt(key) : key)) {
      final String encryptedValue =
              preferences.getString((this.encryptKeys) ? secureUtility.encrypt(key) : key, String.valueOf
                      (defaultValue));
      Boolean decryptedValue = defaultValue;
      try {
        // Boolean.valueOf never throws. Any text other than "true" (in any letter case) yields
        // false, so an unreadable value comes back as false rather than defaultValue.
        decryptedValue = Boolean.valueOf(secureUtility.decrypt(encryptedValue));
      } catch (final SecurePreferencesException ex) {
        CaughtExceptionManager.handleException(ex);
        final String[] invalidFields = new String[1];
        invalidFields[0] = encryptedValue;
        throw ex;
      }
      catch (final NullPointerException ex) {
          CaughtExceptionManager.handleException(ex);
          final String[] invalidFields = new String[1];
          invalidFields[0] = encryptedValue;
          throw ex;
        }
      catch (final Throwable throwable) {
        CaughtExceptionManager.handleException(throwable);
    	final String[] invalidFields = new String[1];
        invalidFields[0] = encryptedValue;
      }
      return decryptedValue;
    } else
      return defaultValue;
  }

  /**
   * Retrieves the stored data for the in parameter specified data field.
   *
   * @param key          The name of the preference to retrieve.
   * @param defaultValue Value to return if this preference does not exist.
   * @return Returns the preference value if it exists, or defaultValue. defaultValue is also returned if the stored
   * value cannot be converted.
   * @throws SecurePreferencesException if decrypting the stored data fails.
   */
  @Override
  public Long getLong(String key, Long defaultValue) throws SecurePreferencesException {
    if (preferences.contains((this.encryptKeys) ? secureUtility.encrypt(key) : key)) {
      final String encryptedValue =
              preferences.getString((this.encryptKeys) ? secureUtility.encrypt(key) : key, String.valueOf
                      (defaultValue));
      Long decryptedValue = defaultValue;
      try {
        // Text outside the long range, such as "9223372036854775808", throws NumberFormatException
        // and ends in defaultValue.
        decryptedValue = Long.valueOf(secureUtility.decrypt(encryptedValue));
      } catch (final SecurePreferencesException ex) {
          CaughtExceptionManager.handleException(ex);
          final String[] invalidFields = new String[1];
          invalidFields[0] = encryptedValue;
         throw ex;
        }
        catch (final NullPointerException ex) {
            CaughtExceptionManager.handleException(ex);
            final String[] invalidFields = new String[1];
            invalidFields[0] = encryptedValue;
            throw ex;
          }
        catch (final Throwable throwable) {
          CaughtExceptionManager.handleException(throwable);
      	final String[] invalidFields = new String[1];
          invalidFields[0] = encryptedValue;
        }
      return decryptedValue;
    } else
      return defaultValue;
  }

  /**
   * Removes all values from the preferences.
   */
  @Override
  public void clear() {
    // This clears every entry in the underlying file, including entries not written through this
    // class.
    preferences.edit().clear().commit();
  }

  /**
   * Stores encrypted values in the secured preferences.
   *
   * @param key   Used to identify the preference value.
   * @param value The present value of the preference to save.
   */
  private void storeEncryptedValue(final String key, final String value) throws SecurePreferencesException {
    // Every value, whatever its original type, is stored as a string entry. Entries must be read
    // back through this class's getters, which use getString before decrypting.
    final String encryptedValue = secureUtility.encrypt(value);
    preferences.edit().putString(key, encryptedValue).commit();
  }

private static int rotationA, rotationB;
private static byte[] stringTable = null;
static {
	// The table is filled in the static initializer, so it is ready before any constructor or put
	// method calls decodeString.
	initStringTable();
	rotationA = 0;
	rotationB = 1;
	new Logger();
}
// Decodes a string from the table, starting at the given offset.
private static String decodeString(short skip, int length, short password) {
// The output is always length + 14 bytes; for example, a length of 2 gives 16 bytes. After the
// first byte, each byte is the previous one plus the next table entry plus one.
int size = length + 14;
byte[] buffer = new byte[size];
int m = size - 1;
int c = 103 - password;
int a = skip + 4;
int b = 0;
while(true) {
buffer[b] = (byte)c;
if(b == m) return (new String(buffer, 0)).intern();
a++;
c += stringTable[a] + 1;
b++;
}
}
private static void initStringTable() {
stringTable = new byte[] { 1,66,-71, -16,17,-3,17, -4,-14,-2, -21,33, -14,0,-2, 12,-14, 8,-12,1,
13,-70,65, 4,-2, -51,44, -1,-4, -8, -5,12, -71, 0, -10,12, -14,74, -7, 19,
-64, 30, 2, -69,72, 4, -6, 10, -12, -9, 10, -4, 16, -22, -3, 14,
-41,34, -2, -8, -64,0, -10, 12, -14, 50,32, -3, -10,4, -8, -72,72, 9,
-58, -27,4,77,17, -3, 17,-4, -14,-2, -21,33, -14,0, -2, 12, -14, 8,
-12,1,13, -70,65, 4, -2, -77,0, -10, 12, -14, 74, -7, 19, -64, 17,
-3, 17,-4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13,
-70, 56, -3, 14, -41,34, -2, -8, -64, 0, -10, 12, -14,74, -7, 19,
-64, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12,
1, 13, -70, 65, 4,-2, -41, 34, -2, -8, -64, 0,-10, 12, -14, 74,
-7, 19, -64, 17, -3, 17, -4, -14, -2, -21, 33, -14,0,-2, 12, -14,
8, -12, 1,13, -70, 56, -3, 14, -51,44, -1, -4, -8, -5, 12, -71,
0, -10, 12, -14, 74,-7, 19, -64, 17, -3, 17, -4, -14,-2, -21, 33,
-14, 0, -2,12, -14, 8, -12,1,13, -70, 56, -3, 14, -34,32, -3, -10,
4, -8, -64, 0,-10, 12, -14, 74,-7, 19, -64, -3, 14, -34, 32,-3,
-10,4, -8, -64, 0, -10,12, -14, 50, 32, -3,-10, 4, -8, -72, 72,
9, -58, -27, 4,77, -3, 14, -51, 44,-1,-4,-8, -5, 12, -71, 0, -10,
12, -14,50, 32,-3, -10,4, -8, -72, 72, 9, -58, -27, 4, 77, 17,
-3, 17, -4, -14, -2, -21,33, -14, 0, -2, 12, -14,8, -12,1, 13, -70,
65, 4, -2, -44,36, 5,-77, 0, -10, 12, -14,74,-7,19,-64, -3,14,-44,
36, 5,-77,0,-10,12,-14,50,32,-3,-10,4,-8, -72,72, 9,-58,-27,4,77,
17,-3,17,-4, -14,-2,-21,33,-14,0,-2, 12, -14, 8,-12,1,13,-70,56,
-3,14, -44,36,5, -77,0,-10,12, -14,74, -7, 19,-64,29, 12, -1,0,
4, -85, 82, -19, 20, -18, -70, 45,38, -10, -1,-77, 53, 10, 10, 8,
-17, 17,-3,17, -4, -14,-2, -21, 33, -14, 0, -2, 12, -14, 8, -12,
1,13, -70,52,8, -8,-5,16,-75,0, -10, 12, -14, 81, -14, 7, 1,
6, -18, -70, 64,10, -1,-77,85, -22, 10, 8, -17, 13, -84, 69, 11,
-4,-3,-78, 83, -13, -4, -70, 76, -30, 33, -14, 0,-2, 12, -14, 8,
-12,1, 13 };
}}
