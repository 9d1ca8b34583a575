/*
 * Builds each report as a GET URL: Constants.LOG_UPLOAD_URL, then the report type, the app
 * version, the MAC address and the caller's name/value pairs. It then hands the URL to OkHttpUtil,
 * and the outcome is only logged. The three public methods differ only in the type and pairs they
 * pass. Values are URL-encoded, while names and the type are appended as given.
 */
package com.zalvidor.shentu.manager;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.util.OkHttpUtil;
import com.zalvidor.shentu.util.Tools;

import java.net.URLEncoder;

/**
 * 统计上报: start-up, promoter and download error reports, sent to Constants.LOG_UPLOAD_URL. A
 * report that fails is only logged.
 */
public class TrackingManager {
    private static TrackingManager instance = null;

    public static TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    private TrackingManager() {
    }

    private String encode(String value) {
        try {
            // A null value becomes "", and an encoding error also yields "", so one bad value
            // never stops the report.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @param type   报告类型, appended to LOG_UPLOAD_URL
     * @param params name, value, name, value ...
     */
    private void upload(String type, String... params) {
        // The type follows the base URL with no separator, and every later field begins with &.
        StringBuilder url = new StringBuilder(Constants.LOG_UPLOAD_URL).append(type);
        url.append("&appversion=").append(encode(AppInfo.getInstance().getVersionName()));
        url.append("&mac=").append(encode(MainApplication.getInstance().getMacAddress()));
        // Reads the pairs two at a time, and the i + 1 check drops a trailing name that has no
        // value. ("gameid", "7") adds &gameid=7.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        }

        final String reportUrl = url.toString();
        OkHttpUtil.getInstance().get(reportUrl, new OkHttpUtil.OnOkHttpListener() {
            public void onProcess(long currentSize, long totalSize) {
            }

            public void onSuccess(long totalSize, String body) {
                Tools.log("report sent: " + reportUrl);
            }

            // url here is the address the callback reports, which may differ from reportUrl.
            public void onFailed(String url, String errorInfo) {
                Tools.log("report failed: " + url + " " + errorInfo);
            }
        });
    }

    /**
     * 多渠道版本启动
     */
    public void uploadMultiAppStart() {
        upload("MultiAppStart", "gameid", GlobalStatus.sGameID);
    }

    /**
     * 多渠道版本推广员ID
     */
    public void uploadMultiPromoterID() {
        upload("MultiPromoterID", "promoterid", Config.getInstance().getSubAgentID());
    }

    /**
     * 下载出错信息
     */
    public void uploadDownloadErrorInfo(String subType, String agent, String groupId, String serverId,
                                        String errorUrl, String errorInfo) {
        // Six pairs. A null argument is sent as an empty value.
        upload("DownloadError", "subtype", subType, "agentid", agent, "groupid", groupId,
                "serverid", serverId, "url", errorUrl, "info", errorInfo);
    }
}
