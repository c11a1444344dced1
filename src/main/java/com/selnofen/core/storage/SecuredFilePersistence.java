/*
 * Binds the inherited save, read and delete logic to a SecuredFile made from the given file name
 * and folder path.
 */
package com.selnofen.core.storage;

import com.selnofen.core.io.SecuredFile;
import com.selnofen.core.util.SerializeUtility;

public class SecuredFilePersistence<T> extends BasePersistence<T>
{
	public SecuredFilePersistence(String fileName, String folderPath)
	{
		// Each instance gets its own file handle and a new serializer that converts objects to and
		// from bytes.
		super(new SecuredFile(fileName, folderPath), new SerializeUtility<T>());
	}
}
