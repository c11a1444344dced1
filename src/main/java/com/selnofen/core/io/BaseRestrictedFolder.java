/*
 * Stores items as files in one directory, each file named by its item timestamp, and keeps the
 * directory's total byte count within a capacity clamped between 100 bytes and 1 GB. put and
 * replace write through a persistence object, then delete the files with the smallest timestamps
 * until the running size fits. remove, peek and the oldest-key lookups work from the file with the
 * smallest timestamp, and some of them skip invalid items. currentSize is a running total: it is
 * read from the directory at construction and adjusted on every write and delete. Strings used by
 * the class come from a static byte table read by decrypt.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.ILogger;
import com.selnofen.core.log.Logger;
import com.selnofen.core.storage.IPersistence;
import com.selnofen.core.storage.SecuredFilePersistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Items must report validity and a timestamp; the timestamp string is both the file name and the
 * key that put returns.
 */
public class BaseRestrictedFolder<T extends IRestrictedFolderItem> implements IRestrictedFolder<T> {

	/**
	 * Capacities in bytes, built from 1024-byte kilobytes; the constructor clamps any requested
	 * capacity to the range CAPACITY_100B to CAPACITY_1GB.
	 */
	public static final long CAPACITY_100B = 100;
	public static final long CAPACITY_1KB = 1024;
	public static final long CAPACITY_10KB = 10 * CAPACITY_1KB;
	public static final long CAPACITY_100KB = 100 * CAPACITY_1KB;
	public static final long CAPACITY_1MB = CAPACITY_1KB * CAPACITY_1KB;
	public static final long CAPACITY_10MB = 10 * CAPACITY_1MB;
	public static final long CAPACITY_100MB = 100 * CAPACITY_1MB;
	public static final long CAPACITY_1GB = CAPACITY_1MB * CAPACITY_1KB;

	/**
	 * Filled by initData from the static block below; its null initializer runs first because
	 * field initializers and static blocks execute in textual order.
	 */
	private static byte[] data = null;

	static {
		initData();
	}
	/**
	 * Set to 201 by initData, which runs earlier; this declaration has no initializer, so it does
	 * not reset that value.
	 */
	private static int seed;

	protected static final ILogger logger = new Logger();

	private final File folder;

	private final long capacity;

	private long currentSize;

	/**
	 * Guards currentSize and the folder's files in put, replace(value, key), remove(key),
	 * peek(key) and getOldestValidKey; writeItem and loadItem take no lock and rely on the caller
	 * holding it.
	 */
	private final Object lock = new Object();

	public BaseRestrictedFolder(final File folder, final long capacity)
			throws IOException {
		decrypt((short) 296, (byte) data[430], (byte) data[0]);
		String[] logArgs = new String[1];
		logArgs[0] = folder.getAbsolutePath();
		// A request of 10 becomes 100, and a request of 5 GB becomes CAPACITY_1GB.
		this.capacity = Math
				.min(Math.max(capacity, CAPACITY_100B), CAPACITY_1GB);
		this.folder = folder;
		decrypt((short) -data[551], (byte) (data[642] + 1), (byte) (data[198] + 1));
		// The directory must exist before its size is measured on the next line.
		this.ensureDirectory();
		// Starts the running total from what is already on disk, so files left by an earlier
		// instance count toward the capacity.
		this.currentSize = BaseRestrictedFolder.calculateFolderSize(this.folder);
	}



	public BaseRestrictedFolder(final String folderPath, final long capacity)
			throws IOException {
		this(new File(folderPath), capacity);
	}

	private void ensureDirectory() throws IOException {
		decrypt((short) 108, (byte) -data[643], (byte) -data[199]);
		// mkdirs also creates missing parents; its failure raises IOException, while an existing
		// path that is not a directory raises IllegalArgumentException.
		if (!this.folder.exists()) {
			if (!this.folder.mkdirs()) {
				String err = decrypt((short) 632, (byte) data[730], (byte) -data[87]);
				throw new IOException(err);
			}

		} else if (!this.folder.isDirectory()) {
			throw new IllegalArgumentException(decrypt((short) 448, (byte) (data[251] - 1), (byte) data[81]));
		}
	}

