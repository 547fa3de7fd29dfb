/*
 * Runnable that hands a capture configuration bundle to the manager's ScreenCaptureManager. It
 * does nothing when there is no capture manager or the API is below 33. Failures are logged
 * locally and sent through logToServer with error code 9.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.util.Log;

public final class ConfigureCaptureTask implements Runnable {

    public final ControllerCallbackImpl callback;
    public final Bundle configBundle;

    public ConfigureCaptureTask(ControllerCallbackImpl callback, Bundle configBundle) {
        this.callback = callback;
        this.configBundle = configBundle;
    }

    @Override
    public final void run() {
        try {
            DekuLifecycleManager manager = callback.manager;
            if (manager.screenCaptureManager == null || !DekuLifecycleManager.isScreenCaptureSupported()) {
                return;
            }
            manager.screenCaptureManager.onConfigureCapture(configBundle);
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "onConfigureCapture failed.", e);
            callback.manager.logToServer(9, e);
        }
    }
}
