package com.zalvidor.shentu.sdk;

import android.app.Activity;

import com.zalvidor.shentu.util.Tools;

/**
 * 渠道SDK代理: the game activity's link to the channel login and payment SDK, whose lifecycle
 * calls AppActivity makes itself (SFOnlineHelper). It keeps the activity the SDK runs in.
 */
public class YijieDelegate {
    private static YijieDelegate instance = null;

    private Activity mActivity = null;

    public static YijieDelegate getInstance() {
        if (instance == null) {
            instance = new YijieDelegate();
        }
        return instance;
    }

    private YijieDelegate() {
    }

    public void init(Activity activity) {
        mActivity = activity;
        Tools.log("channel sdk init in " + mActivity.getClass().getSimpleName());
    }
}
