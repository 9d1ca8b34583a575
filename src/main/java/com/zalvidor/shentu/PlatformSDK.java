package com.zalvidor.shentu;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvidor.shentu.util.Tools;

/**
 * 平台接口: what the game side asks of the platform (the app version, the clipboard).
 */
public class PlatformSDK {
    // 客户端版本号, AppInfo.setClientVersion 设置
    public static int appVersion = 0;

    private static Activity sActivity = null;

    public static void init(Activity activity) {
        sActivity = activity;
        Tools.log("PlatformSDK init, app version = " + appVersion);
    }

    /**
     * 复制文本到粘贴板. Without an activity the application context is used; from any thread the
     * clipboard is written on the main thread.
     */
    public static void setPasteboardText(Activity activity, final String text) {
        Context context = activity;
        if (context == null) {
            context = (sActivity != null) ? sActivity : MainApplication.getInstance();
        }
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
                }
            }
        });
    }
}
