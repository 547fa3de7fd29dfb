/*
 * Holds a DekuLifecycleManager reference that is passed to ScreenCaptureManager as its listener.
 */
package com.google.android.play.deku;

public final class LifecycleManagerRef {
    public final DekuLifecycleManager manager;

    public LifecycleManagerRef(DekuLifecycleManager manager) {
        this.manager = manager;
    }
}
