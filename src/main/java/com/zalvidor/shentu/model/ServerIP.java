package com.zalvidor.shentu.model;

/**
 * 服务器IP, 来自OEM服务器列表中的 ip 节点
 * A server address, from an ip node of the OEM server list.
 */
public class ServerIP {
    private int id;              // IP编号, 服务器用它引用 / id that servers refer to
    private String ipPorts = ""; // "ip:port" 文本 / the "ip:port" text

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIpPorts() {
        return ipPorts;
    }

    public void setIpPorts(String ipPorts) {
        this.ipPorts = ipPorts;
    }
}
