/*
 * Runs the update sequence as a step machine. For each DownloadStep, preDownload picks a URL,
 * doDownload fetches it through DownloadUtil to the path from getFileDownPath, and the step's
 * success or failure handler chooses what comes next. setDownloadStep stores a step and starts it
 * at once, so control passes from one download callback straight into the next download.
 * fileDownCount is shared state with two uses: it counts consecutive failures, and for most steps
 * it is also the index of the mirror URL to try. saveCacheFile tells a success handler that its
 * file came from the local cache. setActivity must run before any step, because the handlers call
 * mainActivity directly to show dialogs, install the app or enter the game.
 */
package com.zalvidor.shentu.manager;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.tencent.bugly.crashreport.CrashReport;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.Constants.AlertDialogType;
import com.zalvidor.shentu.constants.Constants.DownloadStep;
import com.zalvidor.shentu.constants.Constants.ErrorCode;
import com.zalvidor.shentu.constants.Constants.LayoutType;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AgentList;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.ExtraFileData;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.OfficialFileData;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.db.TestSoInfo;
import com.zalvidor.shentu.db.UpdateInfo;
import com.zalvidor.shentu.eventbus.ChangeFragmentEvent;
import com.zalvidor.shentu.model.STError;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.util.DownloadUtil;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.Tools;
import com.zalvidor.shentu.util.UnzipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps all progress in instance fields of one shared object, so only one sequence can run at a
 * time. After destory, the next getInstance starts again from DownloadStep.NULL with empty lists.
 */
public class DownloadManager {
    /**
     * 单实例
     */
    private static DownloadManager instance = null;

    /**
     * 用于显示UI, 弹出对话框等
     */
    public MainActivity mainActivity = null;

    /**
     * DownloadStep 状态
     */
    private DownloadStep downloadStep = DownloadStep.NULL;

    /**
     * 已经下载的文件总大小
     */
    private long alreadyDownSize = 0;

    /**
     * 要下载的文件总大小
     */
    private long sumSize = 0;

    /**
     * 上一次下载的文件大小
     */
    private long lastDownSize = 0;

    /**
     * Holds the mirror base URLs added by downloadUpdateInfoSuccess, the diff list built from the
     * official catalog, and the item now being fetched; removeItemFromDiffList moves it on after
     * each verified file.
     */
    private OfficialFileData officialFileData = new OfficialFileData();

    /**
     * Plays the same role for the extra files; it is fed the update-server URLs, and
     * changeServerID re-initialises it.
     */
    private ExtraFileData extraFileData = new ExtraFileData();

    /**
     * Rebuilt by preDownload for each attempt. After doDownload it carries the timestamp query,
     * and the verification-failure reports quote it in that form.
     */
    private String url = "";

    /**
     * Last path segment of url, taken before the timestamp query is appended. It is shown in the
     * resource dialog and passed to installApp.
     */
    private String downFileName;

    /**
     * Expected MD5 of the current diff item, set in preDownload. Below it, downFileSize is the
     * size of the saved file, written only by the two-argument doDownload callback. Both values go
     * to dealDownFile.
     */
    private String downFileMD5 = "";
    private long downFileSize;

    /**
     * Size from DownloadUtil's onSuccess for the last transfer. dealDownFile, checkSo and
     * checkTestSo compare it with the listed or local size.
     */
    private long serverFileSize;
    /**
     * Size the catalog lists for the current diff item, captured in preDownload just before the
     * request.
     */
    private long xmlListFileSize;
    /**
     * File handed to the current step's success handler: either the fresh download or, after a
     * cache fallback, the cached copy.
     */
    private File downSuccessFile;
    private File officialDetailFile;
    /**
     * Catalog fetched at EXTRA_CATALOG. Once every extra diff item is verified, preDownload copies
     * it to the extra list path.
     */
    private File extraDetailFile;

    /**
     * Also used as the mirror index: the URL getters in preDownload receive it, so after n
     * failures the mirror at index n is tried. Handlers compare it with their URL count and reset
     * it to 0 on success or when giving up.
     */
    private int fileDownCount = 0;      //同一文件指定次数内连续失败的弹出窗口
    /**
     * False means downSuccessFile is a cached copy. The client-version and so-version handlers
     * then show a continue dialog instead of saving, and the OEM handler skips the save. Each of
     * them sets it back to true.
     */
    private boolean saveCacheFile = true;  //加载缓存文件

    /**
     * Set when an official diff item fails verification while mirrors remain. The catalog is then
     * fetched again, and downloadOfficialFullTxtSuccess goes straight to OFFICIAL_FILES instead of
     * EXTRA_CATALOG.
     */
    private boolean notDownExtraFileListTxt = false;

    /**
     * 待解压的assets压缩文件
     */
    private ArrayList<String> assetsZipFiles = new ArrayList<>();

    private DownloadManager() {
        fileDownCount = 0;
    }

