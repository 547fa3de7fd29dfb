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
    protected final boolean dispatchTransaction(int code, Parcel parcel) {
        GameStateListenerProxy gameStateListener;
        if (code == 1) {
            DekuServiceController controller = null;
            IBinder iBinder = parcel.readStrongBinder();
            // A null binder gives a null controller. A binder from this process is used directly;
            // any other binder is wrapped in DekuServiceControllerProxy.
            if (iBinder != null) {
                IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.play.deku.protocol.IDekuServiceController");
                controller = queryLocalInterface instanceof DekuServiceController ? (DekuServiceController) queryLocalInterface : new DekuServiceControllerProxy(iBinder);
            }
            Bundle bundle = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onConnected(controller, bundle);
        } else if (code == 2) {
            int errorCode = parcel.readInt();
            // Codes 2, 5, 6 and 8 end with a Bundle, which is read so the parcel is fully consumed
            // before enforceNoDataAvail.
            ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onControllerError(errorCode);
        } else if (code == 3) {
            Bundle sessionState = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onSessionStateChanged(sessionState);
        } else if (code == 4) {
            Bundle bundle = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onStopCapture(bundle);
        } else if (code == 5) {
            int treatmentInfo = parcel.readInt();
            ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onPlayTreatmentInfo(treatmentInfo);
        } else if (code == 6) {
            // The boolean travels as an int, and any nonzero value means true.
            boolean sidekickRendered = parcel.readInt() != 0;
            ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onSidekickRenderedInfo(sidekickRendered);
        } else if (code == 7) {
            // As with code 1, a null binder yields a null listener, which is passed on as-is.
            gameStateListener = null;
            IBinder iBinder2 = parcel.readStrongBinder();
            if (iBinder2 != null) {
                IInterface queryLocalInterface2 = iBinder2.queryLocalInterface("com.google.android.play.deku.protocol.IGameStateListener");
                gameStateListener = queryLocalInterface2 instanceof GameStateListenerProxy ? (GameStateListenerProxy) queryLocalInterface2 : new GameStateListenerProxy(iBinder2);
            }
            String sessionId = parcel.readString();
            Bundle options = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            registerGameStateListener(gameStateListener, sessionId, options);
        } else {
            // Any code other than 1 to 8 is left unhandled here.
            if (code != 8) {
                return false;
            }
            gameStateListener = null;
            IBinder iBinder3 = parcel.readStrongBinder();
            if (iBinder3 != null) {
                IInterface queryLocalInterface3 = iBinder3.queryLocalInterface("com.google.android.play.deku.protocol.IGameStateListener");
                gameStateListener = queryLocalInterface3 instanceof GameStateListenerProxy ? (GameStateListenerProxy) queryLocalInterface3 : new GameStateListenerProxy(iBinder3);
            }
            String sessionId = parcel.readString();
            ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            unregisterGameStateListener(gameStateListener, sessionId);
        }
        return true;
    }
}
