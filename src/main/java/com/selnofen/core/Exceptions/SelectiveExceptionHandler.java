package com.selnofen.core.Exceptions;

import com.selnofen.core.log.Logger;

import java.util.Iterator;
import java.util.Set;

/**
 * An {@link Thread.UncaughtExceptionHandler} implementation which filters exceptions matching the provided filter.
 */
public class SelectiveExceptionHandler implements Thread.UncaughtExceptionHandler {

    // List of exception stack trace filters
    private Set<String> filters;

    // A default handler, if any
    private Thread.UncaughtExceptionHandler defaultHandler;

    // Listener for filtered exception
    public interface Listener {
        /**
         * Traces the exception if it matches to any filter
         * @param t The thread which received the exception
         * @param e The original throwable instance
         */
        void traceUncaughtException(Thread t, Throwable e);
    }

    // The listener instance
    private Listener listener;

    private static byte[] stringBytes = null;

    private static int stateCounter;

    private static int stepCounter;

    static {
        initStringBytes();
        stateCounter = 0;
        stepCounter = 1;
        new Logger();
    }

    /**
     * Constructor.
     * @param listener The exception listener.
     * @param filters The Set of filter strings which will be matched against the 
     *                exception stack traces.
     */
    public SelectiveExceptionHandler(Listener listener, Set<String> filters) {
        // The previous default handler must be read before installing this one. Reading it
        // afterwards would return this instance and make delegation call itself.
        this.filters = filters;
        this.listener = listener;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * With no filters or no listener, every exception goes to the previous default handler.
     * Otherwise the stack is scanned for a filter match.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (filters != null) {
            if (listener == null) {
                // If there is no listener and no previous default handler, the exception is
                // dropped.
                if (defaultHandler == null) {
                    byte[] bytes = stringBytes;
                    decodeString((byte) (bytes[19] - 1), (byte) (bytes[19] - 1), bytes[19]).intern();
                    return;
                }
                defaultHandler.uncaughtException(thread, ex);
                return;
            }
            boolean traceEx = false;
            try {
                // Each frame's text is tested against every filter by substring. For example, the
                // filter "analyticsutils" matches the frame
                // "com.selnofen.core.Foo.run(Foo.java:12)". An empty filter matches any
                // frame.
                StackTraceElement[] traces = ex.getStackTrace();
                int length = traces.length;
                int step = stateCounter + 121;
                stepCounter = step % 128;
                for (int i = 0; i < length; i++) {
                    step = stepCounter + 29;
                    stateCounter = step % 128;
                    String stackEntry = traces[i].toString();
                    Iterator<String> iter = filters.iterator();
                    // Whether the counter is also advanced before the first filter
                    boolean countFirst = true;
                    if (step % 2 == 0) {
                        step = stepCounter + 65;
                        stateCounter = step % 128;
                        countFirst = step % 2 == 0;
                    }
                    boolean first = true;
                    while (iter.hasNext()) {
                        if (countFirst || !first) {
                            step = stateCounter + 17;
                            stepCounter = step % 128;
                        }
                        first = false;
                        String filter = iter.next();
                        // The first match ends both the filter loop and the frame loop, so at most
                        // one match is recorded.
                        if (stackEntry != null && stackEntry.contains(filter)) {
                            step = stepCounter + 93;
                            stateCounter = step % 128;
                            traceEx = true;
                            break;
                        }
                        step = stepCounter + 121;
                        stateCounter = step % 128;
                    }
                    if (traceEx) {
                        break;
                    }
                }
                step = stepCounter + 21;
                stateCounter = step % 128;
            } catch (Throwable th) {
                byte[] bytes = stringBytes;
                decodeString((byte) (bytes[19] - 1), bytes[19], (byte) (bytes[19] - 1)).intern();
            }
            // Matched exceptions go only to the listener. The previous default handler is not
            // called for them.
            if (traceEx) {
                listener.traceUncaughtException(thread, ex);
                return;
            }
            // Unmatched exceptions are forwarded only if a previous default handler existed.
            // Otherwise they are dropped here.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
            return;
        }
        // Without filters, the exception is forwarded to the previous default handler, or dropped
        // if there was none.
        switch (defaultHandler != null ? 34 : 59) {
            case 59:
                byte[] bytes = stringBytes;
                decodeString((byte) (bytes[19] - 1), (byte) (bytes[19] - 1), bytes[19]).intern();
                return;
            default:
                defaultHandler.uncaughtException(thread, ex);
                return;
        }
    }

    // Decodes a string from the obfuscated byte table
    private static String decodeString(short valueSeed, int indexSeed, short lengthSeed) {
        int pos = -1;
        int index = indexSeed * 39 + 4;
        byte[] table = stringBytes;
        int length = 69 - lengthSeed * 29;
        int value = valueSeed * 3 + 117;
        byte[] result = new byte[length];
        int last = length - 1;
        while (true) {
            pos++;
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0);
            }
            byte delta = table[index];
            int step = stateCounter + 79;
            stepCounter = step % 128;
            if (step % 2 == 0) {
            }
            value -= delta;
            index++;
        }
    }

    private static void initStringBytes() {
        stringBytes = new byte[]{89, 26, 74, 126, 7, 11, 2, -20, 14, -1, -12, 47, -51, 21, -2, -11, -4, 11, -6, 1, 70, -1, 9, -13, 13, -78, -1, 79, -68, -1, -1, 5, -20, 9, -8, 84, -72, 7, -13, 10, -8, 7, -13, 7, 11, 2, -20, 14, -1, -12, 47, -51, 21, -2, -11, -4, 11, -6, 1, 70, -1, 9, -13, 13, -65, -13, -1, -5, 12, 3, -13, 82, -69, -19, 21, -2, -11, -4, 11, -6, 1, 78, -68, -17, 3, 9, -5, 7, 71, -84, 12, 3, 69, -72, 7, -13, 10, -8, 3, -5, 7, 71, -69, -19, 21, -2, -11, -4, 11, -6, 1};
    }
}
