/*
 * Wraps the native screen-capture library behind static Java methods. initialize() must run first:
 * it loads the library and calls nativeInitialize(). Until the shared initialized flag is true,
 * every other public method throws IllegalStateException. The public wrappers read feature flags
 * on each call and pass the values to the native methods, so native behaviour can change between
 * calls without reinitializing. SurfaceControl objects handed out by getMirrorSurfaceControl and
 * getSurfaceControl are later returned to the native side through releaseSurfaceControl.
 */
package com.google.android.play.deku.screencapture;

import android.util.Log;
import android.view.SurfaceControl;
import android.view.View;

import com.google.android.play.deku.config.DekuFeatureFlags;

import java.util.concurrent.atomic.AtomicBoolean;

/** Bridge to the native screen capture library. */
class NativeBridge {

  /**
   * Monitor that serializes load-and-initialize on the flagged path; the other path never takes
   * it.
   */
  private static final Object initLock = new Object();
  // Set once the native library is loaded and nativeInitialize() has run.
  private static final AtomicBoolean initialized =
      new AtomicBoolean(false);

  public static final void initialize() {
    // Nothing in this class clears the flag, so once it is set, later calls return here without
    // loading again.
    if (initialized.get()) {
      return;
    }

    if (DekuFeatureFlags.isFeatureEnabled(
        "enableNativeBridgeAtomicInitFix", false)) {
      // A thread that waited on the lock re-reads the flag, so on this path the library is loaded
      // and initialized at most once. The flag is set only after nativeInitialize() returns, so a
      // throwing load leaves it false and a later call tries again.
      synchronized (initLock) {
        if (!initialized.get()) {
          NativeLoader.loadLibrary();
          nativeInitialize();
          initialized.set(true);
        }
      }
    } else {
      NativeLoader.loadLibrary();
      nativeInitialize();
      initialized.set(true);
    }
  }

  private static native void nativeInitialize();

  // Returns a mirror SurfaceControl of the given parent SurfaceControl.
  private static native SurfaceControl nativeGetMirrorSurfaceControl(
      SurfaceControl parentSurfaceControl, boolean jniLeakFixEnabled, boolean crashFixesEnabled);

  // Returns the SurfaceControl of the given view.
  private static native SurfaceControl nativeGetSurfaceControl(
      View rootView, boolean jniLeakFixEnabled);

  // Releases a SurfaceControl obtained from the native library.
  private static native void nativeReleaseSurfaceControl(SurfaceControl surfaceControl);

  /**
   * Returns a mirror of the given parent SurfaceControl, or null when the crash fixes are enabled
   * and the parent is null or invalid.
   */
  public static final SurfaceControl getMirrorSurfaceControl(SurfaceControl parentSurfaceControl) {
    if (!initialized.get()) {
      throw new IllegalStateException("Native library is not initialized");
    }

    boolean crashFixesEnabled = DekuFeatureFlags.isFeatureEnabled(
        "enableHighlightsGameCrashFixes", false);

    // Guard against an invalid parent SurfaceControl before it reaches native code.
    if (crashFixesEnabled && (parentSurfaceControl == null || !parentSurfaceControl.isValid())) {
      Log.w("NativeBridge",
          "Skipping nativeGetMirrorSurfaceControl: parentSurfaceControl is null or invalid (mNativeObject=0), preventing mirrorSurface SIGSEGV.");
      // Callers must handle null on this path; with the flag off, a null or invalid parent goes to
      // native code unchanged.
      return null;
    }

    boolean jniLeakFixEnabled = DekuFeatureFlags.isFeatureEnabled(
      "enableSurfaceControlJniLeakFix", false);
    return nativeGetMirrorSurfaceControl(parentSurfaceControl, jniLeakFixEnabled, crashFixesEnabled);
  }

  /**
   * Returns the SurfaceControl of the given view via nativeGetSurfaceControl.
   */
  public static final SurfaceControl getSurfaceControl(View rootView) {
    if (!initialized.get()) {
      throw new IllegalStateException("Native library is not initialized");
    }
    boolean jniLeakFixEnabled = DekuFeatureFlags.isFeatureEnabled(
      "enableSurfaceControlJniLeakFix", false);
    return nativeGetSurfaceControl(rootView, jniLeakFixEnabled);
  }

  /**
   * Releases the given SurfaceControl via nativeReleaseSurfaceControl.
   */
  public static final void releaseSurfaceControl(SurfaceControl sc) {
    if (!initialized.get()) {
      throw new IllegalStateException("Native library is not initialized");
    }
    nativeReleaseSurfaceControl(sc);
  }
}
