/*
 * Logger that checks each call against a static minimum level and an enabled flag, both shared by
 * every instance, and then builds a prefix from the thread name and the calling class. Only error
 * and user send a message anywhere: they join the prefix, a string from decodeString and the
 * formatted message, then call a static method found by reflection. The static initializer must
 * run first, because it fills the byte table and seed that decodeString reads, sets the global tag
 * and looks up both methods by name. An instance tag, when not null, takes the place of the global
 * tag.
 */
package com.selnofen.core.log;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.util.Utility;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Default logger implementation.
 */
public class Logger implements ILogger {

    /**
     * Priorities run from 2 to 7, and a method returns early when the shared level is above its
     * own: after setLevel(WARN), which is 5, v, d and i return at once, but w still runs because 5
     * is not greater than 5.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * Used in place of an instance tag that is null; the static initializer sets it, and
     * setGlobalDefaultTag replaces it.
     */
    private static String globalTag;

    private String tag = null;
    /**
     * Because level and enabled are static, calling setLevel through any instance changes it for
     * all loggers.
     */
    private static int level = VERBOSE;
    private static boolean enabled = true;

    /**
     * The static initializer sets these by method name; they stay null if no name matches or if
     * the lookup throws.
     */
    private static Method errorMethod = null;
    private static Method userMethod = null;


    public Logger() {
        // no-op. This is just normal constructor.
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void setGlobalDefaultTag(String tag) {
        globalTag = tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    public static void setLevel(int level) {
        // Values outside 2..7 are ignored without any error, so setLevel(1) or setLevel(8) leaves
        // the current level in place.
        if (level >= VERBOSE && level <= ASSERT) {
            Logger.level = level;
        }
    }

    @Override
    public int currentLevel() {
        return level;
    }

    @Override
    public void v(String message, String... params) {
        if (!enabled || level > VERBOSE) {
            return;
        }
        // Only the prefix and the separator are built; nothing is written out.
        buildLogPrefix();
        decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]);
    }

