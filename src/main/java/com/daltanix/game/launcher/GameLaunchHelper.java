/*
 * Runs launch preparation on a background thread, then posts the caller's callback to the main
 * thread.
 */
package com.daltanix.game.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.daltanix.game.launcher.patch.PatchManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Подготовка файлов игры в фоне перед запуском engine. */
public final class GameLaunchHelper {

    /**
     * A single thread, so overlapping prepareAsync calls run one after another in the order
     * submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "game-launch-prep");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private GameLaunchHelper() {}

    public static void prepareAsync(Context context, Runnable onReady) {
        EXECUTOR.execute(() -> {
            GameFilesHelper.syncConfigPaths();
            GameFilesHelper.prepareForGameLaunch(context.getApplicationContext());
            PatchManager.applyPendingPatches(context.getApplicationContext());
            // Reached only when every step above returns normally; an exception skips the
            // callback.
            MAIN.post(onReady);
        });
    }
}
