/*
 * An int variant, fixed at construction, sets what this runnable does. The non-zero variant acts
 * only if it is still the object the manager holds as its pending root update, so a newer posting
 * makes older ones no-ops.
 */
package com.google.android.play.deku.screencapture;

import android.view.View;

import java.util.Objects;

/**
 * Runnable posted for a root view: variant 0 reports a root view change, any other variant runs
 * the pending root update if it is still the current one.
 */
public final class ViewAttachRunnable implements Runnable {

  public final ScreenCaptureManager manager;
  public final View view;
  private final int variant;

  @Override
  public final void run() {
    if (this.variant != 0) {
      synchronized (ScreenCaptureManager.getLock(this.manager)) {
        // Identity check against the manager's pending slot. The slot is cleared before
        // forwarding, so one posting applies the update at most once.
        if (ScreenCaptureManager.getPendingRootUpdate(this.manager) == this) {
          ScreenCaptureManager.clearPendingRootUpdateRef(this.manager);
          // Forwards only if the view is still the manager's root view and at least one session
          // exists; otherwise the cleared update is dropped.
          if (this.view.equals(ScreenCaptureManager.getRootView(this.manager))) {
            if (!ScreenCaptureManager.getSessions(this.manager).isEmpty()) {
              ScreenCaptureManager.forwardRootUpdate(this.manager, this.view);
            }
          }
        }
      }
    } else {
      ScreenCaptureManager.onRootViewChanged(this.manager, this.view);
    }
  }

  ViewAttachRunnable(ScreenCaptureManager manager, View view, int variant, byte[] marker) {
    this.variant = variant;
    this.view = view;
    Objects.requireNonNull(manager);
    this.manager = manager;
  }

  public ViewAttachRunnable(ScreenCaptureManager manager, View view, int variant) {
    this.variant = variant;
    this.manager = manager;
    this.view = view;
  }
}
