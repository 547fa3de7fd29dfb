/*
 * Holds a manager, session id, deferred display and surface so an output-surface event can be
 * delivered later through execute(). The int variant chooses which manager callback receives them.
 */
package com.google.android.play.deku.screencapture;

import android.view.Surface;

/**
 * Deferred action that forwards an output surface event of a capture session to the manager.
 */
public final class DeferredOutputAction implements DeferredAction {

  public final ScreenCaptureManager manager;
  public final long sessionId;
  public final DeferredOutputDisplay deferredDisplay;
  public final Surface surface;
  private final int variant;

  @Override
  public final void execute() {
    // A non-zero variant reports the surface as available; variant 0 reports it as attached. Both
    // calls pass the same four values, so only the callback differs.
    if (this.variant != 0) {
      ScreenCaptureManager.onOutputSurfaceAvailable(this.manager, this.sessionId, this.deferredDisplay, this.surface);
    } else {
      ScreenCaptureManager.onOutputSurfaceAttached(this.manager, this.sessionId, this.deferredDisplay, this.surface);
    }
  }

  public DeferredOutputAction(ScreenCaptureManager manager, long sessionId, DeferredOutputDisplay deferredDisplay, Surface surface, int variant) {
    this.variant = variant;
    this.manager = manager;
    this.sessionId = sessionId;
    this.deferredDisplay = deferredDisplay;
    this.surface = surface;
  }
}
