/*
 * Decodes incoming binder transactions for the controller callback and dispatches them to the
 * abstract DekuControllerCallback methods, which ControllerCallbackImpl implements. Each of the
 * codes 1 to 8 reads its arguments in the order the sender wrote them. It then checks with
 * enforceNoDataAvail that nothing remains and calls exactly one method.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class ControllerCallbackStub extends StubBase implements DekuControllerCallback {
    protected ControllerCallbackStub() {
        super("com.google.android.play.deku.protocol.IDekuControllerCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel) {
        GameStateListenerProxy gameStateListener;
        if (i == 1) {
            DekuServiceController abstractServiceController = null;
            IBinder iBinder = parcel.readStrongBinder();
            // A null binder gives a null controller. A binder from this process is used directly;
            // any other binder is wrapped in DekuServiceControllerProxy.
            if (iBinder != null) {
                IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.play.deku.protocol.IDekuServiceController");
                abstractServiceController = queryLocalInterface instanceof DekuServiceController ? (DekuServiceController) queryLocalInterface : new DekuServiceControllerProxy(iBinder);
            }
            Bundle bundle = (Bundle) ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onConnected(abstractServiceController, bundle);
        } else if (i == 2) {
            int readInt = parcel.readInt();
            // Codes 2, 5, 6 and 8 end with a Bundle, which is read so the parcel is fully consumed
            // before enforceNoDataAvail.
            Bundle bundle2 = (Bundle) ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onControllerError(readInt);
        } else if (i == 3) {
            Bundle bundle3 = (Bundle) ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onSessionStateChanged(bundle3);
        } else if (i == 4) {
            Bundle bundle4 = (Bundle) ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onStopCapture(bundle4);
        } else if (i == 5) {
            int readInt2 = parcel.readInt();
            Bundle bundle5 = (Bundle) ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onPlayTreatmentInfo(readInt2);
        } else if (i == 6) {
            int i2 = ParcelHelper.LOADED;
            // The boolean travels as an int, and any nonzero value means true.
            boolean z = parcel.readInt() != 0;
            Bundle bundle6 = (Bundle) ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onSidekickRenderedInfo(z);
        } else if (i == 7) {
            // As with code 1, a null binder yields a null listener, which is passed on as-is.
            gameStateListener = null;
            IBinder iBinder2 = parcel.readStrongBinder();
            if (iBinder2 != null) {
                IInterface queryLocalInterface2 = iBinder2.queryLocalInterface("com.google.android.play.deku.protocol.IGameStateListener");
                gameStateListener = queryLocalInterface2 instanceof GameStateListenerProxy ? (GameStateListenerProxy) queryLocalInterface2 : new GameStateListenerProxy(iBinder2);
            }
            String readString = parcel.readString();
            Bundle bundle7 = (Bundle) ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            registerGameStateListener(gameStateListener, readString, bundle7);
        } else {
            // Any code other than 1 to 8 is left unhandled here.
            if (i != 8) {
                return false;
            }
            gameStateListener = null;
            IBinder iBinder3 = parcel.readStrongBinder();
            if (iBinder3 != null) {
                IInterface queryLocalInterface3 = iBinder3.queryLocalInterface("com.google.android.play.deku.protocol.IGameStateListener");
                gameStateListener = queryLocalInterface3 instanceof GameStateListenerProxy ? (GameStateListenerProxy) queryLocalInterface3 : new GameStateListenerProxy(iBinder3);
            }
            String readString2 = parcel.readString();
            Bundle bundle8 = (Bundle) ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            unregisterGameStateListener(gameStateListener, readString2);
        }
        return true;
    }
}
