/*
 * Per-session record held by ScreenCaptureManager. The id, size, display, deferred display and
 * output surface are fixed at construction. The SurfaceControls, presentation, root generation and
 * pending runnable can be replaced later.
 */
package com.google.android.play.deku.screencapture;

import android.hardware.display.VirtualDisplay;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceControl;

/** Internal session state. */
final class CaptureSession {
  final long sessionId;
  final VirtualDisplay virtualDisplay;
  final DeferredOutputDisplay deferredDisplay;
  final Surface surface;
  SurfaceControl surfaceControl;
  CapturePresentation presentation;
  final SurfaceSize size;
  // The root control this session mirrors and the root generation it was mirrored at.
  SurfaceControl rootSurfaceControl;
  long rootGeneration;
  // Monotonic creation time.
  final long startUptime = SystemClock.uptimeMillis();
  Runnable pendingRunnable;

  CaptureSession(
      long sessionId,
      SurfaceSize size,
      VirtualDisplay virtualDisplay,
      DeferredOutputDisplay deferredDisplay,
      Surface surface,
      SurfaceControl surfaceControl,
      CapturePresentation presentation,
      SurfaceControl rootSurfaceControl,
      long rootGeneration) {
    this.sessionId = sessionId;
    this.size = size;
    this.virtualDisplay = virtualDisplay;
    this.deferredDisplay = deferredDisplay;
    this.surface = surface;
    this.surfaceControl = surfaceControl;
    this.presentation = presentation;
    this.rootSurfaceControl = rootSurfaceControl;
    this.rootGeneration = rootGeneration;
  }
}
