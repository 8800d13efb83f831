package com.daltanix.game.core;

/**
 * Paths of the game folder. GameFilesHelper.syncConfigPaths points them at the detected root;
 * before that they point at the default root on primary storage.
 */
public final class Config {

    public static String GAME_ROOT;
    public static String SETTINGS_PATH;
    public static String PATCH_PATH;

    static {
        refreshPaths("/storage/emulated/0/HarshMobile/");
    }

    private Config() {}

    public static void refreshPaths(String root) {
        GAME_ROOT = root.endsWith("/") ? root : root + "/";
        SETTINGS_PATH = GAME_ROOT + "SAMP/settings.ini";
        PATCH_PATH = GAME_ROOT + "patches/";
    }
}
