/*
 * TextView whose marquee scrolling follows a flag instead of real focus. While the flag is set,
 * isFocused and both focus callbacks report it to TextView, so the text keeps scrolling without
 * the view holding focus. setMarqueeEnable sets the flag, switches the ellipsize mode and pushes
 * the new state through onWindowFocusChanged.
 */
package com.zalvidor.shentu.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView{
	
	/**
	 * Read by isFocused and both focus callbacks; stays false until setMarqueeEnable(true) is
	 * called.
	 */
	private boolean isMarqueeEnable = false;
	
	public MarqueeTextView(Context context) {
        super(context);
    }
    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean isFocused() {
        return isMarqueeEnable;
    }
    public boolean isMarqueeEnable() {
    	return isMarqueeEnable;
    }
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(isMarqueeEnable, direction, previouslyFocusedRect);
    }
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(isMarqueeEnable);
    }
    
    public void setMarqueeEnable(boolean bEnable) {
    	isMarqueeEnable = bEnable;
    	if(bEnable) {
    		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			this.setFocusable(true);
			// A repeat limit of -1 keeps the marquee repeating without limit.
			this.setMarqueeRepeatLimit(-1);
			this.setFocusableInTouchMode(true);
    	}else {
    		// Disabling changes only the ellipsis to a trailing one; the focusable settings made
    		// on enabling are left as they were.
    		this.setEllipsize(TextUtils.TruncateAt.END);
    	}
    	// Routed through the override, which forwards the stored flag to TextView, so TextView
    	// sees the new state right away rather than at the next real focus change.
    	this.onWindowFocusChanged(bEnable);
    }
}
