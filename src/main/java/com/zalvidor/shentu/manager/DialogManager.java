package com.zalvidor.shentu.manager;

import android.app.Activity;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants.AlertDialogType;

/**
 * 对话框按钮处理: what OK and Cancel of an alert do, by the alert's type.
 */
public class DialogManager {
    private static DialogManager instance = null;

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    private DialogManager() {
    }

    /**
     * 退出客户端: finishes every live activity.
     */
    private void exitApp() {
        Activity activity = MainApplication.getInstance().getCurrentActivity();
        while (activity != null) {
            MainApplication.getInstance().finishActivity(activity);
            activity = MainApplication.getInstance().getCurrentActivity();
        }
    }

    public void clickAlertDialogOK(AlertDialogType type) {
        switch (type) {
            case EXIT:
            case OK_EXIT:
                exitApp();
                break;
            case DOWNLOAD_NEXT:
                DownloadManager.getInstance().setDownloadNextStep();
                break;
            case RETRY_DOWNLOAD:
                DownloadManager.getInstance().setDownloadStep();
                break;
            case CONTINUE:
                DownloadManager.getInstance().continueNext();
                break;
            default:
                // NULL: 只关闭提示框
                break;
        }
    }

    /**
     * Cancelling a download question leaves the app; cancelling the agreement's exit question
     * returns to the agreement, which is still open; other alerts only close.
     */
    public void clickAlertDialogCancel(AlertDialogType type) {
        switch (type) {
            case DOWNLOAD_NEXT:
            case RETRY_DOWNLOAD:
            case CONTINUE:
                exitApp();
                break;
            default:
                break;
        }
    }
}
