/*
 * Mirrors a root view into per-session capture surfaces. configureCapture gets the root view's
 * SurfaceControl, makes a mirror of it and shows the mirror on a virtual display whose output is
 * the consumer's Surface, then stores everything in a CaptureSession keyed by session id.
 * setRootView, onRootViewChanged and updateRootView re-mirror every live session when the root
 * changes, and onReleaseCapture tears one session down, dropping the shared root control once none
 * remain. Mutable state is guarded by mLock, and retries and output-attach timeouts run as delayed
 * Runnables on a main-thread Handler. mRootGeneration and mRootSurfaceGeneration together tell
 * whether the cached root control is still current.
 */
package com.google.android.play.deku.screencapture;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.View;

import com.google.android.play.deku.DekuLifecycleManager;
import com.google.android.play.deku.LifecycleManagerRef;
import com.google.android.play.deku.config.DekuFeatureFlags;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Manages the lifecycle of screen capture SurfaceControl mirroring. */
public final class ScreenCaptureManager {
  private static final String TAG = "ScreenCaptureManager";

  // Retries while the root view is not yet ready to mirror.
  // Cumulative delay of 3 retries ≈ 600ms (50 + 150 + 400).
  private static final int MAX_ROOT_VIEW_RETRIES = 3;

  // Exponential backoff delays (in ms) for retries.
  static final long[] RETRY_DELAYS_MS = {50L, 150L, 400L};

  // Max time to wait for deferred output to commit. On timeout we log, report an
  // anomaly and leave the output detached.
  private static final long OUTPUT_ATTACH_TIMEOUT_MS = 500L;

  private final NativeLoader mNativeLoader;
  /**
   * Creates the virtual displays and presentations for each session; both configureCapture and
   * updateRootView go through it.
   */
  private final SurfaceProjector mVirtualDisplayFactory;
  /**
   * Session id to CaptureSession. Within this class, entries are added only in configureCapture
   * and removed only in onReleaseCapture; whether it is empty decides if the shared root
   * SurfaceControl may be released.
   */
  private final Map<Long, CaptureSession> mSessions = new ConcurrentHashMap<>();

  /**
   * Volatile because reportAnomaly reads it outside mLock, possibly on another thread than the one
   * calling setListener.
   */
  private volatile LifecycleManagerRef mListener;
  // Guards the session map and root-surface lifecycle state.
  private final Object mLock = new Object();

  // Posts retries and output-attach timeouts on the main thread.
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  // Current root-view source, mirror generation, and detach listener.
  private View mRootView = null;
  /**
   * Cached SurfaceControl of the root view that every session mirrors from; null when none has
   * been obtained or it has been released.
   */
  private SurfaceControl mRootSurfaceControl = null;
  /**
   * The view mRootSurfaceControl was fetched from. It is set and cleared together with that
   * control, so updateRootView can tell whether the cache belongs to the incoming view.
   */
  private View mAttachedRootView = null;
  /**
   * Bumped on every setRootView and whenever a root control is found invalid; the cache and each
   * session record the value they were built under.
   */
  private long mRootGeneration = 0L;
  /**
   * Generation at which mRootSurfaceControl was fetched, or -1 when there is none; -1 never equals
   * a generation counted up from 0 here, so a cleared cache is never reused.
   */
  private long mRootSurfaceGeneration = -1L;

  // Replaced root surfaces waiting for release.
  private final List<SurfaceControl> mStaleRootSurfaces = new ArrayList<>();

  // Pending configureCapture retries keyed by session.
  private final Map<Long, Runnable> mPendingConfigureRunnables = new HashMap<>();

  /**
   * Attempts already used per session id. scheduleConfigureRetry reads it to pick the delay, and
   * configureCapture's finally block drops it unless a retry is pending.
   */
  private final Map<Long, Integer> mConfigureRetryCounts = new HashMap<>();

  /**
   * Created lazily and kept, so the same instance can be removed from the old root view and added
   * to the new one.
   */
  private View.OnAttachStateChangeListener mAttachStateListener = null;

  // Pending root-view update retries.
  private int mRootViewRetriesLeft = MAX_ROOT_VIEW_RETRIES;
  /**
   * Only the delayed task from the highlights-flag path is stored here so it can be cancelled;
   * tasks posted through View.post are not tracked.
   */
  private Runnable mPendingRootUpdate = null;

  public ScreenCaptureManager(Context context) {
    mNativeLoader = new NativeLoader();
    // The context is only passed on to the projector.
    mVirtualDisplayFactory = new SurfaceProjector(context);
  }

  // Receives capture anomalies.
  public final void setListener(LifecycleManagerRef listener) {
    mListener = listener;
  }

  // Forwards an anomaly to the listener. Null listener is a no-op so internal
  // paths can call unconditionally. Guards against a broken listener throwing
  // out of the screen-capture pipeline.
  private void reportAnomaly(Throwable anomaly) {
    // Read once into a local, so a concurrent setListener cannot change it between the null check
    // and the call.
    final LifecycleManagerRef listener = mListener;
    if (listener != null) {
      try {
        DekuLifecycleManager.reportScreenCaptureAnomaly(listener.manager, anomaly);
      } catch (RuntimeException e) {
        Log.w(TAG, "Failed to report capture anomaly", e);
      }
    }
  }

  /**
   * A root control can be mirrored only while it is valid and the view has a nonzero laid-out
   * size; a zero dimension would also make computeScaleFactor throw.
   */
  private static boolean isSurfaceReady(View view, SurfaceControl rootSurfaceControl) {
    return rootSurfaceControl.isValid() && view.getWidth() > 0 && view.getHeight() > 0;
  }

