/*
 * Unchecked exception with a caller-supplied message, used when attaching the capture output
 * surface times out.
 */
package com.google.android.play.deku.screencapture;

/**
 * Thrown when attaching the capture output surface timed out.
 */
final class ScreenCaptureManager$OutputAttachTimeoutException extends RuntimeException {

  ScreenCaptureManager$OutputAttachTimeoutException(String message) {
    super(message);
  }
}
