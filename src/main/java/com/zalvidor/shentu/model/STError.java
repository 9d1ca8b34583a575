package com.zalvidor.shentu.model;

import com.zalvidor.shentu.constants.Constants;

/**
 * 错误码对应的提示文字, 调用方再拼上错误码和后续询问
 * The short message shown for each error code; callers append the code and any question.
 */
public class STError {

    /**
     * 取错误码的提示文字。NULL 只出现在"上次的so可用, 是否继续"的提示中, 所以是中性的"更新未完成"
     * The message for code. NULL is only shown in the "the last engine library works, continue?"
     * alert, so it reads as a neutral "the update did not finish".
     */
    public String getTip(Constants.ErrorCode code) {
        switch (code) {
            case NULL:
                return "资源更新未完成";
            case CLIENT_VERSION_DOWN:
                return "下载客户端版本信息失败";
            case APP_DOWN:
                return "下载最新客户端失败";
            case SO_XML_DOWN:
                return "下载so版本信息失败";
            case SO_DOWN:
                return "下载so文件失败";
            case SO_NOT_EXIST:
                return "so文件不存在";
            case SO_MD5:
                return "so文件MD5校验失败";
            case SO_SIZE_SERVER_NOT_EQUAL_LIST:
                return "so文件大小与版本信息不一致";
            case SO_SIZE_SERVER_NOT_EQUAL_DOWN:
                return "so文件大小与下载大小不一致";
            case UNZIP:
                return "文件解压失败";
            case LINK_NOT_EXIST:
                return "下载链接不存在";
            case FILE_SAVE:
                return "文件保存失败";
            case AGENT_LIST_DOWN:
                return "下载游戏列表失败";
            case OEMSERVERLIST_DOWN:
                return "下载服务器列表失败";
            case OEMSERVERLIST_SIZE_ZERO:
                return "服务器列表为空或格式错误";
            case OEMSERVERLIST_UPDATEINFO:
                return "服务器列表中缺少更新信息地址";
            case UPDATEINFO_DOWN:
                return "下载更新信息失败";
            case OFFICIAL_LIST_DOWN:
                return "下载官方资源列表失败";
            case OFFICIAL_DOWN:
                return "下载官方资源失败";
            case OFFICIAL_NOT_EXIST:
                return "官方资源文件不存在";
            case OFFICIAL_MD5:
                return "官方资源MD5校验失败";
            case OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST:
                return "官方资源大小与列表不一致";
            case OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN:
                return "官方资源大小与下载大小不一致";
            case EXTRA_LIST_DOWN:
                return "下载代理资源列表失败";
            case EXTRA_DOWN:
                return "下载代理资源失败";
            case EXTRA_NOT_EXIST:
                return "代理资源文件不存在";
            case EXTRA_MD5:
                return "代理资源MD5校验失败";
            case EXTRA_SIZE_SERVER_NOT_EQUAL_LIST:
                return "代理资源大小与列表不一致";
            case EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN:
                return "代理资源大小与下载大小不一致";
            case UNZIP_DOWNRES:
                return "解压downres.zip失败";
            case UNZIP_RES:
                return "解压res.zip失败";
            case NO_NET:
                return "当前网络不可用";
            case TEST_SO_XML_DOWN:
                return "下载测试so版本信息失败";
            case TEST_SO_DOWN:
                return "下载测试so文件失败";
            case TEST_SO_NOT_EXIST:
                return "测试so文件不存在";
            case TEST_SO_MD5:
                return "测试so文件MD5校验失败";
            case TEST_SO_SIZE_SERVER_NOT_EQUAL_LIST:
                return "测试so文件大小与版本信息不一致";
            case TEST_SO_SIZE_SERVER_NOT_EQUAL_DOWN:
                return "测试so文件大小与下载大小不一致";
        }
        // 只有新增了错误码而未加入上面的分支时才会到这里
        // Reached only by a code added to the enum but not to the cases above.
        return "未知错误";
    }
}