    /**
     * Starts the current step. preDownload either fills url or moves to another step itself,
     * returning false when nothing should be fetched here. An empty url ends in an exit dialog.
     * Otherwise the listener routes the outcome to downloadFailure, downloadProcess or
     * downloadSuccess.
     */
    private void doDownload() {
        if (preDownload()) {
            if (url == null || url.isEmpty()) {
                Tools.log("step = " + downloadStep + "; url =  " + url);
                STError stError = new STError();
                String str = stError.getTip(ErrorCode.LINK_NOT_EXIST) + ", 错误码：" + ErrorCode.LINK_NOT_EXIST.ordinal();
                mainActivity.showAlertDialog(AlertDialogType.EXIT, str);
            } else {
                // Line breaks are removed from the configured URL before the file name and path
                // are derived from it.
                url = url.replaceAll("\n", "");
                Tools.log("step = " + downloadStep + ";   url = " + url);
                downFileName = FileUtil.getFileNameWithSuffix(url);
                String filePath = getFileDownPath();
                // Only the diff items take their path from the downloaded catalog, so only they
                // are checked. A path that resolves outside the writable directory is treated as a
                // failed download and goes through the normal retry handling.
                if ((downloadStep == DownloadStep.OFFICIAL_FILES || downloadStep == DownloadStep.EXTRA_FILES)
                        && !isInsideWritablePath(filePath)) {
                    downloadFailure(url, "文件路径错误: " + filePath);
                    return;
                }
                File file = FileUtil.createFile(filePath);

                // The agent list uses the protected download with its URL unchanged. Every other
                // step appends the current milliseconds as a query, e.g. 'x/list.xml' becomes
                // 'x/list.xml?12345', so each request URL differs.
                if (downloadStep == DownloadStep.AGENT_LIST) {
                    doDownload(url, file, true);
                } else if(downloadStep == DownloadStep.OEMSERVERLIST){
                    // The OEM server list has its own DownloadUtil entry. It sends the HTTP
                    // headers supplied by OEMServerList, with the protect flag off.
                    url = url + "?" + String.valueOf(System.currentTimeMillis());
                    DownloadUtil.getInstance().downloadOEMServerList(url, file, false, OEMServerList.getInstance().getOemServerListHttpHeader(),new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onFailed(String failedUrl, String errorInfo) {
                            downloadFailure(failedUrl, errorInfo);
                        }

                        @Override
                        public void onProcess(long currentSize, long totalSize) {
                            downloadProcess(currentSize, totalSize);
                        }

                        @Override
                        public void onSuccess(long currentSize) {
                            // downFileSize is not refreshed on this path, and
                            // downloadOEMServerListSuccess does not read it.
                            serverFileSize = currentSize;
                            downloadSuccess(file);
                        }
                    });
                } else {
                    url = url + "?" + String.valueOf(System.currentTimeMillis());
                    doDownload(url, file);
                }
            }
        }
    }

    /**
     * Download with the given protect flag; only the agent list step calls this. downFileSize is
     * left unchanged.
     */
    private void doDownload(String url, File file, boolean isNeedProtect) {
        DownloadUtil.getInstance().downlod(url, file, isNeedProtect, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onFailed(String failedUrl, String errorInfo) {
                downloadFailure(failedUrl, errorInfo);
            }

            @Override
            public void onProcess(long currentSize, long totalSize) {
                downloadProcess(currentSize, totalSize);
            }

            @Override
            public void onSuccess(long currentSize) {
                serverFileSize = currentSize;
                downloadSuccess(file);
            }
        });
    }

    /**
     * Default fetch for every step except the agent and OEM lists. It records the saved file's
     * length before dispatching, so the size checks in the official, extra, so and test so
     * handlers compare against this transfer.
     */
    private void doDownload(String url, File file) {
        DownloadUtil.getInstance().downlod(url, file, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onFailed(String failedUrl, String errorInfo) {
                downloadFailure(failedUrl, errorInfo);
            }

            @Override
            public void onProcess(long currentSize, long totalSize) {
                downloadProcess(currentSize, totalSize);
            }

            @Override
            public void onSuccess(long currentSize) {
                serverFileSize = currentSize;
                downFileSize = file.length();
                downloadSuccess(file);
            }
        });
    }

    /**
     * agent list下载失败
     *
     * @return
     */
    private ErrorCode downloadAgentListFailure() {
        // The agent list has no mirror retry. A copy saved at AgentList's path by an earlier
        // success is passed to downloadSuccess as if freshly fetched. Only when no copy exists is
        // AGENT_LIST_DOWN returned, which leads to the retry dialog.
        ErrorCode code = ErrorCode.NULL;
        File file = new File(AgentList.getInstance().getPath());
        if (file != null && file.exists()) {
            code = ErrorCode.NULL;
            downloadSuccess(file);
        } else {
            code = ErrorCode.AGENT_LIST_DOWN;
        }
        return code;
    }

    /**
     * agent list 下载成功
     */
    private void downloadAgentListSuccess() {
        // The XML is parsed before it overwrites the stored copy at AgentList's path. The switch
        // to the agent list fragment is posted only after parsing.
        fileDownCount = 0;
        TrackingManager.getInstance().uploadMultiAppStart();
        mainActivity.hideAllDialog();
        AgentList.getInstance().parseXml(downSuccessFile);
        FileUtil.saveFile(downSuccessFile, AgentList.getInstance().getPath());
        ChangeFragmentEvent event = new ChangeFragmentEvent(LayoutType.AGNET_LIST);
        EventBus.getDefault().post(event);
        TrackingManager.getInstance().uploadMultiPromoterID();
    }

    /**
     * app下载失败
     *
     * @return
     */
    private ErrorCode downloadAppFailure() {
        ErrorCode code = ErrorCode.NULL;
        // Each failure moves on to the next app URL. Once fileDownCount reaches getAppUrlNum, the
        // user is offered to continue with the installed client. NULL is returned, so
        // downloadFailure adds no retry dialog on top.
        if (fileDownCount < (AppInfo.getInstance().getAppUrlNum())) {
            setDownloadStep(DownloadStep.APP);
        } else {
            STError stError = new STError();
            String str = stError.getTip(ErrorCode.APP_DOWN) + ",错误码:" + ErrorCode.APP_DOWN.ordinal() + ". 是否继续游戏? 若继续进行, 游戏可能有异常";
            mainActivity.showAlertDialog(AlertDialogType.CONTINUE, str);
        }
        return code;
    }

    /**
     * app下载成功
     */
    private void downloadAppSuccess() {
        fileDownCount = 0;
        // Installation is handed to MainActivity with the APK and its URL file name; no further
        // step is started from here.
        mainActivity.hideDialog(Constants.DIALOG_DOWNLOAD_APP);
        // 安装app
        mainActivity.installApp(downSuccessFile, downFileName);
    }

    /**
     * 下载文件ClientVersion.xml失败
     *
     * @return
     */
    private ErrorCode downloadClientVersionFailure() {
        ErrorCode errorCode = ErrorCode.NULL;
        // Example with three URLs: the failures raise the count to 1, 2 and 3, so mirrors 1 and 2
        // are tried in turn. At 3 the cached copy from an earlier success is used; without one,
        // CLIENT_VERSION_DOWN is returned.
        if (fileDownCount < Config.getInstance().getClientVersionUrlNum()) {
            setDownloadStep(DownloadStep.CLIENT_VERSION);
        } else {
            // saveCacheFile is set to false before the cached file is handed over. This makes
            // downloadClientVersionSuccess warn the user instead of writing the same file back.
            File file = new File(MainApplication.getInstance().getWritablePath() + "/cache/ClientVersion.xml");
            if (file != null && file.exists()) {
                saveCacheFile = false;  //load cache
                downloadSuccess(file);
            } else {
                errorCode = ErrorCode.CLIENT_VERSION_DOWN;
                fileDownCount = 0;
            }
        }

        return errorCode;
    }

    /**
     * 下载文件ClientVersion.xml成功
     */
    private void downloadClientVersionSuccess() {
        fileDownCount = 0;
        // AppInfo is parsed from the fresh or cached file before any branch, so continueNext can
        // later run the same upgrade check.
        AppInfo.getInstance().parseXML(downSuccessFile);
        mainActivity.hideDialog(Constants.DIALOG_LOADING);
        if (saveCacheFile == false) {
            //load cache
            STError stError = new STError();
            // This continue dialog replaces the normal tail below. If the user continues with step
            // CLIENT_VERSION, continueNext repeats the upgrade check.
            String str = stError.getTip(ErrorCode.CLIENT_VERSION_DOWN)
                    + ".错误码:" + ErrorCode.CLIENT_VERSION_DOWN.ordinal()
                    + ".是否继续游戏? 若继续进行, 游戏可能有异常";
            saveCacheFile = true;
            mainActivity.showAlertDialog(AlertDialogType.CONTINUE, str);
        } else {
            //normal
            //保存缓存文件
            if (saveCacheFile == true) {
                FileUtil.saveFile(downSuccessFile, MainApplication.getInstance().getWritablePath() + "/cache/ClientVersion.xml");
            }
            saveCacheFile = true;

            // 检查是否需要升级客户端
            if (AppInfo.getInstance().isNeedUpgrade()) {
                // An upgrade leaves the step at CLIENT_VERSION and waits for the DOWNLOAD_NEXT
                // choice, after which setDownloadNextStep moves one position on in DownloadStep
                // order.
                mainActivity.showAlertDialog(AlertDialogType.DOWNLOAD_NEXT, "检测到最新的游戏客户端, 是否下载安装");
            } else {
                mainActivity.showLoadingDialog("正在检测更新信息");
                setDownloadStep(DownloadStep.NATIVE_SO_VERSION);
            }
        }
    }

    /**
     * A transport failure of one extra diff item retries the same item on the next mirror. After
     * the last mirror, the full list file is written at extraFileData's path before EXTRA_DOWN is
     * returned.
     */
    private ErrorCode downloadExtraFileFailure() {
        ErrorCode errorCode = ErrorCode.NULL;
        if (fileDownCount < extraFileData.getUrlNum()) {
            setDownloadStep(DownloadStep.EXTRA_FILES);
        } else {
            File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + extraFileData.getPath(), false);
            extraFileData.saveFullListFile(file);
            errorCode = ErrorCode.EXTRA_DOWN;
        }
        return errorCode;
    }

    /**
     * Tries each extra mirror for the file list in turn. There is no cache fallback, so the final
     * failure returns EXTRA_LIST_DOWN.
     */
    private ErrorCode downloadExtraFileListTxtFailure() {
        ErrorCode errorCode = ErrorCode.NULL;
        if (fileDownCount < extraFileData.getUrlNum()) {
            setDownloadStep(DownloadStep.EXTRA_CATALOG);
        } else {
            errorCode = ErrorCode.EXTRA_LIST_DOWN;
        }
        return errorCode;
    }

    /**
     * Runs after the official catalog, so both diff lists are known and sumSize covers both.
     * Example: 31457280 official bytes plus 5242880 extra bytes give 36700160. Off wifi the user
     * is asked first. A total of 0 goes straight on, and an empty diff then moves OFFICIAL_FILES
     * ahead at once.
     */
    private void downloadExtraFileListTxtSuccess() {
        fileDownCount = 0;
        initDownSize();

        extraDetailFile = downSuccessFile;
        extraFileData.calcDiffFileList(downSuccessFile);
        sumSize = extraFileData.calcDownSumSize() + officialFileData.calcDownSumSize();
        if (sumSize > 0 && mainActivity.isWifi() == false) {
            mainActivity.showAlertDialog(AlertDialogType.DOWNLOAD_NEXT,
                    "当前非wifi状态, 需要更新" + Tools.convertByteToMB(sumSize) + "M. 是否继续");
        } else {
            setDownloadStep(DownloadStep.OFFICIAL_FILES);
            mainActivity.showDownloadResourceDialog();
        }
    }

    /**
     * extra目录的差异文件下载成功
     */
    private void downloadExtraFileSuccess() {
        // dealDownFile judges the item from the server size, listed size, local size and expected
        // MD5; NULL means accepted. An accepted item leaves the diff, and doDownload fetches the
        // next one under the same step. lastDownSize is zeroed so the progress delta restarts.
        ErrorCode code = extraFileData.dealDownFile(serverFileSize, xmlListFileSize, downFileSize, downFileMD5);
        if (code == ErrorCode.NULL) {
            fileDownCount = 0;
            extraFileData.removeItemFromDiffList();
            lastDownSize = 0;
            doDownload();
        } else {
            // A rejected file counts as a failed attempt. While mirrors remain, the same item is
            // fetched again from the next one.
            fileDownCount++;
            if (fileDownCount < extraFileData.getUrlNum()) {
                setDownloadStep(DownloadStep.EXTRA_FILES);
            } else {
                fileDownCount = 0;
                // The step is set directly, with no download started, so a later setDownloadStep()
                // call fetches the extra catalog rather than this single file.
                downloadStep = DownloadStep.EXTRA_CATALOG;
                File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + extraFileData.getPath(), false);
                extraFileData.saveFullListFile(file);

                STError stError = new STError();
                // 上传下载文件出错信息
                int subType = code. ordinal();
                String agent = OEMServerList.getInstance().getMapInfo("agentid");
                if(agent == null || agent.isEmpty()){
                    agent = "NULL";
                }
                String groupId = OEMServerList.getInstance().getMapInfo("groupid");
                if(groupId == null || groupId.isEmpty()){
                    groupId = "NULL";
                }
                String serverId = String.valueOf(GlobalStatus.sServerID);
                String errorUrl = url + "  出错";
                // The detail text comes from GlobalStatus.sCheckFailureErrorMessage, because the
                // transfer itself succeeded and only the check failed.
                String errorInfo = GlobalStatus.sCheckFailureErrorMessage;
                TrackingManager.getInstance().uploadDownloadErrorInfo(String.valueOf(subType), agent, groupId, serverId, errorUrl, errorInfo);
                PlatformSDK.setPasteboardText(mainActivity,"url : " + url + " " + GlobalStatus.sCheckFailureErrorMessage);


                String str = stError.getTip(code) + ", 错误码: " + code.ordinal();
                // Network state takes priority over the error code: no network first, then a delay
                // above 300, and otherwise the tip followed by a retry question.
                if (GlobalStatus.sNetworkCanUse == false) {
                    str = "当前网络不可用, 请检查您的网络设置";
                } else if (GlobalStatus.sNetworkDalay > 300) {
                    str = "当前网络延迟较大, 请检查您的网络设置";

                } else {
                    str += ". 是否要重试?";
                }
                mainActivity.showAlertDialog(AlertDialogType.RETRY_DOWNLOAD, str);
            }
        }
    }

    /**
     * 下载失败处理
     */
    private void downloadFailure(String failedUrl, String errorInfo) {
        // The counter is raised first, so each step handler sees the number of attempts made;
        // after one failure it is 1, and a retry fetches the URL at index 1. A handler returns
        // NULL when it has dealt with the failure itself by retrying, loading a cache or showing
        // its own dialog. Handlers run before the report below, so every failed attempt is
        // uploaded.
        fileDownCount++;
        ErrorCode errorCode = ErrorCode.NULL;
        //下载客户端版本信息文件
        if (downloadStep == DownloadStep.CLIENT_VERSION) {
            errorCode = downloadClientVersionFailure();
        }
        //下载app
        else if (downloadStep == DownloadStep.APP) {
            errorCode = downloadAppFailure();
        }
        //下载so版本信息文件
        else if (downloadStep == DownloadStep.NATIVE_SO_VERSION) {
            errorCode = downloadSoVersionFailure();
        }
        //下载原生so
        else if (downloadStep == DownloadStep.NATIVE_SO) {
            errorCode = downloadSoFailure();
        } else if (downloadStep == DownloadStep.AGENT_LIST) {
            errorCode = downloadAgentListFailure();
        }
        //下载OEMServerList
        else if (downloadStep == DownloadStep.OEMSERVERLIST) {
            errorCode = downloadOEMServerListFailure();
        }
        //下载updateinfo.xml文件
        else if (downloadStep == DownloadStep.UPDATEINFO) {
            errorCode = downloadUpdateInfoFailure();
        }
        //下载officialFullTxt
        else if (downloadStep == DownloadStep.OFFICIAL_CATALOG) {
            errorCode = downloadOfficialFullTxtFailure();
        }
        //下载officialFile
        else if (downloadStep == DownloadStep.OFFICIAL_FILES) {
            errorCode = downloadOfficialFileFailure();
        }
        //下载extra目录的列表文件 filelist.txt,
        else if (downloadStep == DownloadStep.EXTRA_CATALOG) {
            errorCode = downloadExtraFileListTxtFailure();
        }
        //下载extra目录的具体文件
        else if (downloadStep == DownloadStep.EXTRA_FILES) {
            errorCode = downloadExtraFileFailure();
        }
        //下载test so版本信息文件
        else if (downloadStep == DownloadStep.TEST_SO_VERSION) {
            errorCode = downloadTestSoVersionFailure();
        }
        //下载test so
        else if (downloadStep == DownloadStep.TEST_SO) {
            errorCode = downloadTestSoFailure();
        }

        STError stError = new STError();
        String str = stError.getTip(errorCode) + ", 错误码:" + errorCode.ordinal() + ".";
        if (GlobalStatus.sNetworkCanUse == false) {
            str += " 当前网络不可用, 请检查您的网络设置";
        } else if (GlobalStatus.sNetworkDalay > 300) {
            str += " 当前网络延迟较大, 请检查您的网络设置";
        }

        // 上传下载文件出错信息
        String errorCodeString = String.valueOf(errorCode.ordinal());
        String agent = OEMServerList.getInstance().getMapInfo("agentid");
        if (agent == null || agent.isEmpty()) {
            agent = "NULL";
        }
        String groupId = OEMServerList.getInstance().getMapInfo("groupid");
        if (groupId == null || groupId.isEmpty()) {
            groupId = "NULL";
        }
        String serverId = String.valueOf(GlobalStatus.sServerID);
        Tools.log("subType = " + errorCodeString + " agent = " + agent + " group = " + groupId + " serverId = " + serverId + " errorInfo = " + errorInfo);
        String errorUrl = failedUrl + "  出错";
        // When DownloadUtil reports no URL, the current step's ordinal is reported in its place.
        if (failedUrl == null) {
            errorUrl = "链接出错，当前下载步骤:" + downloadStep.ordinal();
        }
        errorInfo = "错误具体信息:" + errorInfo;
        TrackingManager.getInstance().uploadDownloadErrorInfo(errorCodeString, agent, groupId, serverId, errorUrl, errorInfo);
        PlatformSDK.setPasteboardText(mainActivity, "url : " + failedUrl + " " + errorInfo);


        // Only a final failure reaches this point. Dialogs are hidden first. The counter is reset
        // so that a retry from the dialog starts again at the first mirror.
        if (errorCode != ErrorCode.NULL) {
            mainActivity.hideAllDialog();
            fileDownCount = 0;
            mainActivity.showAlertDialog(AlertDialogType.RETRY_DOWNLOAD, str);
        }
    }

    /**
     * Tries each OEM list URL from AppInfo in turn. After the last one, the cached copy for the
     * current group, if any, is loaded through loadOEMServerListCacheFile.
     */
    private ErrorCode downloadOEMServerListFailure() {
        ErrorCode errorCode = ErrorCode.NULL;
        if (fileDownCount < AppInfo.getInstance().getOemNum()) {
            setDownloadStep(DownloadStep.OEMSERVERLIST);
        } else {
            errorCode = loadOEMServerListCacheFile();
        }
        return errorCode;
    }

    /**
     * OEMServerList.xml文件下载成功
     */
    private void downloadOEMServerListSuccess() {
        // The list is decrypted to a stream before parsing. A list that downloads but fails to
        // parse is counted like a failed download.
        InputStream inputStream = OEMServerList.getInstance().decryptOemServerList(downSuccessFile);
        if (OEMServerList.getInstance().parseXML(inputStream) == false) {
            fileDownCount++;
            if (fileDownCount < (AppInfo.getInstance().getOemNum())) {
                // The file fetched on this retry will not be written to the cache.
                saveCacheFile = false;
                setDownloadStep(DownloadStep.OEMSERVERLIST);
                return;
            } else {
                fileDownCount = 0;
                // Mirrors are used up, so the counter is reset and the cached list is tried. With
                // no cache, the OEMSERVERLIST_SIZE_ZERO retry dialog is shown.
                ErrorCode errorCode = loadOEMServerListCacheFile();
                if (errorCode != ErrorCode.NULL) {
                    STError stError = new STError();
                    String str = stError.getTip(ErrorCode.OEMSERVERLIST_SIZE_ZERO) + ", 错误码: " + ErrorCode.OEMSERVERLIST_SIZE_ZERO.ordinal();
                    mainActivity.showAlertDialog(AlertDialogType.RETRY_DOWNLOAD, str);
                }
                // The cached list, when there is one, went through this method already.
                return;
            }
        }

        //save cache
        if (saveCacheFile == true) {
            // Stored under a folder named by getGroupDir, so each group keeps its own copy.
            FileUtil.saveFile(downSuccessFile, MainApplication.getInstance().getWritablePath() + "/" + getGroupDir() + "/OemServerList.xml");
        }
        saveCacheFile = true;
        mainActivity.hideDialog(Constants.DIALOG_LOADING);
        fileDownCount = 0;
        mainActivity.hideAllDialog();
        // Multi mode shows the multi-server list. Otherwise the groupstyle value picks the
        // selection layout, and any value other than 6, 5, 3 or 2 gets the default layout.
        if (Config.getInstance().isMulti() == true) {
            ChangeFragmentEvent evt = new ChangeFragmentEvent(LayoutType.MULTI_SERVER_LIST);
            EventBus.getDefault().post(evt);
        } else {
            String groupStyle = OEMServerList.getInstance().getMapInfo("groupstyle");
            if (groupStyle.equals("6")) {
                ChangeFragmentEvent evt = new ChangeFragmentEvent(LayoutType.SINGLE_SELECT_SERVER6);
                EventBus.getDefault().post(evt);
            } else if (groupStyle.equals("5")) {
                ChangeFragmentEvent evt = new ChangeFragmentEvent(LayoutType.SINGLE_SELECT_SERVER5);
                EventBus.getDefault().post(evt);
            } else if (groupStyle.equals("3")) {
                ChangeFragmentEvent evt = new ChangeFragmentEvent(LayoutType.SINGLE_SELECT_SERVER3);
                EventBus.getDefault().post(evt);
            } else if (groupStyle.equals("2")) {
                ChangeFragmentEvent evt = new ChangeFragmentEvent(LayoutType.SINGLE_SELECT_SERVER2);
                EventBus.getDefault().post(evt);
            } else {
                ChangeFragmentEvent evt = new ChangeFragmentEvent(LayoutType.SINGLE_SELECT_SERVER);
                EventBus.getDefault().post(evt);
            }
        }
    }

    /**
     * official 下载失败处理
     */
    private ErrorCode downloadOfficialFileFailure() {
        // A transport failure of one official diff item retries it on the next mirror. After the
        // last mirror, the full list file is written at officialFileData's path and OFFICIAL_DOWN
        // is returned.
        ErrorCode errorCode = ErrorCode.NULL;
        if (fileDownCount < officialFileData.getUrlNum()) {
            setDownloadStep(DownloadStep.OFFICIAL_FILES);
        } else {
            File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + officialFileData.getPath(), false);
            officialFileData.saveFullListFile(file);
            errorCode = ErrorCode.OFFICIAL_DOWN;
        }
        return errorCode;
    }

    private void downloadOfficialFileSuccess() {
        // Uses the same acceptance rule as the extra files: on NULL the item leaves the diff and
        // the next one is fetched under OFFICIAL_FILES.
        ErrorCode code = officialFileData.dealDownFile(serverFileSize, xmlListFileSize, downFileSize, downFileMD5);
        if (code == ErrorCode.NULL) {
            fileDownCount = 0;
            officialFileData.removeItemFromDiffList();
            lastDownSize = 0;
            doDownload();
        } else {
            fileDownCount++;
            if (fileDownCount < officialFileData.getUrlNum()) {
                // On a failed check with mirrors left, the full list file is saved first. The
                // official catalog is then fetched again from mirror index fileDownCount, and the
                // flag sends the catalog handler straight back to OFFICIAL_FILES.
                notDownExtraFileListTxt = true;
                File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + officialFileData.getPath(), false);
                officialFileData.saveFullListFile(file);
                setDownloadStep(DownloadStep.OFFICIAL_CATALOG);
            } else {
                fileDownCount = 0;
                // The step is set without a download, so a later setDownloadStep() call fetches
                // the official catalog again.
                downloadStep = DownloadStep.OFFICIAL_CATALOG;
                File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + officialFileData.getPath(), false);
                officialFileData.saveFullListFile(file);

                STError stError = new STError();
                // 上传下载文件出错信息
                int subType = code.ordinal();
                String agent = OEMServerList.getInstance().getMapInfo("agentid");
                if(agent == null || agent.isEmpty()){
                    agent = "NULL";
                }
                String groupId = OEMServerList.getInstance().getMapInfo("groupid");
                if(groupId == null || groupId.isEmpty()){
                    groupId = "NULL";
                }
                String serverId = String.valueOf(GlobalStatus.sServerID);
                String errorUrl = url + "  出错";
                String errorInfo = GlobalStatus.sCheckFailureErrorMessage;
                TrackingManager.getInstance().uploadDownloadErrorInfo(String.valueOf(subType), agent, groupId, serverId, errorUrl, errorInfo);
                PlatformSDK.setPasteboardText(mainActivity,"url : " + url + " " + GlobalStatus.sCheckFailureErrorMessage);

                String str = stError.getTip(code) + ", 错误码: " + code.ordinal() + ".";
                if (GlobalStatus.sNetworkCanUse == false) {
                    str = "当前网络不可用, 请检查您的网络设置.";
                } else if (GlobalStatus.sNetworkDalay > 300) {
                    str = "当前网络延迟较大, 请检查您的网络设置.";
                } else {
                    // These three codes (server size against list, server size against download,
                    // and MD5) get a fixed notice in place of the retry question.
                    if(code == ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST
                            || code == ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN
                            || code == ErrorCode.OFFICIAL_MD5){
                        str = "正在更新资源, 会有十分钟左右不能进入游戏, 请稍等片刻后重新进入游戏";
                    }
                    else{
                        str += " 是否要重试?";
                    }
                }
                // Cleared so that a catalog fetch started from the dialog goes on to EXTRA_CATALOG
                // as usual.
                notDownExtraFileListTxt = false;
                mainActivity.showAlertDialog(AlertDialogType.RETRY_DOWNLOAD, str);
            }
        }
    }

    /**
     * Tries each official mirror for the catalog. There is no cache fallback, so the last failure
     * returns OFFICIAL_LIST_DOWN.
     */
    private ErrorCode downloadOfficialFullTxtFailure() {
        ErrorCode errorCode = ErrorCode.NULL;
        if (fileDownCount < officialFileData.getUrlNum()) {
            setDownloadStep(DownloadStep.OFFICIAL_CATALOG);
        } else {
            errorCode = ErrorCode.OFFICIAL_LIST_DOWN;
        }
        return errorCode;
    }

    private void downloadOfficialFullTxtSuccess() {
        // Progress totals are zeroed here and again after the extra catalog. fileDownCount is
        // kept, so the next step begins at the same mirror index.
        initDownSize();
        officialDetailFile = downSuccessFile;
        officialFileData.calcDiffFileList(downSuccessFile);
        if (notDownExtraFileListTxt) {
            setDownloadStep(DownloadStep.OFFICIAL_FILES);
        } else {
            setDownloadStep(DownloadStep.EXTRA_CATALOG);
        }
    }

    /**
     * 下载进度
     *
     */
    private void downloadProcess(long currentSize, long totalSize) {
        // Only the so, test so, app and diff-file steps update a dialog. Progress callbacks from
        // the XML and catalog steps are dropped.
        if (downloadStep == DownloadStep.NATIVE_SO) {
            updateDownProcess("正在下载差异列表", "更新阶段：so文件", currentSize, totalSize);
        } else if (downloadStep == DownloadStep.OFFICIAL_FILES) {
            updateDownProcess("正在根据差异列表下载文件", "更新阶段：更新官方资料", currentSize, totalSize);
        } else if (downloadStep == DownloadStep.EXTRA_FILES) {
            updateDownProcess("正在根据差异列表下载文件", "更新阶段：更新代理资料", currentSize, totalSize);
        } else if (downloadStep == DownloadStep.APP) {
            updateDownProcess("正在根据差异列表下载文件", "更新阶段：更新代理资料", currentSize, totalSize);
        } else if (downloadStep == DownloadStep.TEST_SO) {
            updateDownProcess("正在下载差异列表", "更新阶段：so文件", currentSize, totalSize);
        }
    }

    /**
     * 下载文件.so失败
     *
     * @return
     */
    private ErrorCode downloadSoFailure() {
        ErrorCode errorCode = ErrorCode.NULL;

        // After the last so mirror, checkLastSo(true, 0) tests the library kept from an earlier
        // run. If it passes, the user may continue with it, and NULL keeps downloadFailure from
        // adding a retry dialog. Otherwise SO_DOWN is returned.
        if (fileDownCount < SoInfo.getInstance().getUrlNum()) {
            setDownloadStep(DownloadStep.NATIVE_SO);
        } else {
            ErrorCode ret = SoInfo.getInstance().checkLastSo(true, 0);
            if (ret == ErrorCode.NULL) {
                //load last so
                Tools.log("load last so");
                mainActivity.hideDialog(Constants.DIALOG_DOWNLOAD_RES);
                STError stError = new STError();
                String str = stError.getTip(ret) + ", 是否继续游戏? 若继续进行, 游戏可能有异常";
                mainActivity.showAlertDialog(AlertDialogType.CONTINUE, str);
            } else {
                Tools.log("last so is error = " + ret);
                errorCode = ErrorCode.SO_DOWN;
            }
        }

        return errorCode;
    }

    /**
     * 下载文件.so成功
     */
    private void downloadSoSuccess() {
        // checkSo compares the server-reported size with the downloaded cache file's size. A
        // non-NULL result counts as a failed attempt and retries from the next mirror while any
        // remain.
        ErrorCode checkRet = SoInfo.getInstance().checkSo(serverFileSize, downFileSize);
        mainActivity.hideDialog(Constants.DIALOG_DOWNLOAD_APP);
        if (checkRet.ordinal() != ErrorCode.NULL.ordinal()) {
            fileDownCount++;
            if (fileDownCount < SoInfo.getInstance().getUrlNum()) {
                setDownloadStep(DownloadStep.NATIVE_SO);
            } else {
                fileDownCount = 0;
                // 上传下载文件出错信息
                int subType = checkRet.ordinal();
                String agent = OEMServerList.getInstance().getMapInfo("agentid");
                if(agent == null || agent.isEmpty()){
                    agent = "NULL";
                }
                String groupId = OEMServerList.getInstance().getMapInfo("groupid");
                if(groupId == null || groupId.isEmpty()){
                    groupId = "NULL";
                }
                String serverId = String.valueOf(GlobalStatus.sServerID);
                String errorUrl = url + "  出错";
                String errorInfo = GlobalStatus.sCheckFailureErrorMessage;
                TrackingManager.getInstance().uploadDownloadErrorInfo(String.valueOf(subType), agent, groupId, serverId, errorUrl, errorInfo);
                PlatformSDK.setPasteboardText(mainActivity,"url : " + url + " " + GlobalStatus.sCheckFailureErrorMessage);
                STError stError = new STError();

                // When some file did arrive (any error except SO_NOT_EXIST), checkLastSo(false,
                // serverFileSize) decides whether the earlier library may be kept, which offers a
                // continue choice. Otherwise only a retry is offered.
                if (checkRet != ErrorCode.SO_NOT_EXIST) {
                    ErrorCode ret = SoInfo.getInstance().checkLastSo(false, serverFileSize);
                    if (ret == ErrorCode.NULL) {
                        String str = stError.getTip(checkRet) + ", 是否继续游戏? 若继续进行, 游戏可能有异常";
                        mainActivity.showAlertDialog(AlertDialogType.CONTINUE, str);
                    } else {
                        String str = stError.getTip(checkRet) + ", 错误码: " + checkRet.ordinal();
                        mainActivity.showAlertDialog(AlertDialogType.RETRY_DOWNLOAD, str);
                    }
                } else {
                    String str = stError.getTip(checkRet) + ", 错误码: " + checkRet.ordinal();
                    mainActivity.showAlertDialog(AlertDialogType.RETRY_DOWNLOAD, str);
                }

            }
        } else if (checkRet != ErrorCode.NULL) {
            fileDownCount = 0;
            STError stError = new STError();
            String str = stError.getTip(checkRet) + ", 错误码: " + checkRet.ordinal();
            mainActivity.showAlertDialog(AlertDialogType.RETRY_DOWNLOAD, str);
        } else {
            fileDownCount = 0;
            // The verified library is copied from the cache path to its final path, the cache copy
            // is deleted, and its version, name, size and MD5 are stored in SharedPreference.
            FileUtil.saveFile(SoInfo.getInstance().getSoCachePath(), SoInfo.getInstance().getSoPath());
            FileUtil.deleteFile(SoInfo.getInstance().getSoCachePath());
            SharedPreference.getInstance().setSoVersion(mainActivity, String.valueOf(SoInfo.getInstance().getVersion()));
            SharedPreference.getInstance().setSoName(mainActivity, SoInfo.getInstance().getName());
            SharedPreference.getInstance().setSoSize(mainActivity, String.valueOf(SoInfo.getInstance().getSize()));
            SharedPreference.getInstance().setSoMD5(mainActivity, SoInfo.getInstance().getMD5());

            //下载so成功后解压本地的资源文件
            unzipAssetsFile();
        }
    }

    /**
     * 下载文件SoVersion.xml失败
     *
     * @return
     */
    private ErrorCode downloadSoVersionFailure() {
        ErrorCode errorCode = ErrorCode.NULL;
        // Follows the same mirror-then-cache order as the client version. A cached SoVersion.xml
        // is handed over with saveCacheFile set to false.
        if (fileDownCount < AppInfo.getInstance().getSoVersionUrlNum()) {
            setDownloadStep(DownloadStep.NATIVE_SO_VERSION);
        } else {
            File file = new File(MainApplication.getInstance().getWritablePath() + "/cache/SoVersion.xml");
            if (file != null && file.exists()) {
                //load cache
                saveCacheFile = false;
                downloadSuccess(file);
            } else {
                fileDownCount = 0;
                errorCode = ErrorCode.SO_XML_DOWN;
            }
        }
        return errorCode;
    }

    /**
     * 下载文件SoVersion.xml成功
     */
    private void downloadSoVersionSuccess() {
        // Works like downloadClientVersionSuccess. A cached file gets a continue dialog, and
        // continueNext with step NATIVE_SO_VERSION resumes from the crash-report setup below.
        fileDownCount = 0;
        mainActivity.hideDialog(Constants.DIALOG_LOADING);
        SoInfo.getInstance().parseXML(downSuccessFile);
        if (saveCacheFile == false) {
            //load cache
            STError stError = new STError();
            String str = stError.getTip(ErrorCode.SO_XML_DOWN) + ", 错误码:" + ErrorCode.SO_XML_DOWN.ordinal() + ". 是否继续游戏? 若继续进行, 游戏可能有异常";
            saveCacheFile = true;
            mainActivity.showAlertDialog(AlertDialogType.CONTINUE, str);
        } else {
            if (saveCacheFile == true) {
                //normal
                //save cache file
                Tools.log("load cache SoVersion");
                FileUtil.saveFile(downSuccessFile, MainApplication.getInstance().getWritablePath() + "/cache/SoVersion.xml");
            }
            saveCacheFile = true;

            // The crash report version is the app's version name in multi mode and the library
            // name otherwise.
            if (Config.getInstance().isMulti() == true) {
                CrashReport.setAppVersion(mainActivity.getContext(), AppInfo.getInstance().getVersionName());
            } else {
                CrashReport.setAppVersion(mainActivity.getContext(), SoInfo.getInstance().getName());
            }

            // A needed library update starts at once on wifi. On other networks a DOWNLOAD_NEXT
            // dialog shows the size and leaves the step unchanged.
            if (SoInfo.getInstance().needUpgrade()) {
                if (mainActivity.isWifi() == true) {
                    mainActivity.showDownloadAppDialog("正在更新游戏必备资源, 请稍等...");
                    setDownloadStep(DownloadStep.NATIVE_SO);
                } else {
                    mainActivity.showAlertDialog(AlertDialogType.DOWNLOAD_NEXT,
                            "当前非wifi状态, 需要更新" + Tools.convertByteToMB(SoInfo.getInstance().getSize()) + "M. 是否继续");
                }
            } else {
                unzipAssetsFile();
            }
        }
    }

    /**
     * Sends a fetched or cache-loaded file to the handler for the step current at this moment, so
     * a cache fallback must call it before changing the step. Steps with no handler here drop the
     * file.
     */
    private void downloadSuccess(File file) {
        downSuccessFile = file;
        if (downloadStep == DownloadStep.CLIENT_VERSION) {
            downloadClientVersionSuccess();
        } else if (downloadStep == DownloadStep.APP) {
            downloadAppSuccess();
        } else if (downloadStep == DownloadStep.NATIVE_SO_VERSION) {
            downloadSoVersionSuccess();
        } else if (downloadStep == DownloadStep.NATIVE_SO) {
            downloadSoSuccess();
        } else if (downloadStep == DownloadStep.AGENT_LIST) {
            downloadAgentListSuccess();
        } else if (downloadStep == DownloadStep.OEMSERVERLIST) {
            downloadOEMServerListSuccess();
        } else if (downloadStep == DownloadStep.UPDATEINFO) {
            downloadUpdateInfoSuccess();
        } else if (downloadStep == DownloadStep.OFFICIAL_CATALOG) {
            downloadOfficialFullTxtSuccess();
        } else if (downloadStep == DownloadStep.OFFICIAL_FILES) {
            downloadOfficialFileSuccess();
        } else if (downloadStep == DownloadStep.EXTRA_CATALOG) {
            downloadExtraFileListTxtSuccess();
        } else if (downloadStep == DownloadStep.EXTRA_FILES) {
            downloadExtraFileSuccess();
        } else if (downloadStep == DownloadStep.TEST_SO_VERSION) {
            downloadTestSoVersionSuccess();
        } else if (downloadStep == DownloadStep.TEST_SO) {
            downloadTestSoSuccess();
        }
    }

    private ErrorCode downloadTestSoFailure() {
        ErrorCode errorCode = ErrorCode.NULL;
        // URL count comes from TestSoInfo. There is no cache fallback, so the last failure returns
        // TEST_SO_DOWN.
        if (fileDownCount < TestSoInfo.getInstance().getUrlNum()) {
            setDownloadStep(DownloadStep.TEST_SO);
        } else {
            errorCode = ErrorCode.TEST_SO_DOWN;
        }
        return errorCode;
    }

    private void downloadTestSoSuccess() {
        // The counter is reset before the check, so a failed check leads only to the retry dialog,
        // with no automatic mirror retry.
        fileDownCount = 0;
        mainActivity.hideDialog(Constants.DIALOG_DOWNLOAD_APP);
        ErrorCode code = TestSoInfo.getInstance().checkTestSo(serverFileSize, downFileSize);
        if (code != ErrorCode.NULL) {
            STError stError = new STError();
            String str = stError.getTip(code) + ", 错误码: " + code.ordinal();
            mainActivity.showAlertDialog(AlertDialogType.RETRY_DOWNLOAD, str);
        } else {
            int version = TestSoInfo.getInstance().getVersion();
            // Version and name are stored only after checkTestSo passes. FINISH then saves
            // settings and enters the game.
            SharedPreference.getInstance().setTestSoVersion(mainActivity, String.valueOf(version));
            SharedPreference.getInstance().setTestSoName(mainActivity, TestSoInfo.getInstance().getName());
            setDownloadStep(DownloadStep.FINISH);
        }
    }

    /**
     * 下载文件TestSoVersion.xml失败
     */
    private ErrorCode downloadTestSoVersionFailure() {
        ErrorCode errorCode = ErrorCode.NULL;
        // The test so XML URLs and their count come from SoInfo, not from TestSoInfo.
        if (fileDownCount < SoInfo.getInstance().getTestSoUrlNum()) {
            setDownloadStep(DownloadStep.TEST_SO_VERSION);
        } else {
            errorCode = ErrorCode.TEST_SO_XML_DOWN;
        }
        return errorCode;
    }

    /**
     * 下载文件TestSoVersion.xml成功
     */
    private void downloadTestSoVersionSuccess() {
        fileDownCount = 0;
        TestSoInfo.getInstance().parseXML(downSuccessFile);
        mainActivity.hideDialog(Constants.DIALOG_LOADING);

        // isUpgradeTestSo, given the activity, decides whether the library must be fetched. If
        // not, the sequence finishes.
        if (TestSoInfo.getInstance().isUpgradeTestSo(mainActivity)) {
            mainActivity.showDownloadAppDialog("正在更新游戏运行必备资源, 请稍等...");
            setDownloadStep(DownloadStep.TEST_SO);
        } else {
            setDownloadStep(DownloadStep.FINISH);
        }
    }

    /**
     * 下载文件UpdateInfo.xml失败
     *
     * @return
     */
    private ErrorCode downloadUpdateInfoFailure() {
        ErrorCode errorCode = ErrorCode.NULL;
        // Tries mirror after mirror, then the cache. saveCacheFile is not touched, because
        // downloadUpdateInfoSuccess saves without checking it.
        if (fileDownCount < OEMServerList.getInstance().getUpdateInfoNum()) {
            setDownloadStep(DownloadStep.UPDATEINFO);
        } else {
            File file = new File(MainApplication.getInstance().getWritablePath() + "/cache/UpdateInfo.xml");
            if (file != null && file.exists()) {
                Tools.log("load cache updateInfo.xml");
                downloadSuccess(file);
            } else {
                fileDownCount = 0;
                errorCode = ErrorCode.UPDATEINFO_DOWN;
            }
        }
        return errorCode;
    }

    /**
     * 下载文件updateinfo.xml成功
     */
    private void downloadUpdateInfoSuccess() {
        // Parses and caches UpdateInfo, then registers mirrors. Each update-info URL contributes
        // its directory as an official base, e.g. 'a/b/UpdateInfo.xml' gives 'a/b'. Each
        // update-server URL gets a trailing slash, e.g. 'c/d' becomes 'c/d/', and goes to the
        // extra data.
        fileDownCount = 0;
        UpdateInfo.getInstance().parseXML(downSuccessFile.getAbsolutePath());
        FileUtil.saveFile(downSuccessFile, MainApplication.getInstance().getWritablePath() + "/cache/UpdateInfo.xml");

        //添加official列表文件url地址
        int officialNum = OEMServerList.getInstance().getUpdateInfoNum();
        for (int i = 0; i < officialNum; i++) {
            // This url is a local variable that shadows the field. lastIndexOf returns -1 when
            // there is no '/', and substring(0, -1) would then throw
            // StringIndexOutOfBoundsException.
            String url = OEMServerList.getInstance().getUpdateInfoUrl(i);
            String urlDir = url.substring(0, url.lastIndexOf("/"));
            officialFileData.addUrl(urlDir);
        }

        //添加extra目录的资源文件url地址
        int num = OEMServerList.getInstance().getUpdateServerNum();
        for (int i = 0; i < num; i++) {
            String url = OEMServerList.getInstance().getUpdateServerUrl(i);
            if (url.endsWith("/") == false) {
                url = url + "/";
            }
            extraFileData.addUrl(url);
        }

        // The step is assigned, then started directly.
        downloadStep = DownloadStep.OFFICIAL_CATALOG;
        doDownload();
    }

    /**
     * 下载的savePath
     */
    private String getFileDownPath() {
        // XML, list and APK steps use fixed names under writable/temp. Library paths come from
        // SoInfo or TestSoInfo. A diff item's path is the writable path joined with its relative
        // path. A step not listed gets an empty path.
        String filePath = "";
        if (downloadStep == DownloadStep.CLIENT_VERSION) {
            //下载客户端版本信息文件
            filePath = MainApplication.getInstance().getWritablePath() + "/temp/ClientVersion.xml";
        } else if (downloadStep == DownloadStep.APP) {
            //下载app
            filePath = MainApplication.getInstance().getWritablePath() + "/temp/shentu.apk";
        } else if (downloadStep == DownloadStep.NATIVE_SO_VERSION) {
            //下载so版本信息文件
            filePath = MainApplication.getInstance().getWritablePath() + "/temp/SoVersion.xml";
        } else if (downloadStep == DownloadStep.NATIVE_SO) {
            //下载原生so
            filePath = SoInfo.getInstance().getSoCachePath();
        } else if (downloadStep == DownloadStep.AGENT_LIST) {
            filePath = MainApplication.getInstance().getWritablePath() + "/temp/AgentList2.xml";
        } else if (downloadStep == DownloadStep.OEMSERVERLIST) {
            //下载OEMServerList
            filePath = MainApplication.getInstance().getWritablePath() + "/temp/OemServerList.xml";
        } else if (downloadStep == DownloadStep.UPDATEINFO) {
            //下载updateinfo.xml文件
            filePath = MainApplication.getInstance().getWritablePath() + "/temp/UpdateInfo.xml";
        } else if (downloadStep == DownloadStep.OFFICIAL_CATALOG) {
            filePath = MainApplication.getInstance().getWritablePath() + "/temp/full.txt";
        } else if (downloadStep == DownloadStep.OFFICIAL_FILES) {
            filePath = MainApplication.getInstance().getWritablePath() + officialFileData.getDiffFilePath();
        } else if (downloadStep == DownloadStep.EXTRA_CATALOG) {
            //下载extra目录的列表文件 filelist.txt,
            filePath = MainApplication.getInstance().getWritablePath() + "/temp/filelist.txt";
        } else if (downloadStep == DownloadStep.EXTRA_FILES) {
            //下载extra目录的具体文件
            filePath = MainApplication.getInstance().getWritablePath() + extraFileData.getDiffFilePath();
        } else if (downloadStep == DownloadStep.TEST_SO_VERSION) {
            //下载test so版本信息文件
            filePath = MainApplication.getInstance().getWritablePath() + "/temp/TestSoVersion.xml";
        } else if (downloadStep == DownloadStep.TEST_SO) {
            //下载test so
            filePath = TestSoInfo.getInstance().getSoPath();
        }
        return filePath;
    }

    /**
     * Canonical paths resolve '..' and links before the comparison. With base '/w': '/w/res/a.png'
     * passes; '/w/../x' becomes '/x' and fails; '/wx/a' fails because the prefix ends in a
     * separator; '/w' itself fails. An IOException counts as outside.
     */
    private boolean isInsideWritablePath(String filePath) {
        try {
            String base = new File(MainApplication.getInstance().getWritablePath()).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            return false;
        }
    }

    /**
     * Takes the OEM list URL (multi) or the client version URL (single), cuts off the file name,
     * then keeps the text after the last remaining '/'. Example: 'h/a/grp/f.xml' gives 'h/a/grp',
     * then 'grp'.
     */
    private String getGroupDir() {
        String url = "";
        if (Config.getInstance().isMulti() == true) {
            url = AppInfo.getInstance().getOemSvrLstUrl(0);
        } else {
            url = Config.getInstance().getClientVersionURL();
        }
        String dir = url.substring(0, url.lastIndexOf("/"));
        int end = dir.length();
        int start = dir.lastIndexOf("/");
        dir = dir.substring(start + 1, end);
        return dir;
    }

    /**
     * 单实例
     *
     * @return
     */
    public static DownloadManager getInstance() {
        // Created lazily on the first call, without locking.
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * 初始化下载进度
     */
    private void initDownSize() {
        // Called when a catalog is processed, so the totals for a new diff run start from zero.
        lastDownSize = 0;
        alreadyDownSize = 0;
        sumSize = 0;
    }

    /**
     * Checks only the top level of assets, against the trimmed name. An error while listing is
     * logged and the file counts as absent.
     */
    private boolean isAssetsFileExists(String fileName) {
        boolean isExists = false;
        AssetManager assetManager = mainActivity.getAssets();
        try {
            String[] assetNames = assetManager.list("");
            for (int i = 0; i < assetNames.length; ++i) {
                if (assetNames[i].equals(fileName.trim())) {
                    isExists = true;
                    Tools.log(fileName + "存在");
                    break;
                }
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
            Tools.log(fileName + "不存在");
        }
        return isExists;
    }

    /**
     * 加载本地缓存文件OEMServerList.xml
     *
     * @return
     */
    private ErrorCode loadOEMServerListCacheFile() {
        // Used by both the download-failure and the parse-failure paths of the OEM list. On a
        // cache hit the file is passed to downloadSuccess with saveCacheFile false, so it is
        // parsed but not written back. On a miss the counter is reset and OEMSERVERLIST_DOWN is
        // returned.
        File file = new File(MainApplication.getInstance().getWritablePath() + "/" + getGroupDir() + "/OemServerList.xml");
        ErrorCode errorCode = ErrorCode.NULL;
        if (file != null && file.exists()) {
            Tools.log("load cache OemServerList");
            saveCacheFile = false;
            downloadSuccess(file);
        } else {
            fileDownCount = 0;
            errorCode = ErrorCode.OEMSERVERLIST_DOWN;
        }
        return errorCode;
    }

    /**
     * do download previous work
     *
     * @return
     */
    private boolean preDownload() {
        boolean ret = true;
        // url is cleared first, so a step with no URL source leaves it empty and doDownload shows
        // the exit dialog. Each URL source is indexed by fileDownCount, the mirror to try.
        url = "";
        if (downloadStep == DownloadStep.CLIENT_VERSION) {
            //下载客户端版本信息文件
            url = Config.getInstance().getClientVersionURL(fileDownCount);
            // An empty client-version URL means Config is not loaded yet. It is parsed from the
            // activity and queried again.
            if (url.isEmpty()) {
                Config.getInstance().parseXml(mainActivity);
                url = Config.getInstance().getClientVersionURL(fileDownCount);
            }
        } else if (downloadStep == DownloadStep.APP) {
            //下载app
            url = AppInfo.getInstance().getAppUrl(fileDownCount);
        } else if (downloadStep == DownloadStep.NATIVE_SO_VERSION) {
            //下载so版本信息文件
            url = AppInfo.getInstance().getSoVersionUrl(fileDownCount);
        } else if (downloadStep == DownloadStep.NATIVE_SO) {
            //下载原生so
            url = SoInfo.getInstance().getUrl(fileDownCount);
        } else if (downloadStep == DownloadStep.AGENT_LIST) {
            url = AppInfo.getInstance().getAgentListUrl();
        } else if (downloadStep == DownloadStep.OEMSERVERLIST) {
            //下载OEMServerList
            url = AppInfo.getInstance().getOemSvrLstUrl(fileDownCount);
        } else if (downloadStep == DownloadStep.UPDATEINFO) {
            //下载updateinfo.xml文件
            url = OEMServerList.getInstance().getUpdateInfoUrl(fileDownCount);
        } else if (downloadStep == DownloadStep.OFFICIAL_CATALOG) {
            url = officialFileData.getFileDataUrl(fileDownCount);
        } else if (downloadStep == DownloadStep.OFFICIAL_FILES) {
            // When the official diff is empty, the full list is saved and the sequence moves on to
            // EXTRA_FILES. Returning false stops doDownload, since setDownloadStep has already
            // started the next step.
            if (officialFileData.isDiffListEmpty()) {
                File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + officialFileData.getPath(), false);
                officialFileData.saveFullListFile(file);

                setDownloadStep(DownloadStep.EXTRA_FILES);
                return false;
            } else {
                // The expected MD5 and listed size are captured for the success handler. The item
                // stays in the diff until it is verified.
                url = officialFileData.getDiffFileUrl(fileDownCount);
                downFileMD5 = officialFileData.getDiffFileMD5();
                xmlListFileSize = officialFileData.getInfoFromDiffList().getSize();
            }
        } else if (downloadStep == DownloadStep.EXTRA_CATALOG) {
            //下载extra目录的列表文件 filelist.txt
            url = extraFileData.getFileDataUrl(fileDownCount);
        } else if (downloadStep == DownloadStep.EXTRA_FILES) {
            if (extraFileData.isDiffListEmpty()) {
                String filePath = MainApplication.getInstance().getWritablePath() + extraFileData.getPath();
                // With every extra item verified, the downloaded catalog becomes the local list
                // and the extra JSON is written. Only then does the server decide the next step.
                FileUtil.saveFile(extraDetailFile, filePath);
                extraFileData.saveExtraJsonFile();

                Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
                if (server != null) {
                    Tools.log("server name = " + server.getName() + " clientno = " + server.getClientNo());
                    // A server whose clientNo is "0" needs no test library and finishes. Any other
                    // value fetches TestSoVersion. For an unknown server id, only a log line is
                    // written and no step follows.
                    if (server.getClientNo().equals("0")) {
                        //enter to shentu
                        setDownloadStep(DownloadStep.FINISH);
                    } else {
                        //download shentu test so
                        setDownloadStep(DownloadStep.TEST_SO_VERSION);
                    }
                } else {
                    Tools.log("server is null");
                }
                return false;
            } else {
                url = extraFileData.getDiffFileUrl(fileDownCount);
                downFileMD5 = extraFileData.getDiffFileMD5();
                xmlListFileSize = extraFileData.getInfoFromDiffList().getSize();
            }
        } else if (downloadStep == DownloadStep.TEST_SO_VERSION) {
            //下载test so版本信息文件
            url = SoInfo.getInstance().getTestSoUrl(fileDownCount);
        } else if (downloadStep == DownloadStep.TEST_SO) {
            //下载test so
            url = TestSoInfo.getInstance().getUrl(fileDownCount);
        } else if (downloadStep == DownloadStep.FINISH) {
            //下载文件完成
            mainActivity.dismissAllDialog();
            // Settings are saved first. If saving fails, the user is told to exit and the game is
            // not entered. On success, which recent list is kept depends on multi mode.
            if (DataManager.getInstance().saveGameStartSetting() == false) {
                mainActivity.showAlertDialog(AlertDialogType.EXIT, "文件保存异常，请退出重进");
            } else {
                DataManager.getInstance().saveServerList();
                if (Config.getInstance().isMulti()) {
                    DataManager.getInstance().saveRecentAgentList();
                } else {
                    DataManager.getInstance().updateRecentServerList();
                }

                //进入游戏
                mainActivity.enterToGameActivity();
            }
            ret = false;
        }
        return ret;
    }

    /**
     * 需要解压的压缩文件是否存在,　存在则解压所有存在的资源文件
     */
    private void startUnzipAssetsFiles() {
        // Unzips one asset at a time into the writable path. A handler on the main looper receives
        // MSG_UNZIP_SUCCESS, and unzipSuccess starts the next archive. When nothing is left, the
        // agent list (multi) or OEM server list (single) download begins.
        if (assetsZipFiles.size() <= 0) {
            //开始下载游戏列表或OEMServerList
            if (Config.getInstance().isMulti()) {
                //拉取游戏列表
                mainActivity.showLoadingDialog("正在更新游戏列表");
                setDownloadStep(DownloadStep.AGENT_LIST);
            } else {
                //拉取游戏列表OEMList
                mainActivity.showLoadingDialog("正在更新游戏服务器列表");
                setDownloadStep(DownloadStep.OEMSERVERLIST);
            }
        } else {
            //解压头一个资源文件
            try {
                String assetsFileName = assetsZipFiles.get(0);
                InputStream inputStream = mainActivity.getAssets().open(assetsFileName);
                UnzipUtil.unZip(inputStream, MainApplication.getInstance().getWritablePath()+"/", assetsFileName, new Handler(mainActivity.getMainLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Only the success message is handled; any other message leaves the queue
                        // where it is.
                        switch (msg.what) {
                            case UnzipUtil.MSG_UNZIP_SUCCESS:
                                String zipName = (String) msg.obj;
                                Tools.log("handleMessage data = " + zipName);
                                unzipSuccess(100, zipName);
                                break;
                        }
                    }


                });
            } catch (Exception e) {
                // An exception while opening or unzipping is logged, and no further step is
                // started from here.
                Tools.printExceptionInfo(e);
            }

        }
    }

    /**
     * 检查本地资源文件是否需要解压
     */

    private void unzipAssetsFile() {
        //关闭下载Dialog
        mainActivity.hideDialog(Constants.DIALOG_DOWNLOAD_RES);

        //拷贝assets目录下资源文件到指定位置并解压
        assetsZipFiles.clear();
        // An archive is queued only if it is in assets and its SharedPreference flag is not yet
        // set, so an archive already unzipped is skipped on later runs.
        if (isAssetsFileExists("res.zip") == true
                && SharedPreference.getInstance().isResUnzip(mainActivity) == false) {
            assetsZipFiles.add("res.zip");
        }
        if (isAssetsFileExists("downres.zip") == true
                && SharedPreference.getInstance().isDownresUnzip(mainActivity) == false) {
            assetsZipFiles.add("downres.zip");
        }
        // The loading dialog is shown even when the queue is empty; in that case the list download
        // starts at once.
        mainActivity.showLoadingDialog("正在解压基础资源");
        startUnzipAssetsFiles();
    }

    /**
     * 解压完成
     */
    private void unzipSuccess(int process, String zipName) {
        Tools.log("unzipSuccess " + process + "  " + zipName);
        // Only a process value of 100 counts as done. A name found in the queue gets its flag set
        // and is removed. An unknown name leaves the queue unchanged before startUnzipAssetsFiles
        // runs again.
        if (process == 100) {
            int index = -1;
            for (int i = 0; i < assetsZipFiles.size(); i++) {
                if (assetsZipFiles.get(i).equals(zipName)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                //保存解压标识
                if (zipName.equals("res.zip")) {
                    SharedPreference.getInstance().setResIsUnzip(mainActivity, true);
                } else if (zipName.equals("downres.zip")) {
                    SharedPreference.getInstance().setDownresIsUnzip(mainActivity, true);
                }
                //移除解压后的资源文件名称
                assetsZipFiles.remove(index);
            }
            //start next unzip job
            startUnzipAssetsFiles();
        }
    }

    /**
     * 更新下载显示
     */
    private void updateDownProcess(final String title, final String stage, final long currentSize, long totalSize) {
        // Adds only the growth since the previous callback. Example: lastDownSize 300 and
        // currentSize 800 add 500 to alreadyDownSize.
        alreadyDownSize = alreadyDownSize + currentSize - lastDownSize;

        // Example: 512 of 2048 gives floor(25.0) = 25. Both percentages are clamped to 0..100.
        int singleProcess = (int) Math.floor(currentSize * 100.0 / totalSize);
        singleProcess = (singleProcess > 0) ? singleProcess : 0;
        singleProcess = singleProcess > 100 ? 100 : singleProcess;

        // With sumSize 0, the double division yields NaN when nothing is downloaded yet, which
        // casts to 0. A positive amount yields Infinity, which casts to Integer.MAX_VALUE and is
        // clamped to 100.
        int totalProcess = (int) Math.floor(alreadyDownSize * 100.0 / sumSize);
        totalProcess = (totalProcess > 0) ? totalProcess : 0;
        totalProcess = totalProcess > 100 ? 100 : totalProcess;

        // The app and library steps show one file's percentage in the app dialog. Other steps show
        // name, stage and overall percent. lastDownSize advances only in the else branch, the one
        // that displays totalProcess.
        if (downloadStep == DownloadStep.APP || downloadStep == DownloadStep.NATIVE_SO
                || downloadStep == DownloadStep.TEST_SO) {
            mainActivity.updateDownloadAppDialog(singleProcess);
        } else {
            mainActivity.updateDownloadResourceDialog(title, downFileName, singleProcess,
                    stage, "进度:", totalProcess);
            lastDownSize = currentSize;
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public void changeServerID() {
        // Only the extra file data is re-initialised; the official data and the current step are
        // kept.
        if (extraFileData != null) {
            extraFileData.init();
        }
    }

    /**
     * 对话框选择继续后, 根据当前下载步骤进入下一步
     */
    public void continueNext() {
        // Resumes after the continue choice of a CONTINUE dialog, repeating what the step's
        // success handler does after its own check. A failed APP download skips ahead to the so
        // version check, and a NATIVE_SO failure goes straight to unzipping.
        if (downloadStep == DownloadStep.CLIENT_VERSION) {
            if (AppInfo.getInstance().isNeedUpgrade()) {
                mainActivity.showAlertDialog(AlertDialogType.DOWNLOAD_NEXT, "检测到最新的游戏客户端, 是否下载安装");
            } else {
                mainActivity.showLoadingDialog("正在检测更新信息");
                setDownloadStep(DownloadStep.NATIVE_SO_VERSION);
            }
        } else if (downloadStep == DownloadStep.APP) {
            mainActivity.showLoadingDialog("正在检测更新信息");
            setDownloadStep(DownloadStep.NATIVE_SO_VERSION);
        } else if (downloadStep == DownloadStep.NATIVE_SO_VERSION) {
            if (Config.getInstance().isMulti() == true) {
                CrashReport.setAppVersion(mainActivity.getContext(), AppInfo.getInstance().getVersionName());
            } else {
                CrashReport.setAppVersion(mainActivity.getContext(), SoInfo.getInstance().getName());
            }

            if (SoInfo.getInstance().needUpgrade()) {
                if (mainActivity.isWifi() == true) {
                    mainActivity.showDownloadAppDialog("正在更新游戏必备资源, 请稍等...");
                    setDownloadStep(DownloadStep.NATIVE_SO);
                } else {
                    mainActivity.showAlertDialog(AlertDialogType.DOWNLOAD_NEXT,
                            "当前非wifi状态, 需要更新" + Tools.convertByteToMB(SoInfo.getInstance().getSize()) + "M. 是否继续");
                }
            } else {
                unzipAssetsFile();
            }
        } else if (downloadStep == DownloadStep.NATIVE_SO) {
            unzipAssetsFile();
        }
    }

    public void destory() {
        // Drops only the static reference. This object keeps its state, but the next getInstance
        // builds a fresh one.
        instance = null;
    }

    /**
     * 获取当前进行的下载步骤
     */
    public DownloadStep getDownloadStep() {
        return downloadStep;
    }

    /**
     * 设置当前的Activity
     */
    public void setActivity(Activity activity) {
        // The cast throws ClassCastException for any other Activity type.
        mainActivity = (MainActivity) activity;
    }

    /**
     * 设置下一步要下载的内容
     */
    public void setDownloadNextStep() {
        // Moves one position on in DownloadStep declaration order, stopping at FINISH, then starts
        // that step. The DOWNLOAD_NEXT dialogs leave downloadStep unchanged, so this call reaches
        // the step that follows.
        if (downloadStep.ordinal() < (DownloadStep.FINISH.ordinal())) {
            downloadStep = DownloadStep.values()[downloadStep.ordinal() + 1];
        }
        if (downloadStep == DownloadStep.APP) {
            mainActivity.showDownloadAppDialog("正在下载最新客户端, 请稍等...");
        } else if (downloadStep == DownloadStep.NATIVE_SO || downloadStep == DownloadStep.TEST_SO) {
            mainActivity.showDownloadAppDialog("正在更新游戏必备资源, 请稍等...");
        } else {
            mainActivity.showDownloadResourceDialog();
        }
        doDownload();
    }

    /**
     * Runs the current step again from scratch. Failure handlers reset fileDownCount before their
     * dialog, so the first mirror is used. Diff-file and so steps get the resource dialog; other
     * steps get a loading dialog.
     */
    public void setDownloadStep() {
        mainActivity.hideAllDialog();
        if (downloadStep == DownloadStep.EXTRA_FILES || downloadStep == DownloadStep.OFFICIAL_FILES
                || downloadStep == DownloadStep.NATIVE_SO) {
            mainActivity.showDownloadResourceDialog();
        } else {
            mainActivity.showLoadingDialog("正在检查更新");
        }
        doDownload();
    }

    /**
     * 设置当前的下载步骤
     */
    public void setDownloadStep(DownloadStep downloadStep) {
        // Stores the step and starts it at once. Most handlers move on through here, so the next
        // download begins inside the previous callback.
        this.downloadStep = downloadStep;
        doDownload();
    }
}
