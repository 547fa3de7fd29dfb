/*
 * Turns a raw binder into a DekuBrokerService.
 */
package com.google.android.play.deku;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BrokerServiceStub extends StubBase implements DekuBrokerService {
    protected BrokerServiceStub() {
        super("com.google.android.play.deku.protocol.IDekuBrokerService");
    }

    public static DekuBrokerService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.play.deku.protocol.IDekuBrokerService");
        // A null binder gives null. A local implementation in this process is returned directly,
        // and any other binder is wrapped in BrokerServiceProxy.
        return queryLocalInterface instanceof DekuBrokerService ? (DekuBrokerService) queryLocalInterface : new BrokerServiceProxy(iBinder);
    }
}
