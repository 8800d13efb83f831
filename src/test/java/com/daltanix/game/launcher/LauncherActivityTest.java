/*
 * Plays the launcher's permission flow through Robolectric: each test starts with all-files access
 * refused, the settings screen's return and the dialog answers are delivered by hand, and the
 * asynchronous launch is awaited on the main looper. The tests cover a full launch from a sibling
 * game folder, the missing-files message, a refused return from settings and PermissionHelper's
 * checks on a plain activity.
 */
package com.daltanix.game.launcher;

import static com.daltanix.game.launcher.TestSupport.setAllFilesAccess;
import static com.daltanix.game.launcher.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import com.daltanix.game.engine.EngineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private File storage;

    @Before
    public void setUp() {
        storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.addExternalDir("primary");
        // Every test starts without all-files access; tests that need it set MODE_ALLOWED
        // themselves.
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        GameFilesHelper.invalidateRootCache();
    }

    @Test
    public void startAsksForAccessPreparesTheFilesAndStartsTheEngine() throws Exception {
        // The game sits in a sibling folder, so the launch must move it into HarshMobile for the
        // checks at the end to pass.
        write(storage, "Harsh/texdb/gta3.img", "img");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // With access refused, creating the activity opens the all-files settings screen under
        // REQUEST_MANAGE_STORAGE.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals(PermissionHelper.REQUEST_MANAGE_STORAGE, settings.requestCode);

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // With access now held, the return runs the request again, which asks for
        // POST_NOTIFICATIONS and has already created the logs folder.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(PermissionHelper.REQUEST_NOTIFICATION, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertTrue(new File(storage, "HarshMobile/logs").isDirectory());

        // A denied notification permission does not hold the launch back.
        shadow.clearNextStartedActivities();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The launch prepares the files off the main thread and starts the engine from a post,
        // hence the wait.
        TestSupport.idleMainLooperUntil(() -> shadow.peekNextStartedActivity() != null);

        Intent started = shadow.getNextStartedActivity();
        assertEquals(EngineActivity.class.getName(), started.getComponent().getClassName());
        // prepareAsync moved the game file out of Harsh and laid down settings.ini.
        assertTrue(new File(storage, "HarshMobile/texdb/gta3.img").exists());
        assertTrue(new File(storage, "HarshMobile/SAMP/settings.ini").exists());
    }

    @Test
    public void aGameNotInstalledIsToldAndTheEngineIsNotStarted() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // With both permissions granted up front, onCreate launches straight away with no screen
        // or dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.idleMainLooperUntil(() -> ShadowToast.shownToastCount() > 0);

        // There is no game file anywhere, so the toast lists texdb/gta3.img and no activity
        // starts.
        assertEquals("Missing game files: texdb/gta3.img", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The bundled files are laid down even though the game is missing.
        assertTrue(new File(storage, "HarshMobile/SAMP/settings.ini").exists());
    }

    @Test
    public void storageStillRefusedOnReturnFromSettingsAsksAgain() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();

        // RESULT_CANCELED arrives while access stays refused: the settings screen opens again and
        // no notification request follows, since the access check decides and the result code does
        // not.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        assertEquals(PermissionHelper.REQUEST_MANAGE_STORAGE, shadow.getNextStartedActivityForResult().requestCode);
        assertNull(shadow.getLastRequestedPermission());
    }

    @Test
    public void permissionHelperChecksAndTheStorageDialogAnswer() {
        // A plain activity lets PermissionHelper be checked without the launcher's own requests.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertFalse(PermissionHelper.hasInternet(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertTrue(PermissionHelper.hasInternet(activity));

        assertFalse(PermissionHelper.allGranted(activity));
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // allGranted covers all-files access alone: it turns true while notifications are still
        // missing.
        assertFalse(PermissionHelper.hasNotifications(activity));
        assertTrue(PermissionHelper.allGranted(activity));

        // A denial asks again while the user may still be asked, and not once they chose otherwise.
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // When a rationale is due, a storage denial returns false and opens the settings screen
        // again.
        assertFalse(PermissionHelper.handlePermissionResult(activity, PermissionHelper.REQUEST_STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED}, null));
        assertEquals(PermissionHelper.REQUEST_MANAGE_STORAGE, shadow.getNextStartedActivityForResult().requestCode);
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        // Without a rationale, a denial returns false and starts nothing.
        assertFalse(PermissionHelper.handlePermissionResult(activity, PermissionHelper.REQUEST_STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED}, null));
        assertNull(shadow.getNextStartedActivityForResult());

        // A grant returns true, creates the logs folder and goes on to ask for notifications.
        assertTrue(PermissionHelper.handlePermissionResult(activity, PermissionHelper.REQUEST_STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED}, null));
        assertTrue(new File(storage, "HarshMobile/logs").isDirectory());
        assertEquals(PermissionHelper.REQUEST_NOTIFICATION, shadow.getLastRequestedPermission().requestCode);
    }
}
