/*
 * Drives screen capture through session-state bundles from the broker. A bundle with a surface is
 * expected to create a virtual display named ScreenCapture_7, sized like the surface, and to show
 * a CapturePresentation on it that mirrors the game's root view scaled to that size. Results are
 * read from the display manager, Robolectric's shown dialogs and, by reflection, the
 * presentation's private scaleFactor. Flags go through the broker's feature-flag bundle before the
 * game activity resumes.
 */
package com.google.android.play.deku.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.android.play.deku.standin.BrokerStandIn;
import com.google.android.play.deku.standin.BrokerStandIn.Call;
import com.google.android.play.deku.standin.DekuHost;
import com.google.android.play.deku.standin.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Screen capture from the controller's session state, with the stand-in libgpdeku. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    /**
     * The virtual display name every lookup below matches on.
     */
    private static final String DISPLAY = "ScreenCapture_7";

    private Application app;
    private BrokerStandIn broker;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        broker = new BrokerStandIn();
        DekuHost.installSplitAndBroker(app, broker);
        DekuHost.startProvider();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GameActivity resumeGame(String... flags) {
        // Each call replaces the previous flags, and they are set before the activity is built so
        // they apply when it resumes.
        Bundle flagBundle = new Bundle();
        for (String flag : flags) {
            flagBundle.putBoolean(flag, true);
        }
        broker.featureFlags = flagBundle;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        return game;
    }

    private static Bundle session(boolean withSurface) {
        // The 160 by 240 size matches the ImageReader. Without a surface, the same id and size are
        // still sent; the no-surface case and stopCapture use this.
        Bundle state = new Bundle();
        state.putLong("deku_capture_session_id", 7L);
        if (withSurface) {
            state.putParcelable("deku_capture_surface", ImageReader.newInstance(160, 240, PixelFormat.RGBA_8888, 1).getSurface());
        }
        state.putInt("deku_capture_surface_width", 160);
        state.putInt("deku_capture_surface_height", 240);
        return state;
    }

    private void capture(Bundle state) throws Exception {
        broker.sessionState(state);
        // Runs the main-thread work the session state posts before the test looks for the display.
        idle();
    }

    private Display captureDisplay() {
        for (Display display : app.getSystemService(DisplayManager.class).getDisplays()) {
            if (display.getName().equals(DISPLAY)) {
                return display;
            }
        }
        return null;
    }

    /** The presentations showing on the capture display. */
    private static List<CapturePresentation> presentations() {
        List<CapturePresentation> showing = new ArrayList<>();
        // Only dialogs still showing on the capture display are kept, so presentations dismissed
        // earlier are excluded.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CapturePresentation && dialog.isShowing()
                    && dialog.getContext().getDisplay().getName().equals(DISPLAY)) {
                showing.add((CapturePresentation) dialog);
            }
        }
        return showing;
    }

    private static ScaleFactor scaleOf(CapturePresentation presentation) throws Exception {
        // scaleFactor is private, so it is read through reflection.
        Field scale = CapturePresentation.class.getDeclaredField("scaleFactor");
        scale.setAccessible(true);
        return (ScaleFactor) scale.get(presentation);
    }

    @Test
    public void sessionStateMirrorsRootViewOnVirtualDisplay() throws Exception {
        View root = resumeGame().getWindow().getDecorView().getRootView();
        capture(session(true));
        Display display = captureDisplay();
        assertEquals(160, display.getWidth());
        assertEquals(240, display.getHeight());
        List<CapturePresentation> showing = presentations();
        assertEquals(1, showing.size());
        ScaleFactor scale = scaleOf(showing.get(0));
        // Each axis scales separately: the surface size over the root view size, for example 160
        // over the root width.
        assertEquals(160f / root.getWidth(), scale.scaleX, 0.0001f);
        assertEquals(240f / root.getHeight(), scale.scaleY, 0.0001f);
    }

    @Test
    public void repeatedSessionIdChangesNothing() throws Exception {
        resumeGame();
        capture(session(true));
        CapturePresentation first = presentations().get(0);
        // Resending the same session id keeps the same single presentation.
        capture(session(true));
        assertEquals(List.of(first), presentations());
    }

    @Test
    public void sessionWithoutSurfaceCreatesNothing() throws Exception {
        resumeGame();
        capture(session(false));
        assertNull(captureDisplay());
        assertTrue(presentations().isEmpty());
    }

    @Test
    public void stopCaptureReleasesDisplay() throws Exception {
        resumeGame();
        capture(session(true));
        CapturePresentation presentation = presentations().get(0);
        // Without the deferred-attach flag, stopCapture releases the display at once, and a later
        // session can create it again.
        broker.stopCapture(session(false));
        assertNull(captureDisplay());
        assertFalse(presentation.isShowing());
        capture(session(true));
        assertNotNull(captureDisplay());
    }

    @Test
    public void newRootViewReMirrorsLiveSession() throws Exception {
        resumeGame();
        capture(session(true));
        CapturePresentation old = presentations().get(0);
        // A second activity's root view replaces the mirrored one: the old presentation is
        // dismissed and exactly one new one shows.
        resumeGame();
        List<CapturePresentation> showing = presentations();
        assertEquals(1, showing.size());
        assertFalse(showing.contains(old));
        assertFalse(old.isShowing());
    }

    @Test
    public void deferredOutputAttachReportsTimeoutAndStopsOnMainThread() throws Exception {
        resumeGame("enableScreenCaptureDeferredOutputAttach");
        capture(session(true));
        assertNotNull(captureDisplay());
        assertEquals(1, presentations().size());
        // This host never commits the presentation's content, so the output attach times out.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After the 500 ms, the attach failure is reported through startSession with code 15 and
        // the timeout exception's class name.
        Call anomaly = broker.calls("startSession").get(0);
        assertEquals(15, anomaly.args.get(0));
        assertEquals(ScreenCaptureManager$OutputAttachTimeoutException.class.getName(), anomaly.args.get(1));
        broker.stopCapture(session(false));
        // Under this flag the release is posted, so the display survives until the main looper
        // runs.
        assertNotNull(captureDisplay());
        idle();
        assertNull(captureDisplay());
    }

    @Test
    public void crashFixesKeepPresentationUntouchableAndReMirror() throws Exception {
        resumeGame("enableHighlightsGameCrashFixes");
        capture(session(true));
        CapturePresentation old = presentations().get(0);
        int flags = old.getWindow().getAttributes().flags;
        // The presentation window must carry both flags, so it takes neither focus nor touches.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        resumeGame("enableHighlightsGameCrashFixes");
        // A new root view again leaves exactly one presentation showing, and the old one is
        // dismissed.
        assertEquals(1, presentations().size());
        assertFalse(old.isShowing());
    }
}
