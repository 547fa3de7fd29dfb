/*
 * Client-side proxy for the broker service; it sends connect as transaction code 1 over the
 * wrapped binder.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BrokerServiceProxy extends ProxyBase implements DekuBrokerService {
    BrokerServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.play.deku.protocol.IDekuBrokerService");
    }

    @Override
    public final void connect(DekuControllerCallback callback, String packageName, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        // The write order (callback binder, package name, the constant 21, bundle) is the wire
        // format, so changing it breaks the receiving side.
        parcel.writeStrongBinder(callback == null ? null : (IBinder) callback);
        parcel.writeString(packageName);
        parcel.writeInt(21);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(1, parcel);
    }
}
