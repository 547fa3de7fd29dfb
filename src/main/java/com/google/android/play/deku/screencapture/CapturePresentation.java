/*
 * Presentation that shows a SurfaceControl on its own display by reparenting it under the window's
 * root surface with a scale applied. onCreate builds a full-size placeholder layout. onStart
 * installs a draw listener that tries the reparent on each frame, and onStop drops the callback
 * and removes the listener. Without a content callback, every qualifying frame rebuilds and
 * applies the reparent; with one, the first handed-off reparent sets reparented and later frames
 * return early. The callback runs on the main executor after the transaction commits, and a
 * successful registration never resets reparentInFlight.
 */
package com.google.android.play.deku.screencapture;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.AttachedSurfaceControl;
import android.view.Display;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.play.deku.config.DekuFeatureFlags;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Presentation that reparents a SurfaceControl into its own window, apply a scale factor and
 * optionally runs a callback after the reparent transaction is committed.
 */
public final class CapturePresentation extends Presentation {
  private final SurfaceControl surfaceControl;
  private final ScaleFactor scaleFactor;
  /**
   * Written by setContentCallback and onStop, and read from both the draw listener and the commit
   * listener.
   */
  private volatile DeferredAction contentCallback;
  /**
   * Set by compareAndSet so that a commit listener is registered once; cleared only when the
   * attempt that set it throws before its transaction is handed off.
   */
  private final AtomicBoolean reparentInFlight = new AtomicBoolean(false);
  private View contentView;
  private ViewTreeObserver.OnDrawListener drawListener;
  /**
   * Set once a reparent transaction is handed off; read only on the callback path.
   */
  private boolean reparented = false;

  /**
   * Asks the window's AttachedSurfaceControl for a reparent transaction and adds setScale for the
   * captured surface. Returns null when buildReparentTransaction does. If setScale throws, the
   * transaction is closed here and the exception rethrown, so the caller owns only a non-null
   * returned transaction.
   */
  private SurfaceControl.Transaction createReparentTransaction(AttachedSurfaceControl rootControl) {
    var txn = rootControl.buildReparentTransaction(surfaceControl);
    if (txn != null) {
      try {
        txn.setScale(surfaceControl, scaleFactor.scaleX, scaleFactor.scaleY);
      } catch (RuntimeException t) {
        // Close the transaction here, since the caller never receives it.
        txn.close();
        throw t;
      }
    } else {
      Log.e("SurfaceControlPreso", "Failed to build reparent transaction");
    }
    return txn;
  }

  public CapturePresentation(
      Context context, Display display, SurfaceControl surfaceControl, ScaleFactor scaleFactor) {
    super(context, display);
    this.surfaceControl = surfaceControl;
    this.scaleFactor = scaleFactor;
  }

  /**
   * Sets a callback to be executed after the SurfaceControl is reparented and committed.
   *
   * @param contentCallback The callback to execute.
   */
  public void setContentCallback(DeferredAction contentCallback) {
    this.contentCallback = contentCallback;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Make the window neither focusable nor touchable.
    if (DekuFeatureFlags.isFeatureEnabled(
        "enableHighlightsGameCrashFixes", false)) {
      Window window = getWindow();
      if (window != null) {
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      }
    }

    // The same params object is shared by the layout and its child view.
    var layoutParams =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    var layout = new RelativeLayout(getContext());
    layout.setLayoutParams(layoutParams);
    var view = new View(getContext());
    view.setId(View.generateViewId());
    view.setLayoutParams(layoutParams);
    layout.addView(view);
    // Kept so onStart and onStop can reach the view tree observer and the root surface.
    contentView = layout;
    setContentView(layout);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (contentView != null) {
      // Reparent from a draw listener so that a failed attempt is retried on the next frame.
      drawListener =
          () -> {
            final SurfaceControl sc = surfaceControl;
            var viewToReparent = contentView;
            // Skips the frame while the SurfaceControl is null or released or the view has no
            // window; the listener stays installed, so a later frame retries.
            if (sc != null && sc.isValid() && viewToReparent.isAttachedToWindow()) {
              // check if content callback is set, else we just reparent SurfaceControl instead.
              boolean hasContentCallback = contentCallback != null;
              // After a reparent with a callback set, later frames do nothing, so the callback
              // path reparents at most once.
              if (hasContentCallback && reparented) {
                return;
              }

              var source = viewToReparent.getRootSurfaceControl();
              if (source == null) {
                Log.e(
                    "SurfaceControlPreso",
                    "AttachedSurfaceControl is null because the view is not attached to a window.");
                return;
              }

              // This path never checks reparented, so every qualifying frame reparents and
              // rescales again.
              if (!hasContentCallback) {
                // no content callback set, just reparent SurfaceControl instead.
                // try-with-resources closes the transaction after apply or on failure.
                try (var txn = createReparentTransaction(source)) {
                  if (txn != null) {
                    txn.apply();
                  }
                } catch (RuntimeException e) {
                  Log.e("SurfaceControlPreso", "Failed to reparent surface control", e);
                }
                return;
              }

              // applied tells the finally block whether the transaction was handed off;
              // inFlightArmed records whether this attempt set the latch.
              SurfaceControl.Transaction txn = null;
              boolean applied = false;
              boolean inFlightArmed = false;
              try {
                txn = createReparentTransaction(source);
                if (txn == null) {
                  // No transaction to commit; leave the draw listener attached to retry next frame.
                  return;
                }
                // Registers the commit listener only if no earlier attempt already holds the
                // latch; a later attempt that finds it set still reparents but adds no listener.
                if (contentCallback != null && reparentInFlight.compareAndSet(false, true)) {
                  var executor = getContext().getMainExecutor();
                  txn.addTransactionCommittedListener(
                      executor,
                      () -> {
                        // Re-read the callback, since onStop may have cleared it.
                        DeferredAction currentCb = contentCallback;
                        if (currentCb != null) {
                          try {
                            currentCb.execute();
                          } catch (RuntimeException e) {
                            Log.e(
                                "SurfaceControlPreso",
                                "Content attached listener failed", e);
                          }
                        }
                      });
                  inFlightArmed = true;
                }
                // applyTransactionOnDraw queues the transaction with the window's next frame and
                // returns false when it cannot; the fallback applies it at once.
                if (!source.applyTransactionOnDraw(txn)) {
                  txn.apply();
                }
                reparented = true;
                applied = true;
              } catch (RuntimeException e) {
                // Reset the in-flight latch so the next frame can retry.
                Log.e("SurfaceControlPreso", "Failed to reparent surface control", e);
                // Only the attempt that set the latch clears it, and only if its transaction was
                // never handed off.
                if (inFlightArmed && !applied) {
                  reparentInFlight.set(false);
                }
              } finally {
                // Close the transaction only if it was not applied.
                if (txn != null && !applied) {
                  txn.close();
                }
              }
            }
          };

      // The listener runs on every draw of this view tree until onStop removes it.
      var viewTreeObserver = contentView.getViewTreeObserver();
      viewTreeObserver.addOnDrawListener(drawListener);
    }
  }

  @Override
  protected void onStop() {
    // Drop the callback before stopping so it is not run for a stopped presentation.
    contentCallback = null;
    super.onStop();
    if (contentView != null && drawListener != null) {
      // A ViewTreeObserver that is no longer alive throws IllegalStateException on removal, so
      // here the reference is only dropped.
      if (!contentView.getViewTreeObserver().isAlive()) {
        drawListener = null;
        return;
      }
      contentView.getViewTreeObserver().removeOnDrawListener(drawListener);
      drawListener = null;
    }
  }
}
