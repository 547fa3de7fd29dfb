/*
 * Runs the component end to end under Robolectric. Each test installs the split and a
 * BrokerStandIn into the application, starts the content provider, and then drives it in three
 * ways: game activity lifecycles, calls the broker makes into the component, and direct provider
 * queries. Results are read from the broker's recorded calls, from the shadow application's bound
 * and unbound service connections, and from the experiment-data row. Posted main-thread work runs
 * only when a test idles the main looper. The game-state tests instead wait in real time, because
 * their events arrive without the main looper being advanced.
 */
package com.google.android.play.deku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.play.deku.isolated.IsolatedContentProvider;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The component as the app runs it, driven from the provider, a game activity and the broker's
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DekuComponentTest {
    /**
     * The activity name the tests expect as the first argument of the lifecycle, listener and
     * connect calls the broker records.
     */
    private static final String GAME = GameActivity.class.getName();
    /**
     * The only path the tests show returning a row; any other path under the authority gives null.
     */
    private static final Uri EXPERIMENT_DATA = Uri.parse("content://" + DekuHost.AUTHORITY + "/sidekickexperimentdata");

    private Application app;
    private BrokerStandIn broker;
    /**
     * Reassigned in withoutSplitNoManagerIsMade to a provider started after the split names are
     * cleared.
     */
    private IsolatedContentProvider provider;

    @Before
    public void setUp() throws Exception {
        // The order matters here: the split and broker go in before the provider starts, because
        // the provider builds the manager from the split.
        app = RuntimeEnvironment.getApplication();
        broker = new BrokerStandIn();
        DekuHost.installSplitAndBroker(app, broker);
        provider = DekuHost.startProvider();
    }

    /**
     * Runs everything already due on the paused main looper without moving the clock. Delayed
     * work, such as a debounced viewport, needs ShadowLooper.idleMainLooper with a duration.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<GameActivity> resumeGame() {
        // setup() takes the activity through create, start and resume. The idle afterwards lets
        // work posted during resume, such as the first broker binding, run before the caller
        // inspects the calls.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        idle();
        return game;
    }

    private ServiceConnection brokerConnection() {
        // Takes the most recent binding, which is the broker connection. This throws if nothing
        // has been bound yet.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        return bound.get(bound.size() - 1);
    }

    private List<Integer> experimentRow() {
        // Default projection, so the three values come back in the order in_treatment, in_control,
        // sidekick_rendered.
        try (Cursor cursor = provider.query(EXPERIMENT_DATA, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return List.of(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
        }
    }

    /**
     * Each name becomes a true boolean in the bundle the broker hands over. Tests call this before
     * resumeGame so the bundle is in place before the broker is bound.
     */
    private void flags(String... names) {
        Bundle flags = new Bundle();
        for (String name : names) {
            flags.putBoolean(name, true);
        }
        broker.featureFlags = flags;
    }

    // Start
    @Test
    public void providerBootstrapsManagerFromSplit() {
        // The next test shows that a provider without a manager returns null, so a non-null cursor
        // means this provider built one from the split.
        try (Cursor cursor = provider.query(EXPERIMENT_DATA, null, null, null, null)) {
            assertNotNull(cursor);
        }
    }

    @Test
    public void withoutSplitNoManagerIsMade() throws Exception {
        // Clears the split names on the package info the shadow package manager reports, then
        // starts a second provider. That provider must find no split, build no manager, and so
        // answer queries with null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.splitNames = null;
        provider = DekuHost.startProvider();
        assertNull(provider.query(EXPERIMENT_DATA, null, null, null, null));
    }

    // Experiment data
    @Test
    public void experimentDataIsOneRowOfThreeColumns() {
        try (Cursor cursor = provider.query(EXPERIMENT_DATA, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertEquals(List.of("in_treatment", "in_control", "sidekick_rendered"), List.of(cursor.getColumnNames()));
        }
        // An unknown path gives null rather than an empty cursor.
        assertNull(provider.query(Uri.parse("content://" + DekuHost.AUTHORITY + "/other"), null, null, null, null));
    }

    @Test
    public void providerServesQueriesOnly() {
        // Every write, and even getType, throws, so the provider answers queries only.
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(EXPERIMENT_DATA, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(EXPERIMENT_DATA, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(EXPERIMENT_DATA, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.getType(EXPERIMENT_DATA));
    }

    // Broker binding
    @Test
    public void firstResumeBindsAndConnectsToBroker() {
        // Two resumes, but the assertions below expect a single binding and take the first connect
        // call, which carries the callback, a package name and the number 21.
        resumeGame();
        resumeGame();
        List<Call> connects = broker.calls("connect");
        Call connect = connects.get(0);
        assertTrue(connect.args.get(0) instanceof ControllerCallbackImpl);
        assertEquals("com.TorvoTia.Peglin", connect.args.get(1));
        assertEquals(21, connect.args.get(2));
        // The second resume reuses the existing connection instead of binding again.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void deadBindingRebindsUpToFiveAttempts() {
        resumeGame();
        ServiceConnection connection = brokerConnection();
        // Six deaths are fired, each followed by idle so any rebind runs. Only five four-argument
        // connect calls are expected, so the sixth death is not retried.
        for (int death = 0; death < 6; death++) {
            connection.onBindingDied(new ComponentName("com.android.vending", "DekuBrokerService"));
            idle();
        }
        assertEquals(5, broker.calls("connect").stream().filter(call -> call.args.size() == 4).count());
    }

    @Test
    public void nullBindingUnbindsAndDisconnectResets() {
        ActivityController<GameActivity> game = resumeGame();
        ServiceConnection connection = brokerConnection();
        connection.onServiceDisconnected(new ComponentName("com.android.vending", "DekuBrokerService"));
        // After onServiceDisconnected, the pause sends no message, so the component has dropped
        // the broker. Nothing is unbound at this point.
        game.pause();
        assertTrue(broker.calls("sendMessage").isEmpty());
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        // Reconnecting and then reporting a null binding must unbind exactly this one connection.
        connection.onServiceConnected(new ComponentName("com.android.vending", "DekuBrokerService"), broker.broker);
        connection.onNullBinding(new ComponentName("com.android.vending", "DekuBrokerService"));
        assertEquals(List.of(connection), shadowOf(app).getUnboundServiceConnections());
    }

    // Controller connection
    @Test
    public void connectedControllerGetsResumedActivityThroughRegisterListener() {
        // With play version 30, the resumed activity is reported through registerListener. The 320
        // by 470 bounds and 160 dpi are the Robolectric default display's values.
        broker.playVersion = 30;
        GameActivity activity = resumeGame().get();
        Call register = broker.calls("registerListener").get(0);
        assertEquals(GAME, register.args.get(0));
        assertEquals(activity.getWindow().getDecorView().getWindowToken(), register.args.get(1));
        Bundle bundle = (Bundle) register.args.get(2);
        assertEquals(new Rect(0, 0, 320, 470), bundle.getParcelable("windowBounds"));
        assertEquals(160, bundle.getInt("densityDpi"));
    }

    @Test
    public void withoutPlayVersionResumedActivityGoesThroughConnect() {
        // With play version 0, no registerListener is made. The resumed activity instead goes into
        // a connect call whose bundle also carries activityName.
        broker.playVersion = 0;
        GameActivity activity = resumeGame().get();
        assertTrue(broker.calls("registerListener").isEmpty());
        List<Call> connects = broker.calls("connect");
        Call connect = connects.get(connects.size() - 1);
        assertEquals(activity.getWindow().getDecorView().getWindowToken(), connect.args.get(0));
        Bundle bundle = (Bundle) connect.args.get(1);
        assertEquals(GAME, bundle.getString("activityName"));
        assertEquals(new Rect(0, 0, 320, 470), bundle.getParcelable("windowBounds"));
        assertEquals(160, bundle.getInt("densityDpi"));
    }

    // Activity lifecycle reports
    @Test
    public void lifecycleStepsReachController() {
        resumeGame();
        // Clearing here leaves only the calls caused by the second activity.
        broker.calls.clear();
        // The controller skips resume. Create, start, pause, stop and destroy are expected to
        // yield exactly these five calls, in this order.
        ActivityController<GameActivity> second = Robolectric.buildActivity(GameActivity.class).create().start();
        second.pause().stop().destroy();
        List<String> names = broker.calls.stream().map(call -> call.name + " " + call.args.get(0)).toList();
        assertEquals(List.of("sendEvent " + GAME, "requestUpdate " + GAME, "sendMessage " + GAME,
                "dispatchEvent " + GAME, "sendCommand " + GAME), names);
    }

    // Viewport reports
    @Test
    public void displayChangeSendsViewport() {
        resumeGame();
        // xhdpi changes only the density. The viewport keeps the default 320 by 470 bounds and now
        // reports 320 dpi.
        ShadowDisplayManager.changeDisplay(0, "xhdpi");
        idle();
        Call viewport = broker.calls("setViewport").get(0);
        assertEquals(new Rect(0, 0, 320, 470), viewport.args.get(0));
        assertEquals(320, viewport.args.get(1));
    }

    @Test
    public void displayChangeDedupDropsUnchangedViewport() {
        // With both flags set, moving to a 400 by 600 dp display is expected to send no viewport
        // at all.
        flags("enableDisplayChangeDedup", "enableSdkEnhancedWindowBoundsTracking");
        resumeGame();
        ShadowDisplayManager.changeDisplay(0, "w400dp-h600dp");
        idle();
        assertTrue(broker.calls("setViewport").isEmpty());
        // A density change reaches both the display listener and the configuration listener; the
        // second report is dropped.
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.densityDpi = 320;
        app.onConfigurationChanged(configuration);
        ShadowDisplayManager.changeDisplay(0, "xhdpi");
        // A 300 ms wait passes the debounce, which densityChangeSendsViewportAfterDebounce shows
        // fires within 200 ms.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, broker.calls("setViewport").size());
        // Only one report survives the dedup, and it carries the new 320 dpi.
        assertEquals(320, broker.calls("setViewport").get(0).args.get(1));
    }

    @Test
    public void layoutChangesAreDebouncedIntoOneViewport() {
        flags("enableSdkEnhancedWindowBoundsTracking");
        GameActivity activity = resumeGame().get();
        ShadowDisplayManager.changeDisplay(0, "xhdpi");
        idle();
        assertEquals(1, broker.calls("setViewport").size());
        View decor = activity.getWindow().getDecorView();
        // Two layout changes land 100 ms apart, and the second restarts the wait. At 150 ms after
        // it, only the earlier display-change viewport exists; by 250 ms after it, exactly one
        // more has been sent for both changes.
        decor.layout(0, 0, 300, 400);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        decor.layout(0, 0, 310, 410);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals(1, broker.calls("setViewport").size());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, broker.calls("setViewport").size());
        // The debounced report still carries the 320 dpi from the earlier xhdpi change.
        assertEquals(320, broker.calls("setViewport").get(1).args.get(1));
    }

    @Test
    public void densityChangeSendsViewportAfterDebounce() {
        flags("enableDisplayChangeDedup");
        resumeGame();
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.densityDpi = 480;
        app.onConfigurationChanged(configuration);
        // With dedup on, a density change is not sent at once.
        assertTrue(broker.calls("setViewport").isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // After 200 ms the viewport arrives reporting 160, the display's unchanged density, not
        // the 480 set in the configuration passed in.
        assertEquals(160, broker.calls("setViewport").get(0).args.get(1));
    }

    // Error reports
    @Test
    public void failingCallbackReachesStartSession() throws Exception {
        resumeGame();
        // Null options make GameStateManager.startPolling throw a NullPointerException. The
        // component catches it and reports it through startSession with code 13, the exception
        // class name, and a text naming the failing method.
        broker.registerGameStateListener("session", null);
        Call error = broker.calls("startSession").get(0);
        assertEquals(13, error.args.get(0));
        assertEquals(NullPointerException.class.getName(), error.args.get(1));
        assertTrue(((String) error.args.get(2)).contains("GameStateManager.startPolling"));
    }

    @Test
    public void controllerErrorUnbinds() throws Exception {
        ActivityController<GameActivity> game = resumeGame();
        // A controller error unbinds the broker connection.
        broker.controllerError(3, null);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // After the unbind, pausing sends no message.
        game.pause();
        assertTrue(broker.calls("sendMessage").isEmpty());
    }

    // Experiment info
    @Test
    public void experimentInfoFromControllerShowsInRow() throws Exception {
        resumeGame();
        // Treatment 1 sets in_treatment. The rendered flag then stays 1 through later treatment
        // changes.
        broker.treatmentInfo(1, null);
        broker.sidekickRendered(true, null);
        assertEquals(List.of(1, 0, 1), experimentRow());
        // State 3 is not one the store maps, so the stored flags stay as they were.
        broker.treatmentInfo(3, null);
        assertEquals(List.of(1, 0, 1), experimentRow());
        // State 2 clears in_treatment and sets in_control.
        broker.treatmentInfo(2, null);
        assertEquals(List.of(0, 1, 1), experimentRow());
    }

    // Game state
    private File gameStateFile(String path) {
        // The option paths, such as /big.json, are appended to the app's data directory in the
        // same way.
        return new File(app.getApplicationInfo().dataDir + path);
    }

    private static void write(File file, String text) throws Exception {
        // Parent directories are created first, because the sidekick folder may not exist in a
        // fresh data directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Bundle pollEvery50Ms(String path) {
        // A 50 ms interval means the real-time waits below span many polls. With a null path the
        // option is left out, and the default sidekick/current_game_state.json is read.
        Bundle options = new Bundle();
        options.putLong("deku_game_state_polling_interval_ms", 50L);
        if (path != null) {
            options.putString("deku_game_state_file_path", path);
        }
        return options;
    }

    private List<Call> gameEventsAfter(long millis) throws InterruptedException {
        // Always sleeps the full time, then returns whatever arrived. Used where no events are
        // expected, so the wait must outlast many polls.
        Thread.sleep(millis);
        return broker.calls("onGameEvent");
    }

    /** Waits, up to five seconds, until the listener has had that many events. */
    private List<Call> awaitGameEvents(int count) throws InterruptedException {
        return awaitGameEvents(broker, count);
    }

    private static List<Call> awaitGameEvents(BrokerStandIn listener, int count) throws InterruptedException {
        // Checks every 50 ms until enough events arrive or 5000 ms have been slept. It returns the
        // calls either way, so the caller's size assertion is what reports a timeout.
        for (int waited = 0; waited < 5000 && listener.calls("onGameEvent").size() < count; waited += 50) {
            Thread.sleep(50);
        }
        return listener.calls("onGameEvent");
    }

    @Test
    public void gameStateChangesReachListener() throws Exception {
        resumeGame();
        File file = gameStateFile("/sidekick/current_game_state.json");
        write(file, "{\"level\":1}");
        broker.registerGameStateListener("session-1", pollEvery50Ms(null));
        List<Call> events = awaitGameEvents(1);
        assertEquals(1, events.size());
        assertEquals("session-1", events.get(0).args.get(0));
        assertEquals("{\"level\":1}", ((Bundle) events.get(0).args.get(1)).getString("deku_game_state_text"));
        write(file, "{\"level\":2}");
        // The rewrite also gets a later modification time. The next test shows that a later time
        // with the same text sends nothing, so this second event follows from the new text.
        file.setLastModified(file.lastModified() + 2000);
        events = awaitGameEvents(2);
        assertEquals(2, events.size());
        assertEquals("{\"level\":2}", ((Bundle) events.get(1).args.get(1)).getString("deku_game_state_text"));
    }

    @Test
    public void unchangedGameStateIsNotResent() throws Exception {
        resumeGame();
        File file = gameStateFile("/sidekick/current_game_state.json");
        write(file, "{\"level\":1}");
        broker.registerGameStateListener("session-1", pollEvery50Ms(null));
        assertEquals(1, awaitGameEvents(1).size());
        // Same text with a newer time: after 400 ms of 50 ms polls, there is still only one event.
        file.setLastModified(file.lastModified() + 2000);
        assertEquals(1, gameEventsAfter(400).size());
    }

    @Test
    public void oversizeOutsideOrMissingGameStateIsNotSent() throws Exception {
        resumeGame();
        // A file of 51201 characters is expected to be too large to send.
        write(gameStateFile("/big.json"), "x".repeat(51201));
        // Written to the data directory's parent; the option path /../outside.json points here,
        // outside the data directory.
        write(new File(app.getApplicationInfo().dataDir).getParentFile().toPath().resolve("outside.json").toFile(), "{}");
        broker.registerGameStateListener("big", pollEvery50Ms("/big.json"));
        assertTrue(gameEventsAfter(1300).isEmpty());
        // Each case waits 1300 ms and expects no event: an oversize file, a path that escapes the
        // data directory, and a missing file.
        broker.registerGameStateListener("outside", pollEvery50Ms("/../outside.json"));
        assertTrue(gameEventsAfter(1300).isEmpty());
        broker.registerGameStateListener("missing", pollEvery50Ms("/missing.json"));
        assertTrue(gameEventsAfter(1300).isEmpty());
    }

    /** Holds the poller where it first calls hold.run(), until the latch is released. */
    private static final class PollHold {
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Only the first run() blocks. armed is cleared atomically, so any later call from the
         * same hook returns at once.
         */
        private final AtomicBoolean armed = new AtomicBoolean(true);

        void run() {
            if (armed.getAndSet(false)) {
                reached.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, so the interrupted poller
                    // can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Once the poll is held, resets the manager and starts a new session from another thread,
         * gives that up to 300 ms, lets the poll go on, and returns the new session's listener.
         */
        BrokerStandIn restart(GameStateManager manager, Bundle options) throws InterruptedException {
            assertTrue(reached.await(5, TimeUnit.SECONDS));
            BrokerStandIn next = new BrokerStandIn();
            Thread thread = new Thread(() -> {
                manager.reset();
                manager.startPolling(new GameStateListenerProxy(next.gameStateListener), "session-2", options);
            });
            thread.start();
            // The first join gives the restart up to 300 ms to finish or block against the held
            // poll. Either way the poll is then released, and the second join waits for the
            // restart to complete.
            thread.join(300);
            release.countDown();
            thread.join(5000);
            return next;
        }
    }

    @Test
    public void restartDuringReadStillReachesNewListener() throws Exception {
        write(gameStateFile("/sidekick/current_game_state.json"), "{\"level\":1}");
        PollHold hold = new PollHold();
        // The hook holds the poller inside getApplicationInfo during its read, so the reset and
        // the new session happen mid-read. The new listener must still get its first event.
        GameStateManager manager = new GameStateManager(new ContextWrapper(app) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                hold.run();
                return super.getApplicationInfo();
            }
        });
        manager.startPolling(new GameStateListenerProxy(broker.gameStateListener), "session-1", pollEvery50Ms(null));
        BrokerStandIn next = hold.restart(manager, pollEvery50Ms(null));
        assertEquals(1, awaitGameEvents(next, 1).size());
    }

    @Test
    public void restartWhileNullListenerStopsKeepsNewSchedule() throws Exception {
        write(gameStateFile("/sidekick/current_game_state.json"), "{\"level\":1}");
        PollHold hold = new PollHold();
        PrintStream logs = ShadowLog.stream;
        // The hook is the log line printed when polling runs with a null listener. Swapping
        // ShadowLog.stream catches that line and holds the polling thread there while the restart
        // happens.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("GameStateListener is null")) {
                    hold.run();
                }
            }
        };
        try {
            GameStateManager manager = new GameStateManager(app);
            manager.startPolling(null, "session-1", pollEvery50Ms(null));
            BrokerStandIn next = hold.restart(manager, pollEvery50Ms(null));
            assertEquals(1, awaitGameEvents(next, 1).size());
        } finally {
            // ShadowLog.stream is static, so it is restored even when an assertion fails.
            ShadowLog.stream = logs;
        }
    }

    @Test
    public void unregisterAndPauseStopGameState() throws Exception {
        ActivityController<GameActivity> game = resumeGame();
        File file = gameStateFile("/sidekick/current_game_state.json");
        write(file, "{\"level\":1}");
        broker.registerGameStateListener("session-1", pollEvery50Ms(null));
        // Unregistering straight after registering leaves no event within 1300 ms.
        broker.unregisterGameStateListener("session-1", null);
        assertTrue(gameEventsAfter(1300).isEmpty());
        broker.registerGameStateListener("session-2", pollEvery50Ms(null));
        // Pausing the game also stops the session-2 polling.
        game.pause();
        assertTrue(gameEventsAfter(1300).isEmpty());
    }
}
