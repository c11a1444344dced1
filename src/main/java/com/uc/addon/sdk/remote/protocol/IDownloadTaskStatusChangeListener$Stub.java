/*
 * Implements the receiving side of a Binder listener for download task status changes. The
 * constructor registers the object under a descriptor string that decodeString rebuilds from
 * descriptorBytes, asInterface turns an IBinder into a usable listener, and onTransact unpacks
 * incoming calls into onStatusChangeRemote. Every descriptor lookup passes decodeString the same
 * arguments, so all of them yield the same string.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IDownloadTaskStatusChangeListener$Stub extends Binder implements IDownloadTaskStatusChangeListener {
    /**
     * decodeString reads a run of these bytes; its start offset is the negated entry 23, and its
     * length and first character come from entry 11.
     */
    private static final byte[] descriptorBytes = {97, 113, -122, 52, -9, 5, 66, -68, 21, 56, -48, 0, 3, -8, 4, 67, -66, 18, -4, 64, -65, 16, -5, 1, -2, 18, 58, -63, 1, 6, -2, 8, 15, -9, 6, 65, -24, 8, -40, -5, 12, 5, 0, 17, 0, 19, -10, -15, 11, 27, -30, 22, -16, 2, 5, 51, -34, 10, -10, 10, 5, 28, -26, -7, 2, 18, -6, 12, -10};
    private static int toggle = 1;

    /**
     * attachInterface lets queryLocalInterface in the same process hand back this object directly.
     */
    public IDownloadTaskStatusChangeListener$Stub() {
        int b = descriptorBytes[11];
        attachInterface(this, decodeString((byte) b, (byte) b, (byte) (-descriptorBytes[23])).intern());
    }

    /**
     * Returns null for a null binder, the local object itself when it implements the interface,
     * and otherwise a Proxy that forwards calls over the binder.
     */
    public static IDownloadTaskStatusChangeListener asInterface(IBinder obj) {
        if (obj == null) {
            if ((toggle + 77) % 2 != 0) {
            }
            return null;
        }
        byte b = descriptorBytes[11];
        IInterface iin = obj.queryLocalInterface(decodeString((byte) b, (byte) b, (byte) (-descriptorBytes[23])).intern());
        if (iin == null) {
            return new IDownloadTaskStatusChangeListener$Stub$Proxy(obj);
        }
        if (iin instanceof IDownloadTaskStatusChangeListener) {
            if ((toggle + 71) % 2 != 0) {
                return (IDownloadTaskStatusChangeListener) iin;
            }
            return (IDownloadTaskStatusChangeListener) iin;
        }
        return new IDownloadTaskStatusChangeListener$Stub$Proxy(obj);
    }

    // Decodes the interface descriptor from descriptorBytes
    private static String decodeString(int lengthKey, int valueKey, short start) {
        // The first decoded character is value; each later one is the previous value minus the
        // next source byte, plus 3, so index moves forward one byte per character.
        short index = (short) ((start + 5) - 1);
        byte[] source = descriptorBytes;
        // Each unit of lengthKey shortens the result by two characters.
        int length = 66 - (lengthKey * 2);
        int value = (valueKey * 4) + 99;
        byte[] decoded = new byte[length];
        int pos = -1;
        int last = length - 1;
        while (true) {
            index++;
            pos++;
            decoded[pos] = (byte) value;
            if (pos == last) {
                // This String constructor places each byte in the low eight bits of a character
                // and leaves the high bits zero.
                return new String(decoded, 0);
            }
            value = (value - source[index]) + 3;
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        Bundle downloadTaskBundle;
        switch (code) {
            case 1:
                byte key = descriptorBytes[11];
                // Rejects the call unless the caller wrote the same descriptor first.
                data.enforceInterface(decodeString((byte) key, (byte) key, (byte) (-descriptorBytes[23])).intern());
                int status = data.readInt();
                // A nonzero flag means a Bundle follows in the parcel, and zero means null was
                // sent. These reads must follow the order in which the caller wrote the values.
                if (data.readInt() != 0) {
                    if ((toggle + 21) % 2 == 0) {
                        downloadTaskBundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        downloadTaskBundle = Bundle.CREATOR.createFromParcel(data);
                    }
                } else {
                    if ((toggle + 45) % 2 == 0) {
                    }
                    downloadTaskBundle = null;
                }
                onStatusChangeRemote(status, downloadTaskBundle);
                // Tells the caller that no exception was raised.
                reply.writeNoException();
                break;
            case IBinder.INTERFACE_TRANSACTION:
                byte descriptorKey = descriptorBytes[11];
                byte b = descriptorKey;
                // Answers the standard query for the interface descriptor.
                reply.writeString(decodeString((byte) b, (byte) b, (byte) (-descriptorBytes[23])).intern());
                break;
            default:
                // Unrecognised codes fall back to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
        return handled;
    }
}
