package com.quarotor.branded.activity;

import android.app.Activity;

/**
 * The launcher activity, which the player notifications open.
 */
public class MainActivity extends Activity {
}
