package com.zalvidor.shentu.sdk.bangcle;

import android.app.Activity;

import com.zalvidor.shentu.util.Tools;

/**
 * 加固SDK代理: the game activity's link to the app protection SDK, which this build does not
 * include. It keeps the activity it was started in.
 */
public class BangcleDelegate {
    private static BangcleDelegate instance = null;

    private Activity mActivity = null;

    public static BangcleDelegate getInstance() {
        if (instance == null) {
            instance = new BangcleDelegate();
        }
        return instance;
    }

    private BangcleDelegate() {
    }

    public void init(Activity activity) {
        mActivity = activity;
        Tools.log("protection sdk init in " + mActivity.getClass().getSimpleName());
    }
}
