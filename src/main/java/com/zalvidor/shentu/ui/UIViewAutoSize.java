package com.zalvidor.shentu.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.hzyotoy.base.util.ScreenUtil;

/**
 * 按图片大小设置控件大小
 * Sizes a view to an image of the 1280x720 design, scaled to the real screen the same way
 * UIUtil.setVisibleSize scales design sizes.
 */
public class UIViewAutoSize {
    private static final float DESIGN_WIDTH = 1280f;
    private static final float DESIGN_HEIGHT = 720f;

    /**
     * The image's own size in design pixels is its intrinsic size with the density scaling taken
     * off (images in drawable/ are mdpi, so a 271x86 image is 271x86 design pixels on any screen).
     * That size is scaled by real width / 1280 and real height / 720, using ScreenUtil's size once
     * the launcher screen has measured it, else the display's. The view keeps its own layout
     * params type, so margins and rules stay. A null view, id 0, or an image without a size (a
     * colour, for example) leaves the view as it is.
     */
    public static void autoSize(Context context, int drawableId, View view) {
        if (context == null || view == null || drawableId == 0) {
            return;
        }

        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float designWidth = drawable.getIntrinsicWidth() / dm.density;
        float designHeight = drawable.getIntrinsicHeight() / dm.density;

        // 屏幕尺寸, landscape: the longer side is the width
        int screenWidth = ScreenUtil.sRealPixelWidth;
        if (screenWidth == 0) {
            screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
        }
        int screenHeight = ScreenUtil.sRealPixelHeight;
        if (screenHeight == 0) {
            screenHeight = Math.min(dm.widthPixels, dm.heightPixels);
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.width = Math.round(designWidth * screenWidth / DESIGN_WIDTH);
        lp.height = Math.round(designHeight * screenHeight / DESIGN_HEIGHT);
        view.setLayoutParams(lp);
    }
}
