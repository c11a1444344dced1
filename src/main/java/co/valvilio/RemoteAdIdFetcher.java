/*
 * Reads a string and a boolean flag from a bound Android service and returns them as an AdIdInfo.
 * fetchAdInfo rejects the main thread, calls two methods on the context by reflection, and binds
 * to a service named by an Intent. It then blocks in BinderWaiter.getBinder until
 * onServiceConnected delivers the IBinder. AdIdServiceProxy makes two raw Binder transactions on
 * that IBinder, and the service is unbound whether they succeed or fail. All class, method, action
 * and package names, and the exception messages, are built at run time by the decodeString methods
 * from static byte tables.
 */
package co.valvilio;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.selnofen.core.log.Logger;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

final class RemoteAdIdFetcher {
    private static int sequenceStep = 1;
    private static int sequenceIndex = 0;
    private static final Logger logger = new Logger();
    private static volatile boolean debugEnabled = false;

    static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Must run off the main thread. ServiceConnection callbacks are delivered on the main thread,
     * so blocking there in getBinder would never return, and the 'R' branch throws
     * IllegalStateException for that case. Any Throwable leaves through rethrow unchanged.
     */
    static AdIdInfo fetchAdInfo(ContextWrapper context) throws Exception {
        try {
            try {
                switch (Looper.myLooper() == Looper.getMainLooper() ? 'R'
                        : 'T') {
                    case 'R':
                        sequenceStep = (sequenceIndex + 51) % 128;
                        throw new IllegalStateException(decodeString((byte) decodeData[32], (byte) decodeData[26], (short) (-decodeData[86])));
                    default:
                        sequenceIndex = (sequenceStep + 21) % 128;
                        Object invokeTarget;
                        try {
                            // Reflectively invokes a no-argument method on context; its result
                            // becomes the target of the next reflective call. The catch rethrows
                            // the cause, so for an InvocationTargetException the caller sees the
                            // exception raised inside the invoked method.
                            invokeTarget = Class.forName(decodeString((byte) (-decodeData[113]), (byte) decodeData[19], (short) decodeData[103]))
                                    .getMethod(decodeString((byte) decodeData[74], (byte) decodeData[7], 136), (Class[]) null)
                                    .invoke(context, (Object[]) null);
                        } catch (Throwable localInvocationTargetException) {
                            throw localInvocationTargetException.getCause();
                        }
                        String argument = decodeString((byte) decodeData[78], (byte) decodeData[5], 118);
                        sequenceStep = (sequenceIndex + 35) % 128;
                        try {
                            // Calls a (String, int) method on the object from the first call,
                            // passing argument and 0; its return value is discarded.
                            Class.forName(decodeString((byte) decodeData[7], (byte) decodeData[19], (short) (-decodeData[6]))).getMethod(decodeString((byte) decodeData[4], (byte) decodeData[7], (short) decodeData[20]), new Class[]{String.class, Integer.TYPE}).invoke(invokeTarget, new Object[]{argument, Integer.valueOf(0)});
                        } catch (Throwable localInvocationTargetException) {
                            throw localInvocationTargetException.getCause();
                        }
                        // One instance serves both as the ServiceConnection given to bindService
                        // and as the source of the binder afterwards.
                        BinderWaiter binderWaiter = new BinderWaiter();
                        Intent intent = new Intent(decodeString((byte) decodeData[207], (byte) decodeData[5], 152));
                        // setPackage limits the intent to the service of one named package.
                        intent.setPackage(decodeString((byte) decodeData[11], (byte) decodeData[5], (short) (((byte) decodeData[5]) | 268)));
                        // BIND_AUTO_CREATE starts the service if it is
                        // not already running. A false return throws an IOException with a decoded
                        // message before any wait on the binder.
                        switch (context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE) ? '7'
                                : '\t') {
                            case '\t':
                                try {
                                    // The IOException is built through its String constructor by
                                    // reflection and thrown. The catch receives that same
                                    // IOException, whose cause is null, so it is rethrown
                                    // unchanged.
                                    throw ((Throwable) IOException.class.getDeclaredConstructor(new Class[]{String.class}).newInstance(new Object[]{decodeString((byte) decodeData[74], (byte) decodeData[26], 102)}));
                                } catch (Throwable localInvocationTargetException) {
                                    throw localInvocationTargetException.getCause() != null ? localInvocationTargetException.getCause() : localInvocationTargetException;
                                }
                            default:
                                break;
                        }
                        sequenceStep = (sequenceIndex + 67) % 128;
                        AdIdInfo adIdInfo;
                        try {
                            // getBinder uses take() without a timeout, so it returns only once
                            // onServiceConnected has queued the binder or the thread is
                            // interrupted.
                            AdIdServiceProxy adInterface = new AdIdServiceProxy(binderWaiter.getBinder());
                            // getId runs before isLimitTracking, so transaction 1 always precedes
                            // transaction 2 on the same binder.
                            adIdInfo = new AdIdInfo(adInterface.getId(), adInterface.isLimitTracking());
                        } catch (Throwable e) {
                            // Unbinds before rethrowing so that a failed transaction does not
                            // leave the connection open; the success path unbinds after the try.
                            context.unbindService(binderWaiter);
                            throw e;
                        }
                        context.unbindService(binderWaiter);
                        return adIdInfo;
                }
            } finally {
                // decoded on every exit only for its effect on the sequence counters
                decodeString((byte) (decodeData[194] - 1), (byte) decodeData[4], (short) (((byte) decodeData[4]) | 0xca));
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Immutable pair of the string read by transaction 1 and the flag read by transaction 2.
     */
    final static class AdIdInfo {
        final String adId;
        final boolean limitTracking;

        AdIdInfo(String id, boolean limitTracking) {
            this.adId = id;
            this.limitTracking = limitTracking;
        }
    }

    /**
     * Minimal Binder client. Each call writes an interface token and transacts synchronously with
     * a fixed code and flags 0. It then checks reply.readException and reads one value. Both
     * parcels are recycled in finally, reply before data.
     */
    final static class AdIdServiceProxy implements IInterface {

        private IBinder remote;

        public AdIdServiceProxy(IBinder service) {
            this.remote = service;
        }

        @Override
        public final IBinder asBinder() {
            return this.remote;
        }

        final String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                // The interface token has to match the descriptor that the remote side expects; a
                // stub that enforces its interface rejects a mismatched call. The token is built
                // by this nested class's own decodeString.
                data.writeInterfaceToken(decodeString((byte) AdIdServiceProxy.obfData[19], (byte) AdIdServiceProxy.obfData[20], (byte) AdIdServiceProxy.obfData[20]).intern());
                this.remote.transact(1, data, reply, 0);
                // readException rethrows any exception that the remote side wrote into the reply,
                // so a remote failure surfaces here instead of as a bad string.
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            sequenceStep = (sequenceIndex + 103) % 128;
            return id;
        }

        final boolean isLimitTracking() throws RemoteException {
            int i = 0;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken(decodeString((byte) AdIdServiceProxy.obfData[19], (byte) AdIdServiceProxy.obfData[20], (byte) AdIdServiceProxy.obfData[20]).intern());
                sequenceStep = (sequenceIndex + 79) % 128;
                sequenceStep = (sequenceIndex + 45) % 128;
                // After the token, 1 is written as the single int argument of transaction 2.
                data.writeInt(1);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero reply int means true: for example 1 gives true and 0 gives false.
                if (reply.readInt() != 0) {
                    sequenceIndex = (sequenceStep + 3) % 128;
                    i = 1;
                } else {
                    sequenceIndex = (sequenceStep + 23) % 128;
                }
            } finally {
                reply.recycle();
                data.recycle();
            }
            return i != 0;
        }

        private static final byte[] obfData = {94, 22, 26, -12, 17, 3, -58, 62, 13, 5, -3, 10, -2, -50, 56, 18, -5, 19, 2, -1, 0, -49, 62, 11, 11, -64, 56, 8, 20, -64, 64, 0, 6, 14, 11, -6, 2, 8, 1, 18, -63, 64, 10, 11, -10, 18, 1, -8, 16, -57, 32, -3, 40, 23, -12, 18, 7, -6, 15, -5, 10, -2, -25, 32, -12, 23, 18, 9, -8, -1, 7};

        private static int sequenceStep = 1;

        private static int sequenceIndex = 0;

        // Decodes an obfuscated string from obfData.
        private static String decodeString(byte start, int seed, int lengthKey) {
            byte[] data = AdIdServiceProxy.obfData;
            byte[] out = new byte[68 - lengthKey * 2];
            int last = out.length - 1;
            int pos = start + 4;
            int value = seed * 3 + 99;
            int idx = -1;
            while (true) {
                pos++;
                idx++;
                out[idx] = (byte) value;
                if (idx == last) {
                    return new String(out, 0);
                }
                byte b = data[pos];
                sequenceIndex = (sequenceStep + 59) % 128;
                value = value + b - 5;
                sequenceIndex = (sequenceStep + 123) % 128;
            }
        }
    }

