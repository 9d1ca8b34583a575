/*
 * Turns each battery-changed broadcast into a whole percentage kept in one static field that other
 * code reads.
 */
package com.zalvidor.shentu.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * 电量监听: keeps the battery level in percent from ACTION_BATTERY_CHANGED.
 */
public class BatteryReceiver extends BroadcastReceiver {
    // 当前电量百分比, -1 表示未知
    public static int sBatteryLevel = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Both extras fall back to -1 when absent, so this guard keeps the last known level and
        // avoids dividing by zero.
        if (level >= 0 && scale > 0) {
            // Integer division truncates: level 45 with scale 50 gives 4500 / 50 = 90.
            sBatteryLevel = level * 100 / scale;
        }
    }
}
