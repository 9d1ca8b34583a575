/*
 * Keeps a TextView's MARQUEE scroll running by reporting focus from a flag instead of from real
 * focus. setMarqueeEnable stores the flag and sets the ellipsize mode. After that, isFocused and
 * both focus callbacks hand the flag to the framework in place of the actual focus state.
 */
package com.zalvidor.shentu.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Android跑马灯不会失效
 */
public class MarqueeTextView extends TextView {

    /**
     * Stays false until setMarqueeEnable(true), so by default the view reports itself unfocused
     * even while it really has focus.
     */
    private boolean isMarqueeEnable = false;

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return isMarqueeEnable;
    }

    public boolean isMarqueeEnable() {
        return isMarqueeEnable;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(isMarqueeEnable, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(isMarqueeEnable);
    }

    /**
     * 是否使用跑马灯效果
     */
    public void setMarqueeEnable(boolean enable) {
        isMarqueeEnable = enable;
        if (enable) {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            setFocusable(true);
            // A repeat limit of -1 makes the scroll repeat forever.
            setMarqueeRepeatLimit(-1);
            setFocusableInTouchMode(true);
        } else {
            setEllipsize(TextUtils.TruncateAt.END);
        }
        // Pushes the new flag through the window-focus path at once, without waiting for a real
        // focus event.
        onWindowFocusChanged(isMarqueeEnable);
    }
}
