/*
 * Single-method callback, run by CapturePresentation after its reparent transaction commits.
 */
package com.google.android.play.deku.screencapture;

/** An action that is run later. */
public interface DeferredAction {
  void execute();
}