  // Schedules a delayed reattempt of configureCapture for the given session.
  // Returns true if a retry was scheduled, false if max retries exhausted.
  private boolean scheduleConfigureRetry(long sessionId, View view, Bundle captureData) {
    // Example: the first failure reads 0, stores 1 and waits 50 ms. The fourth reads 3 and gives
    // up, removing the count so a later configure starts fresh.
    int count = mConfigureRetryCounts.getOrDefault(sessionId, 0);
    if (count >= MAX_ROOT_VIEW_RETRIES) {
      mConfigureRetryCounts.remove(sessionId);
      Log.w(TAG, "rootView never became valid to mirror for configure, giving up after 3 retries");
      return false;
    }
    mConfigureRetryCounts.put(sessionId, count + 1);
    long delayMs = RETRY_DELAYS_MS[count];
    Runnable retryRunnable = new DeferredConfigureTask(this, sessionId, view, captureData);
    // Any earlier queued retry for this session is removed first, so at most one task per session
    // is pending.
    cancelConfigureRetry(sessionId);
    mPendingConfigureRunnables.put(sessionId, retryRunnable);
    mHandler.postDelayed(retryRunnable, delayMs);
    return true;
  }

  /**
   * When reached through onConfigureCapture it runs under mLock. It returns a Throwable for the
   * caller to report instead of reporting it, which keeps listener calls outside the lock. Null
   * means success or a silent skip, and exceptions thrown during allocation are rethrown after
   * cleanup.
   */
  private Throwable configureCapture(Bundle captureData) {
    long sessionId = captureData.getLong("deku_capture_session_id");
    if (mPendingConfigureRunnables.containsKey(sessionId)) {
      // A direct call supersedes a pending retry for this session.
      cancelConfigureRetry(sessionId);
    }

    // Read by the finally block: when true, the retry count survives so the next attempt uses the
    // next delay.
    boolean retryScheduled = false;
    try {
      if (mRootView == null) {
        Log.w(TAG, "rootView is null, cannot get SurfaceControl for session: " + sessionId);
        return null;
      }
      NativeBridge.initialize();
      boolean deferredOutputAttachEnabled = isDeferredOutputAttachEnabled();
      boolean highlightsGameCrashFixesEnabled = isHighlightsGameCrashFixesEnabled();
      // With either flag on, a cached root control that has turned invalid is dropped and the
      // generation bumped, so a fresh one is fetched below instead of mirroring a dead one.
      if (deferredOutputAttachEnabled || highlightsGameCrashFixesEnabled) {
        if (mRootSurfaceControl != null && !mRootSurfaceControl.isValid()) {
          mRootGeneration++;
          NativeBridge.releaseSurfaceControl(mRootSurfaceControl);
          mRootSurfaceControl = null;
          mAttachedRootView = null;
          mRootSurfaceGeneration = -1L;
        }
      }
      if (mRootSurfaceControl == null) {
        // With the detached-view flag, no control is fetched for a view outside a window; the call
        // returns null without scheduling a retry.
        if (isDetachedViewFixEnabled() && !mRootView.isAttachedToWindow()) {
          Log.w(TAG, "rootView is not attached to window, cannot get SurfaceControl");
          return null;
        }
        mRootSurfaceControl = NativeBridge.getSurfaceControl(mRootView);
        // The view and generation are recorded only when a control was obtained, keeping the three
        // cache fields consistent.
        mAttachedRootView = mRootSurfaceControl != null ? mRootView : null;
        mRootSurfaceGeneration = mRootSurfaceControl != null ? mRootGeneration : -1L;
      }
      if (mRootSurfaceControl == null) {
        Log.w(TAG, "Failed to get SurfaceControl for root view.");
        return null;
      }
      // A freshly fetched control can still be invalid. It is released and a retry is queued
      // instead of mirroring it, and after the third retry the exception is returned for
      // reporting.
      if (highlightsGameCrashFixesEnabled && !mRootSurfaceControl.isValid()) {
        mRootGeneration++;
        NativeBridge.releaseSurfaceControl(mRootSurfaceControl);
        mRootSurfaceControl = null;
        mAttachedRootView = null;
        mRootSurfaceGeneration = -1L;
        Log.w(
            TAG,
            "Aborting onConfigureCapture: rootViewSurfaceControl is invalid (mNativeObject=0),"
                + " preventing mirrorSurface SIGSEGV for session: "
                + sessionId);
        retryScheduled = scheduleConfigureRetry(sessionId, mRootView, captureData);
        if (!retryScheduled) {
          return new ScreenCaptureManager$ConfigureCaptureRetriesExhaustedException(
              "rootView never became valid to mirror for configure after 3 retries");
        }
        return null;
      }
      // Without layout the scale factors cannot be computed, so the call stops here; no retry is
      // scheduled on this path.
      if (deferredOutputAttachEnabled && !isSurfaceReady(mRootView, mRootSurfaceControl)) {
        Log.w(TAG, "rootView has no valid surface or layout yet for session: " + sessionId);
        return null;
      }
      // A repeated configure for a live session is ignored and leaves its existing resources
      // untouched.
      if (mSessions.containsKey(sessionId)) {
        Log.d(TAG, "Capture resources already exist for session: " + sessionId);
        return null;
      }

      // These locals record each resource as it is made, so the catch block can release exactly
      // what exists. sessionStored marks the point where ownership passes to the CaptureSession.
      boolean mirrorFailed = false;
      boolean sessionStored = false;
      SurfaceControl surfaceControl = null;
      VirtualDisplay virtualDisplay = null;
      DeferredOutputDisplay deferredDisplay = null;
      CapturePresentation presentation = null;
      Surface surface = null;
      Throwable failure = null;
      try {
        surfaceControl = NativeBridge.getMirrorSurfaceControl(mRootSurfaceControl);
        if (surfaceControl == null
            || (highlightsGameCrashFixesEnabled && !surfaceControl.isValid())) {
          // mirrorFailed sends control to the cleanup after the try, which may release the root
          // control.
          mirrorFailed = true;
          if (surfaceControl == null) {
            Log.w(TAG, "Failed to get mirror SurfaceControl for session: " + sessionId);
          } else {
            Log.w(TAG, "Failed to get valid mirror SurfaceControl for session: " + sessionId);
            try {
              surfaceControl.release();
            } catch (RuntimeException e) {
              Log.w(TAG, "Failed to release invalid mirror surface control", e);
            }
            surfaceControl = null;
          }
          // An invalid root control behind a failed mirror is released only when no session still
          // uses it. With sessions alive it stays cached, but the generation bump keeps
          // updateRootView from reusing it.
          if (highlightsGameCrashFixesEnabled
              && mRootSurfaceControl != null
              && !mRootSurfaceControl.isValid()) {
            mRootGeneration++;
            if (mSessions.isEmpty()) {
              NativeBridge.releaseSurfaceControl(mRootSurfaceControl);
              mRootSurfaceControl = null;
              mAttachedRootView = null;
              mRootSurfaceGeneration = -1L;
            }
            // Retry when the rootSurfaceControl may become valid later
            retryScheduled = scheduleConfigureRetry(sessionId, mRootView, captureData);
            if (!retryScheduled) {
              failure =
                  new ScreenCaptureManager$ConfigureCaptureRetriesExhaustedException(
                      "rootView never became valid to mirror for configure after 3 retries");
            }
          }
        } else {
          // The consumer's output surface; without it nothing is created, and the mirror made
          // above is handled after the try.
          surface = (Surface) captureData.getParcelable("deku_capture_surface");
          if (surface == null) {
            Log.w(TAG, "Surface is null, cannot create VirtualDisplay");
          } else {
            int newWidth = captureData.getInt("deku_capture_surface_width");
            int newHeight = captureData.getInt("deku_capture_surface_height");
            boolean deferredOutput = isDeferredOutputAttachEnabled();
            // Without deferred output the display renders into the surface at once. With it the
            // display starts with no output, and the surface is handed to DeferredOutputAction for
            // a later attach.
            if (!deferredOutput) {
              virtualDisplay =
                  mVirtualDisplayFactory.createVirtualDisplay(
                      "ScreenCapture_" + sessionId, surface, newWidth, newHeight);
            } else {
              deferredDisplay =
                  mVirtualDisplayFactory.createDeferredOutputDisplay(
                      "ScreenCapture_" + sessionId, newWidth, newHeight);
              virtualDisplay = deferredDisplay.getVirtualDisplay();
            }
            // Example: a 540x960 capture of a 1080x1920 root gives 0.5 on both axes, and a side
            // larger than the root is clamped to 1.0. A zero-size root throws
            // IllegalArgumentException, which the catch below cleans up after and rethrows.
            ScaleFactor scaleFactor =
                new ScaleFactor(
                    computeScaleFactor(newWidth, mRootView.getWidth()),
                    computeScaleFactor(newHeight, mRootView.getHeight()));
            if (!deferredOutput) {
              presentation =
                  mVirtualDisplayFactory.showPresentation(
                      virtualDisplay, surfaceControl, scaleFactor, null);
            } else {
              DeferredOutputDisplay display = Objects.requireNonNull(deferredDisplay);
              presentation =
                  mVirtualDisplayFactory.showPresentation(
                      virtualDisplay,
                      surfaceControl,
                      scaleFactor,
                      new DeferredOutputAction(this, sessionId, display, surface, 0));
            }
            // The session records the root control and generation it was mirrored from.
            // updateRootView compares these to skip sessions already on the current root.
            CaptureSession captureSession =
                new CaptureSession(
                    sessionId,
                    new SurfaceSize(newWidth, newHeight),
                    virtualDisplay,
                    deferredDisplay,
                    surface,
                    surfaceControl,
                    presentation,
                    mRootSurfaceControl,
                    mRootGeneration);
            // Stored before the timeout is scheduled, because the timeout task looks the session
            // up by id.
            mSessions.put(sessionId, captureSession);
            if (deferredOutput) {
              scheduleOutputAttachTimeout(captureSession);
            }
            sessionStored = true;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
              Log.d(TAG, "Capture resources created for session: " + sessionId);
            }
          }
        }
      } catch (Throwable t) {
        // Release whatever was allocated before the failure, then rethrow.
        if (!sessionStored && deferredDisplay != null) {
          // The deferred display is released whenever the session was not stored. With the
          // partial-allocation flag, the presentation, plain display and mirror are released as
          // well, and so is the root control if no session remains.
          deferredDisplay.release();
        }
        if (!sessionStored
            && DekuFeatureFlags.isFeatureEnabled(
                "enableScreenCapturePartialAllocationLeakFix", false)) {
          if (presentation != null) {
            try {
              presentation.dismiss();
            } catch (RuntimeException e) {
              Log.w(TAG, "Failed to dismiss presentation", e);
            }
          }
          // A plain virtual display is released only when there is no deferred display, because
          // otherwise virtualDisplay came from deferredDisplay, which was released above.
          if (deferredDisplay == null && virtualDisplay != null) {
            try {
              virtualDisplay.release();
            } catch (RuntimeException e) {
              Log.w(TAG, "Failed to release virtual display on configuration abort", e);
            }
          }
          if (surfaceControl != null) {
            try {
              surfaceControl.release();
            } catch (RuntimeException e) {
              Log.w(TAG, "Failed to release mirror surface control on configuration abort", e);
            }
          }
          if (mSessions.isEmpty() && mRootSurfaceControl != null) {
            try {
              NativeBridge.releaseSurfaceControl(mRootSurfaceControl);
              mRootSurfaceControl = null;
              mAttachedRootView = null;
              mRootSurfaceGeneration = -1L;
            } catch (RuntimeException e) {
              Log.w(TAG, "Failed to release root view surface control on configuration abort", e);
            }
          }
        }
        // Rethrows the original failure. onConfigureCapture does not catch it, so it leaves the
        // synchronized block, releasing the lock, and propagates.
        throw t;
      }

      // After a mirror failure the root control is dropped only with the partial-allocation flag
      // and no remaining sessions. failure stays null unless the retries ran out.
      if (mirrorFailed) {
        if (DekuFeatureFlags.isFeatureEnabled("enableScreenCapturePartialAllocationLeakFix", false)
            && mSessions.isEmpty()
            && mRootSurfaceControl != null) {
          try {
            NativeBridge.releaseSurfaceControl(mRootSurfaceControl);
            mRootSurfaceControl = null;
            mAttachedRootView = null;
            mRootSurfaceGeneration = -1L;
          } catch (RuntimeException e) {
            Log.w(TAG, "Failed to release root view surface control on configuration abort", e);
          }
        }
        return failure;
      }
      // Reached with a valid mirror but no consumer surface; the mirror is released only with the
      // partial-allocation flag.
      if (surface == null) {
        if (DekuFeatureFlags.isFeatureEnabled(
            "enableScreenCapturePartialAllocationLeakFix", false)) {
          try {
            surfaceControl.release();
          } catch (RuntimeException e) {
            Log.w(TAG, "Failed to release mirror surface control on configuration abort", e);
          }
          if (mSessions.isEmpty() && mRootSurfaceControl != null) {
            try {
              NativeBridge.releaseSurfaceControl(mRootSurfaceControl);
              mRootSurfaceControl = null;
              mAttachedRootView = null;
              mRootSurfaceGeneration = -1L;
            } catch (RuntimeException e) {
              Log.w(TAG, "Failed to release root view surface control on configuration abort", e);
            }
          }
        }
        return null;
      }
      return null;
    } finally {
      // Keep the retry count only while a retry is pending.
      if (!retryScheduled) {
        mConfigureRetryCounts.remove(sessionId);
      }
    }
  }

  /**
   * Acts only when the current root view is reported again while sessions exist, re-mirroring onto
   * its present surface. A different view is ignored here, and setRootView is what switches views.
   */
  public static void onRootViewChanged(ScreenCaptureManager manager, View newRootView) {
    synchronized (manager.mLock) {
      if (newRootView.equals(manager.mRootView) && !manager.mSessions.isEmpty()) {
        manager.updateRootView(newRootView);
      }
    }
  }

  // Re-mirrors every session onto the given root view's SurfaceControl.
  private void updateRootView(View newRootView) {
    // Expects mLock held, as setRootView and onRootViewChanged ensure. With no sessions nothing is
    // fetched, so no root control is cached ahead of a configure.
    if (mSessions.isEmpty()) {
      return;
    }
    if (isDetachedViewFixEnabled() && !newRootView.isAttachedToWindow()) {
      Log.w(TAG, "newRootView is not attached to window, skipping update");
      return;
    }
    boolean highlightsGameCrashFixesEnabled = isHighlightsGameCrashFixesEnabled();
    SurfaceControl newRootViewSurfaceControl;
    // Reuse needs the same view, a matching generation and a valid control. Because setRootView
    // bumps the generation before calling here, only onRootViewChanged and retries can take this
    // branch.
    if (highlightsGameCrashFixesEnabled
        && newRootView.equals(mAttachedRootView)
        && mRootSurfaceGeneration == mRootGeneration
        && mRootSurfaceControl != null
        && mRootSurfaceControl.isValid()) {
      // Same view and generation: reuse the existing control.
      newRootViewSurfaceControl = mRootSurfaceControl;
    } else {
      newRootViewSurfaceControl = NativeBridge.getSurfaceControl(newRootView);
    }
    if (newRootViewSurfaceControl == null) {
      Log.w(TAG, "Failed to get SurfaceControl for new root view.");
      return;
    }
    // An invalid new control is released, and the cache is cleared if it was the cached one. The
    // generation bump stops any session from counting as current, and a delayed retry is queued.
    if (highlightsGameCrashFixesEnabled && !newRootViewSurfaceControl.isValid()) {
      Log.w(
          TAG,
          "Aborting root view update: newRootViewSurfaceControl is invalid (mNativeObject=0),"
              + " preventing mirrorSurface SIGSEGV.");
      mRootGeneration++;
      NativeBridge.releaseSurfaceControl(newRootViewSurfaceControl);
      if (newRootViewSurfaceControl.equals(mRootSurfaceControl)) {
        mRootSurfaceControl = null;
        mAttachedRootView = null;
        mRootSurfaceGeneration = -1L;
      }
      retryRootViewUpdate(newRootView);
      return;
    }
    // The same handling applies under the deferred-output flag when the view has no valid surface
    // or layout yet.
    if (isDeferredOutputAttachEnabled()
        && !isSurfaceReady(newRootView, newRootViewSurfaceControl)) {
      mRootGeneration++;
      NativeBridge.releaseSurfaceControl(newRootViewSurfaceControl);
      if (newRootViewSurfaceControl.equals(mRootSurfaceControl)) {
        mRootSurfaceControl = null;
        mAttachedRootView = null;
        mRootSurfaceGeneration = -1L;
      }
      retryRootViewUpdate(newRootView);
      return;
    }
    // Without the highlights flag, reaching this point resets the retry budget at once; with it,
    // the budget is reset only after every session has re-mirrored.
    if (!highlightsGameCrashFixesEnabled) {
      mRootViewRetriesLeft = MAX_ROOT_VIEW_RETRIES;
    }
    SurfaceControl oldRootSurfaceControl = mRootSurfaceControl;
    // The old root control is not released yet because sessions may still mirror it. It is queued
    // in mStaleRootSurfaces and freed only after every session has moved over.
    if (highlightsGameCrashFixesEnabled
        && oldRootSurfaceControl != null
        && !oldRootSurfaceControl.equals(newRootViewSurfaceControl)
        && !mStaleRootSurfaces.contains(oldRootSurfaceControl)) {
      mStaleRootSurfaces.add(oldRootSurfaceControl);
    }
    // The cache is switched before the loop, so the new mirrors and the stored session fields
    // refer to the new control.
    mRootSurfaceControl = newRootViewSurfaceControl;
    mAttachedRootView = newRootView;
    mRootSurfaceGeneration = mRootGeneration;
    boolean success = true;
    boolean partialAllocationLeakFixEnabled =
        DekuFeatureFlags.isFeatureEnabled("enableScreenCapturePartialAllocationLeakFix", false);
    for (CaptureSession session : mSessions.values()) {
      // A session already mirrored from this control at this generation is skipped, so a repeated
      // update does not rebuild it.
      if (highlightsGameCrashFixesEnabled
          && newRootViewSurfaceControl.equals(session.rootSurfaceControl)
          && session.rootGeneration == mRootGeneration) {
        continue;
      }
      SurfaceControl mirrorSurfaceControl =
          NativeBridge.getMirrorSurfaceControl(newRootViewSurfaceControl);
      if (mirrorSurfaceControl == null
          || (highlightsGameCrashFixesEnabled && !mirrorSurfaceControl.isValid())) {
        Log.w(TAG, "Failed to get valid mirror SurfaceControl for session update.");
        if (mirrorSurfaceControl != null) {
          try {
            mirrorSurfaceControl.release();
          } catch (RuntimeException e) {
            Log.w(TAG, "Failed to release invalid mirror surface control", e);
          }
          // If the root itself went invalid, bumping the generation keeps the reuse check above
          // from picking it on the next retry.
          if (!newRootViewSurfaceControl.isValid()) {
            mRootGeneration++;
          }
        }
        success = false;
        continue;
      }

      CapturePresentation oldPresentation, newPresentation;
      SurfaceControl oldSurfaceControl;
      try {
        int width = session.size.width;
        int parentWidth = newRootView.getWidth();
        int height = session.size.height;
        int parentHeight = newRootView.getHeight();
        ScaleFactor scaleFactor =
            new ScaleFactor(computeScaleFactor(width, parentWidth), computeScaleFactor(height, parentHeight));
        DeferredOutputDisplay deferredDisplay = session.deferredDisplay;
        Surface oldSurface = session.surface;
        // While the output is still detached, the attach timeout is restarted for the new
        // presentation, and a DeferredOutputAction carrying the same surface is passed with last
        // argument 1 instead of 0.
        if (deferredDisplay != null && !deferredDisplay.isOutputAttached()) {
          long sessionId = session.sessionId;
          cancelOutputAttachTimeout(session);
          scheduleOutputAttachTimeout(session);
          newPresentation =
              mVirtualDisplayFactory.showPresentation(
                  session.virtualDisplay,
                  mirrorSurfaceControl,
                  scaleFactor,
                  new DeferredOutputAction(this, sessionId, deferredDisplay, oldSurface, 1));
        } else {
          newPresentation =
              mVirtualDisplayFactory.showPresentation(
                  session.virtualDisplay, mirrorSurfaceControl, scaleFactor, null);
        }

        // The new presentation is installed in the session before the old one is dismissed and the
        // old mirror released; failures during that teardown are only logged.
        oldSurfaceControl = session.surfaceControl;
        oldPresentation = session.presentation;
        session.surfaceControl = mirrorSurfaceControl;
        session.presentation = newPresentation;
        session.rootSurfaceControl = newRootViewSurfaceControl;
        session.rootGeneration = mRootGeneration;
        if (oldPresentation != null) {
          try {
            oldPresentation.dismiss();
          } catch (RuntimeException e) {
            Log.w(TAG, "Failed to dismiss old presentation", e);
          }
        }
        if (oldSurfaceControl != null) {
          try {
            oldSurfaceControl.release();
          } catch (RuntimeException e) {
            Log.w(TAG, "Failed to release old mirror SurfaceControl", e);
          }
        }
      } catch (RuntimeException e) {
        // If showing the new presentation fails, the session keeps its old mirror and
        // presentation, and only the new mirror is released. Without the partial-allocation flag
        // the loop stops by throwing, leaving later sessions unchanged.
        try {
          mirrorSurfaceControl.release();
        } catch (RuntimeException e2) {
          Log.w(TAG, "Failed to release new mirror SurfaceControl", e2);
        }
        if (partialAllocationLeakFixEnabled) {
          Log.w(
              TAG,
              "Failed to create/show SurfaceControlPresentation; continuing with remaining"
                  + " sessions",
              e);
          success = false;
          continue;
        }
        throw new IllegalStateException("Failed to create/show SurfaceControlPresentation", e);
      }
    }
    // Under the highlights flag, full success resets the retry budget and cancels any pending
    // update. Stale root controls are then freed with the partial-allocation flag or simply
    // forgotten without it, and any failure schedules another attempt.
    if (highlightsGameCrashFixesEnabled) {
      if (success) {
        mRootViewRetriesLeft = MAX_ROOT_VIEW_RETRIES;
        cancelPendingRootUpdate();
        if (partialAllocationLeakFixEnabled) {
          releaseStaleRootSurfaces(newRootViewSurfaceControl);
        } else {
          mStaleRootSurfaces.clear();
        }
      } else {
        retryRootViewUpdate(newRootView);
      }
      return;
    }
    // On the other path the old root control is freed only with the partial-allocation flag and
    // only after every session moved; the identity check avoids freeing the control just
    // installed.
    if (!partialAllocationLeakFixEnabled || !success) {
      return;
    }
    if (oldRootSurfaceControl == null || oldRootSurfaceControl == newRootViewSurfaceControl) {
      return;
    }
    try {
      NativeBridge.releaseSurfaceControl(oldRootSurfaceControl);
    } catch (RuntimeException e) {
      Log.w(TAG, "Failed to release old root view SurfaceControl", e);
    }
  }

  /**
   * The budget of MAX_ROOT_VIEW_RETRIES attempts is shared across updates until reset. Example
   * with the highlights flag: 3 left gives index 0 and 50 ms, then index 1 and 150 ms, then index
   * 2 and 400 ms; at 0 the budget resets and the update is dropped.
   */
  private void retryRootViewUpdate(View newRootView) {
    if (mRootViewRetriesLeft <= 0) {
      Log.w(TAG, "newRootView never became ready to mirror, skipping update");
      mRootViewRetriesLeft = MAX_ROOT_VIEW_RETRIES; // Reset for next attempt
      if (hasCrashFixesEnabled()) {
        cancelPendingRootUpdate();
      }
      return;
    }
    if (isHighlightsGameCrashFixesEnabled()) {
      // Use exponential backoff delays, reusing sessions' retry schedule.
      int retryIndex = MAX_ROOT_VIEW_RETRIES - mRootViewRetriesLeft;
      mRootViewRetriesLeft--;
      long delayMs = RETRY_DELAYS_MS[retryIndex];
      cancelPendingRootUpdate();
      mPendingRootUpdate = new ViewAttachRunnable(this, newRootView, 1, null);
      mHandler.postDelayed(mPendingRootUpdate, delayMs);
    } else {
      mRootViewRetriesLeft--;
      // Without the highlights flag the retry is posted to the view's UI-thread queue with no
      // delay and is not kept in mPendingRootUpdate, so cancelPendingRootUpdate cannot remove it.
      newRootView.post(new ViewAttachRunnable(this, newRootView, 0));
    }
  }

  private void cancelPendingRootUpdate() {
    if (mPendingRootUpdate != null) {
      mHandler.removeCallbacks(mPendingRootUpdate);
      mPendingRootUpdate = null;
    }
  }

  static boolean hasCrashFixesEnabled() {
    return isHighlightsGameCrashFixesEnabled();
  }

  /**
   * Passing null releases every queued stale control, and passing the current root skips it so the
   * live control is not freed. The list is cleared either way, even if a release throws.
   */
  private void releaseStaleRootSurfaces(SurfaceControl currentRootSurfaceControl) {
    for (SurfaceControl staleSurfaceControl : mStaleRootSurfaces) {
      if (staleSurfaceControl != null && !staleSurfaceControl.equals(currentRootSurfaceControl)) {
        try {
          NativeBridge.releaseSurfaceControl(staleSurfaceControl);
        } catch (RuntimeException e) {
          Log.w(TAG, "Failed to release old root view SurfaceControl", e);
        }
      }
    }
    mStaleRootSurfaces.clear();
  }

  /**
   * Ratio of capture size to root size on one axis, never above 1.0. Example: 720 over 1080 gives
   * about 0.667, while 1200 over 1080 logs and returns 1.0.
   */
  private static float computeScaleFactor(int width, int parentWidth) {
    if (parentWidth <= 0) {
      Log.w(TAG, "Cannot calculate scale factor: parent root view dimension is zero or negative.");
      throw new IllegalArgumentException(
          "Cannot calculate scale factor: parent root view dimension is zero or negative.");
    }
    float result;
    if (width > parentWidth) {
      Log.w(TAG, "Upscaling is not supported. Setting scale factor to 1.0f.");
      result = 1.0f;
    } else {
      result = (float) width / (float) parentWidth;
    }
    return result;
  }

  /**
   * Reached through onOutputSurfaceAvailable and onOutputSurfaceAttached. It first checks that the
   * session still exists and still owns this display, so a late callback for a released or
   * reconfigured session does nothing.
   */
  private void attachOutputSurface(
      long sessionId, DeferredOutputDisplay display, Surface surface) {
    RuntimeException error = null;
    synchronized (mLock) {
      CaptureSession session = mSessions.get(sessionId);
      if (session == null || session.deferredDisplay != display) {
        // Session already released or owned by another display.
        return;
      }
      if (!surface.isValid()) {
        // Consumer surface was released before it could be attached.
        cancelOutputAttachTimeout(session);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "Consumer surface released before attach for session: " + sessionId);
        }
        return;
      }
      boolean attached = false;
      try {
        // A false result without an exception leaves the timeout running, so it may still report
        // later.
        attached = display.attachOutputSurface(surface);
      } catch (RuntimeException e) {
        error = e;
        Log.e(TAG, "Failed to attach output surface for session: " + sessionId, e);
      }
      if (attached) {
        cancelOutputAttachTimeout(session);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(
              TAG,
              "Output surface attached for session: "
                  + sessionId
                  + " (content committed) after "
                  + (SystemClock.uptimeMillis() - session.startUptime)
                  + "ms");
        }
      }
    }
    // Reported after mLock is released, so listener code never runs while the lock is held.
    if (error != null) {
      reportAnomaly(new ScreenCaptureManager$OutputAttachFailedException(error));
    }
  }

  /**
   * Does nothing for sessions without a deferred display. When the task fires it rechecks
   * ownership and attach state under mLock, and returns without reporting if either check fails.
   */
  private void scheduleOutputAttachTimeout(CaptureSession session) {
    final DeferredOutputDisplay display = session.deferredDisplay;
    if (display == null) {
      return;
    }
    final long targetSessionId = session.sessionId;
    Runnable pendingRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                CaptureSession currentSession = mSessions.get(targetSessionId);
                if (currentSession == null || currentSession.deferredDisplay != display) {
                    return;
                }
                if (display.isOutputAttached()) {
                    return;
                }
                // Clearing the handle makes a later cancelOutputAttachTimeout a no-op; the warning
                // and report happen outside the lock.
                currentSession.pendingRunnable = null;
            }
            Log.w(TAG, "Content not committed within " + OUTPUT_ATTACH_TIMEOUT_MS
                    + "ms for session: " + targetSessionId
                    + "; output stays detached until content lands");
            reportAnomaly(new ScreenCaptureManager$OutputAttachTimeoutException(
                    "Content not committed within " + OUTPUT_ATTACH_TIMEOUT_MS + "ms"));
        }
    };
    // Overwrites any earlier handle. updateRootView cancels before rescheduling, so only one
    // timeout is tracked per session.
    session.pendingRunnable = pendingRunnable;
    mHandler.postDelayed(pendingRunnable, OUTPUT_ATTACH_TIMEOUT_MS);
  }

  private void cancelOutputAttachTimeout(CaptureSession session) {
    Runnable pending = session.pendingRunnable;
    if (pending != null) {
      mHandler.removeCallbacks(pending);
      session.pendingRunnable = null;
    }
  }

  /**
   * Removes the task from the map as well as from the handler; clearing the retry count is left to
   * callers.
   */
  private void cancelConfigureRetry(long sessionId) {
    Runnable pendingConfigureRetry = mPendingConfigureRunnables.remove(sessionId);
    if (pendingConfigureRetry != null) {
      mHandler.removeCallbacks(pendingConfigureRetry);
    }
  }

  /**
   * Runs configure under mLock, then reports any returned failure once the lock is released.
   */
  public final void onConfigureCapture(Bundle captureData) {
    Throwable failure;
    synchronized (mLock) {
      failure = configureCapture(captureData);
    }
    if (failure != null) {
      // Reported outside mLock.
      reportAnomaly(failure);
    }
  }

  public final void onReleaseCapture(Bundle captureData) {
    long sessionId = captureData.getLong("deku_capture_session_id");
    synchronized (mLock) {
      // Cancelling first means a queued configure retry can no longer recreate the session after
      // release. Each teardown step below is guarded on its own, so one failing release does not
      // stop the rest.
      cancelConfigureRetry(sessionId);
      mConfigureRetryCounts.remove(sessionId);
      CaptureSession captureSession = mSessions.get(sessionId);
      if (captureSession != null) {
        cancelOutputAttachTimeout(captureSession);
        try {
          captureSession.surfaceControl.release();
        } catch (RuntimeException e) {
          Log.w(TAG, "Failed to release mirror surface control", e);
        }
        try {
          DeferredOutputDisplay display = captureSession.deferredDisplay;
          if (display != null) {
            // The deferred display is released instead of the virtual display, which was obtained
            // from it in configureCapture.
            display.release();
          } else {
            captureSession.virtualDisplay.release();
          }
        } catch (RuntimeException e) {
          Log.w(TAG, "Failed to release virtual display", e);
        }
        try {
          captureSession.presentation.dismiss();
        } catch (RuntimeException e) {
          Log.w(TAG, "Failed to dismiss presentation", e);
        }
        // Removed even if some releases failed, so the same id can be configured again.
        mSessions.remove(sessionId);
        Log.d(TAG, "Capture resources removed for session: " + sessionId);
      }
      // Releasing the last session also frees the stale and current root controls, leaving nothing
      // cached for the next configure.
      if (mSessions.isEmpty()) {
        if (hasCrashFixesEnabled()) {
          cancelPendingRootUpdate();
          releaseStaleRootSurfaces(null);
        }
        // Release the rootViewSurfaceControl when there's no capture session
        if (mRootSurfaceControl != null) {
          try {
            NativeBridge.releaseSurfaceControl(mRootSurfaceControl);
            mRootSurfaceControl = null;
            mAttachedRootView = null;
            mRootSurfaceGeneration = -1L;
          } catch (RuntimeException e) {
            Log.w(TAG, "Failed to release rootView SurfaceControl", e);
          }
        }
      }
    }
  }

  public static void onOutputSurfaceAvailable(
      ScreenCaptureManager manager,
      long sessionId,
      DeferredOutputDisplay display,
      Surface surface) {
    manager.attachOutputSurface(sessionId, display, surface);
  }

  public static void onOutputSurfaceAttached(
      ScreenCaptureManager manager,
      long sessionId,
      DeferredOutputDisplay display,
      Surface surface) {
    manager.attachOutputSurface(sessionId, display, surface);
  }

  /**
   * Swaps the root view under mLock. It moves the attach listener, drops queued configure retries
   * and counts when the view changes, and bumps the generation so no cached control counts as
   * current. It then either frees the root control (null view, detached-view flag) or re-mirrors
   * sessions onto the new view.
   */
  public final void setRootView(View instance) {
    synchronized (mLock) {
      if (isDetachedViewFixEnabled()) {
        if (mAttachStateListener == null) {
          mAttachStateListener = new ManagerAttachListener(ScreenCaptureManager.this);
        }
        View.OnAttachStateChangeListener listener = mAttachStateListener;
        if (mRootView != null && listener != null) {
          mRootView.removeOnAttachStateChangeListener(listener);
        }
      }
      if (!Objects.equals(mRootView, instance)) {
        // Pending retries were created with the old view, so they are cancelled instead of being
        // allowed to mirror it.
        for (Runnable pendingConfigureRetry : mPendingConfigureRunnables.values()) {
          mHandler.removeCallbacks(pendingConfigureRetry);
        }
        mPendingConfigureRunnables.clear();
        mConfigureRetryCounts.clear();
        if (hasCrashFixesEnabled()) {
          cancelPendingRootUpdate();
        }
      }
      if (hasCrashFixesEnabled()) {
        mRootViewRetriesLeft = MAX_ROOT_VIEW_RETRIES;
        cancelPendingRootUpdate();
      }
      mRootView = instance;
      // Incremented even when the same view is set again, which makes updateRootView fetch a fresh
      // control instead of reusing the cache.
      mRootGeneration++;
      if (instance == null) {
        if (hasCrashFixesEnabled()) {
          cancelPendingRootUpdate();
        }
        if (isDetachedViewFixEnabled() && mRootSurfaceControl != null) {
          NativeBridge.releaseSurfaceControl(mRootSurfaceControl);
          mRootSurfaceControl = null;
          mAttachedRootView = null;
          mRootSurfaceGeneration = -1L;
        }
      } else {
        if (isDetachedViewFixEnabled()) {
          View.OnAttachStateChangeListener listener = mAttachStateListener;
          if (listener != null) {
            instance.addOnAttachStateChangeListener(listener);
          }
        }
        updateRootView(instance);
      }
    }
  }

  // Package-level access to internal state.
  static long getRootGeneration(ScreenCaptureManager manager) {
    return manager.mRootGeneration;
  }

  static SurfaceControl getRootSurfaceControl(ScreenCaptureManager manager) {
    return manager.mRootSurfaceControl;
  }

  static View getRootView(ScreenCaptureManager manager) {
    return manager.mRootView;
  }

  /**
   * Exposes mLock, so package code can synchronize on the same lock as this class.
   */
  static Object getLock(ScreenCaptureManager manager) {
    return manager.mLock;
  }

  static Runnable getPendingRootUpdate(ScreenCaptureManager manager) {
    return manager.mPendingRootUpdate;
  }

  static Throwable configureCaptureFor(ScreenCaptureManager manager, Bundle captureData) {
    return manager.configureCapture(captureData);
  }

  static Map<Long, CaptureSession> getSessions(ScreenCaptureManager manager) {
    return manager.mSessions;
  }

  static Map<Long, Integer> getConfigureRetryCounts(ScreenCaptureManager manager) {
    return manager.mConfigureRetryCounts;
  }

  static Map<Long, Runnable> getPendingConfigureRunnables(ScreenCaptureManager manager) {
    return manager.mPendingConfigureRunnables;
  }

  /**
   * Overwrites the counter directly; the cache counts as current only while mRootSurfaceGeneration
   * equals it.
   */
  static void setRootGeneration(ScreenCaptureManager manager, long rootGeneration) {
    manager.mRootGeneration = rootGeneration;
  }

  static void cancelRootUpdateTask(ScreenCaptureManager manager) {
    manager.cancelPendingRootUpdate();
  }

  static void forwardAnomaly(ScreenCaptureManager manager, Throwable anomaly) {
    manager.reportAnomaly(anomaly);
  }

  static void forwardRootUpdate(ScreenCaptureManager manager, View newRootView) {
    manager.updateRootView(newRootView);
  }

  static void clearPendingRootUpdateRef(ScreenCaptureManager manager) {
    manager.mPendingRootUpdate = null;
  }

  static void resetRootViewRetries(ScreenCaptureManager manager) {
    manager.mRootViewRetriesLeft = MAX_ROOT_VIEW_RETRIES;
  }

  /**
   * Clears only this field. Everywhere else in this class it is cleared together with
   * mAttachedRootView and mRootSurfaceGeneration, which have their own setters.
   */
  static void clearRootSurfaceControl(ScreenCaptureManager manager) {
    manager.mRootSurfaceControl = null;
  }

  static void resetRootSurfaceGeneration(ScreenCaptureManager manager) {
    manager.mRootSurfaceGeneration = -1L;
  }

  static void clearAttachedRootView(ScreenCaptureManager manager) {
    manager.mAttachedRootView = null;
  }

  /**
   * Flags are read on every call and default to off.
   */
  private static final boolean isDeferredOutputAttachEnabled() {
    return DekuFeatureFlags.isFeatureEnabled("enableScreenCaptureDeferredOutputAttach", false);
  }

  private static final boolean isHighlightsGameCrashFixesEnabled() {
    return DekuFeatureFlags.isFeatureEnabled("enableHighlightsGameCrashFixes", false);
  }

  private static final boolean isDetachedViewFixEnabled() {
    return DekuFeatureFlags.isFeatureEnabled("enableScreenCaptureDetachedViewFix", false);
  }
}
