/*
 * Static helpers shared by the launcher tests; each works on real files or Robolectric shadows and
 * keeps no state of its own.
 */
package com.daltanix.game.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Lays out files on the test's storage, sets all-files access and waits for the launch executor's
 * post.
 */
final class TestSupport {

    private TestSupport() {}

    static File write(File root, String relativePath, String content) throws IOException {
        File file = new File(root, relativePath);
        // Creates any missing parent folders first, then overwrites any existing file with the
        // content encoded as UTF-8.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File root, String relativePath) throws IOException {
        return new String(Files.readAllBytes(new File(root, relativePath).toPath()), StandardCharsets.UTF_8);
    }

    static void setAllFilesAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the app-op for this app's uid and package; the tests switch all-files access
        // between MODE_ALLOWED and MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    static void idleMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so the method returns at once if it already
        // holds, and after 1000 rounds of 10 ms it returns silently. The sleep gives background
        // work time to finish, and idle runs whatever that work posted.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
