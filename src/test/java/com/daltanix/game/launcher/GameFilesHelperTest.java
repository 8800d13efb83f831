/*
 * Tests GameFilesHelper on Robolectric's external storage: which root folder it finds, how Config
 * is repointed at it, how other layouts are moved into HarshMobile, the installed check and the
 * files laid down before a launch. Each test writes files with TestSupport, calls one helper, then
 * checks the results on disk.
 */
package com.daltanix.game.launcher;

import static com.daltanix.game.launcher.TestSupport.read;
import static com.daltanix.game.launcher.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.daltanix.game.core.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameFilesHelperTest {

    private File storage;

    @Before
    public void setUp() {
        storage = Environment.getExternalStorageDirectory();
        // The tie test below sees its newly written file only after this call, so clearing it here
        // keeps a root found in an earlier test from carrying over.
        GameFilesHelper.invalidateRootCache();
    }

    @Test
    public void syncConfigPathsPointsConfigAtTheBestRootAndNeverMovesVine() throws Exception {
        // Vine holds two game files and HarshMobile only a settings file, so Vine scores higher
        // and becomes the root.
        write(storage, "Vine/texdb/gta3.img", "img");
        write(storage, "Vine/data/handling.cfg", "cfg");
        write(storage, "HarshMobile/SAMP/settings.ini", "ini");

        GameFilesHelper.syncConfigPaths();

        // Config gets the root with a trailing slash and both paths are built from it; the files
        // stay in Vine and nothing is moved into HarshMobile.
        assertEquals(storage + "/Vine/", Config.GAME_ROOT);
        assertEquals(storage + "/Vine/SAMP/settings.ini", Config.SETTINGS_PATH);
        assertEquals(storage + "/Vine/patches/", Config.PATCH_PATH);
        assertTrue(new File(storage, "Vine/texdb/gta3.img").exists());
        assertFalse(new File(storage, "HarshMobile/texdb").exists());
    }

    @Test
    public void findGameRootTakesTheHighestScoreAndTheEarlierRootOnATie() throws Exception {
        write(storage, "Harsh/data/handling.cfg", "cfg");
        write(storage, "cart/data/handling.cfg", "cfg");
        // Harsh and cart tie at one file each, and Harsh, the earlier root, wins.
        assertEquals(storage + "/Harsh/", GameFilesHelper.findGameRoot());

        GameFilesHelper.invalidateRootCache();
        // A second file gives cart the higher score; the cache is cleared first so that the new
        // file is seen.
        write(storage, "cart/Text/american.gxt", "gxt");
        assertEquals(storage + "/cart/", GameFilesHelper.findGameRoot());
    }

    @Test
    public void noScoringRootMeansTheDefaultRoot() {
        assertNull(GameFilesHelper.findGameRoot());
        GameFilesHelper.syncConfigPaths();
        // With no root found, syncConfigPaths falls back to the default root.
        assertEquals(GameFilesHelper.getDefaultGameRoot(), Config.GAME_ROOT);
    }

    @Test
    public void ensureGameLayoutMovesNestedSiblingAndFlatGamesIntoTheGameFolder() throws Exception {
        // Nested case: a HarshMobile folder inside HarshMobile is flattened and the inner folder
        // is removed.
        write(storage, "HarshMobile/HarshMobile/texdb/gta3.img", "nested");
        GameFilesHelper.ensureGameLayout();
        assertEquals("nested", read(storage, "HarshMobile/texdb/gta3.img"));
        assertFalse(new File(storage, "HarshMobile/HarshMobile").exists());

        // The file and its folder are deleted between cases, because a texdb folder already in
        // HarshMobile would be left as it is.
        new File(storage, "HarshMobile/texdb/gta3.img").delete();
        new File(storage, "HarshMobile/texdb").delete();
        // Sibling case: the whole cart folder is moved in and disappears.
        write(storage, "cart/texdb/gta3.img", "sibling");
        GameFilesHelper.ensureGameLayout();
        assertEquals("sibling", read(storage, "HarshMobile/texdb/gta3.img"));
        assertFalse(new File(storage, "cart").exists());

        new File(storage, "HarshMobile/texdb/gta3.img").delete();
        new File(storage, "HarshMobile/texdb").delete();
        // Flat case: game folders lying directly on storage are moved in with their subfolders,
        // while the storage folder itself stays.
        write(storage, "texdb/gta3.img", "flat");
        write(storage, "audio/SFX/GENRL.osw", "osw");
        GameFilesHelper.ensureGameLayout();
        assertEquals("flat", read(storage, "HarshMobile/texdb/gta3.img"));
        assertEquals("osw", read(storage, "HarshMobile/audio/SFX/GENRL.osw"));
        assertTrue(storage.isDirectory());
    }

    @Test
    public void ensureGameLayoutLeavesAFolderAlreadyInTheGameFolder() throws Exception {
        // HarshMobile already has data, so Harsh's data is neither merged nor moved, while its
        // texdb, which HarshMobile lacks, is moved in.
        write(storage, "HarshMobile/data/handling.cfg", "mine");
        write(storage, "Harsh/data/handling.cfg", "theirs");
        write(storage, "Harsh/texdb/gta3.img", "img");

        GameFilesHelper.ensureGameLayout();

        assertEquals("mine", read(storage, "HarshMobile/data/handling.cfg"));
        assertEquals("theirs", read(storage, "Harsh/data/handling.cfg"));
        assertTrue(new File(storage, "HarshMobile/texdb/gta3.img").exists());
    }

    @Test
    public void isGameInstalledAndGetMissingFilesFollowTheRequiredFiles() throws Exception {
        // On empty storage, texdb/gta3.img is the only missing required file reported.
        assertFalse(GameFilesHelper.isGameInstalled());
        assertEquals(Collections.singletonList("texdb/gta3.img"), GameFilesHelper.getMissingFiles());

        write(storage, "Harsh/texdb/gta3.img", "img");

        // The file counts while it still sits in Harsh; no layout step runs before the check.
        assertTrue(GameFilesHelper.isGameInstalled());
        assertTrue(GameFilesHelper.getMissingFiles().isEmpty());
    }

    @Test
    public void prepareForGameLaunchLaysDownEveryBundledFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing on storage, the files are laid down under the default HarshMobile folder.
        GameFilesHelper.prepareForGameLaunch(context);

        File root = new File(storage, "HarshMobile");
        // The list includes the .ready marker and a pending patch under patches, which is the
        // folder PatchManager applies from.
        String[] laidDown = {
                "data/fonts.dat", "data/handling.cfg", "data/weapon.dat", "data/ShopUVs.dat",
                "Textures/fonts/RussianFont.met", "Textures/fonts/RussianFont.png",
                "Text/american.gxt", "SAMP/fonts/arial.ttf", "SAMP/fonts/arial_bold.ttf",
                "patches/.ready", "patches/data/stream.ini", "SAMP/settings.ini"
        };
        for (String path : laidDown) {
            assertTrue(path, new File(root, path).isFile());
        }
        // The upper-case TEXT files are checked separately: AMERICAN.GXT must hold the same bytes
        // as RUSSIAN.GXT.
        String russian = read(root, "TEXT/RUSSIAN.GXT");
        assertEquals("placeholder for the game's Text/russian.gxt\n", russian);
        assertEquals(russian, read(root, "TEXT/AMERICAN.GXT"));
    }

    @Test
    public void prepareForGameLaunchKeepsFilesAlreadyThere() throws Exception {
        write(storage, "HarshMobile/SAMP/settings.ini", "[client]\nname=Me\n");
        write(storage, "HarshMobile/data/handling.cfg", "tuned");

        GameFilesHelper.prepareForGameLaunch(RuntimeEnvironment.getApplication());

        // Files that are already present keep what was written and are not replaced by the bundled
        // ones.
        assertEquals("[client]\nname=Me\n", read(storage, "HarshMobile/SAMP/settings.ini"));
        assertEquals("tuned", read(storage, "HarshMobile/data/handling.cfg"));
    }
}
