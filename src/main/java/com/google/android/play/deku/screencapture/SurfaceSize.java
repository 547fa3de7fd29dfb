/*
 * Immutable width and height pair with no validation; zero or negative values are stored as given.
 */
package com.google.android.play.deku.screencapture;

/** Immutable carrier for surface width/height. */
final class SurfaceSize {
  final int width;
  final int height;

  SurfaceSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
