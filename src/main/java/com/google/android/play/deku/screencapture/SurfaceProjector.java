/*
 * Creates the displays and presentations used for capture. createVirtualDisplay renders straight
 * into a given surface. createDeferredOutputDisplay renders into a 1x1 ImageReader until
 * DeferredOutputDisplay swaps in the real surface. Both create displays with
 * VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY at the context's density, and showPresentation puts a
 * CapturePresentation on such a display to reparent and scale a SurfaceControl onto it. Failures
 * surface as IllegalStateException, wrapping the SecurityException or RuntimeException behind
 * them.
 */
package com.google.android.play.deku.screencapture;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;

import com.google.android.play.deku.config.DekuFeatureFlags;

/** Manages SurfaceControl forwarding and lifecycle. */
public final class SurfaceProjector {
  /**
   * Supplies the DisplayManager, the density, and the Context each CapturePresentation is built
   * with.
   */
  private final Context context;

  public SurfaceProjector(Context context) {
    this.context = context;
  }

  /**
   * Creates a virtual display for rendering.
   *
   * @param captureId The ID to associate with the virtual display.
   * @param surface The surface to render to.
   * @param width The width of the display.
   * @param height The height of the display.
   * @return The created VirtualDisplay.
   */
  public VirtualDisplay createVirtualDisplay(String captureId, Surface surface, int width, int height) {
    // Rejects non-positive sizes before DisplayManager is touched; for example, a 0x720 request
    // logs a warning and throws here.
    if (width <= 0 || height <= 0) {
      Log.w("SurfaceProjector", "Cannot create virtual display: surface dimensions are zero or negative.");
      throw new IllegalStateException("Failed to create VirtualDisplay: surface dimensions are zero or negative.");
    }
    var displayManager = context.getSystemService(DisplayManager.class);
    if (displayManager == null) {
      throw new IllegalStateException("DisplayManager service not available");
    }
    // VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY stops the display from mirroring other displays, so it
    // shows only windows placed on it. A SecurityException is rewrapped; any other
    // RuntimeException from DisplayManager propagates unchanged.
    try {
      return displayManager.createVirtualDisplay(
          captureId,
          width,
          height,
          context.getResources().getDisplayMetrics().densityDpi,
          surface,
          DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
    } catch (SecurityException e) {
      throw new IllegalStateException("Failed to create virtual display due to security exception", e);
    }
  }

  /**
   * Creates and shows SurfaceControlPresentation.
   *
   * @param virtualDisplay The VirtualDisplay to use.
   * @param surfaceControl The SurfaceControl to present.
   * @param scaleFactor The scale factor to apply.
   * @param contentCallback Optional callback after transaction.
   * @return The created CapturePresentation.
   */
  public CapturePresentation showPresentation(
      VirtualDisplay virtualDisplay,
      SurfaceControl surfaceControl,
      ScaleFactor scaleFactor,
      DeferredAction contentCallback) {
    if (virtualDisplay == null) {
      throw new NullPointerException("virtualDisplay cannot be null");
    }
    CapturePresentation surfaceControlPresentation = null;
    try {
      surfaceControlPresentation =
          new CapturePresentation(
              context, virtualDisplay.getDisplay(), surfaceControl, scaleFactor);
      if (contentCallback != null) {
        surfaceControlPresentation.setContentCallback(contentCallback);
      }
      // show() runs CapturePresentation's onCreate and onStart, so the draw listener is installed
      // by the time this returns.
      surfaceControlPresentation.show();
      return surfaceControlPresentation;
    } catch (RuntimeException e) {
      // The display name logged here is the captureId for displays made by this class's two create
      // methods.
      Log.e(
          "SurfaceProjector",
          String.format(
              "Failed to show SurfaceControlPresentation for captureId: %s with error: %s",
              virtualDisplay.getDisplay().getName(), e.getMessage()));
      // The virtual display is released here unless the partial allocation leak fix is enabled.
      if (!DekuFeatureFlags.isFeatureEnabled(
          "enableScreenCapturePartialAllocationLeakFix", false)) {
        virtualDisplay.release();
      }
      throw new IllegalStateException("Failed to show SurfaceControlPresentation", e);
    }
  }

  /**
   * Creates a virtual display with a deferred output sink. The display starts with a 1x1
   * placeholder surface so it can be created before the service has provided the final output
   * surface.
   *
   * @param captureId The ID to associate with the virtual display.
   * @param width The width of the display.
   * @param height The height of the display.
   * @return The created [DeferredOutputDisplay].
   */
  public DeferredOutputDisplay createDeferredOutputDisplay(
      String captureId, int width, int height) {
    if (width <= 0 || height <= 0) {
      Log.w("SurfaceProjector", "Cannot create virtual display: surface dimensions are zero or negative.");
      throw new IllegalStateException("Failed to create VirtualDisplay: surface dimensions are zero or negative.");
    }
    var displayManager = context.getSystemService(DisplayManager.class);
    if (displayManager == null) {
      throw new IllegalStateException("DisplayManager service not available");
    }
    // 1x1 placeholder sink used until the real output surface is attached.
    var placeholderReader = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1);
    // Guards the finally block: the reader is closed on every exit except a returned
    // DeferredOutputDisplay, which then owns it.
    boolean success = false;
    try {
      VirtualDisplay virtualDisplay =
          displayManager.createVirtualDisplay(
              captureId,
              width,
              height,
              context.getResources().getDisplayMetrics().densityDpi,
              placeholderReader.getSurface(),
              DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
      // A null display is turned into an exception, so the finally block still closes the reader.
      if (virtualDisplay == null) {
        throw new IllegalStateException("Failed to create VirtualDisplay with deferred output");
      }
      success = true;
      return new DeferredOutputDisplay(virtualDisplay, placeholderReader);
    } catch (SecurityException e) {
      throw new IllegalStateException(
          "Failed to create virtual display due to security exception", e);
    } finally {
      // Close the placeholder if the virtual display could not be created.
      if (!success) {
        placeholderReader.close();
      }
    }
  }
}
