package com.zalvidor.shentu.util;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 界面小工具
 * Small UI helpers.
 */
public class UIUtil {

    /**
     * 设置 RelativeLayout 的背景图
     * Sets the drawable resource drawableId as the layout's background.
     */
    public static void setRelativeLayoutBackgroud(Context context, RelativeLayout layout, int drawableId) {
        layout.setBackgroundResource(drawableId);
    }
}
