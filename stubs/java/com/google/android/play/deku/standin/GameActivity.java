/*
 * Stands in for the game's activity, which is not rebuilt here: a plain Activity.
 */
package com.google.android.play.deku.standin;

import android.app.Activity;

public class GameActivity extends Activity {
}
