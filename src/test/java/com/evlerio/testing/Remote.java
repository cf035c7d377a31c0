package com.evlerio.testing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Makes a bound service's binder behave as seen from another app: every call goes through its
 * Proxy and Parcels, as it does for a client app in its own process.
 */
public final class Remote {
    public static IBinder of(final IBinder target) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }
}
