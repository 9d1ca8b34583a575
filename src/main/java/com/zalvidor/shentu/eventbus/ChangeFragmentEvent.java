package com.zalvidor.shentu.eventbus;

import com.zalvidor.shentu.constants.Constants;

/**
 * 切换界面事件: MainActivity shows the fragment of this layout type.
 */
public class ChangeFragmentEvent {
    private Constants.LayoutType layoutType;

    public ChangeFragmentEvent(Constants.LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    public Constants.LayoutType getLayoutType() {
        return layoutType;
    }
}
