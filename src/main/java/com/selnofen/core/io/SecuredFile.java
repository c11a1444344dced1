/*
 * Reads and writes one file through an encryption layer created from the key passed to the
 * constructor. Each save method encrypts its input with the shared SecureUtility and overwrites
 * the file. Each read method loads the whole file and returns it decrypted. A static byte table is
 * filled once when the class loads and feeds decode, which builds the exception messages and is
 * also called at several steps where its result is not used. I/O failures go to
 * CaughtExceptionManager and become a null result, a quiet return or a rethrow, depending on the
 * method.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

public class SecuredFile implements IFile {
    /**
     * Set to 11 by initTables and read only by deleteFile.
     */
    private static int maskBits;
    /**
     * Stays null until initTables runs, so the static block must run before any decode call reads
     * it.
     */
    private static byte[] table = null;
    private final String path;
    private SecureUtility secureUtility;

    static {
        initTables();
        new Logger();
    }

    /**
     * A null path is rejected with a message built by decode; this constructor does not check the
     * key itself.
     */
    public SecuredFile(String path, String key) throws NullPointerException {
        if (path == null) throw
                new NullPointerException(decode((short) table[142], (short) 29, (byte) table[9]));

        this.path = path;
        secureUtility = new SecureUtility(key);
    }

    @Override
    public String filePath() {
        return path;
    }

    @Override
    public String read() throws SecureUtilityException {
        decode((short) 135, (byte) table[86], (byte) table[52]);
        File f1 = new File(path);
        // The buffer is sized from the file's byte length cast to int, so an empty file gives a
        // zero-length buffer.
        char[] bt = new char[(int) f1.length()];
        FileInputStream in1;
        Reader reader;
        Writer writer;

        try {
            // A missing file throws FileNotFoundException, an IOException, which is handled below
            // and makes read return null.
            in1 = new FileInputStream(f1);
            reader = new BufferedReader(new InputStreamReader(in1));
            writer = new StringWriter();
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decode((short) 168, (byte) -table[45], (byte) table[52]);
            return null;
        }

        try {
            int n;
            // a zero-length buffer (empty file) makes read() return 0 instead of -1
            while ((n = reader.read(bt)) > 0) {
                // Only the n chars actually read are appended, so a final partial read adds no
                // stale characters from earlier passes.
                writer.write(bt, 0, n);
            }
            reader.close();
            in1.close();

            // The whole text is decrypted in one call; a SecureUtilityException from here goes to
            // the caller instead of being handled like the IOExceptions.
            String result = secureUtility.decrypt(writer.toString());

            decode((short) 419, (byte) -table[232], (byte) table[52]);

            return result;

        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decode((short) 168, (byte) -table[45], (byte) table[52]);
            try {
                // Closing the BufferedReader also closes the InputStreamReader and the
                // FileInputStream under it.
                reader.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    @Override
    public byte[] readBytes() throws FileNotFoundException {
        decode((short) 114, (byte) table[6], (byte) table[52]);

        File f1 = new File(path);
        int len = (int) f1.length();
        byte[] bt = new byte[len];
        byte[] bbt = new byte[len];
        // Opened outside the try, so a missing file throws FileNotFoundException to the caller
        // instead of returning null.
        FileInputStream in1 = new FileInputStream(f1);
        try {
            // A single read may return fewer than len bytes; for example, with len 10 and 6 bytes
            // read, leftToRead is 4, and the loop copies the next 4 bytes into bt[6..9].
            int numRead = in1.read(bt, 0, len);
            int leftToRead = len - numRead;

            // If the first read returns -1 or 0, the rest of the file is not read; an empty file
            // has len 0, so it gets here with nothing left to read.
            if (numRead > 0) {
                while (leftToRead > 0) {
                    int n = in1.read(bbt, 0, leftToRead);
                    // An early end of stream stops the loop, and the unread tail of bt stays zero.
                    if (n <= 0) {
                        break;
                    }
                    System.arraycopy(bbt, 0, bt, len - leftToRead, n);
                    leftToRead -= n;
                }
            }

            in1.close();
            return secureUtility.decrypt(bt);

        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decode((short) 329, (byte) -table[5], (byte) table[52]);
            try {
                in1.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    @Override
    public void save(String s) {
        decode((short) 151, (byte) table[11], (byte) -table[89]);

        File f1 = new File(path);
        PrintStream out1 = null;
        try {
            decode((short) 385, (byte) table[78], (byte) -table[89]);
            // Opening a FileOutputStream truncates any existing file, so each save replaces the
            // whole content.
            out1 = new PrintStream(new FileOutputStream(f1));

            // PrintStream encodes the encrypted text with the platform default charset and does
            // not throw IOException; it only sets its internal error flag.
            out1.print(secureUtility.encrypt(s));

        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            // The missing-file case is reported and the method returns normally, unlike the byte
            // overload, which rethrows.
            decode((short) table[9], (byte) (table[9] | 0x26), (byte) -table[89]);

        } finally {
            if (out1 != null) {
                out1.close();
            }
        }
    }

    @Override
    public void save(byte[] bt, int ofset, int len) throws IOException {
        decode((short) -table[33], (byte) table[6], (byte) -table[89]);

        File f1 = new File(path);
        FileOutputStream out1 = null;
        try {
            try {
                decode((short) 385, (byte) table[78], (byte) -table[89]);
                out1 = new FileOutputStream(f1);
                // Only bt[ofset, ofset+len) is encrypted. copyOfRange throws if ofset is out of
                // range or len is negative, and pads with zeros if ofset+len is past bt.length.
                byte[] secured = secureUtility.encrypt(Arrays.copyOfRange(bt, ofset, ofset + len));
                out1.write(secured, 0, secured.length);

            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decode((short) table[9], (byte) (table[9] | 0x26), (byte) -table[89]);
                throw e;
            }

        } finally {
            if (out1 != null)
                out1.close();
        }
    }

    @Override
    public void deleteFile() throws IOException {
        // maskBits | 0xf4 is 0x0B | 0xF4 = 0xFF, so the offset is 255.
        decode((short) (maskBits | 0xf4), (byte) table[4], (byte) table[1]);

        File file = new File(path);

        // Check if the file exists
        if (!file.exists()) {
            decode((short) 204, (byte) (table[255] + 1), (byte) table[1]);
            // A missing file is reported before deletion is tried, with a message from decode.
            throw new IOException(decode((short) 372, (byte) table[9], (byte) -table[41]));
        }
        decode((short) 277, (byte) table[78], (byte) table[1]);
        if (!file.delete()) {
            // delete returned false for a file that existed; the exception carries no message.
            throw new IOException();
        }
    }

    @Override
    public boolean exists() {
        decode((short) 311, (byte) table[46], (byte) table[114]);
        File file = new File(path);
        return file.exists();
    }

    @Override
    public long lastModified() {

        try {
            // File.lastModified already returns 0 for a missing file; the catch also maps errors
            // such as a SecurityException to 0.
            return new File(path).lastModified();
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            return 0;
        }
    }

    private static void initTables() {
        table = new byte[]{78, 33, -88, 109, 9, -30, 8, 52, -10, 0, -22, 4, -78, -22, -9, -6, -12, 73, -75, -32, 80, -92, 9,
                -30, 4, -14, -2, 62, -77, -6, -28, 10, 56, -93, -4, 70, -79, -12, -12, -2, 60, -35, 12, -87, 74, -23, 5,
                -78, -22, -9, -6, -12, 47, 12, -87, -39, -22, 62, -86, 75, -82, -14, -4, -20, 2, -1, -20, -6, -26, 12,
                60, -60, -27, -7, -27, -6, 4, -8, 21, -44, -12, -2, 60, -96, 5, -20, 3, 63, -55, -48, 0, -9, 67, -89, 6,
                -28, 3, 9, -30, 8, 52, -67, 45, -70, 52, -70, 55, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 4, -5,
                -12, 25, -64, -4, 6, -23, 66, -10, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 4, -5, -12, 51, -10,
                0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 9, -30, 8, 52, -84, 65, 0, -22, 4, -47, -44, -12, -2,
                34, 17, -14, -87, 4, -5, -12, 51, -10, 0, -22, 4, -46, -54, -9, -6, -12, 73, -91, 4, -5, -12, -14, -14,
                -2, 62, -79, -21, -6, -7, 68, -79, -12, -12, -2, 60, -23, 5, -14, -87, -10, -16, -2, -24, 6, 22, -44,
                -12, -2, 52, -10, -14, 5, -79, -12, -12, -2, 60, -55, -42, -14, 75, -79, -18, -15, -2, 1, 47, 3, -76,
                -7, -22, 62, -86, 75, -77, -10, -16, -2, -24, 6, 46, 5, -89, 6, -28, 3, 37, 17, -14, -87, -10, -16, -2,
                -24, 6, 22, -44, -12, -2, 52, -10, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, -10, -16, -2, -24, 6,
                22, -44, -12, -2, 52, -10, -14, 5, -79, -12, -12, -2, 60, -79, -18, -15, -2, 1, 47, 3, -77, -10, -16,
                -2, -24, 2, -14, -2, 62, -28, 6, -19, -10, -8, 66, -10, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87,
                4, -5, -12, 25, -64, -4, 6, -23, 66, -10, 0, -22, 4, -46, -54, -9, -6, -12, 73, -91, 4, -5, -12, -14,
                -14, -2, 62, -79, -21, -6, -7, 68, -79, -12, -12, -2, 60, -14, -87, 60, 27, -36, -87, -12, -12, -2, 60,
                -87, -10, -14, 75, -78, -28, 6, -19, -10, 9, -30, 8, 52, -10, 0, -22, 4, -92, 9, -30, 8, 60, -77, -6,
                -28, 10, 56, -93, -4, 70, -79, -12, -12, -2, 60, -89, 6, -28, 3, 63, -35, 12, -87, 4, -5, -12, 51, -10,
                0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 96, -66, -53, -8, -15, 6, -18, -15, 49, 17, -14, -87};
        maskBits = 11;
    }

    // Rebuilds a string from the table: each character is derived from the previous one and the next table entry
    private static String decode(short offset, short length, short seed) {
        byte[] data = table;
        // The output has length+14 bytes, and the first byte is seed+67. With length 0, 14 bytes
        // are produced, reading the 13 table entries at offset+4 through offset+16.
        int count = length + 14;
        byte[] bytes = new byte[count];
        int limit = count - 1;
        int index = offset + 4;
        int value = seed + 67;
        int position = 0;

        while (true) {
            bytes[position] = (byte) value;
            if (position == limit) {
                break;
            }
            position++;
            // An index past the end of the table throws ArrayIndexOutOfBoundsException, so offset
            // and length must keep reads inside the table.
            value = value - data[index++] - 9;
        }

        // The high-byte constructor maps each byte b to the char (b & 0xff); intern returns the
        // shared canonical instance.
        return new String(bytes, 0).intern();
    }
}
