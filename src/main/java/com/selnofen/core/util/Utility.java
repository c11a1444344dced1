/*
 * Static helpers: hex digest of a string through reflectively invoked methods, random character
 * strings, a Base64 round trip, a major OS version check, manifest meta-data lookup, an int
 * derived from device build fields, and stack trace formatting. Every literal name, charset,
 * prefix and separator comes from decodeString, which rebuilds text from the encodedData table by
 * running sums. The class keeps no instance state; decodeKey is set once when the class loads and
 * some calls OR it into a decoder offset.
 */
package com.selnofen.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

public class Utility {
    /**
     * These values are compared against the major number of the release string, so several
     * constants share a value (FROYO and GINGERBREAD are both 2) and cannot be told apart.
     */
    public static int BUILD_VERSION_CUPCAKE = 1;
    public static int BUILD_VERSION_FROYO = 2;
    public static int BUILD_VERSION_GINGERBREAD = 2;
    public static int BUILD_VERSION_HONEYCOMB = 3;
    public static int BUILD_VERSION_ICS = 4;
    public static int BUILD_VERSION_JB = 4;
    public static int BUILD_VERSION_KITKAT = 4;
    public static int BUILD_VERSION_LOLLIPOP = 5;
    public static int BUILD_VERSION_MARSHMALLOW = 6;

    public static String md5(String in) throws SecureUtilityException, NullPointerException {
        try {
            String algorithm = decodeString(40, 189, (byte) -encodedData[65]);

            // Reflective calls rethrow the cause of the invocation failure
            Object digest;
            try {
                // The class and both method names are decoded at runtime; the first call is a
                // static factory taking the decoded algorithm name and returning the object used
                // by the next two calls.
                digest = Class.forName(decodeString(encodedData[36], encodedData[1], encodedData[59]))
                        .getMethod(decodeString(encodedData[6], 166, encodedData[39]), String.class)
                        .invoke(null, algorithm);
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }

            // Uses the platform default charset, so the same text may hash differently where that
            // default differs; a null input throws NullPointerException.
            byte[] input = in.getBytes();
            try {
                byte updateSeed = encodedData[42];
                // Feeds the whole input in one call to a byte[] method on the object from the
                // factory.
                Class.forName(decodeString(encodedData[36], encodedData[1], encodedData[59]))
                        .getMethod(decodeString(updateSeed, updateSeed | 0x59, (byte) -encodedData[156]), byte[].class)
                        .invoke(digest, input);
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }

            byte[] digestBytes;
            try {
                // A no-argument method on the same object returns the finished digest bytes.
                digestBytes = (byte[]) Class.forName(decodeString(encodedData[36], encodedData[1], encodedData[59]))
                        .getMethod(decodeString(encodedData[157], decodeKey | 0xa, (byte) -encodedData[156]))
                        .invoke(digest);
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }

            StringBuilder buf = new StringBuilder();

            for (int i = 0; i < digestBytes.length; i++) {
                // Masking with 0xff turns a signed byte into 0..255, so -1 becomes "ff" rather
                // than a negative hex string; toHexString gives lowercase digits.
                String hex = Integer.toHexString(0xff & digestBytes[i]);
                // Single-digit results such as 10 -> "a" are left-padded with the decoded prefix
                // so every byte yields exactly two characters.
                while (hex.length() < 2) {
                    hex = decodeString(encodedData[30], 141, (short) 41) + hex;
                }
                buf.append(hex);
            }

            return buf.toString();

        } catch (NoSuchAlgorithmException e) {
            throw new SecureUtilityException(e);
        } catch (Throwable t) {
            // Any other throwable, checked or not, leaves unwrapped through rethrowUnchecked.
            throw rethrowUnchecked(t);
        }

    }

    /**
     * Each character is drawn uniformly from min..max inclusive: min 97, max 122 gives nextInt(26)
     * + 97, so 97..122. Returns null when num is zero or negative; max below min makes nextInt
     * throw IllegalArgumentException.
     */
    public static String randomString(int min, int max, int num) {
        if (num <= 0) {
            return null;
        }
        char[] randChar = new char[num];
        Random rand = new Random();
        for (int i = 0; i < num; i++) {
            randChar[i] = (char) (rand.nextInt((max - min) + 1) + min);
        }
        return new String(randChar);
    }


