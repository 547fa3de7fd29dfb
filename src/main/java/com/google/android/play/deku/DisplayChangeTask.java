/*
 * Runnable whose work is chosen by taskId: 0 attaches the layout listener through the manager, 1
 * performs the debounced viewport update, and any other id polls a GameStateManager. For id 1 the
 * manager's state is read and compared under its lock, and setViewport is called only after the
 * lock is released. The manager field is an Object so it can carry either a DekuLifecycleManager
 * or a GameStateManager.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

public final class DisplayChangeTask implements Runnable {
    private final int taskId;
    public final Object manager;

    /**
     * Used for the debounce task; it requires a non-null manager and ignores the array argument.
     */
    DisplayChangeTask(DekuLifecycleManager manager, int taskId, byte[] unused) {
        this.taskId = taskId;
        Objects.requireNonNull(manager);
        this.manager = manager;
    }

    @Override
    public final void run() {
        // 0: attach the layout listener, 1: debounced display change, otherwise: poll game state
        int id = this.taskId;
        int densityDpi;
        Rect windowBounds;
        DekuLifecycleManager manager;
        if (id != 0) {
            final Object obj = this.manager;
            if (id != 1) {
                // Any id other than 0 and 1 treats manager as a GameStateManager.
                GameStateManager.pollGameState((GameStateManager) obj);
                return;
            }
            manager = (DekuLifecycleManager) obj;
            windowBounds = null;
            DekuServiceController dekuServiceController = null;
            densityDpi = -1;
            synchronized (obj) {
                try {
                    if (manager.controller == null) {
                        return;
                    }
                    Rect newBounds = manager.getWindowBounds();
                    densityDpi = manager.getDensityDpi();
                    // This dedup has no flag: a valid reading equal to the stored bounds and
                    // density leaves dekuServiceController null, so nothing is sent.
                    if (newBounds != null && densityDpi != -1 && (!Objects.equals(newBounds, manager.currentWindowBounds) || densityDpi != manager.currentDensityDpi)) {
                        manager.currentWindowBounds = newBounds;
                        manager.currentDensityDpi = densityDpi;
                        dekuServiceController = manager.controller;
                        windowBounds = newBounds;
                    } else {
                        windowBounds = newBounds;
                    }
                } catch (Throwable e) {
                    Log.w("DekuLifecycleManager", "SDK debounced onDisplayChanged failed to read state.", e);
                }
            }
            if (dekuServiceController == null || windowBounds == null) {
                return;
            }
            // setViewport runs outside the lock; only a failure takes the lock again, to log
            // through the manager.
            try {
                dekuServiceController.setViewport(windowBounds, densityDpi, Bundle.EMPTY);
            } catch (Throwable e2) {
                Log.w("DekuLifecycleManager", "SDK debounced onDisplayChanged failed.", e2);
                synchronized (obj) {
                    manager.logToServer(12, e2);
                }
            }
        } else {
            manager = (DekuLifecycleManager) this.manager;
            manager.attachLayoutChangeListenerOnMainThread();
        }
    }

    /**
     * Stores obj without a null check; the caller must pass the type that matches taskId.
     */
    public DisplayChangeTask(Object obj, int taskId) {
        this.taskId = taskId;
        this.manager = obj;
    }

}
