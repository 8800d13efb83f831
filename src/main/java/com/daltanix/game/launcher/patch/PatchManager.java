package com.daltanix.game.launcher.patch;

import android.content.Context;

import com.daltanix.game.core.Config;

import java.io.File;

/**
 * Applies the patches waiting under Config.PATCH_PATH. A patch's path relative to PATCH_PATH names
 * the game file under GAME_ROOT that it replaces. Applying moves it there, so what is left in the
 * patch folder is what is still pending.
 */
public final class PatchManager {

    private PatchManager() {}

    /**
     * Relies on the Config paths already being synced, as GameLaunchHelper does. A patch that
     * can't be moved stays pending for the next launch; the .ready marker and the folders stay.
     */
    public static void applyPendingPatches(Context context) {
        File patchRoot = new File(Config.PATCH_PATH);
        applyPatchDirectory(patchRoot, new File(Config.GAME_ROOT), new File(patchRoot, ".ready"));
    }

    private static void applyPatchDirectory(File patchDir, File gameDir, File marker) {
        File[] entries = patchDir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            File target = new File(gameDir, entry.getName());
            if (entry.isDirectory()) {
                applyPatchDirectory(entry, target, marker);
            } else if (!entry.equals(marker)) {
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                entry.renameTo(target);
            }
        }
    }
}
