/*
 * Binder interface with a single call, connect, which registers a controller callback for a
 * package.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface DekuBrokerService extends IInterface {
    void connect(DekuControllerCallback callback, String packageName, Bundle bundle) throws RemoteException;
}
