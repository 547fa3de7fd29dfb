/*
 * Loads the native library through System.loadLibrary, turning UnsatisfiedLinkError into an
 * IllegalStateException that keeps the original error as its cause.
 */
package com.google.android.play.deku.screencapture;

/** Loads libgpdeku.so for screen capture. */
public final class NativeLoader {

  public NativeLoader() {
  }

  public static final void loadLibrary() {
    try {
      System.loadLibrary("gpdeku");
    } catch (UnsatisfiedLinkError e) {
      throw new IllegalStateException("Failed to load native library", e);
    }
  }
}
