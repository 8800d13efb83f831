package com.daltanix.game.engine;

import android.app.Activity;

/**
 * Stand-in for the game engine's activity, which is not part of this project. The launcher starts
 * it once the game files are ready; here it only opens, it runs no game.
 */
public class EngineActivity extends Activity {
}
