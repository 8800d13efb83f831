/*
 * Runs under the JUnit runner only to get a Robolectric environment; it asserts nothing and
 * reports to standard out. Order matters: the settings result must come back before any permission
 * dialog exists, and the answer to that dialog starts the asynchronous launch that the final wait
 * covers.
 */
package com.daltanix.game.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.daltanix.game.core.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Not a test: opens the launcher over the storage folder given as -Dstorage=DIR, grants what a
 * user grants on the settings screen and the dialogs, and prints what happened (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRunner {

    @Test
    public void start() throws Exception {
        // Requires -Dstorage; without it System.getProperty returns null and Paths.get throws
        // before the launcher opens.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        ShadowEnvironment.addExternalDir("primary");
        // Access starts refused, so the launcher opens the all-files settings screen as it would
        // on a fresh install.
        TestSupport.setAllFilesAccess(AppOpsManager.MODE_ERRORED);

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        if (settings != null) {
            System.out.println("asked: " + settings.intent.getAction() + " -> allowed");
            // Access is granted before the result is delivered, because onActivityResult checks
            // access again rather than reading the result code.
            TestSupport.setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        }
        // This is null when notifications needed no dialog.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null) {
            System.out.println("asked: " + String.join(", ", asked.requestedPermissions) + " -> allowed");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Drops the intents started so far, so that the wait below only reacts to what the
            // launch starts.
            shadow.clearNextStartedActivities();
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Launch preparation runs off the main thread, so the loop waits for either the engine
        // start or the missing-files toast.
        TestSupport.idleMainLooperUntil(() -> shadow.peekNextStartedActivity() != null
                || ShadowToast.shownToastCount() > 0);

        System.out.println("game root: " + Config.GAME_ROOT);
        Path root = Paths.get(Config.GAME_ROOT);
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + root.relativize(f)));
        }
        // This is null when only the toast appeared.
        Intent started = shadow.getNextStartedActivity();
        System.out.println(started != null ? "started: " + started.getComponent().getClassName()
                : "message: " + ShadowToast.getTextOfLatestToast());
    }
}
