/*
 * Tracks the binding to the broker service. On connect it wraps the binder and immediately calls
 * connect with the manager's controller callback, and the service later answers through
 * ControllerCallbackImpl.onConnected. A dead binding leads to an unbind and a bounded rebind, a
 * null binding unbinds, and a disconnect resets the connection state.
 */
package com.google.android.play.deku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Objects;

final class ServiceConnectionImpl implements ServiceConnection {
    final DekuLifecycleManager manager;

    ServiceConnectionImpl(DekuLifecycleManager manager) {
        Objects.requireNonNull(manager);
        this.manager = manager;
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            try {
                dekuLifecycleManager.unbind();
                // Rebinding stops once the manager's bindAttempts reaches 5.
                if (dekuLifecycleManager.bindAttempts >= DekuLifecycleManager.MAX_BIND_ATTEMPTS) {
                    Log.w("DekuLifecycleManager", "Bind attempts exceeded, not rebinding.");
                } else {
                    dekuLifecycleManager.bind();
                }
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "onBindingDied failed.", e);
            }
        }
    }

    /**
     * Unbinds without taking the manager lock and without attempting a rebind.
     */
    @Override
    public final void onNullBinding(ComponentName name) {
        this.manager.unbind();
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            try {
                // isBound is set before the service is checked, so it stays true even when
                // asInterface returns null for a null binder.
                dekuLifecycleManager.isBound = true;
                dekuLifecycleManager.iDekuBrokerService = BrokerServiceStub.asInterface(iBinder);
                DekuBrokerService dekuBrokerService = dekuLifecycleManager.iDekuBrokerService;
                if (dekuBrokerService == null) {
                    Log.w("DekuLifecycleManager", "Null service returned.");
                } else {
                    // Registers the callback under this app's package name with an empty options
                    // bundle.
                    dekuBrokerService.connect(dekuLifecycleManager.dekuControllerCallback, dekuLifecycleManager.application.getPackageName(), Bundle.EMPTY);
                }
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "onServiceConnected failed.", e);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only resets state; unlike onBindingDied, no rebind is attempted.
        this.manager.resetConnection();
    }
}
