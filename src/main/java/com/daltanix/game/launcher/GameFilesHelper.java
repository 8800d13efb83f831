/*
 * Finds the game data folder on shared storage, gathers a misplaced copy into the default folder,
 * and fills the chosen root with files bundled in the app's assets. syncConfigPaths is the entry
 * most methods call first. It moves known layouts into place, scores candidate roots and passes
 * the winner, or the default, to Config, whose GAME_ROOT, PATCH_PATH and SETTINGS_PATH the other
 * methods then write under. The detected root is cached briefly in two static fields. Every copy
 * step skips a target that already exists and removes a half-written file on error, so repeated
 * runs only fill gaps.
 */
package com.daltanix.game.launcher;

import android.content.Context;
import android.os.Environment;

import com.daltanix.game.core.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class GameFilesHelper {

    /**
     * Folder name under the storage root for the default layout; also the first prefix scored in
     * findGameRoot and the nested name unwrapped by ensureGameLayout.
     */
    public static final String GAME_FOLDER = "HarshMobile";

    /**
     * Relative paths whose presence makes a root complete for isCompleteAt and getMissingFiles;
     * each one found adds 10 in scoreRoot.
     */
    private static final String[] REQUIRED_FILES = {
            "texdb/gta3.img",
    };

    /**
     * Top-level directories that moveGameContent relocates by renaming; anything else in a source
     * folder stays where it is.
     */
    private static final String[] GAME_DIRS = {
            "texdb", "TEXT", "SAMP", "data", "models", "audio", "anim", "maps", "stream"
    };

    /**
     * Loose files moved alongside GAME_DIRS; it is empty, so only directories move.
     */
    private static final String[] ROOT_FILES = {};

    /**
     * How long findGameRoot reuses a found root, 30 seconds, before scanning storage again.
     */
    private static final long ROOT_CACHE_TTL_MS = 30_000L;
    /**
     * Written by findGameRoot and cleared by invalidateRootCache; volatile so a scan done on one
     * thread is visible to others.
     */
    private static volatile String cachedRoot;
    private static volatile long cachedRootAtMs;

    private GameFilesHelper() {}

    /**
     * Falls back to the usual primary user path when the platform returns null.
     */
    public static String getStorageRoot() {
        File ext = Environment.getExternalStorageDirectory();
        return ext != null ? ext.getAbsolutePath() : "/storage/emulated/0";
    }

    /**
     * Always ends with a slash, matching the form findGameRoot returns.
     */
    public static String getDefaultGameRoot() {
        return getStorageRoot() + "/" + GAME_FOLDER + "/";
    }

    /**
     * Re-detects the root first, so a folder moved or copied since the last check is found.
     */
    public static boolean isGameInstalled() {
        syncConfigPaths();
        return isCompleteAt(Config.GAME_ROOT);
    }

    /**
     * Returns relative paths, not absolute ones; an empty list means isGameInstalled would be true
     * for the same root.
     */
    public static List<String> getMissingFiles() {
        syncConfigPaths();
        List<String> missing = new ArrayList<>();
        String root = Config.GAME_ROOT;
        for (String relativePath : REQUIRED_FILES) {
            if (!new File(root, relativePath).exists()) {
                missing.add(relativePath);
            }
        }
        return missing;
    }

    /**
     * Order matters. Paths are synced first so every later step writes under the detected root.
     * ensureLaunchDirectories creates PATCH_PATH before the patch copy needs it.
     */
    public static void prepareForGameLaunch(Context context) {
        syncConfigPaths();
        ensureLaunchDirectories();
        // Unlike the other steps, this one does not sync paths itself, so it depends on the sync
        // above for PATCH_PATH.
        ensureBundledOptimizationPatches(context);
        ensureBundledDataFiles(context);
        ensureGuiFonts(context);
        ensureSampDataFiles(context);
        ensureSettingsFile(context);
    }

    /**
     * Copies the four data assets to their own relative paths under GAME_ROOT, then the text and
     * font assets, keeping any file already there.
     */
    public static void ensureBundledDataFiles(Context context) {
        syncConfigPaths();
        String[] assets = {
                "data/fonts.dat",
                "data/handling.cfg",
                "data/weapon.dat",
                "data/ShopUVs.dat"
        };
        for (String asset : assets) {
            copyAssetIfMissing(context, asset);
        }
        ensureApkTextFiles(context);
    }

    /**
     * Only makes sure the SAMP directory exists under the current root; no asset is copied here.
     */
    public static void ensureSampDataFiles(Context context) {
        syncConfigPaths();
        File sampDir = new File(Config.GAME_ROOT, "SAMP");
        if (!sampDir.exists()) {
            sampDir.mkdirs();
        }
    }

    /**
     * Creates SAMP/fonts, then copies the two bundled fonts to the same relative paths.
     */
    public static void ensureGuiFonts(Context context) {
        syncConfigPaths();
        File fontsDir = new File(Config.GAME_ROOT, "SAMP/fonts");
        if (!fontsDir.exists()) {
            fontsDir.mkdirs();
        }
        String[] fonts = {
                "SAMP/fonts/arial_bold.ttf",
                "SAMP/fonts/arial.ttf"
        };
        for (String assetPath : fonts) {
            copyAssetIfMissing(context, assetPath);
        }
    }

    /**
     * One asset, Text/russian.gxt, fills both TEXT/RUSSIAN.GXT and TEXT/AMERICAN.GXT, while
     * Text/american.gxt is copied under its own path; since existing files are kept, a
     * TEXT/AMERICAN.GXT already on storage is never replaced.
     */
    private static void ensureApkTextFiles(Context context) {
        copyAssetIfMissing(context, "Textures/fonts/RussianFont.met");
        copyAssetIfMissing(context, "Textures/fonts/RussianFont.png");
        copyAssetToPathIfMissing(context, "Text/russian.gxt", "TEXT/RUSSIAN.GXT");
        copyAssetToPathIfMissing(context, "Text/russian.gxt", "TEXT/AMERICAN.GXT");
        copyAssetIfMissing(context, "Text/american.gxt");
    }

    /**
     * An existing target is never overwritten. A copy error is swallowed and the partial file is
     * deleted, so a later run copies it again.
     */
    private static void copyAssetToPathIfMissing(Context context, String assetPath, String targetRelativePath) {
        File target = new File(Config.GAME_ROOT, targetRelativePath);
        if (target.exists()) {
            return;
        }
        // FileOutputStream does not create directories, so the parent must exist before the target
        // is opened.
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ignored) {
            // Deleting keeps target.exists() false, which lets the next call retry instead of
            // keeping a truncated file.
            target.delete();
        }
    }

    /**
     * Same copy as copyAssetToPathIfMissing, with the target at the asset's own relative path, for
     * example asset data/weapon.dat to GAME_ROOT plus data/weapon.dat.
     */
    private static void copyAssetIfMissing(Context context, String assetPath) {
        File target = new File(Config.GAME_ROOT, assetPath);
        if (target.exists()) {
            return;
        }

        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ignored) {
            target.delete();
        }
    }

    /**
     * Creates the root, its SAMP folder and PATCH_PATH; mkdirs simply returns false for a folder
     * that already exists, so repeat calls change nothing.
     */
    public static void ensureLaunchDirectories() {
        syncConfigPaths();
        File root = new File(Config.GAME_ROOT);
        if (!root.exists()) {
            root.mkdirs();
        }
        new File(root, "SAMP").mkdirs();
        File patchDir = new File(Config.PATCH_PATH);
        if (!patchDir.exists()) {
            patchDir.mkdirs();
        }
    }

    /**
     * The .ready marker makes the copy run once per patch folder: once it exists, nothing is
     * copied even if patch files are later removed.
     */
    public static void ensureBundledOptimizationPatches(Context context) {
        File patchRoot = new File(Config.PATCH_PATH);
        File marker = new File(patchRoot, ".ready");
        if (marker.exists()) {
            return;
        }
        // Stops without writing a marker if the folder cannot be created, so the next call tries
        // again.
        if (!patchRoot.exists() && !patchRoot.mkdirs()) {
            return;
        }
        copyAssetTreeIfMissing(context, "patches", patchRoot);
        // The marker is created whatever the tree copy did, because copyAssetTreeIfMissing reports
        // no failure; a file that failed to copy is not retried after this.
        try {
            marker.createNewFile();
        } catch (IOException ignored) {
        }
    }

    /**
     * Walks the asset directory depth first, mirroring it under targetRoot. An entry counts as a
     * directory only when listing it gives at least one child; otherwise it is copied as a file if
     * the target is absent. An IOException from a listing ends the walk at that level, so later
     * entries of the same directory are skipped.
     */
    private static void copyAssetTreeIfMissing(Context context, String assetDir, File targetRoot) {
        try {
            String[] entries = context.getAssets().list(assetDir);
            if (entries == null) {
                return;
            }
            for (String entry : entries) {
                String assetPath = assetDir + "/" + entry;
                File target = new File(targetRoot, entry);
                String[] children = context.getAssets().list(assetPath);
                if (children != null && children.length > 0) {
                    // A subfolder that cannot be created is skipped together with its whole
                    // subtree.
                    if (!target.exists() && !target.mkdirs()) {
                        continue;
                    }
                    copyAssetTreeIfMissing(context, assetPath, target);
                } else {
                    if (!target.exists()) {
                        copyAssetToTarget(context, assetPath, target);
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Overwrites any existing target; copyAssetTreeIfMissing checks existence before calling it.
     */
    private static void copyAssetToTarget(Context context, String assetPath, File target) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ignored) {
            target.delete();
        }
    }

    /**
     * Copies the bundled settings.ini to SETTINGS_PATH only when no file is there, so user changes
     * survive later launches.
     */
    public static void ensureSettingsFile(Context context) {
        syncConfigPaths();
        File settings = new File(Config.SETTINGS_PATH);
        if (settings.exists()) {
            return;
        }

        File sampDir = settings.getParentFile();
        if (sampDir != null && !sampDir.exists()) {
            sampDir.mkdirs();
        }

        try (InputStream in = context.getAssets().open("settings.ini");
             OutputStream out = new FileOutputStream(settings)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // The trace is printed and the partial file removed, so the next launch copies it
            // again.
            e.printStackTrace();
            settings.delete();
        }
    }

    /**
     * ensureGameLayout may move folders, so the scan runs after it to see the final layout; the
     * cache is cleared after the refresh, so the next direct findGameRoot call scans storage
     * again.
     */
    public static void syncConfigPaths() {
        ensureGameLayout();
        String root = findGameRoot();
        if (root != null) {
            Config.refreshPaths(root);
        } else {
            // When no candidate scores above zero, the default folder is used, which
            // ensureGameLayout has already tried to create.
            Config.refreshPaths(getDefaultGameRoot());
        }
        invalidateRootCache();
    }

    public static void invalidateRootCache() {
        cachedRoot = null;
        cachedRootAtMs = 0L;
    }

    /**
     * Scores each candidate prefix and keeps the highest; on equal scores the earlier prefix wins
     * because the comparison is strict. A null result is never served from the cache, since the
     * cache check needs a non-null root, so while nothing is found every call scans again.
     */
    public static String findGameRoot() {
        long now = System.currentTimeMillis();
        if (cachedRoot != null && (now - cachedRootAtMs) < ROOT_CACHE_TTL_MS) {
            return cachedRoot;
        }

        String storage = getStorageRoot();
        String[] prefixes = {
                storage + "/" + GAME_FOLDER + "/",
                storage + "/Harsh/",
                storage + "/LegacyGame/",
                storage + "/cart/",
                storage + "/Vine/",
                storage + "/",
        };

        String bestRoot = null;
        int bestScore = -1;

        for (String prefix : prefixes) {
            int score = scoreRoot(prefix);
            if (score > bestScore) {
                bestScore = score;
                bestRoot = prefix;
            }
        }

        if (bestScore > 0 && bestRoot != null) {
            // Every prefix already ends with a slash, so this only guards the form of the cached
            // value.
            cachedRoot = bestRoot.endsWith("/") ? bestRoot : bestRoot + "/";
            cachedRootAtMs = now;
            return cachedRoot;
        }

        cachedRoot = null;
        cachedRootAtMs = now;
        return null;
    }

    /**
     * Example: a folder with the texdb marker, TEXT/AMERICAN.GXT and data/handling.cfg scores 10 +
     * 8 + 5 + 3 = 26; the marker counts twice, once through REQUIRED_FILES and once in the
     * explicit texdb check.
     */
    private static int scoreRoot(String root) {
        if (root == null || root.isEmpty()) {
            return 0;
        }
        if (!root.endsWith("/")) {
            root = root + "/";
        }

        int score = 0;
        for (String relativePath : REQUIRED_FILES) {
            if (new File(root, relativePath).exists()) {
                score += 10;
            }
        }

        if (new File(root, "TEXT/AMERICAN.GXT").exists()
                || new File(root, "Text/american.gxt").exists()) {
            score += 8;
        }
        if (new File(root, "texdb/gta3.img").exists()) {
            score += 5;
        }
        if (new File(root, "SAMP/main.scm").exists()) {
            score += 4;
        }
        if (new File(root, "SAMP/script.img").exists()) {
            score += 4;
        }
        if (new File(root, "data/handling.cfg").exists()) {
            score += 3;
        }
        if (new File(root, "audio/SFX/GENRL.osw").exists()
                || new File(root, "AUDIO/SFX/GENRL.osw").exists()) {
            score += 2;
        }
        if (new File(root, "audio/CONFIG/PakFiles.dat").exists()) {
            score += 2;
        }
        if (new File(root, "audio/STREAMS/AA.osw").exists()) {
            score += 2;
        }
        if (new File(root, "SAMP/gta.dat").exists()) {
            score += 2;
        }
        if (new File(root, "SAMP/settings.ini").exists()) {
            score += 1;
        }

        return score;
    }

    /**
     * Gathers an installation into storage/GAME_FOLDER when the texdb marker is found elsewhere.
     * Candidates are tried in a fixed order: nested GAME_FOLDER, Harsh and LegacyGame inside the
     * game folder, then Harsh, LegacyGame and cart beside it, and last the storage root itself.
     * After each move the marker is checked in the target, and if the rename failed the next
     * candidate is tried.
     */
    public static void ensureGameLayout() {
        String storage = getStorageRoot();
        File gameDir = new File(storage, GAME_FOLDER);
        File gameMarker = new File(gameDir, "texdb/gta3.img");

        // Already in place; nothing is created or moved.
        if (gameMarker.exists()) {
            return;
        }

        if (!gameDir.exists()) {
            gameDir.mkdirs();
        }

        File nested = new File(gameDir, GAME_FOLDER);
        if (new File(nested, "texdb/gta3.img").exists()) {
            moveGameContent(nested, gameDir, false);
            if (new File(gameDir, "texdb/gta3.img").exists()) {
                return;
            }
        }

        File nestedHarsh = new File(gameDir, "Harsh");
        if (new File(nestedHarsh, "texdb/gta3.img").exists()) {
            moveGameContent(nestedHarsh, gameDir, false);
            if (new File(gameDir, "texdb/gta3.img").exists()) {
                return;
            }
        }

        File nestedLegacy = new File(gameDir, "LegacyGame");
        if (new File(nestedLegacy, "texdb/gta3.img").exists()) {
            moveGameContent(nestedLegacy, gameDir, false);
            if (new File(gameDir, "texdb/gta3.img").exists()) {
                return;
            }
        }

        File harshRoot = new File(storage, "Harsh");
        if (new File(harshRoot, "texdb/gta3.img").exists()) {
            moveGameContent(harshRoot, gameDir, false);
            if (new File(gameDir, "texdb/gta3.img").exists()) {
                return;
            }
        }

        File legacy = new File(storage, "LegacyGame");
        if (new File(legacy, "texdb/gta3.img").exists()) {
            moveGameContent(legacy, gameDir, false);
            if (new File(gameDir, "texdb/gta3.img").exists()) {
                return;
            }
        }

        File cart = new File(storage, "cart");
        if (new File(cart, "texdb/gta3.img").exists()) {
            moveGameContent(cart, gameDir, false);
            if (new File(gameDir, "texdb/gta3.img").exists()) {
                return;
            }
        }

        File flatMarker = new File(storage, "texdb/gta3.img");
        if (!flatMarker.exists()) {
            return;
        }

        // Passing true keeps moveGameContent from deleting the storage root, even if it ends up
        // empty.
        moveGameContent(new File(storage), gameDir, true);
    }

    /**
     * A null or empty root counts as incomplete; otherwise every REQUIRED_FILES entry must exist.
     */
    private static boolean isCompleteAt(String root) {
        if (root == null || root.isEmpty()) {
            return false;
        }
        if (!root.endsWith("/")) {
            root = root + "/";
        }
        for (String relativePath : REQUIRED_FILES) {
            if (!new File(root, relativePath).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves by renaming each GAME_DIRS folder and never merges: a folder whose name already exists
     * in the target stays in the source. The source folder is deleted only when nothing is left in
     * it.
     */
    private static void moveGameContent(File sourceRoot, File targetRoot, boolean fromStorageRoot) {
        for (String dirName : GAME_DIRS) {
            File src = new File(sourceRoot, dirName);
            File dst = new File(targetRoot, dirName);
            if (src.exists() && src.isDirectory() && !dst.exists()) {
                // The renameTo result is ignored; callers check for the marker afterwards instead.
                src.renameTo(dst);
            }
        }

        for (String fileName : ROOT_FILES) {
            File src = new File(sourceRoot, fileName);
            File dst = new File(targetRoot, fileName);
            if (src.exists() && src.isFile() && !dst.exists()) {
                src.renameTo(dst);
            }
        }

        if (!fromStorageRoot && sourceRoot.isDirectory()) {
            String[] left = sourceRoot.list();
            if (left == null || left.length == 0) {
                sourceRoot.delete();
            }
        }
    }
}
