/*
 * Callbacks the controller sends to this client; ControllerCallbackStub decodes transaction codes
 * 1 to 8 into these methods, from onConnected (1) to unregisterGameStateListener (8).
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;

public interface DekuControllerCallback extends IInterface {
    void onConnected(DekuServiceController controller, Bundle bundle);

    void onControllerError(int errorCode);

    void onPlayTreatmentInfo(int treatmentInfo);

    void onSessionStateChanged(Bundle sessionState);

    void onSidekickRenderedInfo(boolean isRendered);

    void onStopCapture(Bundle bundle);

    void registerGameStateListener(GameStateListenerProxy listener, String sessionId, Bundle options);

    void unregisterGameStateListener(GameStateListenerProxy listener, String sessionId);
}
