/*
 * Small working replacement for another maker's UI helper library, which no registry serves.
 * Own code, written from this project's callers only (see README, "Stand-ins").
 */
package com.hzyotoy.base.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Resource ids looked up by name, and sizes given for the 1280x720 design scaled to the real
 * screen (ScreenUtil's size once the launcher screen has measured it, else the display's).
 */
public class UIUtil {
    private static final float DESIGN_WIDTH = 1280f;
    private static final float DESIGN_HEIGHT = 720f;

    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getStyleId(Context context, String name) {
        return getId(context, name, "style");
    }

    private static float scaleX(View view) {
        int width = ScreenUtil.sRealPixelWidth;
        if (width == 0) {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            width = Math.max(dm.widthPixels, dm.heightPixels);
        }
        return width / DESIGN_WIDTH;
    }

    private static float scaleY(View view) {
        int height = ScreenUtil.sRealPixelHeight;
        if (height == 0) {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            height = Math.min(dm.widthPixels, dm.heightPixels);
        }
        return height / DESIGN_HEIGHT;
    }

    private static ViewGroup.LayoutParams params(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return lp;
    }

    public static void setVisibleSize(View view, double width, double height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = params(view);
        lp.width = Math.round((float) width * scaleX(view));
        lp.height = Math.round((float) height * scaleY(view));
        view.setLayoutParams(lp);
    }

    public static void setVisibleWidth(View view, double width) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = params(view);
        lp.width = Math.round((float) width * scaleX(view));
        view.setLayoutParams(lp);
    }

    public static void setVisibleHeight(View view, double height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = params(view);
        lp.height = Math.round((float) height * scaleY(view));
        view.setLayoutParams(lp);
    }

    /** The size is in design pixels; the text keeps its proportion to the screen. */
    public static void setTextSize(TextView textView, double size) {
        if (textView == null) {
            return;
        }
        float scale = Math.min(scaleX(textView), scaleY(textView));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size * scale);
    }

    public static void setButtonTextSize(Button button, double size) {
        setTextSize(button, size);
    }

    public static void setBtnBackground(Context context, View button, int drawableId) {
        if (button != null && drawableId != 0) {
            button.setBackgroundResource(drawableId);
        }
    }

    public static void setImageViewBackground(Context context, ImageView imageView, int drawableId) {
        if (imageView != null && drawableId != 0) {
            imageView.setBackgroundResource(drawableId);
        }
    }
}
