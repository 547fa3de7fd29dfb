/*
 * Unchecked exception carrying only a message, signalling that a pending configure-capture request
 * ran out of retries.
 */
package com.google.android.play.deku.screencapture;

/**
 * Thrown when the retries for a pending configure-capture request are exhausted.
 */
final class ScreenCaptureManager$ConfigureCaptureRetriesExhaustedException extends RuntimeException {

  ScreenCaptureManager$ConfigureCaptureRetriesExhaustedException(String message) {
    super(message);
  }
}
