/*
 * Checks and requests the storage and notification permissions the launcher uses, and creates the
 * game folders. Storage comes first: on Android 11 and later it means all-files access granted
 * through a settings screen, and earlier it means the read and write runtime permissions.
 * Notifications are asked for in requestAll only once storage is already granted, or else after a
 * granted storage result in handlePermissionResult, which also runs the caller's callback.
 */
package com.daltanix.game.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daltanix.game.core.Config;

import java.io.File;

public final class PermissionHelper {

    /**
     * Distinct codes let the activity tell results apart; REQUEST_MANAGE_STORAGE returns through
     * the activity result, not handlePermissionResult.
     */
    public static final int REQUEST_STORAGE = 1001;
    public static final int REQUEST_NOTIFICATION = 1002;
    public static final int REQUEST_MANAGE_STORAGE = 1003;

    private PermissionHelper() {}

    /**
     * Syncs the root first so the folders are made where the game will be found; also adds a logs
     * folder that ensureLaunchDirectories does not create.
     */
    public static void ensureGameDirectory() {
        GameFilesHelper.syncConfigPaths();
        GameFilesHelper.ensureLaunchDirectories();

        File root = new File(Config.GAME_ROOT);
        if (!root.exists()) {
            root.mkdirs();
        }
        File logs = new File(root, "logs");
        if (!logs.exists()) {
            logs.mkdirs();
        }
        File samp = new File(root, "SAMP");
        if (!samp.exists()) {
            samp.mkdirs();
        }
    }

    /**
     * INTERNET is a normal permission granted at install when declared, so this class never
     * requests it.
     */
    public static boolean hasInternet(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On Android 11 and later only all-files access counts; the older runtime permissions are not
     * consulted.
     */
    public static boolean hasStorageAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        int writeCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        return writeCheck == PackageManager.PERMISSION_GRANTED && readCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Android 13 there is no runtime notification permission, so it is treated as granted.
     */
    public static boolean hasNotifications(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates the folders before any permission is known, then asks for one thing per call: while
     * storage is missing, notifications wait for the storage result.
     */
    public static void requestAll(Activity activity) {
        ensureGameDirectory();

        if (!hasStorageAccess(activity)) {
            requestStorage(activity);
            return;
        }
        if (!hasNotifications(activity)) {
            requestNotifications(activity);
        }
    }

    public static void requestStorage(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens settings only when access is still missing; otherwise nothing happens and no
            // result arrives.
            if (!Environment.isExternalStorageManager()) {
                openManageStorageSettings(activity);
            }
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUEST_STORAGE);
        }
    }

    /**
     * Tries the per-app all-files screen for this package first; if that throws, for example
     * because no activity handles it, the general list screen opens instead.
     */
    private static void openManageStorageSettings(Activity activity) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_MANAGE_STORAGE);
        } catch (Exception e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_MANAGE_STORAGE);
        }
    }

    public static void requestNotifications(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION);
        }
    }

    /**
     * Only grantResults[0] (READ) is checked for storage. A denial immediately asks again, unless
     * the user chose not to be asked again, which the system would answer with a denial at once.
     * onGranted runs after the notification result whether it was granted or denied.
     */
    public static boolean handlePermissionResult(Activity activity,
                                                 int requestCode,
                                                 int[] grantResults,
                                                 Runnable onGranted) {
        if (requestCode == REQUEST_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Folders are made again now that storage can be written, then notifications are
                // asked for.
                ensureGameDirectory();
                requestNotifications(activity);
                return true;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestStorage(activity);
            }
            return false;
        }

        if (requestCode == REQUEST_NOTIFICATION) {
            if (onGranted != null) {
                onGranted.run();
            }
            return true;
        }

        return false;
    }

    /**
     * Only storage is required; a missing notification permission does not block.
     */
    public static boolean allGranted(Activity activity) {
        return hasStorageAccess(activity);
    }
}
