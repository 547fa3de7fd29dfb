/*
 * Remote controller interface with nine calls, each ending in a Bundle argument.
 * DekuServiceControllerProxy sends each call as a binder transaction with codes 1 to 9.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface DekuServiceController extends IInterface {
    void connect(IBinder windowToken, Bundle bundle) throws RemoteException;

    void dispatchEvent(String activityName, Bundle bundle) throws RemoteException;

    void registerListener(String activityName, IBinder windowToken, Bundle bundle) throws RemoteException;

    void requestUpdate(String activityName, Bundle bundle) throws RemoteException;

    void sendCommand(String activityName, Bundle bundle) throws RemoteException;

    void sendEvent(String activityName, Bundle bundle) throws RemoteException;

    void sendMessage(String activityName, Bundle bundle) throws RemoteException;

    void setViewport(Rect bounds, int densityDpi, Bundle bundle) throws RemoteException;

    /**
     * The two strings follow the int in the order they are declared, so their positions carry the
     * meaning on the receiving side.
     */
    void startSession(int errorCode, String exceptionClassName, String stackTrace, Bundle bundle) throws RemoteException;
}
