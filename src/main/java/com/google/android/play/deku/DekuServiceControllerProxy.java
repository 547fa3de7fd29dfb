/*
 * Client-side binder proxy that turns each controller call into a transaction. Every method takes
 * a parcel from obtainParcel, writes its arguments in a fixed order and passes the parcel to
 * sendTransaction with its own code, from 1 for connect to 9 for setViewport. The receiving side
 * reads fields positionally, so reordering the writes or reusing a code changes what the other end
 * decodes.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DekuServiceControllerProxy extends ProxyBase implements DekuServiceController {
    DekuServiceControllerProxy(IBinder iBinder) {
        // Passes the binder and the interface descriptor string to ProxyBase, whose obtainParcel
        // and sendTransaction every method below relies on.
        super(iBinder, "com.google.android.play.deku.protocol.IDekuServiceController");
    }

    @Override
    public final void startSession(int errorCode, String exceptionClassName, String stackTrace, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        // The layout is the error code, the exception class name, the stack trace and then the
        // bundle, sent under code 2; Parcel.writeString also accepts a null string.
        parcel.writeInt(errorCode);
        parcel.writeString(exceptionClassName);
        parcel.writeString(stackTrace);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(2, parcel);
    }

    @Override
    public final void sendEvent(String activityName, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        // sendEvent, requestUpdate, sendMessage, dispatchEvent and sendCommand share the same
        // string-then-bundle layout. They differ only in their codes (3, 4, 6, 7 and 8), so the
        // code alone tells the receiver which call arrived.
        parcel.writeString(activityName);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(3, parcel);
    }

    @Override
    public final void sendCommand(String activityName, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(activityName);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(8, parcel);
    }

    @Override
    public final void sendMessage(String activityName, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(activityName);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(6, parcel);
    }

    @Override
    public final void registerListener(String activityName, IBinder windowToken, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(activityName);
        // The listener binder is written as a strong binder reference between the key string and
        // the bundle, under code 5.
        parcel.writeStrongBinder(windowToken);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(5, parcel);
    }

    @Override
    public final void requestUpdate(String activityName, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(activityName);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(4, parcel);
    }

    @Override
    public final void dispatchEvent(String activityName, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(activityName);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(7, parcel);
    }

    @Override
    public final void setViewport(Rect bounds, int densityDpi, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        // Here the Rect comes first and goes through ParcelHelper like the bundle, with the int
        // written between them.
        ParcelHelper.writeParcelable(parcel, bounds);
        parcel.writeInt(densityDpi);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(9, parcel);
    }

    @Override
    public final void connect(IBinder windowToken, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeStrongBinder(windowToken);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(1, parcel);
    }
}