    public static String base64(String string) throws UnsupportedEncodingException {
        // The charset name is decoded from the table and must match the one unBase64 uses, which
        // it derives from the same seed.
        byte seed = (byte) (encodedData[39] + 1);
        // Base64.DEFAULT wraps output lines and ends with a newline, so callers comparing strings
        // must expect it.
        return Base64.encodeToString(string.getBytes(decodeString(seed, seed | 0x4a, encodedData[47])), Base64.DEFAULT);
    }

    public static String unBase64(String value) throws UnsupportedEncodingException{
        byte[] decoded = Base64.decode(value, Base64.DEFAULT);
        byte seed = (byte) (encodedData[39] + 1);
        return new String(decoded, decodeString(seed, seed | 0x4a, encodedData[47]));
    }

    /**
     * Despite the name, the test is greater-or-equal: release "4.4.2" yields major "4", so 4 >=
     * BUILD_VERSION_KITKAT is true. A release with a non-numeric major makes parseInt throw, which
     * is handled and gives false.
     */
    public static boolean isBuildVersionGreaterThen(int version) {
        try {
            // Compare the whole major version, so that "10" is not read as 1
            String release = Build.VERSION.RELEASE;
            int dot = release.indexOf('.');
            String major = dot < 0 ? release : release.substring(0, dot);
            return Integer.parseInt(major) >= version;
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
        }
        return false;
    }

