package com.zalvidor.shentu.constants;

/**
 * 全局状态: the values the launcher screens, DownloadManager and the data classes share while
 * the app runs. Nothing here is saved; DataManager writes what the game needs when it starts.
 */
public class GlobalStatus {
    // 当前选择的服务器ID, 0 表示没有选择
    public static int sServerID = 0;
    // 当前选择的服务器名字
    public static String sServerName = "";
    // 当前服务器使用的资源类型, 例如 resource2
    public static String sResourceType = "";
    // 多渠道时选择的游戏(代理)ID
    public static String sGameID = "";
    // 当前服务器分组的应用ID
    public static String sGroupAppID = "";
    // 当前服务器的官方资源目录, DataManager.initResourcePath 设置
    public static String sOfficialResourcePath = "";
    // 最后一次文件校验失败的具体信息
    public static String sCheckFailureErrorMessage = "";
    // 玩家已经点击了开始游戏
    public static boolean sEnterGame = false;
    // 网络是否可用, 网络延迟(毫秒); MainActivity keeps both current
    public static boolean sNetworkCanUse = true;
    public static long sNetworkDalay = 0;
    // OEM服务器列表是否加密(YPK1), ServerList.xml 以同样方式保存
    public static boolean isEncryptServerList = false;
    // OEM服务器列表配置的微信APPID
    public static String WechatAPPID = "";
}
