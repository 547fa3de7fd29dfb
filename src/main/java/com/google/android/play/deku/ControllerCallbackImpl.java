/*
 * Receives the controller's callbacks and applies each one to the shared DekuLifecycleManager.
 * Almost every callback locks that manager, so callbacks arriving on different threads do not
 * interleave with each other or with other code that locks it. Connection setup, capture stop,
 * experiment info and game-state registration are forwarded to the manager's collaborators. Work
 * that must run on the main thread is posted to its mainThreadHandler. Failures are caught per
 * callback and logged, some also through logToServer, so a failing callback does not throw back to
 * its caller.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.util.Log;

import com.google.android.play.deku.config.DekuFeatureFlags;
import java.util.Objects;

final class ControllerCallbackImpl extends ControllerCallbackStub {
    /**
     * Serves both as the lock for every callback below and as the holder of all the state they
     * change.
     */
    final DekuLifecycleManager manager;

    ControllerCallbackImpl(DekuLifecycleManager manager) {
        Objects.requireNonNull(manager);
        this.manager = manager;
    }

    @Override
    public final void onSessionStateChanged(Bundle bundle) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            // The lock covers only the posting; ConfigureCaptureTask runs later on the main
            // thread, outside this synchronized block.
            dekuLifecycleManager.mainThreadHandler.post(new ConfigureCaptureTask(this, bundle));
        }
    }

    @Override
    public final void onConnected(DekuServiceController controller, Bundle bundle) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            try {
                dekuLifecycleManager.controller = controller;
                dekuLifecycleManager.connected = true;
                // A missing or empty bundle means no version and no flags: the version falls back
                // to -1 and null is passed as the flags bundle, which also happens when
                // "dekuClientFeatureFlags" is absent from a non-empty bundle.
                if (bundle == null || bundle.isEmpty()) {
                    dekuLifecycleManager.dekuPlayVersion = -1;
                    DekuFeatureFlags.setFeatureFlagsBundle(null);
                } else {
                    // Example: a bundle holding dekuPlayVersion 30 stores 30, and a non-empty
                    // bundle without that key stores -1.
                    dekuLifecycleManager.dekuPlayVersion = bundle.getInt("dekuPlayVersion", -1);
                    DekuFeatureFlags.setFeatureFlagsBundle(bundle.getBundle("dekuClientFeatureFlags"));
                }
                // These run only after the controller, version and flags are stored, so anything
                // they read from the manager or DekuFeatureFlags already reflects this connection.
                dekuLifecycleManager.sendActivityResumed();
                dekuLifecycleManager.tryRegisterEnhancedLayoutChangeListener();
                // The client version logged is the constant 21, the same value
                // BrokerServiceProxy.connect writes into its transaction.
                Log.i("DekuLifecycleManager", String.format("Controller connected (Client version: %d; Play version: %d)", 21, dekuLifecycleManager.dekuPlayVersion));
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "onConnected failed.", e);
            }
        }
    }

    @Override
    public final void onStopCapture(Bundle bundle) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            // With the flag on (it defaults to off), the stop is posted to the main thread and
            // runs after this lock is released. With it off, the stop runs inline on the calling
            // thread while still holding the lock.
            if (DekuFeatureFlags.isFeatureEnabled("enableScreenCaptureDeferredOutputAttach", false)) {
                dekuLifecycleManager.mainThreadHandler.post(() -> this.stopCapture(bundle));
            } else {
                this.stopCapture(bundle);
            }
        }
    }

    private final void stopCapture(Bundle bundle) {
        try {
            DekuLifecycleManager dekuLifecycleManager = this.manager;
            // Does nothing when there is no screen capture manager or when screen capture is
            // unsupported.
            if (dekuLifecycleManager.screenCaptureManager == null || !DekuLifecycleManager.isScreenCaptureSupported()) {
                return;
            }
            dekuLifecycleManager.screenCaptureManager.onReleaseCapture(bundle);
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "onStopCapture failed.", e);
            this.manager.logToServer(10, e);
        }
    }

    /**
     * Unlike the other callbacks, this takes no lock before unbinding, and the error code is only
     * logged.
     */
    @Override
    public final void onControllerError(int errorCode) {
        Log.w("DekuLifecycleManager", "Controller returned error " + errorCode);
        this.manager.unbind();
    }

    @Override
    public final void onPlayTreatmentInfo(int treatmentInfo) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            Log.i("DekuLifecycleManager", "sendPlayTreatmentInfo() received");
            // Failures here are only logged; unlike the game-state callbacks, they are not passed
            // to logToServer.
            try {
                dekuLifecycleManager.sidekickExperimentInfoManager.setTreatmentInfo(treatmentInfo);
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "sendPlayTreatmentInfo failed.", e);
            }
        }
    }

    @Override
    public final void onSidekickRenderedInfo(boolean sidekickRendered) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            Log.i("DekuLifecycleManager", "sendSidekickRenderedInfo() received");
            try {
                dekuLifecycleManager.sidekickExperimentInfoManager.setSidekickRendered(sidekickRendered);
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "sendSidekickRenderedInfo failed.", e);
            }
        }
    }

    @Override
    public final void registerGameStateListener(GameStateListenerProxy gameStateListener, String sessionId, Bundle bundle) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            try {
                // The request is dropped silently when there is no game state manager or the
                // activity is not in the foreground. A null bundle makes startPolling throw, and
                // that lands in the catch below.
                if (dekuLifecycleManager.gameStateManager != null && dekuLifecycleManager.activityInForeground) {
                    dekuLifecycleManager.gameStateManager.startPolling(gameStateListener, sessionId, bundle);
                }
            } catch (Throwable e) {
                dekuLifecycleManager.logToServer(13, e);
            }
        }
    }

    @Override
    public final void unregisterGameStateListener(GameStateListenerProxy gameStateListener, String sessionId) {
        DekuLifecycleManager dekuLifecycleManager = this.manager;
        synchronized (dekuLifecycleManager) {
            try {
                // There is no foreground check here, so polling can be stopped while the activity
                // is in the background.
                if (dekuLifecycleManager.gameStateManager != null) {
                    dekuLifecycleManager.gameStateManager.unregisterListener(gameStateListener, sessionId);
                }
            } catch (Throwable th) {
                dekuLifecycleManager.logToServer(14, th);
            }
        }
    }
}
