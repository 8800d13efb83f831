/*
 * Runs GameLaunchHelper.prepareAsync over a HarshMobile folder and reads back what the patch step
 * left. The first launch applies the bundled stream.ini patch; a later launch applies only the
 * patch written since, and files edited in between are kept.
 */
package com.daltanix.game.launcher;

import static com.daltanix.game.launcher.TestSupport.read;
import static com.daltanix.game.launcher.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Pending patches, applied through GameLaunchHelper.prepareAsync as the launcher runs it. */
@RunWith(RobolectricTestRunner.class)
public class PatchManagerTest {

    private File game;

    @Before
    public void setUp() throws Exception {
        GameFilesHelper.invalidateRootCache();
        game = new File(Environment.getExternalStorageDirectory(), "HarshMobile");
        // Gives HarshMobile a game file; every assertion below reads from this folder.
        write(game, "texdb/gta3.img", "img");
    }

    @Test
    public void prepareAsyncAppliesTheBundledPatchesThenRunsOnReadyOnTheMainThread() throws Exception {
        assertTrue(launch());

        assertEquals("placeholder optimization patch for the game's data/stream.ini\n",
                read(game, "data/stream.ini"));
        File patches = new File(game, "patches");
        // Only the .ready marker and the emptied data folder remain, since applying moves files
        // and keeps folders.
        String[] left = patches.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{".ready", "data"}, left);
        assertEquals(0, new File(patches, "data").list().length);
    }

    @Test
    public void aLaterLaunchAppliesOnlyPatchesDroppedInSince() throws Exception {
        launch();
        // These edits are made after the first launch; the bundled stream.ini patch is not put
        // back, so the edit survives the second launch.
        write(game, "data/stream.ini", "edited");
        write(game, "SAMP/cfg/main.cfg", "old");
        write(game, "patches/SAMP/cfg/main.cfg", "new");

        launch();

        assertEquals("new", read(game, "SAMP/cfg/main.cfg"));
        assertFalse(new File(game, "patches/SAMP/cfg/main.cfg").exists());
        assertEquals("edited", read(game, "data/stream.ini"));
        assertFalse(new File(game, "patches/data/stream.ini").exists());
    }

    /** Runs the launch preparation and returns whether onReady ran on the main thread. */
    private boolean launch() throws InterruptedException {
        // The lambda can only capture effectively final locals, hence these holders.
        AtomicBoolean ready = new AtomicBoolean();
        AtomicBoolean onMain = new AtomicBoolean();
        GameLaunchHelper.prepareAsync(RuntimeEnvironment.getApplication(), () -> {
            onMain.set(Looper.myLooper() == Looper.getMainLooper());
            ready.set(true);
        });
        // idleMainLooperUntil gives up after about ten seconds without failing, so readiness is
        // asserted next.
        TestSupport.idleMainLooperUntil(ready::get);
        assertTrue(ready.get());
        return onMain.get();
    }
}
