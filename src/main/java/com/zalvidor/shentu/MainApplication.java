package com.zalvidor.shentu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.zalvidor.shentu.util.MacUtil;
import com.zalvidor.shentu.util.Tools;

import java.util.ArrayList;

/**
 * 应用入口: the app's writable folder, the stack of live activities and the device values that
 * the server list request sends.
 */
public class MainApplication extends Application {
    private static MainApplication instance = null;

    // 当前存活的Activity, 最后一个是当前的
    private ArrayList<Activity> activityStack = new ArrayList<Activity>();

    // AppActivity 是否已经加载过so
    private boolean isLoadSo = false;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * 可写目录: the app's files folder.
     */
    public String getWritablePath() {
        return getFilesDir().getAbsolutePath();
    }

    public void addActivity(Activity activity) {
        activityStack.remove(activity);
        activityStack.add(activity);
    }

    /**
     * Takes the activity off the stack and finishes it.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    /**
     * The activity added last that is still on the stack, or null.
     */
    public Activity getCurrentActivity() {
        if (activityStack.isEmpty()) {
            return null;
        }
        return activityStack.get(activityStack.size() - 1);
    }

    public void setLoadSo(boolean loadSo) {
        isLoadSo = loadSo;
        Tools.log("load so = " + isLoadSo);
    }

    public String getMacAddress() {
        return MacUtil.getAddress(this);
    }

    /**
     * 获取IMEI; empty when the phone refuses it (no permission, or no phone).
     */
    public String getIMEI() {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = (tm != null) ? tm.getDeviceId() : null;
            if (deviceId != null) {
                imei = deviceId;
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
        return imei;
    }
}
