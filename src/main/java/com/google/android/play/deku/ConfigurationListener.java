/*
 * Watches configuration changes. When display-change dedup is enabled and the screen density
 * differs from the manager's current value, it clears the cached display context and schedules the
 * window-bounds runnable on the main thread after a short delay.
 */
package com.google.android.play.deku;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Objects;

final class ConfigurationListener implements ComponentCallbacks {
    ConfigurationListener(DekuLifecycleManager manager) {
        Objects.requireNonNull(manager);
        this.manager = manager;
    }

    final DekuLifecycleManager manager;

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            try {
                if (DekuLifecycleManager.isDisplayChangeDedupEnabled() && configuration.densityDpi != this.manager.currentDensityDpi) {
                    this.manager.clearCachedDisplayContext();
                    // Removing before reposting debounces the work: several density changes within
                    // 200 ms end in a single run of the runnable, 200 ms after the last change.
                    this.manager.mainThreadHandler.removeCallbacks(this.manager.windowBoundsChangedRunnable);
                    this.manager.mainThreadHandler.postDelayed(this.manager.windowBoundsChangedRunnable, DekuLifecycleManager.WINDOW_SIZE_CHANGE_DEBOUNCE_MS);
                }
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "onConfigurationChanged failed.", e);
            }
        }
    }

    @Override
    public final void onLowMemory() {
    }
}
