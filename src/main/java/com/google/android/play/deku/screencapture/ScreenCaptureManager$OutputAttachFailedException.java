/*
 * Unchecked exception with a fixed message that keeps the attach failure as its cause, available
 * through getCause().
 */
package com.google.android.play.deku.screencapture;

/**
 * Thrown when the capture output surface could not be attached, wrapping the underlying cause.
 */
final class ScreenCaptureManager$OutputAttachFailedException extends RuntimeException {

  ScreenCaptureManager$OutputAttachFailedException(Throwable cause) {
    super("Failed to attach output surface", cause);
  }
}
