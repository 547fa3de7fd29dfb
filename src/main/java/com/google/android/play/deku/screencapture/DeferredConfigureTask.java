/*
 * Deferred run of the configure-capture step for one session, gated by the manager's
 * pending-configure map and by the root view captured at construction. Any error, whether returned
 * by configureCaptureFor or thrown during the run, goes to forwardAnomaly outside the lock.
 */
package com.google.android.play.deku.screencapture;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Objects;

/**
 * Deferred configure-capture request for a session, run only while it is still pending and the
 * root view is unchanged.
 */
final class DeferredConfigureTask implements Runnable {

  final ScreenCaptureManager manager;
  final long sessionId;
  final View view;
  final Bundle extras;

  @Override
  public final void run() {
    Throwable error;
    try {
      synchronized (ScreenCaptureManager.getLock(this.manager)) {
        // Skip, and drop the retry count, if this task is no longer the pending one for the
        // session or the root view has changed.
        if (!ScreenCaptureManager.getPendingConfigureRunnables(this.manager).remove(this.sessionId, this)
            || !this.view.equals(ScreenCaptureManager.getRootView(this.manager))) {
          // remove(sessionId, this) succeeds only while this exact task is mapped, and it consumes
          // the entry. On either skip, the session's retry count is dropped as well.
          ScreenCaptureManager.getConfigureRetryCounts(this.manager).remove(this.sessionId);
          return;
        }
        // Runs under the lock; a non-null return counts as an error and is forwarded after the
        // lock is released.
        error = ScreenCaptureManager.configureCaptureFor(this.manager, this.extras);
      }
    } catch (Throwable t) {
      error = t;
      // A throw, including one from configureCaptureFor, also drops the retry count, then is
      // logged and forwarded.
      synchronized (ScreenCaptureManager.getLock(this.manager)) {
        ScreenCaptureManager.getConfigureRetryCounts(this.manager).remove(this.sessionId);
      }
      Log.w("ScreenCaptureManager", "Deferred onConfigureCapture failed for session: " + this.sessionId, error);
      ScreenCaptureManager.forwardAnomaly(this.manager, error);
      return;
    }
    if (error != null) {
      ScreenCaptureManager.forwardAnomaly(this.manager, error);
    }
  }

  DeferredConfigureTask(ScreenCaptureManager manager, long sessionId, View view, Bundle extras) {
    this.sessionId = sessionId;
    this.view = view;
    this.extras = extras;
    Objects.requireNonNull(manager);
    this.manager = manager;
  }
}
