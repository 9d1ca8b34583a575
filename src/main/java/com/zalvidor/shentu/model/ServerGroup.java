package com.zalvidor.shentu.model;

/**
 * 服务器分组, 来自OEM服务器列表中的 group 节点
 * A server group, from a group node of the OEM server list.
 * <p>
 * 版本文本按下标: 0 版本计划, 1 版本更新记录, 2 账号封停规则, 3 版本与策略
 * Edition texts by index: 0 zone plan, 1 version update record, 2 account block rules,
 * 3 version and strategies.
 */
public class ServerGroup {
    private int id;                // 分组ID / group id
    private String appID = "";     // 分组对应的应用ID(androidid) / app id of the group
    private int location;          // 排列位置: 9 在最前, 0 在最后 / 9 goes first, 0 goes last
    private String name = "";      // 分组名称 / group name
    private String notice = "";    // 分组公告 / group notice
    private String[] editionContents = new String[]{"", "", "", ""}; // 版本文本 / edition texts
    private String[] editionMd5s = new String[]{"", "", "", ""};     // 版本文本MD5 / their MD5s

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    /**
     * @param index 0 到 3 / 0 to 3
     */
    public String getEditionContent(int index) {
        return editionContents[index];
    }

    public void setEditionContent(int index, String content) {
        editionContents[index] = content;
    }

    /**
     * @param index 0 到 3 / 0 to 3
     */
    public String getEditionMd5(int index) {
        return editionMd5s[index];
    }

    public void setEditionMd5(int index, String md5) {
        editionMd5s[index] = md5;
    }
}
