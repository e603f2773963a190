package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayerActivity, the host this plug-in runs in: a plain Activity with
 * nothing of Unity's engine in it, so that CustomPlayerActivity can be built and started here.
 */
public class UnityPlayerActivity extends Activity {
}
