/*
 * Tracks the app's activities through Application lifecycle callbacks and display events, and
 * reports them to a broker service bound in the com.android.vending package. onActivityResumed
 * records the resumed activity and binds on the first resume. It then posts work to the decor view
 * that captures the window token, sends bounds and density, and attaches a layout listener; pause,
 * stop and destroy undo that state. Bounds and density changes reach the controller through
 * onDisplayChanged or the debounced DisplayChangeTask, both comparing against currentWindowBounds
 * and currentDensityDpi. Most methods synchronize on the instance, and every callback catches its
 * exceptions and forwards them with an error code through logToServer.
 */
package com.google.android.play.deku;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.google.android.play.deku.config.DekuFeatureFlags;
import java.util.Objects;
import com.google.android.play.deku.screencapture.ScreenCaptureManager;

public class DekuLifecycleManager implements Application.ActivityLifecycleCallbacks, DisplayManager.DisplayListener {

    /**
     * Appended to the package name in initialize to form the content provider authority that
     * URI_MATCHER accepts.
     */
    public static final String AUTHORITY_SUFFIX = ".gpdeku.contentprovider0";

    /**
     * The only match code getExperimentDataCursor accepts; any other URI yields null.
     */
    private static final int EXPERIMENT_INFO_URI = 1;

    public static final String PATH_EXPERIMENT_DATA = "sidekickexperimentdata";
    static final long WINDOW_SIZE_CHANGE_DEBOUNCE_MS = 200;
    /**
     * Static and shared by all instances; it matches nothing until initialize registers the
     * experiment data path.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    ScreenCaptureManager screenCaptureManager;

    private final View.OnLayoutChangeListener layoutChangeListener;

    static boolean isDisplayChangeDedupEnabled() {
        return DekuFeatureFlags.isFeatureEnabled("enableDisplayChangeDedup", false);
    }

    static boolean isScreenCaptureSupported() {
        return Build.VERSION.SDK_INT >= 33;
    }

    private final ServiceConnection dekuConnection = new ServiceConnectionImpl(this);
    /**
     * Task 1 of DisplayChangeTask, kept as one instance so removeCallbacks can cancel a pending
     * run before it is posted again.
     */
    final Runnable windowBoundsChangedRunnable;
    Handler mainThreadHandler;
    private IBinder windowToken = null;
    private Activity activity = null;
    /**
     * Set at resume and cleared at pause, whereas activity is set only inside the posted resume
     * work and cleared at stop.
     */
    private Activity currentResumedActivity = null;
    private String lastResumedActivityName = null;
    /**
     * Cleared only when a pause, stop or destroy comes from the class named in
     * lastResumedActivityName.
     */
    boolean activityInForeground = false;
    DekuBrokerService iDekuBrokerService = null;
    /**
     * Volatile because logToServer reads it without taking the lock.
     */
    volatile DekuServiceController controller = null;
    final ControllerCallbackImpl dekuControllerCallback = new ControllerCallbackImpl(this);
    boolean isBound = false;
    boolean connected = false;
    /**
     * Counts calls to bind, including ones that throw; onActivityResumed binds only while it is
     * still zero.
     */
    int bindAttempts = 0;
    final Application application;
    private static final String TAG = "DekuLifecycleManager";
    static final int MAX_BIND_ATTEMPTS = 5;
    /**
     * A value above zero makes sendActivityResumed use registerListener instead of connect.
     */
    int dekuPlayVersion = -1;
    /**
     * Last bounds and density sent or snapshotted; the dedup in onDisplayChanged and
     * DisplayChangeTask compares new readings against them.
     */
    Rect currentWindowBounds = null;
    int currentDensityDpi = -1;
    private final DisplayManager displayManager;
    /**
     * Cache key for cachedDisplayContext in getDensityDpi: the context is reused only while
     * activity, display id and configuration density all match.
     */
    private Activity cachedDisplayContextActivity = null;
    private int cachedDisplayContextDisplayId = -1;
    private int cachedDisplayContextConfigDensityDpi = 0;
    private Context cachedDisplayContext = null;
    final ExperimentInfoDbHelper sidekickExperimentInfoManager;
    GameStateManager gameStateManager;

    private final ComponentCallbacks densityChangeCallbacks = new ConfigurationListener(this);

