package com.zalvidor.shentu.model;

/**
 * 游戏(代理), 来自游戏列表中的 item 节点
 * One game (agent), from an item node of the agent list.
 */
public class Agent {
    private String ID = "";        // 游戏ID(GroupID) / game id
    private String name = "";      // 游戏名称 / game name
    private String startTime = ""; // 开服时间 "yyyy-MM-dd HH:mm:ss" / opening time
    private String startDate = ""; // 开服日期 "yyyy-MM-dd" / opening date
    private String startHour = ""; // 开服时刻 "HH:mm:ss" / opening time of day
    private String groupDir = "";  // 分组目录 / group folder
    private String oemUrl = "";    // OEM服务器列表地址 / OEM server list URL(s)
    private String desc = "";      // 游戏描述 / description
    private String brief = "";     // 别名 / short name
    private boolean isNew = false; // 新游戏 / new game
    private boolean isTest = false; // 测试 / test game
    private boolean isHot = false; // 火爆 / hot game

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getGroupDir() {
        return groupDir;
    }

    public void setGroupDir(String groupDir) {
        this.groupDir = groupDir;
    }

    public String getOemUrl() {
        return oemUrl;
    }

    public void setOemUrl(String oemUrl) {
        this.oemUrl = oemUrl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean getIsTest() {
        return isTest;
    }

    public void setIsTest(boolean isTest) {
        this.isTest = isTest;
    }

    public boolean getIsHot() {
        return isHot;
    }

    public void setIsHot(boolean isHot) {
        this.isHot = isHot;
    }
}
