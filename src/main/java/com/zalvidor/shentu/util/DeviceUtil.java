/*
 * Caches the screen's pixel size and density in static fields and derives scale factors against a
 * base of 1794 by 1080 pixels at density 2.0. Until init runs with a non-null Context, the scales
 * stay 1.0, the pixel size stays 1280 by 720 and sDensity stays 0.
 */
package com.zalvidor.shentu.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtil {

    public static final float sBaseDensity = 2.0f;
    private static final int sBaseWidth = 1794;
    private static final int sBaseHeight = 1080;
    public static int sPixelWidth = 1280;
    public static int sPixelHeight = 720;
    private static float sScaleWidth = 1.0f;
    private static float sScaleHeight = 1.0f;
    public static float sScaleDensity = 1.0f;     //实际换法系数
    private static float sDensity = 0.0f;

    public static float getScaleHeight() {
        return sScaleHeight;
    }

    public static float getScaleWidth() {
        return sScaleWidth;
    }

    /**
     * 功能说明:     初始化系统参数
     */
    public static void init(Context context) {
        if (null != context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            sPixelWidth = dm.widthPixels;
            sPixelHeight = dm.heightPixels;
            sDensity = dm.density;

            // Example: density 3.0 on a 1080 by 1920 screen gives sScaleDensity 1.5, sScaleWidth
            // about 0.602 and sScaleHeight about 1.778.
            sScaleDensity = sDensity / sBaseDensity;
            sScaleWidth = dm.widthPixels / (float) sBaseWidth;
            sScaleHeight = dm.heightPixels / (float) sBaseHeight;
            Tools.log("sDestiny = " + sDensity + " pixel width = " + sPixelWidth + " pixel height = " + sPixelHeight);

        }
    }


    /**
     * Before init sDensity is 0, so float division gives Infinity, or NaN for px 0.
     */
    public static float pxTodp(int px) {
        return px / sDensity;
    }

}