    public static Bundle getApplicationMetaData(Context context) {
        Bundle metaDataBundle = null;
        try {
            PackageManager packageManager;
            try {
                // Reflectively calls a no-argument method on the context whose result is cast to
                // PackageManager.
                packageManager = (PackageManager) Class.forName(decodeString(encodedData[73], encodedData[42], encodedData[24]))
                        .getMethod(decodeString(encodedData[6], 150, (byte) -encodedData[112]))
                        .invoke(context);
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }
            String packageName;
            try {
                // A second no-argument call on the same class returns the package name passed to
                // getApplicationInfo.
                packageName = (String) Class.forName(decodeString(encodedData[73], encodedData[42], encodedData[24]))
                        .getMethod(decodeString(encodedData[6], 176, (byte) (encodedData[132] - 1)))
                        .invoke(context);
            } catch (Throwable invocationError) {
                throw invocationError.getCause();
            }
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);

            // Stays null when the manifest declares no meta-data; any failure above is handled and
            // also yields null.
            metaDataBundle = applicationInfo.metaData;

        } catch (Throwable t) {
            CaughtExceptionManager.handleException(t);
        }
        return metaDataBundle;
    }

    public static int getUniquePhoneIdentity() {

        // The decoded prefix makes this String concatenation, so each modulo is appended as
        // decimal text: a BOARD of length 12 contributes "2".
        String device = decodeString((byte) (encodedData[151] + 1), 104, (short) 40) +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 8 + Build.CPU_ABI.length() % 7 +
                Build.DEVICE.length() % 6 + Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 8 + Build.PRODUCT.length() % 7;

        String serial;
        int hash = 0;
        try {
            // Reads a public static field of Build named by the decoded string; a null value
            // throws at toString and falls into the catch.
            serial = Build.class.getField(decodeString(34, 99, (byte) -encodedData[156])).get(null).toString();
            // The two int hashes become the UUID's high and low 64-bit halves; the result is the
            // hash of its text form, so equal build fields always give the same int.
            UUID deviceUuid = new UUID(device.hashCode(), serial.hashCode());
            hash = deviceUuid.toString().hashCode();
        } catch (Exception exception) {
            CaughtExceptionManager.handleException(exception);
            // A decoded constant replaces the serial so a value is still returned.
            serial = decodeString(encodedData[84], 141, (byte) -encodedData[156]);
            UUID deviceUuid = new UUID(device.hashCode(), serial.hashCode());
            hash = deviceUuid.toString().hashCode();
        }
        return hash;
    }


    public static String getCurrentStacktrace(Thread thread) {
        StringBuffer traceString = new StringBuffer(500);

        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            // Each frame is wrapped in a decoded prefix and suffix.
            traceString.append(decodeString(108, 146, encodedData[47]) + stack[i].toString() + decodeString(107, decodeKey | 0xa, (short) 41));
        }

        return traceString.toString();
    }

    public static String getStacktraceString(Throwable e) {

        StringBuffer traceString = new StringBuffer(500);
        StackTraceElement[] stack = e.getStackTrace();

        // The header joins class name and message; a null message appears as the text "null".
        // Causes and suppressed exceptions are not included.
        traceString.append(e.getClass().getName() + decodeString(59, 105, (short) 40) + e.getMessage() + decodeString(107, decodeKey | 0xa, (short) 41));

        for (int i = 0; i < stack.length; i++) {
            traceString.append(decodeString(108, 146, encodedData[47]) + stack[i].toString() + decodeString(107, decodeKey | 0xa, (short) 41));
        }

        return traceString.toString();
    }

    // Table of encoded strings read by decodeString
    private static final byte[] encodedData = {97, 22, -24, -55, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9, 6,
            -70, 21, 44, -1, 6, -15, 19, -4, -9, 21, -21, -51, 69, -14, -2, 18, -3, -9, 11, 5, -75, 31, 24, 14, 0, -18,
            6, -2, -33, 37, -2, -2, 14, 1, 10, -49, 51, -12, 3, -8, -14, 15, 13, 1, -10, 6, -1, -39, 43, -13, -4, 19,
            -15, 13, -30, 20, -3, 9, -78, 13, -13, 78, 1, 5, -84, 83, 2, -5, 0, -1, 3, 2, -15, -1, -54, -5, -12, -3, 19,
            -15, 5, -2, -2, 14, 1, -14, 13, -9, -8, 11, 4, -26, -1, -14, -25, 11, -2, 15, -51, 47, 0, -4, -3, -6, -2, 19,
            -11, 6, -1, -33, 24, 15, -19, -29, 29, 19, -19, -57, 1, -9, 13, -13, 69, 13, 0, -3, 3, -14, 13, -9, -8, 11,
            23, 65, 19, -84, -2, 15, -36, 17, 2, 8, -10, 6, -2, -24, 20, 13, -13, 6, -2, 13, -2, 15, -43, 37, 5, 1, -19,
            13, -11, 2, -2, 15, -36, 17, 2, 8, -10, 6, -2, -23, 19, 12, -8, -9, -15};

    // Base value combined into some decoder offsets
    private static int decodeKey;

    // Counters updated by the decoder
    private static int cursorA = 0, cursorB = 1;

    /**
     * Produces 42 - length characters, so length must be below 42. The first is 117 - decryptSeed;
     * each later one adds the next table entry starting at encodedData[initialValue + 4]. With
     * length 41 the loop stores one byte and exits before reading the table. The hibyte-0 String
     * constructor maps each byte to a char in 0..255, and intern returns the shared instance.
     */
    private static String decodeString(int decryptSeed, int initialValue, short length) {
        byte[] buffer = new byte[42 - length];
        final int upperLimit = buffer.length;
        for (int counter = 0, currentByte = 117 - decryptSeed, initialEncodedValue = initialValue + 4; ; counter++) {
            buffer[counter] = (byte) currentByte;
            if (counter == upperLimit - 1) {
                break;
            }
            int seed = encodedData[initialEncodedValue];
            cursorB = (cursorA + 95) % 128;
            currentByte += seed;
            initialEncodedValue++;
        }
        return new String(buffer, 0).intern();
    }

    static {
        // Runs after the encodedData initializer above, so the table and decodeKey are ready
        // before any static method can decode.
        initTables();
        new Logger();
    }

    private static void initTables() {
        decodeKey = 84;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
