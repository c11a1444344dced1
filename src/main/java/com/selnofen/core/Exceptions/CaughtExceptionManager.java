/*
 * Hands throwables reported through handleException to a background HandlerThread, where
 * messageCallback passes them to the registered ICaughtExceptionHandler. The first
 * setCaughtExceptionHandler call creates and starts the thread, and the worker Handler exists only
 * once its looper is prepared, so reports made before then are dropped. Both public methods lock
 * the class; workerHandler is volatile because the worker thread assigns it.
 */
package com.selnofen.core.Exceptions;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class CaughtExceptionManager {
    private static ICaughtExceptionHandler handler;
    private static HandlerThread handlerThread;
    private static volatile Handler workerHandler;

    private static byte[] stringBytes = null;

    private static int stateCounter;

    private static int stepCounter;

    public synchronized static void setCaughtExceptionHandler(ICaughtExceptionHandler handler) {
        if (handlerThread == null) {
            int i = stepCounter + 45;
            stateCounter = i % 128;
            if (i % 2 != 0) {
            }
            byte[] bytes = stringBytes;
            handlerThread = new HandlerThread(decodeString(bytes[48], bytes[48], (byte) (bytes[48] - 1)).intern()) {
                @Override
                protected final void onLooperPrepared() {
                    super.onLooperPrepared();
                    // Binding to the worker looper makes messageCallback run on that thread, not
                    // on the caller's.
                    workerHandler = new Handler(handlerThread.getLooper(), messageCallback);
                }
            };
            handlerThread.start();
        }
        // Later calls only swap the handler; the existing thread is reused.
        CaughtExceptionManager.handler = handler;
    }

    public synchronized static void handleException(Throwable throwable) {
        if (handler != null) {
            int i = stepCounter + 17;
            stateCounter = i % 128;
            // Until onLooperPrepared has run this is null and the throwable is discarded.
            if (workerHandler != null) {
                if (i % 2 == 0) {
                    int next = stateCounter + 87;
                    stepCounter = next % 128;
                }
                try {
                    Message msg = Message.obtain();
                    msg.obj = throwable;
                    workerHandler.sendMessage(msg);
                } catch (Throwable e) {
                    // The decoded string is not used further
                    byte value = (byte) (stringBytes[48] - 1);
                    decodeString(value, value, value).intern();
                }
            }
        }
    }

    private static Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (msg.obj != null) {
                // The handler field is read at delivery time, so a handler set after sending still
                // receives it.
                handler.handleException((Throwable) msg.obj);
                return true;
            }
            // Returning false lets the Handler fall back to its own handleMessage.
            return false;
        }
    };

    static {
        // Must run before any decodeString call, which reads this table.
        initStringBytes();
        stateCounter = 0;
        stepCounter = 1;
    }

    // Decodes a string from the obfuscated byte table
    private static String decodeString(short indexSeed, short lengthSeed, int valueSeed) {
        byte[] table = stringBytes;
        // A lengthSeed of 0 gives 9 bytes; the loop then reads 8 table entries starting at 45 -
        // indexSeed * 41.
        int length = lengthSeed * 33 + 9;
        byte[] result = new byte[length];
        int last = length - 1;
        int index = 45 - indexSeed * 41;
        int value = 67 - valueSeed * 2;
        int pos = 0;
        result[pos] = (byte) value;
        while (pos != last) {
            pos++;
            byte delta = table[index];
            int step = stateCounter + 21;
            stepCounter = step % 128;
            index++;
            value = value + -delta - 15;
            step = stateCounter + 53;
            stepCounter = step % 128;
            result[pos] = (byte) value;
        }
        // Each byte becomes the char with that low 8-bit value, since the high byte is 0.
        return new String(result, 0);
    }

    private static void initStringBytes() {
        stringBytes = new byte[]{120, 10, -23, -115, -59, -18, -2, 54, -68, -46, -4, -18, -22, 68, -50, -45, -35, -1, -16, -27, 69, -52, -66, 6, -17, -26, -19, -4, -21, -14, 63, -55, -40, -28, -5, -23, -8, -28, 67, -67, -35, -25, -2, -11, -18, -59, -18, -2, 1, -46, -4, -18, -22};
    }
}
