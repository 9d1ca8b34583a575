package com.zalvidor.shentu.ui.fragment;

import android.view.MotionEvent;

/**
 * 屏幕触摸监听: MainActivity hands every touch of the screen to the registered listener.
 */
public interface STTouchListener {
    void onTouchEvent(MotionEvent event);
}