    DekuLifecycleManager(Application application) {
        this.application = application;
        mainThreadHandler = new Handler(Looper.getMainLooper());
        displayManager = (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
        sidekickExperimentInfoManager = new ExperimentInfoDbHelper(application);
        windowBoundsChangedRunnable = new DisplayChangeTask(this, 1, null);
        // Debounce window bounds updates while the layout keeps changing.
        layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a real change of bounds reschedules, and removing before posting means a burst
            // yields one run 200 ms after the last change, e.g. changes at 0, 50 and 120 ms fire
            // once at 320 ms.
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                mainThreadHandler.removeCallbacks(windowBoundsChangedRunnable);
                mainThreadHandler.postDelayed(windowBoundsChangedRunnable, WINDOW_SIZE_CHANGE_DEBOUNCE_MS);
            }
        };
    }

    /**
     * Uses the application context of any given context; the cast assumes that context is the
     * Application.
     */
    public DekuLifecycleManager(Context context) {
        this((Application) context.getApplicationContext());
    }

    private void attachLayoutChangeListenerIfNeeded(Window window) {
        // getCurrentWindowMetrics and Activity.getDisplay need API 30, so older devices get no
        // layout tracking here.
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        if (!DekuFeatureFlags.isFeatureEnabled("enableSdkEnhancedWindowBoundsTracking", false)) {
            return;
        }
        try {
            // Removing first keeps a single registration when the same window is attached again.
            window.getDecorView().removeOnLayoutChangeListener(layoutChangeListener);
            window.getDecorView().addOnLayoutChangeListener(layoutChangeListener);
            // These readings become the baseline the debounced task compares against, so an
            // unchanged layout sends nothing.
            currentWindowBounds = getWindowBounds();
            currentDensityDpi = getDensityDpi();
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "Failed to attach layout change listener.", e);
        }
    }

    final synchronized void bind() {
        try {
            // Incremented before binding, so a failed bind still counts and onActivityResumed will
            // not try again.
            bindAttempts++;
            Intent intent = new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE");
            intent.setPackage("com.android.vending");
            application.bindService(intent, dekuConnection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "bind failed.", e);
        }
    }

    final synchronized void clearCachedDisplayContext() {
        cachedDisplayContextActivity = null;
        cachedDisplayContextDisplayId = -1;
        cachedDisplayContextConfigDensityDpi = 0;
        cachedDisplayContext = null;
    }

    final int getDensityDpi() {
        synchronized (this) {
            try {
                // Returns -1 when no activity is tracked, the API is below 30, the display is null
                // or anything throws; callers treat -1 as unknown.
                if (activity != null && Build.VERSION.SDK_INT >= 30) {
                    Display display = activity.getDisplay();
                    if (display != null) {
                        // With dedup on, createDisplayContext runs only when the activity, display
                        // or configuration density differs from the cached key.
                        if (isDisplayChangeDedupEnabled()) {
                            int displayId = display.getDisplayId();
                            int configDensityDpi = activity.getResources().getConfiguration().densityDpi;
                            if (cachedDisplayContext != null
                                    && Objects.equals(cachedDisplayContextActivity, activity)
                                    && cachedDisplayContextDisplayId == displayId
                                    && cachedDisplayContextConfigDensityDpi == configDensityDpi) {
                                return cachedDisplayContext.getResources().getDisplayMetrics().densityDpi;
                            }
                            // Cache miss: the new context and its key replace the old entry.
                            Context context = activity.createDisplayContext(display);
                            cachedDisplayContext = context;
                            cachedDisplayContextActivity = activity;
                            cachedDisplayContextDisplayId = displayId;
                            cachedDisplayContextConfigDensityDpi = configDensityDpi;
                            return context.getResources().getDisplayMetrics().densityDpi;
                        }
                        Context context = activity.createDisplayContext(display);
                        return context.getResources().getDisplayMetrics().densityDpi;
                    }
                }
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "getDensityDpi failed.", e);
            }
            return -1;
        }
    }

    private int getDisplayId() {
        synchronized (this) {
            try {
                // Returns -1 without an activity or window, and also when the decor view has no
                // display and the call throws.
                if (activity == null || activity.getWindow() == null) {
                    return -1;
                } else {
                    return activity.getWindow().getDecorView().getDisplay().getDisplayId();
                }
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "getDisplayId failed.", e);
            }
            return -1;
        }
    }

    final Rect getWindowBounds() {
        synchronized (this) {
            try {
                // Null when no activity is tracked, below API 30, or on failure.
                if (activity != null && Build.VERSION.SDK_INT >= 30) {
                    return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
                }
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "getWindowBounds failed.", e);
            }
            return null;
        }
    }

    private void logInitializeError(Throwable e) {
        logToServer(9, e);
    }

    /**
     * Runs from DisplayChangeTask 0 on the main thread; state may have changed since it was
     * posted, so it proceeds only while the same activity is still resumed, in the foreground and
     * has a window.
     */
    void attachLayoutChangeListenerOnMainThread() {
        synchronized (this) {
            if (!activityInForeground) {
                return;
            }
            Activity current = activity;
            if (current == null) {
                return;
            }
            if (currentResumedActivity != current) {
                return;
            }
            Window window = current.getWindow();
            if (window == null) {
                return;
            }
            attachLayoutChangeListenerIfNeeded(window);
        }
    }

    /**
     * Connection fields and the feature flag bundle are cleared together; unbind calls this before
     * unbindService.
     */
    final synchronized void resetConnection() {
        try {
            isBound = false;
            connected = false;
            iDekuBrokerService = null;
            controller = null;
            DekuFeatureFlags.setFeatureFlagsBundle(null);
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "resetConnection failed.", e);
        }
    }

    final synchronized void sendActivityResumed() {
        // Starts empty so registerListener receives an empty name when no activity class has been
        // recorded.
        String activityName = "";
        try {
            // Needs a live controller, a window token from the posted resume work and a foreground
            // activity; otherwise nothing is sent.
            if (!connected || controller == null || windowToken == null || !activityInForeground) {
                return;
            }
            Rect windowBounds = getWindowBounds();
            int densityDpi = getDensityDpi();
            // A positive dekuPlayVersion selects registerListener, which takes the activity name
            // as an argument; otherwise connect carries the name inside the bundle.
            if (dekuPlayVersion > 0) {
                Bundle bundle = new Bundle();
                // Bounds and density are added only when known, so the bundle may be empty.
                if (windowBounds != null) {
                    bundle.putParcelable("windowBounds", windowBounds);
                }
                if (densityDpi != -1) {
                    bundle.putInt("densityDpi", densityDpi);
                }
                if (controller != null && windowToken != null) {
                    // Copies the volatile field so the call uses the reference just checked.
                    DekuServiceController dekuServiceController = controller;
                    IBinder iBinder = windowToken;
                    String lastName = lastResumedActivityName;
                    if (lastName != null) {
                        activityName = lastName;
                    }
                    dekuServiceController.registerListener(activityName, iBinder, bundle);
                }
                return;
            }
            Bundle bundle = new Bundle();
            String lastName = lastResumedActivityName;
            if (lastName != null) {
                bundle.putString("activityName", lastName);
            }
            if (windowBounds != null) {
                bundle.putParcelable("windowBounds", windowBounds);
            }
            if (densityDpi != -1) {
                bundle.putInt("densityDpi", densityDpi);
            }
            if (controller != null && windowToken != null) {
                controller.connect(windowToken, bundle);
            }
        } catch (Throwable e) {
            // The error code follows the branch taken: 3 for registerListener, 2 for connect.
            if (dekuPlayVersion > 0) {
                Log.w("DekuLifecycleManager", "onActivityResumed failed.", e);
                logToServer(3, e);
            } else {
                Log.w("DekuLifecycleManager", "onWindowUpdated failed.", e);
                logToServer(2, e);
            }
        }

    }

    final synchronized void tryRegisterEnhancedLayoutChangeListener() {
        if (activityInForeground && activity != null) {
            // Posts task 0 so the listener is attached on the main thread, where
            // attachLayoutChangeListenerOnMainThread checks the state again.
            mainThreadHandler.post(new DisplayChangeTask(this, 0));
        }
    }

    final synchronized void unbind() {
        try {
            // Does nothing unless bound; connection fields are reset before the service is
            // unbound.
            if (isBound) {
                resetConnection();
                this.application.unbindService(this.dekuConnection);
            }
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "unbind failed.", e);
        }
    }

    public boolean getActivityInForeground() {
        return activityInForeground;
    }

    protected int getBinderAttempts() {
        return bindAttempts;
    }

    ControllerCallbackStub getDekuControllerCallbackForTesting() {
        return dekuControllerCallback;
    }

    public synchronized Cursor getExperimentDataCursor(Uri uri, String[] projection) {
        Cursor cursor = null;
        try {
            // Only the experiment data path under this package's authority matches, and only after
            // initialize; other URIs log a warning and return null.
            if (URI_MATCHER.match(uri) != EXPERIMENT_INFO_URI) {
                Log.w("DekuLifecycleManager", "Unsupported URI: " + uri);
            } else {
                cursor = sidekickExperimentInfoManager.queryExperimentInfo(projection);
            }
        } catch (Throwable e) {
            Log.e("DekuLifecycleManager", "Failed to query experiment info", e);
        }
        // Null for an unsupported URI or a failed query.
        return cursor;
    }

    public String getLastResumedActivityName() {
        return lastResumedActivityName;
    }

    public IBinder getWindowToken() {
        return windowToken;
    }

    public void initialize() {
        try {
            // All registrations share one try, so an exception stops the later ones, including the
            // URI registration getExperimentDataCursor depends on.
            application.registerActivityLifecycleCallbacks(this);
            // Screen capture is set up only on API 33 and later; elsewhere screenCaptureManager
            // stays null and its users skip it.
            if (isScreenCaptureSupported()) {
                screenCaptureManager = new ScreenCaptureManager(application);
                screenCaptureManager.setListener(new LifecycleManagerRef(this));
            }
            gameStateManager = new GameStateManager(application);
            displayManager.registerDisplayListener(this, mainThreadHandler);
            application.registerComponentCallbacks(densityChangeCallbacks);
            URI_MATCHER.addURI(application.getPackageName() + AUTHORITY_SUFFIX, PATH_EXPERIMENT_DATA, EXPERIMENT_INFO_URI);
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "initialize failed.", e);
        }
    }

    protected void logToServer(int errorType, Throwable e) {
        // Reads the volatile controller once; without a controller the error is not sent anywhere.
        DekuServiceController dekuServiceController = controller;
        if (dekuServiceController != null) {
            try {
                // Sends the exception's class name and full stack trace under the caller's error
                // code.
                dekuServiceController.startSession(errorType, e.getClass().getName(), Log.getStackTraceString(e), Bundle.EMPTY);
            } catch (Throwable e2) {
                Log.w("DekuLifecycleManager", "Failed to log to server: " + e2.getMessage());
            }
        }
    }

    /**
     * Receives the anomalies that ScreenCaptureManager reports and sends them under their own
     * error code.
     */
    public static void reportScreenCaptureAnomaly(DekuLifecycleManager manager, Throwable anomaly) {
        Log.w("DekuLifecycleManager", "Screen capture anomaly.", anomaly);
        manager.logToServer(15, anomaly);
    }

    /**
     * Each lifecycle callback forwards the activity class name with an empty bundle to a different
     * controller method and reports failures under its own error code.
     */
    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            String className = activity.getClass().getName();
            if (controller != null) {
                controller.sendEvent(className, Bundle.EMPTY);
            }
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "onActivityCreated failed.", e);
            logToServer(5, e);
        }
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        try {
            // Drops the display context if it was created for this activity, so the cache stops
            // holding it.
            if (Objects.equals(cachedDisplayContextActivity, activity)) {
                clearCachedDisplayContext();
            }
            String className = activity.getClass().getName();
            // Only the most recently resumed activity class clears the foreground flag; another
            // activity ending leaves it set.
            if (className.equals(lastResumedActivityName)) {
                activityInForeground = false;
            }
            if (controller != null) {
                controller.sendCommand(className, Bundle.EMPTY);
            }
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "onActivityDestroyed failed.", e);
            logToServer(8, e);
        }
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        try {
            // Clearing this makes any still-pending resume work for this activity skip itself.
            if (activity == currentResumedActivity) {
                currentResumedActivity = null;
            }
            String className = activity.getClass().getName();
            if (className.equals(lastResumedActivityName)) {
                activityInForeground = false;
            }
            try {
                Window window = activity.getWindow();
                if (window != null) {
                    // Stops layout tracking and cancels any pending debounced update for the
                    // paused window.
                    window.getDecorView().removeOnLayoutChangeListener(layoutChangeListener);
                }
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "Failed to remove layout change listener.", e);
            }
            mainThreadHandler.removeCallbacks(windowBoundsChangedRunnable);
            if (controller != null) {
                controller.sendMessage(className, Bundle.EMPTY);
                // Game state is reset only while a controller is connected.
                GameStateManager gameStateManager = this.gameStateManager;
                if (gameStateManager != null) {
                    gameStateManager.reset();
                }
            }
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "onActivityPaused failed.", e);
            logToServer(6, e);
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        try {
            // Without a window nothing is recorded and no bind happens.
            Window window = activity.getWindow();
            if (window != null) {
                currentResumedActivity = activity;
                lastResumedActivityName = activity.getClass().getName();
                activityInForeground = true;
                if (bindAttempts == 0) {
                    bind();
                }
                // View.post runs once the decor view is attached, when its window token is
                // available; the work rechecks that this activity is still the resumed one, since
                // a pause may come first.
                window.getDecorView().post(() -> {
                    synchronized (DekuLifecycleManager.this) {
                        try {
                            if (activity == currentResumedActivity && activityInForeground) {
                                // A different activity makes the cached display context stale.
                                if (!Objects.equals(DekuLifecycleManager.this.activity, activity)) {
                                    clearCachedDisplayContext();
                                }
                                DekuLifecycleManager.this.activity = activity;
                                windowToken = window.getDecorView().getWindowToken();
                                sendActivityResumed();
                                if (activityInForeground) {
                                    attachLayoutChangeListenerIfNeeded(window);
                                }
                                try {
                                    View rootView = window.getDecorView().getRootView();
                                    if (screenCaptureManager != null && isScreenCaptureSupported()) {
                                        screenCaptureManager.setRootView(rootView);
                                    }
                                } catch (Throwable e) {
                                    Log.w("DekuLifecycleManager", "setRootView failed.", e);
                                    logToServer(11, e);
                                }
                            }
                        } catch (Throwable e) {
                            Log.w("DekuLifecycleManager", "getDecorView failed.", e);
                            logToServer(1, e);
                        }
                    }
                });
            }
        } catch (Throwable e2) {
            Log.w("DekuLifecycleManager", "onActivityResumed failed.", e2);
            logToServer(3, e2);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        try {
            String className = activity.getClass().getName();
            if (controller != null) {
                controller.requestUpdate(className, Bundle.EMPTY);
            }
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "onActivityStarted failed.", e);
            logToServer(4, e);
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        try {
            // Only the tracked activity is forgotten, so stopping an older activity after a newer
            // one resumed keeps the newer one.
            if (this.activity == activity) {
                this.activity = null;
                clearCachedDisplayContext();
                // Clearing the capture root view on stop is gated behind its own flag.
                if (screenCaptureManager != null && isScreenCaptureSupported() && DekuFeatureFlags.isFeatureEnabled("enableScreenCaptureDetachedViewFix", false)) {
                    screenCaptureManager.setRootView(null);
                }
            }
            String className = activity.getClass().getName();
            if (className.equals(lastResumedActivityName)) {
                activityInForeground = false;
            }
            if (controller != null) {
                controller.dispatchEvent(className, Bundle.EMPTY);
            }
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "onActivityStopped failed.", e);
            logToServer(7, e);
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {}

    @Override
    public synchronized void onDisplayChanged(int displayId) {
        try {
            if (controller == null) {
                return;
            }
            // Events for displays other than the tracked activity's are ignored.
            if (displayId != getDisplayId()) {
                return;
            }
            Rect newBounds = getWindowBounds();
            int newDensityDpi = getDensityDpi();
            // Nothing is sent while bounds or density cannot be read.
            if (newBounds == null || newDensityDpi == -1) return;

            // With dedup on, an event matching the stored values is dropped, e.g. the same bounds
            // and 420 dpi both times; with it off every event is sent and the stored values stay
            // untouched.
            if (isDisplayChangeDedupEnabled()) {
                if (Objects.equals(newBounds, currentWindowBounds) &&
                        newDensityDpi == currentDensityDpi) {
                    return;
                }
                currentWindowBounds = newBounds;
                currentDensityDpi = newDensityDpi;
            }

            if (controller != null) {
                controller.setViewport(newBounds, newDensityDpi, Bundle.EMPTY);
            }
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "onDisplayChanged failed.", e);
            logToServer(12, e);
        }
    }

    @Override
    public synchronized void onDisplayRemoved(int displayId) {
        try {
            // Frees the cached context when its display goes away.
            if (displayId == cachedDisplayContextDisplayId) {
                clearCachedDisplayContext();
            }
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "onDisplayRemoved failed.", e);
        }
    }

    void setGameStateManagerForTesting(
            GameStateManager gameStateManager) {
        this.gameStateManager = gameStateManager;
    }

    void setScreenCaptureManagerForTesting(ScreenCaptureManager screenCaptureManager) {
        this.screenCaptureManager = screenCaptureManager;
    }
}
