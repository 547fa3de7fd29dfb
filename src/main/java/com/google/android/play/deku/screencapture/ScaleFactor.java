/*
 * Immutable pair of horizontal and vertical factors, applied by CapturePresentation through
 * SurfaceControl.Transaction.setScale when it reparents.
 */
package com.google.android.play.deku.screencapture;

/**
 * A pair of scale factors (scaleX, scaleY) to transform SurfaceControl contents to fit the target
 * Surface buffer size.
 */
public final class ScaleFactor {
  public final float scaleX;
  public final float scaleY;

  ScaleFactor(float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }
}
