package com.daltanix.game.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.daltanix.game.engine.EngineActivity;

/**
 * Asks for storage and then notification access, prepares the game files and starts the engine,
 * or tells which required files are missing.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestAccessOrLaunch();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A storage grant asks for notifications, which below Android 13 asks nothing, so the
        // launch follows at once.
        if (PermissionHelper.handlePermissionResult(this, requestCode, grantResults, this::launch)
                && requestCode == PermissionHelper.REQUEST_STORAGE
                && PermissionHelper.hasNotifications(this)) {
            launch();
        }
    }

    /**
     * On Android 11 and later the storage answer comes back from the all-files settings screen:
     * still refused, it is asked for again; held, notifications are asked for or the launch follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PermissionHelper.REQUEST_MANAGE_STORAGE) {
            requestAccessOrLaunch();
        }
    }

    private void requestAccessOrLaunch() {
        PermissionHelper.requestAll(this);
        if (PermissionHelper.allGranted(this) && PermissionHelper.hasNotifications(this)) {
            launch();
        }
    }

    private void launch() {
        GameLaunchHelper.prepareAsync(this, () -> {
            if (GameFilesHelper.isGameInstalled()) {
                startActivity(new Intent(this, EngineActivity.class));
            } else {
                Toast.makeText(this, "Missing game files: "
                        + String.join(", ", GameFilesHelper.getMissingFiles()), Toast.LENGTH_LONG).show();
            }
        });
    }
}
