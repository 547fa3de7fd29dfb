/*
 * Polls a game state file in the app's data directory and sends its text to a remote listener
 * whenever it changes. startPolling stores the listener, session id, path and interval, then
 * schedules a repeating task on a single-thread executor. pollGameState does one read and skips
 * files that lie outside the data directory, are missing, exceed 51200 bytes or are unchanged by
 * timestamp or content. resetState cancels the schedule and restores the defaults; it is reached
 * from reset, unregisterListener, a new startPolling or a dead listener. The public entry points
 * and each poll are synchronized on this instance.
 */
package com.google.android.play.deku;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class GameStateManager {
    private final Context context;
    private final ScheduledExecutorService executor;
    /**
     * Holds the current listener; null tells pollGameState to cancel polling.
     */
    private final AtomicReference<GameStateListenerProxy> listener = new AtomicReference<>();
    /**
     * Timestamp of the last successful read, compared with file.lastModified so unchanged files
     * are skipped.
     */
    private long lastModified = 0;
    private String sessionId = "";
    private ScheduledFuture<?> pollingFuture;
    /**
     * Text that was last sent; a read that yields identical text is not sent again.
     */
    private String lastContents;
    /**
     * Relative to the app's data directory and appended to it directly, so it is expected to begin
     * with a separator.
     */
    private String filePath = "/sidekick/current_game_state.json";

    public GameStateManager(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    private final synchronized void resetState() {
        if (this.pollingFuture != null) {
            // cancel(false) lets a poll that is already running finish and only prevents further
            // runs.
            this.pollingFuture.cancel(false);
            this.pollingFuture = null;
        }
        this.listener.set(null);
        this.sessionId = "";
        this.lastContents = null;
        this.filePath = "/sidekick/current_game_state.json";
        this.lastModified = 0L;
    }

    /**
     * Wraps the text under "deku_game_state_text" and sends it with the current session id.
     */
    private final void sendGameState(GameStateListenerProxy gameStateListener, String text) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("deku_game_state_text", text);
            gameStateListener.onGameEvent(this.sessionId, bundle);
        } catch (DeadObjectException e) {
            Log.e("GameStateManager", "Failed to send game state to session " + this.sessionId + ": " + e.getMessage());
            resetState();
        } catch (RemoteException e2) {
            Log.e("GameStateManager", "Failed to send game state to session " + this.sessionId + ": " + e2.getMessage());
        }
    }

    public final synchronized void reset() {
        resetState();
    }

    /**
     * Compares canonical paths so ".." and symbolic links are resolved first, and appends a
     * separator so a sibling directory sharing the prefix does not match. Example: base /data/d
     * gives the prefix /data/d/. /data/d/../e resolves to /data/e, and /data/dx/f does not start
     * with /data/d/, so both return false.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    public final synchronized void startPolling(GameStateListenerProxy gameStateListener, String sessionId, Bundle bundle) {
        // A schedule that is still running is cancelled and cleared before the new listener is
        // set; a finished one is simply replaced.
        if (this.pollingFuture != null && !this.pollingFuture.isDone()) {
            resetState();
        }
        this.listener.set(gameStateListener);
        this.sessionId = sessionId;
        // The options default to the standard path and a 5000 ms interval, and the first poll runs
        // 1000 ms after scheduling. A non-positive interval makes scheduleWithFixedDelay throw
        // IllegalArgumentException.
        this.filePath = bundle.getString("deku_game_state_file_path", "/sidekick/current_game_state.json");
        long intervalMs = bundle.getLong("deku_game_state_polling_interval_ms", 5000L);
        Log.i("GameStateManager", "Starting game state polling for session: " + this.sessionId + " with interval: " + intervalMs + "ms and file path: " + this.filePath);
        this.pollingFuture = this.executor.scheduleWithFixedDelay(new DisplayChangeTask(this, 2), 1000L, intervalMs, TimeUnit.MILLISECONDS);
    }

    public final synchronized void unregisterListener(GameStateListenerProxy gameStateListener, String sessionId) {
        // The arguments are only logged; the current registration is cleared whichever listener or
        // session is named.
        Log.i("GameStateManager", "Unregistering game state listener " + gameStateListener + " for session: " + sessionId);
        resetState();
    }

    public static void pollGameState(GameStateManager manager) {
        // The whole poll holds the manager's lock, so a reset or a new startPolling cannot clear
        // or replace the schedule, timestamp or text while a poll is part way through.
        synchronized (manager) {
            GameStateListenerProxy gameStateListener = manager.listener.get();
            // A null listener means the registration was cleared or none was given, so the
            // schedule is cancelled from within the task.
            if (gameStateListener == null) {
                Log.w("GameStateManager", "GameStateListener is null, stopping polling.");
                if (manager.pollingFuture != null) {
                    manager.pollingFuture.cancel(false);
                    manager.pollingFuture = null;
                    return;
                }
                return;
            }
            // Example: data directory /data/data/app plus the default path gives
            // /data/data/app/sidekick/current_game_state.json.
            String path = manager.context.getApplicationInfo().dataDir + manager.filePath;
            String contents;
            try {
                File file = new File(path);
                if (!isInsideDirectory(new File(String.valueOf(manager.context.getApplicationInfo().dataDir)), file)) {
                    Log.w("GameStateManager", "Game state file path is outside the data directory, skipping read.");
                    return;
                }
                if (!file.exists()) {
                    Log.w("GameStateManager", "Game state file does not exist.");
                    return;
                }
                if (file.length() > 51200) {
                    Log.w("GameStateManager", "Game state file size (" + file.length() + " bytes) exceeds limit (51200 bytes), skipping read.");
                    return;
                }
                // An unchanged modification time skips the read entirely. manager.lastModified is
                // updated only after a successful read.
                long lastModified = file.lastModified();
                if (lastModified == manager.lastModified) {
                    return;
                }
                byte[] bytes = new byte[(int) file.length()];
                try (FileInputStream stream = new FileInputStream(file)) {
                    stream.read(bytes);
                }
                contents = new String(bytes, StandardCharsets.UTF_8);
                manager.lastModified = lastModified;
            } catch (IOException | RuntimeException e) {
                contents = null;
                Log.e("GameStateManager", "Failed to read game state file: ".concat(String.valueOf(e.getMessage())));
            }

            // A failed read, or text equal to what was last sent, is not sent.
            if (contents == null || contents.equals(manager.lastContents)) {
                return;
            }
            manager.lastContents = contents;
            manager.sendGameState(gameStateListener, contents);
        }
    }
}
