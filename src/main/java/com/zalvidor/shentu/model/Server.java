package com.zalvidor.shentu.model;

/**
 * 服务器(区), 来自OEM服务器列表中的 server 节点
 * One game server (area), from a server node of the OEM server list.
 */
public class Server {
    private int ipId;            // IP列表中的IP编号 / id of its entry in the IP list
    private int areaId;          // 区ID(realareaid) / area id
    private int groupId;         // 所属分组ID / id of its server group
    private String name;         // 服务器名称 / display name
    private String resType;      // 资源类型, 例如 resource2 / resource type, e.g. "resource2"
    private String clientNo;     // 客户端版本号, "0" 表示正式服 / client version, "0" for a live server
    private boolean isNew;       // 新服 / new server
    private boolean isRecommand; // 推荐 / recommended
    private int status;          // 状态: 0 正常, 1 火爆, 2 维护 / 0 normal, 1 hot, 2 stopped
    private String userResourceId = ""; // 用户资源ID / user resource id
    private int jumpIpID;        // 跳转IP编号 / IP id of the server it jumps to
    private String jumpName = "";       // 跳转服务器名称 / name of the server it jumps to
    private int jumpAreaID;      // 跳转服务器区ID / area id of the server it jumps to

    public Server(int ipId, int areaId, int groupId, String name, String resType, String clientNo,
                  boolean isNew, boolean isRecommand, int status) {
        this.ipId = ipId;
        this.areaId = areaId;
        this.groupId = groupId;
        this.name = name;
        this.resType = resType;
        this.clientNo = clientNo;
        this.isNew = isNew;
        this.isRecommand = isRecommand;
        this.status = status;
    }

    public int getIpId() {
        return ipId;
    }

    public int getAreaId() {
        return areaId;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getResType() {
        return resType;
    }

    public String getClientNo() {
        return clientNo;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public boolean getIsRecommand() {
        return isRecommand;
    }

    public int getStatus() {
        return status;
    }

    public String getUserResourceId() {
        return userResourceId;
    }

    public void setUserResourceId(String userResourceId) {
        this.userResourceId = userResourceId;
    }

    public int getJumpIpID() {
        return jumpIpID;
    }

    public void setJumpIpID(int jumpIpID) {
        this.jumpIpID = jumpIpID;
    }

    public String getJumpName() {
        return jumpName;
    }

    public void setJumpName(String jumpName) {
        this.jumpName = jumpName;
    }

    public int getJumpAreaID() {
        return jumpAreaID;
    }

    public void setJumpAreaID(int jumpAreaID) {
        this.jumpAreaID = jumpAreaID;
    }
}