    /**
     * Passes the IBinder from the onServiceConnected callback to the thread waiting in getBinder,
     * through a one-slot blocking queue.
     */
    static final class BinderWaiter implements ServiceConnection {
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
        private boolean bound = false;

        private BinderWaiter() {
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // With capacity 1, the first binder stays in the slot until getBinder takes it.
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
                // interrupted while handing over the binder; ignored
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Single use: a second call throws IllegalStateException instead of waiting for another
         * binder.
         */
        public final IBinder getBinder() throws InterruptedException {
            if (this.bound) throw new IllegalStateException();
            this.bound = true;
            return this.binderQueue.take();
        }
    }

    /**
     * Stays null until the static initializer below fills it, so decodeString can only work once
     * class initialization has run initDecodeData.
     */
    private static byte[] decodeData = null;

    static {
        initDecodeData();
        sequenceIndex = 0;
        sequenceStep = 1;
    }

    private static void initDecodeData() {
        final byte[] decodeData = new byte[]{
                (byte) 0x16, (byte) 0xD6, (byte) 0x31, (byte) 0x68, (byte) 0x0,
                (byte) 0x11, (byte) 0xDE, (byte) 0x13, (byte) 0x4, (byte) 0xA,
                (byte) 0xF8, (byte) 0x8, (byte) 0x0, (byte) 0xE6, (byte) 0x27,
                (byte) 0xFA, (byte) 0xB, (byte) 0xF, (byte) 0xF8, (byte) 0x10,
                (byte) 0xFF, (byte) 0xFC, (byte) 0xFD, (byte) 0xCC, (byte) 0x37,
                (byte) 0xE, (byte) 0x1, (byte) 0x8, (byte) 0xF3, (byte) 0xB,
                (byte) 0x8, (byte) 0xBC, (byte) 0x17, (byte) 0x2E, (byte) 0x1,
                (byte) 0x8, (byte) 0xF3, (byte) 0x15, (byte) 0xFE, (byte) 0xF,
                (byte) 0xF8, (byte) 0x10, (byte) 0xFF, (byte) 0xFC, (byte) 0xFD,
                (byte) 0xCC, (byte) 0x37, (byte) 0xE, (byte) 0x1, (byte) 0x8,
                (byte) 0xF3, (byte) 0xB, (byte) 0x8, (byte) 0xBC, (byte) 0x44,
                (byte) 0xFF, (byte) 0xC3, (byte) 0x24, (byte) 0x13, (byte) 0x4,
                (byte) 0xA, (byte) 0xF8, (byte) 0x8, (byte) 0x0, (byte) 0xEA,
                (byte) 0x16, (byte) 0xF, (byte) 0xF5, (byte) 0x8, (byte) 0x0,
                (byte) 0xF, (byte) 0x20, (byte) 0xF, (byte) 0x2, (byte) 0x3,
                (byte) 0x7, (byte) 0xAE, (byte) 0x44, (byte) 0x5, (byte) 0xBD,
                (byte) 0x45, (byte) 0x0, (byte) 0xD, (byte) 0x2, (byte) 0xFB,
                (byte) 0x1, (byte) 0xBE, (byte) 0x48, (byte) 0xE, (byte) 0xFF,
                (byte) 0x0, (byte) 0xB5, (byte) 0x56, (byte) 0xF6, (byte) 0xFF,
                (byte) 0xBD, (byte) 0x4F, (byte) 0xF6, (byte) 0xA, (byte) 0x7,
                (byte) 0xB4, (byte) 0x56, (byte) 0xF6, (byte) 0xC, (byte) 0xF5,
                (byte) 0xFE, (byte) 0x5, (byte) 0x2E, (byte) 0x1, (byte) 0x2,
                (byte) 0xF9, (byte) 0x0, (byte) 0x13, (byte) 0xF7, (byte) 0x8,
                (byte) 0x1, (byte) 0xB4, (byte) 0x48, (byte) 0xFD, (byte) 0xA,
                (byte) 0x5, (byte) 0xFB, (byte) 0x1, (byte) 0xE, (byte) 0x0,
                (byte) 0xC3, (byte) 0x35, (byte) 0xF, (byte) 0xF8, (byte) 0x10,
                (byte) 0xFF, (byte) 0xFC, (byte) 0xFD, (byte) 0xCC, (byte) 0x4A,
                (byte) 0xF1, (byte) 0xB, (byte) 0xF8, (byte) 0x7, (byte) 0x7,
                (byte) 0xFB, (byte) 0x0, (byte) 0x11, (byte) 0xDE, (byte) 0x13,
                (byte) 0x4, (byte) 0xA, (byte) 0xF8, (byte) 0x8, (byte) 0x0,
                (byte) 0xEA, (byte) 0x16, (byte) 0xF, (byte) 0xF5, (byte) 0x8,
                (byte) 0x0, (byte) 0xF, (byte) 0xE, (byte) 0x0, (byte) 0xC3,
                (byte) 0x3B, (byte) 0xA, (byte) 0x2, (byte) 0xFA, (byte) 0x7,
                (byte) 0xFB, (byte) 0xCB, (byte) 0x35, (byte) 0xF, (byte) 0xF8,
                (byte) 0x10, (byte) 0xFF, (byte) 0xFC, (byte) 0xFD, (byte) 0xCC,
                (byte) 0x3B, (byte) 0x8, (byte) 0x8, (byte) 0xBD, (byte) 0x35,
                (byte) 0x5, (byte) 0x11, (byte) 0xBD, (byte) 0x3D, (byte) 0xFD,
                (byte) 0x3, (byte) 0xB, (byte) 0x8, (byte) 0xF7, (byte) 0xFF,
                (byte) 0x5, (byte) 0xFE, (byte) 0xF, (byte) 0xBE, (byte) 0x47,
                (byte) 0xF4, (byte) 0xF, (byte) 0x6, (byte) 0xF5, (byte) 0xFC,
                (byte) 0x4, (byte) 0xCB, (byte) 0x27, (byte) 0x3, (byte) 0xEF,
                (byte) 0x13, (byte) 0x4, (byte) 0x25, (byte) 0x14, (byte) 0xF1,
                (byte) 0xF, (byte) 0x4, (byte) 0xF7, (byte) 0xC, (byte) 0xF8,
                (byte) 0x7, (byte) 0xFB, (byte) 0xDE, (byte) 0x2E, (byte) 0x1,
                (byte) 0x2, (byte) 0xF9, (byte) 0x0, (byte) 0x13, (byte) 0xF7,
                (byte) 0x8, (byte) 0x1, (byte) 0xC2, (byte) 0x3B, (byte) 0x0,
                (byte) 0x11, (byte) 0xCF, (byte) 0x25, (byte) 0x14, (byte) 0xF1,
                (byte) 0xF, (byte) 0x4, (byte) 0xF7, (byte) 0xC, (byte) 0xF8,
                (byte) 0x7, (byte) 0xFB, (byte) 0xE4, (byte) 0x1D, (byte) 0xE7,
                (byte) 0x27, (byte) 0xFA, (byte) 0xB, (byte) 0xBB, (byte) 0x3,
                (byte) 0xF9, (byte) 0xF, (byte) 0xF5, (byte) 0x50, (byte) 0x3,
                (byte) 0xA, (byte) 0xB9, (byte) 0xF4, (byte) 0x44, (byte) 0x19,
                (byte) 0xA9, (byte) 0x45, (byte) 0xE, (byte) 0x1, (byte) 0x2,
                (byte) 0xF9, (byte) 0x0, (byte) 0x13, (byte) 0xF7, (byte) 0x8,
                (byte) 0x1, (byte) 0xB4, (byte) 0x56, (byte) 0xFD, (byte) 0xB3,
                (byte) 0x29, (byte) 0x2A, (byte) 0x2, (byte) 0xFA, (byte) 0x7,
                (byte) 0xFB, (byte) 0xBD, (byte) 0x55, (byte) 0xF4, (byte) 0xF,
                (byte) 0x6, (byte) 0xF5, (byte) 0xFC, (byte) 0x4, (byte) 0xCB,
                (byte) 0xE, (byte) 0x0, (byte) 0xC3, (byte) 0x3B, (byte) 0xA,
                (byte) 0x2, (byte) 0xFA, (byte) 0x7, (byte) 0xFB, (byte) 0xCB,
                (byte) 0x35, (byte) 0xF, (byte) 0xF8, (byte) 0x10, (byte) 0xFF,
                (byte) 0xFC, (byte) 0xFD, (byte) 0xCC, (byte) 0x3B, (byte) 0x8,
                (byte) 0x8
        };
        co.valvilio.RemoteAdIdFetcher.decodeData = decodeData;
    }

    // Decodes an obfuscated string from decodeData.
    private static String decodeString(short length, short offset, int start) {

        byte[] data = co.valvilio.RemoteAdIdFetcher.decodeData;
        byte[] bs = new byte[length + 14];
        int last = bs.length - 1;
        int current = start + 4;
        int idx = -1;
        int c = 65 + (offset * 2);

        while (true) {
            current++;
            idx++;
            bs[idx] = (byte) c;
            if (idx == last) {
                break;
            }
            byte b = data[current];
            sequenceIndex = (sequenceStep + 117) % 128;
            c = c + b - 2;
            sequenceStep = (sequenceIndex + 73) % 128;
        }

        return new String(bs, 0).intern();
    }

    /**
     * The unchecked cast to the inferred T lets any Throwable, including checked exceptions, be
     * thrown without being declared. The method always throws, so the throw at its call site never
     * executes.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }


}