    @Override
    public void d(String message, String... params) {
        if (!enabled || level > DEBUG) {
            return;
        }
        buildLogPrefix();
        decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]);
    }

    @Override
    public void i(String message, String... params) {
        if (!enabled || level > INFO) {
            return;
        }
        buildLogPrefix();
        decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]);
    }

    @Override
    public void w(String message, String... params) {
        if (!enabled || level > WARN) {
            return;
        }
        buildLogPrefix();
        decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]);
    }

    @Override
    public void e(String message, String... params) {
        if (!enabled || level > ERROR) {
            return;
        }
        buildLogPrefix();
        decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]);
    }

    @Override
    public void e(Throwable e, String message, String... params) {
        if (!enabled || level > ERROR) {
            return;
        }
        buildLogPrefix();
        decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]);
    }

    @Override
    public void s(String message, String... params) {
        // setLevel keeps level at or below ASSERT (7), so this test, like the one in x, error and
        // user, only returns when logging is disabled.
        if (!enabled || level > ASSERT) {
            return;
        }
        buildLogPrefix();
        decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]);
    }

    @Override
    public void x(String message, String... params) {
        if ((!enabled || level > ASSERT)) {
            return;
        }
        buildLogPrefix();
        decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]);
    }

    @Override
    public void error(String message, String... params) {
        if ((!enabled || level > ASSERT)) {
            return;
        }
        // String.format runs before the try, so a pattern that does not match params throws out of
        // this method instead of reaching CaughtExceptionManager.
        String msg = buildLogPrefix() + decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]) + String.format(Locale.US, message, params);
        try {
            // Called as a static method, with a null receiver, taking a tag, the message and null.
            // If errorMethod was never found, the NullPointerException is caught below. Exceptions
            // thrown inside the target arrive wrapped in InvocationTargetException.
            errorMethod.invoke(null, tag != null ? tag : globalTag, msg, null);
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
        }

    }

    @Override
    public void user(String message, String... params) {
        if ((!enabled || level > ASSERT)) {
            return;
        }
        String msg = buildLogPrefix() + decodeString((byte) encodedBytes[10], (short) encodedBytes[11], (byte) encodedBytes[11]) + String.format(Locale.US, message, params);
        try {
            userMethod.invoke(null, tag != null ? tag : globalTag, msg, null);
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
        }
    }


    @Override
    public String getLogLine() {
        String logLine = "";
        try {
            // Index 4 is a fixed depth from the top of the stack, so which file and line get
            // reported depends on how many calls lie between the logging site and here. A
            // shallower stack throws, and the empty string is returned.
            StackTraceElement traceElement = Thread.currentThread().getStackTrace()[4];
            String fileName = traceElement.getFileName();
            int lineNumber = traceElement.getLineNumber();
            // The result is three decoded pieces joined around the file name and the line number.
            logLine = decodeString((byte) encodedBytes[9], (short) encodedBytes[11], (byte) encodedBytes[10]) + fileName
                    + decodeString((byte) -encodedBytes[127], (short) encodedBytes[10], (byte) encodedBytes[10]) + lineNumber
                    + decodeString((byte) encodedBytes[63], (short) encodedBytes[11], (byte) encodedBytes[10]);
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
        }
        return logLine;
    }

    private static String buildLogPrefix() {
        String threadPrefix = Thread.currentThread().getName();
        try {
            StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
            // Checks that there are at least five frames, so that stacktrace[4] exists before it
            // is read.
            if (stacktrace.length >= 5) {
                String classPrefix = stacktrace[4].getClassName();
                // The decoded pattern gets two arguments: first the thread name, then the caller's
                // class name.
                return String.format(Locale.ENGLISH, decodeString((byte) encodedBytes[91], (short) (seed & 0x3e3), (byte) encodedBytes[0]), threadPrefix, classPrefix);
            }
            // Too few frames to name the caller: report the current stack trace instead.
            CaughtExceptionManager.handleException(new Exception(Utility.getCurrentStacktrace(Thread.currentThread())));
            short length = (short) (encodedBytes[3] + 1);
            decodeString((byte) -encodedBytes[25], length, (byte) (length >>> 1));
            // This fallback pattern gets only the thread name.
            return String.format(Locale.ENGLISH, decodeString((byte) encodedBytes[91], (short) encodedBytes[56], (byte) encodedBytes[119]), threadPrefix);
        } catch (Exception e) {
            // Any exception, including one from format, also falls back to the prefix with only
            // the thread name.
            CaughtExceptionManager.handleException(e);
            decodeString((byte) (seed >>> 2), (short) 120, (byte) -encodedBytes[59]);
            return String.format(Locale.ENGLISH, decodeString((byte) encodedBytes[91], (short) encodedBytes[56], (byte) encodedBytes[119]), threadPrefix);
        }
    }

    private static byte[] encodedBytes;
    private static int seed;
    private static int seqA;
    private static int seqB;

    /**
     * Must run before any decodeString call, which is why the static initializer calls it first.
     */
    private static void initEncodedBytes() {
        encodedBytes = new byte[]{4, -87, -84, 92, -78, 57, 21, -78, -35, 8, 0, 2, -13, -51, 21, -2, -11, -4, 11, -6, 1, 78, -73, -5, 78, -44, -35, 8, 0, 2, -13, -44, -3, 13, 69, -53, -31, 11, -3, -7, -35, 8, 0, 2, -13, 68, -57, 2, -15, 49, -30, -11, 0, 3, -5, 7, 36, -41, 11, -18, 0, 75, -1, 9, -13, 13, -71, -8, -5, 84, -83, 11, -7, -3, -2, 84, -83, -1, 19, -2, -8, -9, 2, 17, -2, -2, -13, 10, -14, 3, 6, 5, 54, -71, 1, 11, -3, -78, 57, -27, -25, 3, -3, -1, -8, 9, 43, -41, 11, -18, 0, -30, -13, 0, -1, -5, 84, -76, -3, 14, -3, 68, -44, -35, 8, -12, 83, -26, -30, -35, 8, -13, 13};
        seed = 149;
    }

    /**
     * Makes n3+1 bytes: the first is n+32, and each next byte subtracts the table entry at the
     * following index, starting at 133-n2. With n3 = 2 the bytes are n+32, then that value minus
     * encodedBytes[133-n2], then minus encodedBytes[134-n2]. Each index read must stay inside the
     * table.
     */
    private static String decodeString(short n, short n2, int n3) {
        byte[] encodedBytes = Logger.encodedBytes;
        byte[] array = new byte[n3 + 1];
        int n4 = n + 32;
        int n5 = 132 - n2;
        int n6 = 0;
        while (true) {
            array[n6] = (byte) n4;
            if (++n6 == array.length) {
                break;
            }
            n4 -= encodedBytes[++n5];
            seqA = (seqB + 65) % 128;
        }
        // The hibyte constructor turns each byte into the char (0 << 8) | (b & 0xff), giving
        // values 0..255. intern makes repeated decodes return one shared instance.
        return new String(array, 0).intern();
    }

    static {
        // The table must be filled before the decodeString calls below read it.
        initEncodedBytes();
        seqA = 0;
        seqB = 1;
        globalTag = decodeString((byte) (-Logger.encodedBytes[8]), (short) 102, (byte) Logger.encodedBytes[63]);
        level = VERBOSE;
        enabled = true;
        try {
            // The class name is made by joining two decoded pieces. getMethods returns the public
            // methods, including inherited ones.
            Method[] methods = Class.forName(decodeString((short) 65, (short) 47, (byte) Logger.encodedBytes[18]) + decodeString((byte) Logger.encodedBytes[119], (short) Logger.encodedBytes[91], (byte) Logger.encodedBytes[53])).getMethods();

            for (Method method : methods) {
                // When several methods share a matching name, the last one in getMethods order
                // wins, and that order is not specified.
                if (decodeString((byte) Logger.encodedBytes[34], (short) Logger.encodedBytes[11], (byte) Logger.encodedBytes[10]).equals(method.getName())) {
                    seqA = (seqB + 75) % 128;

                    Logger.errorMethod = method;
                } else  if (decodeString((byte) (-Logger.encodedBytes[22]), (short) Logger.encodedBytes[11], (byte) Logger.encodedBytes[10]).equals(method.getName())) {
                    Logger.userMethod = method;
                }
                seqB = (seqA + 43) % 128;

            }
        } catch (Throwable t) {
            // If this is reached, for example because the class is not found, both Method fields
            // may still be null, and error and user then fail inside their own catch blocks.
            CaughtExceptionManager.handleException(t);
            byte first = (byte) -Logger.encodedBytes[25];
            decodeString(first, (short) (first | 0x51), (byte) Logger.encodedBytes[91]);
            decodeString((byte) -Logger.encodedBytes[8], (short) (Logger.encodedBytes[6] + 1), (byte) Logger.encodedBytes[83]);
            t.getMessage();
        }
    }
}
