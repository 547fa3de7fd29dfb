/*
 * Binder proxy with a single call, onGameEvent, which writes the event string and then the bundle
 * and sends them under transaction code 1 through the same ProxyBase plumbing.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class GameStateListenerProxy extends ProxyBase implements IInterface {
    GameStateListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.play.deku.protocol.IGameStateListener");
    }

    public final void onGameEvent(String sessionId, Bundle bundle) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(sessionId);
        ParcelHelper.writeParcelable(parcel, bundle);
        sendTransaction(1, parcel);
    }
}
