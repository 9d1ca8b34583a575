/*
 * Plain stand-in for the channel login and payment SDK (see README, "Stand-ins"). No login,
 * payment or channel service is rebuilt: the lifecycle calls the game makes are accepted and
 * logged, and exit reports that the player left the game.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public class SFOnlineHelper {
    private static final String TAG = "SFOnlineHelper";

    private static void lifecycle(String name, Activity activity) {
        Log.d(TAG, name + " " + activity.getClass().getSimpleName());
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        lifecycle("onActivityResult " + requestCode + "/" + resultCode, activity);
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        lifecycle("onConfigurationChanged", activity);
    }

    public static void onDestroy(Activity activity) {
        lifecycle("onDestroy", activity);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        lifecycle("onNewIntent", activity);
    }

    public static void onPause(Activity activity) {
        lifecycle("onPause", activity);
    }

    public static void onRestart(Activity activity) {
        lifecycle("onRestart", activity);
    }

    public static void onResume(Activity activity) {
        lifecycle("onResume", activity);
    }

    public static void onStop(Activity activity) {
        lifecycle("onStop", activity);
    }

    /** The stand-in has no exit dialog of its own: the player has left the game. */
    public static void exit(Activity activity, SFOnlineExitListener listener) {
        lifecycle("exit", activity);
        listener.onSDKExit(true);
    }
}