	/**
	 * Sums the lengths of top-level regular files only; any other entry, such as a subdirectory,
	 * aborts with IllegalStateException, and a null listing yields 0.
	 */
	private static long calculateFolderSize(final File folder) {
		decrypt((short) 334, (short) 54, (short) 48);
		long length = 0;
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					length += file.length();
				} else
					throw new IllegalStateException(decrypt((short) 148, (byte) data[192], (byte) data[121]));
			}
		}
		short firstKey = (short) (seed | 0x32);
		byte lengthKey = (byte) (firstKey & 0x35);
		decrypt(firstKey, lengthKey, (byte) (lengthKey - 1));
		String[] logArgs = new String[1];
		logArgs[0] = String.valueOf(length);
		return length;
	}

	@Override
	public String put(T value) {
		String key = null;
		decrypt((short) data[269], (byte) (seed & 0x17e), (byte) data[426]);
		synchronized (this.lock) {
			if (value.isValid()) {
				// Two items with the same timestamp map to one file, so the later put overwrites
				// the earlier one.
				key = String.valueOf(value.getItemTimestamp());
				File file = new File(this.folder, key);
				if (file.exists()) {
					decrypt((short) 711, (byte) data[245], (byte) data[426]);
					// Subtracts the old file's bytes because writeItem adds the new length; e.g. a
					// 300-byte file with currentSize 1000 leaves 700, and a 400-byte rewrite
					// brings it to 1100.
					this.currentSize -= file.length();
				}
				if (this.writeItem(value, file)) {
					decrypt((short) 572, (byte) data[642], (byte) data[426]);
					String[] logArgs = new String[1];
					logArgs[0] = key;
				} else {
					decrypt((short) 663, (short) 49, (byte) data[426]);
					// Counts again whatever the failed write left on disk; 0 once the file is gone.
					this.currentSize += file.length();
					// A null key tells the caller the item was not stored.
					key = null;
				}
			} else {
				decrypt((short) data[27], (byte) (data[642] + 1), (byte) data[426]);
			}
		}
		return key;
	}

	/**
	 * Writes one item and enforces the capacity. Returns false when the item is invalid, when
	 * saving throws IOException, or when eviction removed the item's own file.
	 */
	private boolean writeItem(final T value, final File destFile) {
		short firstKey = (short) data[0];
		decrypt(firstKey, (byte) (firstKey | 0x28), (byte) (data[642] + 1));
		if (!value.isValid()) {
			byte lengthKey = (byte) data[210];
			decrypt((short) 548, lengthKey, (byte) (lengthKey | 0x20));
			return false;
		}
		IPersistence<T> persistence = getPersistence(destFile
				.getAbsolutePath());

		try {
			persistence.save(value);
		} catch (IOException e) {
			CaughtExceptionManager.handleException(e);
			decrypt((short) data[269], (byte) (seed & 0x17e), (byte) data[426]);
			return false;
		}
		// Adds the length actually on disk after the save.
		currentSize += destFile.length();
		File oldestFile = this.getOldestFile();
		// evict the oldest items until the folder fits its capacity again,
		// stopping once the new item itself has been evicted
		while (this.currentSize > this.capacity && destFile.exists()) {
			byte zeroKey = (byte) data[0];
			decrypt((short) 224, zeroKey, (byte) (zeroKey | 0x35));
			// Example: with capacity 1000, currentSize 1100 and a 200-byte oldest file, one pass
			// leaves 900 and the loop ends. A new item with the smallest timestamp is itself the
			// first file deleted.
			this.currentSize -= oldestFile.length();
			oldestFile.delete();
			oldestFile = this.getOldestFile();
		}
		return destFile.exists();
	}

	@Override
	public String replace(final T value, final String key) throws FileNotFoundException {
		String resultKey = key;
		short firstKey = (short) (data[642] + 1);
		byte lengthKey = (byte) (firstKey + 5);
		decrypt(firstKey, lengthKey, (byte) (lengthKey & 0xf4));
		String[] logArgs = new String[1];
		logArgs[0] = resultKey;
		synchronized (this.lock) {
			// The file comes from the given key, not from the value's timestamp, so the value is
			// stored under that key.
			File file = new File(this.folder, key);
			if (!file.exists()) {
				// Replace only overwrites; unlike put, it reports a missing key instead of
				// creating the file.
				throw new FileNotFoundException();
			}
			long fileSize = file.length();
			// Subtracted before writing because writeItem adds the new file length.
			this.currentSize -= fileSize;
			if (!this.writeItem(value, file)) {
				// Frees the key on a failed write. The file stays if it cannot be read back,
				// because loadItem deletes only after a successful read. The file is counted
				// again first, since remove subtracts its length when it deletes it.
				this.currentSize += file.length();
				this.remove(resultKey);
				resultKey = null;
			}
		}
		return resultKey;
	}

	@Override
	public String replace(final T v) throws FileNotFoundException {
		decrypt((short) -data[199], (byte) data[153], (short) 48);
		// The key is derived the same way put derives it, so this overwrites the file put created
		// for an item with that timestamp.
		return this.replace(v, String.valueOf(v.getItemTimestamp()));
	}

	@Override
	public T remove(final String key) {
		decrypt((short) 412, (short) 59, (short) 48);
		String[] logArgs = new String[1];
		logArgs[0] = key;
		synchronized (this.lock) {
			File file = new File(this.folder, key);
			// The file is deleted only after a successful read; an unreadable file yields null and
			// stays on disk.
			T value = this.loadItem(file, true);
			return value;
		}
	}

	@Override
	public T remove(final T v) {
		decrypt((short) data[43], (byte) data[36], (short) 48);
		return this.remove(String.valueOf(v.getItemTimestamp()));
	}

	@Override
	public T remove() {
		decrypt((short) data[43], (byte) data[36], (short) 48);
		T retVal = null;
		String oldestKey = this.getOldestKey();
		if (oldestKey != null) {
			retVal = this.remove(oldestKey);
			// keep removing from the head until a valid item or nothing is left
			while (retVal != null && !retVal.isValid()) {
				oldestKey = this.getOldestKey();
				// An empty folder or an unreadable head ends the loop, and null is returned.
				retVal = oldestKey != null ? this.remove(oldestKey) : null;
			}
		}
		return retVal;
	}

	@Override
	public boolean contains(final String key) {
		decrypt((short) 353, (short) 57, (byte) data[409]);
		String[] logArgs = new String[1];
		logArgs[0] = key;
		return new File(this.folder, key).exists();
	}

	@Override
	public boolean contains(T v) {
		decrypt((short) 672, (byte) data[8], (byte) data[409]);
		return this.contains(String.valueOf(v.getItemTimestamp()));
	}

	@Override
	public String getOldestKey() {
		decrypt((short) (seed | 260), (byte) data[16], (byte) data[245]);
		String oldestKey = null;
		// Only the name is used and the item is not read, so an invalid or unreadable head is
		// still returned.
		File oldestFile = this.getOldestFile();
		if (oldestFile != null) {
			oldestKey = oldestFile.getName();
		} else {
			decrypt((short) (seed | 292), (byte) (data[642] + 1), (byte) data[245]);
		}
		return oldestKey;
	}

	/**
	 * Deletes readable but invalid items from the head of the folder and
	 * returns the key of the oldest remaining file, or null if none is left.
	 */
	@Override
	public String getOldestValidKey() {
		decrypt((short) (seed | 260), (byte) data[16], (byte) data[245]);
		String oldestValidKey = null;
		synchronized (this.lock) {
			File oldestFile = this.getOldestFile();

			// loadItem returns null for a null file, so an empty folder ends the loop at once.
			T item = loadItem(oldestFile, false);
			while (oldestFile != null && item != null && !item.isValid()) {
				// Reading again with delete set removes the invalid head and lowers currentSize.
				loadItem(oldestFile, true);
				oldestFile = this.getOldestFile();
				item = loadItem(oldestFile, false);
			}
			// An unreadable head stops the loop with item null, and its key is still returned.
			if (oldestFile != null) {
				oldestValidKey = oldestFile.getName();
			} else {
				decrypt((short) (seed | 292), (byte) (data[642] + 1), (byte) data[245]);
			}
		}
		return oldestValidKey;
	}

	@Override
	public T peek(final String key) {
		decrypt((short) (seed | 530), (byte) data[329], (byte) data[426]);
		String[] logArgs = new String[1];
		logArgs[0] = key;
		T item;
		synchronized (this.lock) {
			File file = new File(this.folder, key);
			// Reads without deleting; the result is null when the read fails.
			item = this.loadItem(file, false);
		}
		return item;
	}

	@Override
	public T peek() {
		decrypt((short) 716, (byte) data[180], (byte) data[426]);
		String oldestKey = this.getOldestKey();
		T item = null;
		if (oldestKey != null) {
			item = this.peek(oldestKey);
			// drop invalid items from the head until a valid one or none remains
			while (item != null && !item.isValid()) {
				// Deletes the invalid head so the next getOldestKey moves past it.
				this.remove(oldestKey);
				oldestKey = this.getOldestKey();
				item = oldestKey != null ? this.peek(oldestKey) : null;
			}
		}
		return item;
	}

	private T loadItem(File file, boolean delete) {
		decrypt((short) 636, (short) 72, (byte) data[245]);
		T t;
		if (file != null) {
			t = readItem(file);
			if (t != null && delete) {
				// The length is taken before the delete, since a deleted file reports 0.
				currentSize -= file.length();
				file.delete();
			}
		} else {
			t = null;
		}
		return t;
	}

	/**
	 * Creates a new persistence object for every read and write; a subclass can override this to
	 * store items another way.
	 */
	protected IPersistence<T> getPersistence(String appFilePath) {
		return new SecuredFilePersistence<T>(appFilePath, decrypt((short) 395, (byte) -data[193], (byte) data[0]));
	}

	private File getOldestFile() {
		decrypt((short) 312, (byte) (data[329] - 1), (byte) data[245]);
		File[] files = this.folder.listFiles();
		if (files == null || files.length == 0) {
			return null;
		}
		// Copied into a list so it can be sorted with a comparator.
		ArrayList<File> list = new ArrayList<File>(Arrays.asList(files));
		// file names are item timestamps, so the smallest one is the oldest
		Collections.sort(list, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				// Names are parsed as longs, so a name that is not a decimal number throws
				// NumberFormatException. Every call lists and sorts the whole folder.
				return Long.valueOf(o1.getName()).compareTo(
						Long.valueOf(o2.getName()));
			}
		});
		return list.get(0);
	}

	private T readItem(File file) {
		decrypt((short) 470, (byte) data[8], (byte) (data[251] + 1));
		IPersistence<T> persistence = getPersistence(file.getAbsolutePath());
		T value;
		try {
			value = persistence.read();
		} catch (FileNotFoundException e) {
			CaughtExceptionManager.handleException(e);
			decrypt((short) 470, (byte) data[8], (byte) (data[251] + 1));
			value = null;
		}
		return value;
	}

	/**
	 * Fills the table that decrypt reads and sets seed, which several calls combine with constants
	 * through bitwise OR and AND to form their arguments.
	 */
	private static void initData() {
		data = new byte[]{0, -128, 121, -63, -26, 11, 0, -6, 67, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 11, 0, -6,
				67, -1, -5, 1, 76, -1, 9, -13, 13, -70, -3, -3, 7, 69, -69, -19, 15, -10, -1, 1, 83, -65, -11, -6, 13,
				4, -3, -21, 89, -13, 13, -79, -7, 17, -13, 0, 9, 5, -5, -5, 7, -12, 1, -6, 19, -8, -5, -5, 75, -1, -5,
				1, 76, -1, 9, -13, 13, -87, 14, -3, 7, 69, -87, 22, -18, 83, -78, -1, -5, 84, -87, 5, 9, -11, 0, 15, -9,
				2, -15, 76, -1, -20, 3, 69, -68, -5, -9, 13, 2, -17, 5, -3, -7, 89, -78, 9, -4, -11, 12, 3, -13, 82,
				-68, -11, 10, -14, 83, -78, -1, -5, 84, -69, -19, 15, -10, -1, 1, 83, -78, -1, -3, 82, -73, -11, 84,
				-67, -12, -6, 9, 8, 68, -66, -3, 69, -67, -15, 13, 4, -19, 15, 1, -5, 1, 76, -1, 9, -13, 13, -82, 13,
				-14, -2, 9, -8, 11, -5, 7, 71, -75, 6, -20, 63, 26, -5, -78, 5, 9, -11, 15, 36, -34, -17, -1, 20, -11,
				38, -35, -3, 7, 32, -41, -5, -2, 3, 9, -5, 7, 21, -19, -14, -1, 2, 9, 6, -17, 11, -6, 1, -5, 75, -1, 9,
				-13, 13, -79, 13, -8, 5, 2, -17, 84, -78, -1, -5, 84, -86, 21, -11, 3, 5, 2, -15, 37, -29, 8, -1, -14,
				-1, 41, -26, -20, 81, -1, 9, -13, 13, -78, -1, 79, -70, -3, -3, 7, -3, 14, -3, 27, -43, 15, -8, 69, -1,
				2, -15, 37, -29, 8, -1, -14, -1, 41, -26, -20, 81, -1, -34, 3, -7, 13, 5, -1, 1, 68, -68, -5, -9, 13, 2,
				-17, 5, -3, -7, 89, -73, -10, 83, -78, -1, -5, 84, -65, 65, -68, -5, -9, 13, 2, -17, 5, -3, -7, 13, -8,
				-2, -7, 17, 61, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, -31, -18, 14, 69, -50, -19, -14, -1, 2, 9,
				6, -17, 15, 1, 68, -38, -41, 3, 8, -1, -13, 82, -70, -3, -3, 7, -14, 83, -69, -9, 11, -15, -7, 9, -4,
				11, -6, 1, 78, -75, 6, -20, -12, 1, -6, 19, -8, -5, -5, 75, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5,
				-78, 13, -15, 2, 9, 4, -17, 17, 33, -37, -9, 13, 2, -17, 5, -3, -7, 38, -22, -17, 21, 61, -1, 2, -15,
				46, -35, -3, 7, 31, -44, 3, 2, 41, -37, -10, 8, 67, -1, -31, -18, 14, 19, -19, -14, -1, 2, 9, 6, -17,
				15, 1, 30, -41, 3, 8, -1, -13, 74, -1, 9, -13, 13, -87, 8, -3, 7, 2, -5, 7, 71, -68, -5, -9, 13, 2, -17,
				5, -3, -7, 63, 26, -5, -78, 13, -15, 2, 9, 4, -17, 17, 33, -37, -9, 13, 2, -17, 5, -3, -7, 38, -22, -17,
				21, 61, -1, 9, -13, 13, -5, -78, 5, 9, -11, 15, 36, -34, -17, -1, 20, -11, 38, -35, -3, 7, 32, -41, -5,
				-2, 3, 9, -5, 7, 21, -19, -14, -1, 2, 9, 6, -17, 11, -6, 1, -5, 75, -1, 9, -77, 12, -23, 88, -67, 2,
				-15, 15, -2, -6, -11, -5, 89, -69, -19, 21, -2, 0, 1, -1, 1, 68, -13, 13, -82, 13, -8, -2, -7, 13, -5,
				7, 71, -79, 3, 8, -1, -14, -1, -23, -14, -1, 15, 1, 68, -68, -5, -9, 13, 2, -17, 5, -3, 9, 4, -14, 83,
				-65, -17, 13, 69, -78, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 15, 1, 68, -89, 20, -15, 70, -9, -5, -2, 3,
				13, 33, -37, -9, 13, 2, -17, 5, -3, -7, 52, -51, 15, -10, -1, 15, -9, 11, -2, 61, -1, 13, -8, -2, -7,
				17, 61, -1, -5, 1, 76, -1, 9, -13, 13, -79, 13, -8, 5, 2, -17, 84, -78, -1, -5, 84, -86, 21, -11, 3, 5,
				13, -11, 4, 11, -2, -2, 61, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 13, -11, 4, 11, -2, -2, 61,
				-1, -5, 1, 76, -1, -5, 5, -11, 11, 8, -11, 3, -17, 25, -19, 11, -6, 1, 27, -18, -12, -4, 16, -9, 11, -2,
				61, -1, 5, 9, -11, 15, 36, -34, -17, -1, 20, -11, 38, -35, -3, 7, 32, -41, -5, -2, 3, 9, -5, 7, 21, -19,
				-14, -1, 2, 9, 6, -17, 11, -6, 1, -5, 75, -1};
		seed = 201;
	}

	/**
	 * Decodes a string from the data table: each character is the previous
	 * one minus the next table entry, starting at the given position.
	 */
	private static String decrypt(short startKey, short lengthKey, short firstKey) {
		// The length is 77 minus lengthKey, so lengthKey must be below 77; for example, 72 gives 5
		// characters.
		byte[] chars = new byte[77 - lengthKey];
		// Reading starts at 736 minus startKey; for 296 that is index 440, and a 5-character
		// string reads data[440] through data[443].
		int index = 736 - startKey;
		// The first character is firstKey plus 66, and each later one subtracts the next table
		// entry from the one before.
		int value = firstKey + 66;
		int position = 0;
		while (true) {
			chars[position] = (byte) value;
			if (++position == chars.length) {
				break;
			}
			value -= BaseRestrictedFolder.data[index];
			index++;
		}
		// With hibyte 0, each byte's low eight bits become one char, so negative bytes map to 128
		// through 255; intern returns one shared instance per distinct string.
		return new String(chars, 0).intern();
	}
}
