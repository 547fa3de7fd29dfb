/*
 * Wraps a virtual display and its placeholder ImageReader with an atomic state: 0 means no output
 * attached, 1 means an output surface is attached, 2 means released. attachOutputSurface moves 0
 * to 1, going back to 0 only when setSurface throws before a release. release moves any state to 2
 * and does its work only on the first call.
 */
package com.google.android.play.deku.screencapture;

import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A private virtual display with a 1x1 output sink that is later replaced with the service output
 * surface.
 */
public final class DeferredOutputDisplay {
  private final VirtualDisplay virtualDisplay;
  private final ImageReader placeholderReader;
  private final AtomicInteger attachState = new AtomicInteger(0);

  DeferredOutputDisplay(VirtualDisplay virtualDisplay, ImageReader placeholderReader) {
    this.virtualDisplay = virtualDisplay;
    this.placeholderReader = placeholderReader;
  }

  /** Returns the underlying VirtualDisplay. */
  public VirtualDisplay getVirtualDisplay() {
    return virtualDisplay;
  }

  /** Releases the virtual display and placeholder sink. */
  public void release() {
    // getAndSet lets only the first caller go on; a second caller sees 2 and returns. The display
    // and the reader are released in separate try blocks, so a failure in one still lets the other
    // run.
    if (attachState.getAndSet(2) == 2) {
      return;
    }
    try {
      virtualDisplay.release();
    } catch (RuntimeException e) {
      Log.w("DeferredOutputDisplay", "Failed to release virtual display", e);
    }
    try {
      placeholderReader.close();
    } catch (RuntimeException e) {
      Log.w("DeferredOutputDisplay", "Failed to close placeholder sink", e);
    }
  }

  /**
   * Attempts to bind [surface] as the virtual display output. Returns true on success, false if the
   * display has already been released, is being released, or has already had an output surface
   * attached. If setSurface throws before a release, the state is reset so a later attach can
   * retry.
   */
  public boolean attachOutputSurface(Surface surface) {
    if (!attachState.compareAndSet(0, 1)) {
      return false;
    }
    try {
      virtualDisplay.setSurface(surface);
    } catch (RuntimeException e) {
      // compareAndSet(1, 0) restores 0 only if release has not meanwhile set 2; after a release,
      // the failure is logged and false returned instead of thrown.
      if (attachState.get() == 2) {
        Log.w("DeferredOutputDisplay", "Output attach lost a race with release");
      } else {
        attachState.compareAndSet(1, 0);
        throw e;
      }
      return false;
    }
    return true;
  }

  /** Returns true if an output surface has been attached. */
  public boolean isOutputAttached() {
    // Returns false after release even when a surface had been attached, because release
    // overwrites the state with 2.
    return attachState.get() == 1;
  }
}
