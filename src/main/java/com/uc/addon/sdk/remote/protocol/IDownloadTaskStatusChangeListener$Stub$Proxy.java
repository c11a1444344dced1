/*
 * Client-side proxy that sends a status change, made of an int and an optional Bundle, across a
 * Binder to a remote listener. Each call builds a request parcel that starts with an interface
 * token rebuilt from descriptorBytes. It then writes the arguments, sends transaction code 1
 * through the held IBinder, and waits for the reply so that an exception raised on the remote side
 * is rethrown here.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IDownloadTaskStatusChangeListener$Stub$Proxy implements IDownloadTaskStatusChangeListener {
    /**
     * Source table for the interface token; the loop in onStatusChangeRemote rebuilds the string
     * from it on every call.
     */
    private static final byte[] descriptorBytes = {119, 122, 57, -73, -9, 5, 66, -68, 21, 56, -48, 0, 3, -8, 4, 67, -66, 18, -4, 64, -65, 16, -5, 1, -2, 18, 58, -63, 1, 6, -2, 8, 15, -9, 6, 65, -24, 8, -40, -5, 12, 5, 0, 17, 0, 19, -10, -15, 11, 27, -30, 22, -16, 2, 5, 51, -34, 10, -10, 10, 5, 28, -26, -7, 2, 18, -6, 12, -10};
    private static int toggle = 1;
    /**
     * Binder handed in at construction; every transaction goes through it, and asBinder returns
     * it.
     */
    private IBinder remote;

    @Override
    public void onStatusChangeRemote(int status, Bundle downloadTaskBundle) throws RemoteException {
        boolean bundleMissing = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            byte key = descriptorBytes[11];
            byte keyValue = key;
            byte keyByte = (byte) keyValue;
            int length = 66 - (keyByte * 2);
            byte[] source = descriptorBytes;
            byte[] decoded = new byte[length];
            int index = 3 - (keyByte * 4);
            int value = 99 - (keyValue * 4);
            int pos = 0;
            // Decode the interface descriptor
            while (true) {
                // Each step stores the running value, then lowers it by the next source byte and
                // adds three, so every output byte depends on all earlier source bytes.
                int next = pos + 1;
                decoded[pos] = (byte) value;
                if (next == length) {
                    break;
                }
                index++;
                value = (value - source[index]) + 3;
                pos = next;
            }
            _data.writeInterfaceToken(new String(decoded, 0).intern());
            _data.writeInt(status);
            // A flag int comes before the Bundle so the receiving side knows whether to read one:
            // 0 means null, 1 means a Bundle follows.
            if (downloadTaskBundle == null) {
                bundleMissing = true;
            }
            if (bundleMissing) {
                if ((toggle + 83) % 2 != 0) {
                    _data.writeInt(0);
                } else {
                    _data.writeInt(0);
                }
            } else {
                _data.writeInt(1);
                downloadTaskBundle.writeToParcel(_data, 0);
            }
            // Code 1 must match the case that the Stub's onTransact dispatches; flags 0 makes the
            // call synchronous, so it blocks until the reply arrives.
            this.remote.transact(1, _data, _reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            _reply.readException();
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            _reply.recycle();
            _data.recycle();
        }
    }

    IDownloadTaskStatusChangeListener$Stub$Proxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
