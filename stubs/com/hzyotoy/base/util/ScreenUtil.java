/*
 * Small working replacement for another maker's UI helper library, which no registry serves.
 * Own code, written from this project's callers only (see README, "Stand-ins").
 */
package com.hzyotoy.base.util;

import android.content.Context;

/**
 * The real screen size in pixels, which the launcher screen measures, and dp conversion.
 */
public class ScreenUtil {
    public static int sRealPixelWidth = 0;
    public static int sRealPixelHeight = 0;

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
