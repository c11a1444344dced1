package com.selnofen.core.storage;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.io.SecuredFile;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.SerializeUtility;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Package-private base class. Subclasses choose the file and the serializer, and this class
 * handles null checks, existence checks and delete errors.
 */
class BasePersistence<T> implements IPersistence<T> {

  private SecuredFile file;
  private SerializeUtility serializer;

  BasePersistence(SecuredFile file, SerializeUtility serializer) {
    this.file = file;
    this.serializer = serializer;
  }

  /**
   * Saves the passed object to a specified persistence.
   *
   * @param t type to be stored.
   * @throws NullPointerException if the passed object is null
   */
  @Override
  public void save(T t) throws IOException, NullPointerException {
    // the decoded text and the file path are built but not used
    decodeString((byte)(stringTable[24] - 1)
    	     ,(int)(byte)stringTable[17]
    	     ,(byte)(stringTable[17] | 0x1e));
    final String[] logArgs = new String[1];
    logArgs[0] = file.filePath();
    // A null object is rejected before serializing, so the existing file stays untouched.
    if (t != null) {
      byte[] bytes = serializer.toBytes(t);
      // The whole serialized array is written, starting at offset 0.
      file.save(bytes, 0, bytes.length);
    } else {
      throw new NullPointerException(decodeString((byte)stringTable[17]
    	     ,(int)(byte)stringTable[110]
    	     ,(byte)stringTable[64]));
    }
  }

  /**
   * Loads an object from the given persistence and returns it.
   *
   * @return The loaded type, or null if nothing was saved.
   */
  @Override
  public T read() throws FileNotFoundException {
    // the decoded text and the file path are built but not used
    decodeString((byte)stringTable[68]
    	     ,(int)(byte)stringTable[17]
    	     ,(byte)stringTable[2]);
    final String[] logArgs = new String[1];
    logArgs[0] = file.filePath();
    T t = null;
    // When no file exists, read returns null instead of throwing.
    if (file.exists()) {
      byte[] bytes = file.readBytes();
      // serializer is a raw type, so this cast is unchecked. A file holding another type fails
      // only where the caller uses the result.
      t = (T) serializer.fromBytes(bytes);
    } else {
      decodeString((byte)stringTable[68]
    	     ,(int)(byte)(stringTable[11] + 1)
    	     ,(byte)91);
      final String[] missingArgs = new String[1];
      missingArgs[0] = file.filePath();
    }

    return t;
  }

  /**
   * Deletes the saved object from the persistence.
   */
  @Override
  public void delete(){
    if (file.exists()) {
      int rotation = rotationB + 97;
      rotationA = rotation % 128;
      // A failed delete is reported and swallowed, so delete never throws an IOException to its
      // caller.
      try {
        file.deleteFile();
      } catch (IOException e) {
        CaughtExceptionManager.handleException(e);
        decodeString((byte)stringTable[29]
    	     ,(int)(byte)stringTable[11]
    	     ,(byte)(-stringTable[28]));
        final String[] logArgs = new String[1];
        logArgs[0] = file.filePath();
      }
    }
  }

  /**
   * @return The timestamp in milliseconds when the storage was last saved.
   */
  @Override
  public long lastSavedTimestamp() {
    // Delegates to the file, so the value means whatever SecuredFile.lastModified returns.
    return file.lastModified();
  }
  
  private static int rotationA, rotationB;
  private static byte[] stringTable = null;
  static {
  	initStringTable();
  	rotationA = 0;
  	rotationB = 1;
  	new Logger();
  }
  // Decodes a string from the table, starting at the given offset.
  private static String decodeString(short mask, int length, byte password) {
  // The output is always length + 11 bytes; for example, a length of 5 gives 16 bytes.
  int size = length + 11;
  byte[] buffer = new byte[size];
  int m = size - 1;
  int c = 99 + mask;
  int a = 4 + password;
  int b = 0;
  while(true) {
  buffer[b] = (byte)c;
  if(b == m) return (new String(buffer, 0)).intern();
  a++;
  b++;
  c += stringTable[a];
  int rotation = rotationA + 21;
  rotationB = rotation % 128;
  if(rotation % 2 == 0) {
  }
  }
  }
  private static void initStringTable() {
  stringTable = new byte[] { 66,-83,20,19,-2,13, -71,77,-84, 83, -18, 21, -17,
-69, 46,39, -9,0,-76,79, -13, 8,-5, -2,17, -13, -4,3,-60,1, -9,13,
-13, 5,78, -18, 21,-17, -61,1, -9,13, -13, 5,78, -2,13, -71,77,
-84, 80, -15, 18, 0, -83, 46,39, -9,0, -76, 73, 5, 2, 5, -1,
1,7, -7, 15, -15, -61,1, -9,13, -13, 67, -2, 13, -71,77, -84,68,
1,7, -7, 15, -15,-69,70,3,3, -7,-55, -14, 5, 78, -13, -4,3, -60,
1, -9, 13, -13,70,3,3,-7, -69, 68, 11, -10, 14, -83,78,1,5,-84, 69,
19, -15,10, 1, -1, -69, -14, 5, 78 };
  }}
