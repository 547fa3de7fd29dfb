/*
 * Stand-in for the broker service and its controller, which live in another app that can't be had
 * here. It speaks the other end of the four binder protocols exactly as the project's proxies write
 * them and its stubs read them: it records every call the project sends, in order, and sends the
 * controller's callbacks with the arguments its caller gives. It computes nothing of its own; its
 * one answer, onConnected after connect, carries the Play version and feature flags that its user
 * sets.
 */
package com.google.android.play.deku.standin;

import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BrokerStandIn {
    private static final String PROTOCOL = "com.google.android.play.deku.protocol.";

    /** One call that the project sent: which binder and method, and its arguments in wire order. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    /** Everything the project sent, in order; written from the main thread and the game-state poller. */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Sent in onConnected as dekuPlayVersion. */
    public int playVersion = -1;
    /** Sent in onConnected as dekuClientFeatureFlags. */
    public Bundle featureFlags = new Bundle();
    /** The callback binder that the project handed to connect. */
    private volatile IBinder callback;

    /** Reads one transaction of an interface after checking its token, as the generated stubs do. */
    private abstract class Receiver extends Binder {
        private final String descriptor;

        Receiver(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(descriptor);
            Call call = read(code, data);
            if (call == null) {
                return false;
            }
            calls.add(call);
            answer(call);
            return true;
        }

        abstract Call read(int code, Parcel data);

        /** Called once the call is recorded; only the broker answers. */
        void answer(Call call) throws RemoteException {
        }
    }

    /** IDekuBrokerService: connect(callback, package name, client version, bundle), code 1. */
    public final IBinder broker = new Receiver(PROTOCOL + "IDekuBrokerService") {
        @Override
        Call read(int code, Parcel data) {
            return code == 1
                    ? new Call("connect", data.readStrongBinder(), data.readString(), data.readInt(), readBundle(data))
                    : null;
        }

        @Override
        void answer(Call connect) throws RemoteException {
            callback = (IBinder) connect.args.get(0);
            Bundle answer = new Bundle();
            answer.putInt("dekuPlayVersion", playVersion);
            answer.putBundle("dekuClientFeatureFlags", featureFlags);
            Parcel parcel = callbackParcel();
            parcel.writeStrongBinder(controller);
            writeBundle(parcel, answer);
            sendCallback(1, parcel);
        }
    };

    /** IDekuServiceController: the nine calls, read in DekuServiceControllerProxy's write order. */
    public final IBinder controller = new Receiver(PROTOCOL + "IDekuServiceController") {
        @Override
        Call read(int code, Parcel data) {
            switch (code) {
                case 1:
                    return new Call("connect", data.readStrongBinder(), readBundle(data));
                case 2:
                    return new Call("startSession", data.readInt(), data.readString(), data.readString(), readBundle(data));
                case 3:
                    return new Call("sendEvent", data.readString(), readBundle(data));
                case 4:
                    return new Call("requestUpdate", data.readString(), readBundle(data));
                case 5:
                    return new Call("registerListener", data.readString(), data.readStrongBinder(), readBundle(data));
                case 6:
                    return new Call("sendMessage", data.readString(), readBundle(data));
                case 7:
                    return new Call("dispatchEvent", data.readString(), readBundle(data));
                case 8:
                    return new Call("sendCommand", data.readString(), readBundle(data));
                case 9:
                    Rect bounds = data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null;
                    return new Call("setViewport", bounds, data.readInt(), readBundle(data));
                default:
                    return null;
            }
        }
    };

    /** IGameStateListener: onGameEvent(session id, bundle), code 1. */
    public final IBinder gameStateListener = new Receiver(PROTOCOL + "IGameStateListener") {
        @Override
        Call read(int code, Parcel data) {
            return code == 1 ? new Call("onGameEvent", data.readString(), readBundle(data)) : null;
        }
    };

    /** The calls of one name, in order. */
    public List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                named.add(call);
            }
        }
        return named;
    }

    // The controller's callbacks 2 to 8, written in the order ControllerCallbackStub reads them.

    public void controllerError(int errorCode, Bundle extras) throws RemoteException {
        Parcel parcel = callbackParcel();
        parcel.writeInt(errorCode);
        writeBundle(parcel, extras);
        sendCallback(2, parcel);
    }

    public void sessionState(Bundle sessionState) throws RemoteException {
        Parcel parcel = callbackParcel();
        writeBundle(parcel, sessionState);
        sendCallback(3, parcel);
    }

    public void stopCapture(Bundle bundle) throws RemoteException {
        Parcel parcel = callbackParcel();
        writeBundle(parcel, bundle);
        sendCallback(4, parcel);
    }

    public void treatmentInfo(int treatmentInfo, Bundle extras) throws RemoteException {
        Parcel parcel = callbackParcel();
        parcel.writeInt(treatmentInfo);
        writeBundle(parcel, extras);
        sendCallback(5, parcel);
    }

    public void sidekickRendered(boolean rendered, Bundle extras) throws RemoteException {
        Parcel parcel = callbackParcel();
        parcel.writeInt(rendered ? 1 : 0);
        writeBundle(parcel, extras);
        sendCallback(6, parcel);
    }

    public void registerGameStateListener(String sessionId, Bundle options) throws RemoteException {
        Parcel parcel = callbackParcel();
        parcel.writeStrongBinder(gameStateListener);
        parcel.writeString(sessionId);
        writeBundle(parcel, options);
        sendCallback(7, parcel);
    }

    public void unregisterGameStateListener(String sessionId, Bundle extras) throws RemoteException {
        Parcel parcel = callbackParcel();
        parcel.writeStrongBinder(gameStateListener);
        parcel.writeString(sessionId);
        writeBundle(parcel, extras);
        sendCallback(8, parcel);
    }

    private static Parcel callbackParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(PROTOCOL + "IDekuControllerCallback");
        return parcel;
    }

    private void sendCallback(int code, Parcel parcel) throws RemoteException {
        try {
            callback.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            parcel.recycle();
        }
    }

    /** A bundle travels behind a presence int: 0 for null, 1 and then the bundle. */
    private static void writeBundle(Parcel parcel, Bundle bundle) {
        if (bundle == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            bundle.writeToParcel(parcel, 0);
        }
    }

    private static Bundle readBundle(Parcel parcel) {
        if (parcel.readInt() == 0) {
            return null;
        }
        Bundle bundle = Bundle.CREATOR.createFromParcel(parcel);
        // Reads every value now, while the parcel is still alive, so the recorded bundle holds them.
        for (String key : bundle.keySet()) {
            bundle.get(key);
        }
        return bundle;
    }
}
