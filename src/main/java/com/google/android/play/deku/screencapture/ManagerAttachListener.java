/*
 * Attach-state listener that keeps ScreenCaptureManager's root state in step with its root view's
 * window, doing all its work under the manager's lock. An attach of the cached root while sessions
 * exist increments the root generation and forwards the view. Every detach increments the
 * generation, then releases and clears the root SurfaceControl when one is held.
 */
package com.google.android.play.deku.screencapture;

import android.view.View;

import java.util.Objects;

/** Listener for root view attach and detach events. */
final class ManagerAttachListener implements View.OnAttachStateChangeListener {
  final ScreenCaptureManager manager;

  ManagerAttachListener(ScreenCaptureManager manager) {
    Objects.requireNonNull(manager);
    this.manager = manager;
  }

  @Override
  public void onViewAttachedToWindow(View v) {
    synchronized (ScreenCaptureManager.getLock(this.manager)) {
      // Only forward when the attached view is still the cached root view and sessions exist.
      if (v.equals(ScreenCaptureManager.getRootView(this.manager))
          && !ScreenCaptureManager.getSessions(this.manager).isEmpty()) {
        // A fresh attach resets the root retry budget.
        if (ScreenCaptureManager.hasCrashFixesEnabled()) {
          ScreenCaptureManager.resetRootViewRetries(this.manager);
        }
        // Incremented before forwardRootUpdate runs, on the same locked path.
        ScreenCaptureManager.setRootGeneration(this.manager, ScreenCaptureManager.getRootGeneration(this.manager) + 1L);
        ScreenCaptureManager.forwardRootUpdate(this.manager, v);
      }
    }
  }

  @Override
  public void onViewDetachedFromWindow(View v) {
    synchronized (ScreenCaptureManager.getLock(this.manager)) {
      // Bump the generation unconditionally, before any early return.
      ScreenCaptureManager.setRootGeneration(this.manager, ScreenCaptureManager.getRootGeneration(this.manager) + 1L);
      // Clear pending retries for the detaching view.
      if (ScreenCaptureManager.hasCrashFixesEnabled()) {
        ScreenCaptureManager.cancelRootUpdateTask(this.manager);
      }
      // With no root SurfaceControl held there is nothing to release, but the generation has
      // already advanced.
      if (ScreenCaptureManager.getRootSurfaceControl(this.manager) == null) {
        return;
      }

      // Release the root SurfaceControl and reset the root state.
      NativeBridge.releaseSurfaceControl(ScreenCaptureManager.getRootSurfaceControl(this.manager));
      // The native release comes before the manager's reference is cleared. If the native library
      // is not initialized, releaseSurfaceControl throws IllegalStateException, which leaves this
      // callback with the root state still set.
      ScreenCaptureManager.clearRootSurfaceControl(this.manager);
      ScreenCaptureManager.clearAttachedRootView(this.manager);
      ScreenCaptureManager.resetRootSurfaceGeneration(this.manager);
    }
  }
}
