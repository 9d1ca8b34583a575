/*
 * Plain stand-in for the FMOD audio engine's Java side (see README, "Stand-ins"). The audio engine
 * is not rebuilt: init and close are accepted and logged.
 */
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {
    private static final String TAG = "FMOD";

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void close() {
        Log.d(TAG, "close");
    }
}
