/*
 * Turns the launcher's choices in GlobalStatus into the XML files the game reads, and keeps the
 * saved recent and favourite lists in order. saveGameStartSetting and saveServerList write from
 * the current server ID, name, resource type and game ID, with addresses and website values taken
 * from the OEM server list. The update methods reorder the in-memory lists of the db singletons
 * and then save them at once. GlobalStatus must already hold the chosen server or game before
 * these are called. initResourcePath must run again after sResourceType changes, so that
 * sOfficialResourcePath follows it.
 */
package com.zalvidor.shentu.manager;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AgentList;
import com.zalvidor.shentu.db.FavoriteAgentList;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.RecentLoginAgentList;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.db.ServerList;
import com.zalvidor.shentu.model.Agent;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.model.ServerIP;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 数据管理: what the launcher screens choose is written here for the game, and the recent and
 * favourite lists are kept up to date.
 */
public class DataManager {
    private static DataManager instance = null;

    /**
     * Created on the first call and shared afterwards.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    private DataManager() {
    }

    /**
     * 官方资源目录与当前选择的服务器资源类型有关
     */
    public void initResourcePath() {
        // With writable path W and type resource2 this gives W/res/resource2. With an empty type
        // it gives W/res/.
        GlobalStatus.sOfficialResourcePath = MainApplication.getInstance().getWritablePath() + "/res/" + GlobalStatus.sResourceType;
    }

    /**
     * 保存游戏启动设置: res/Setting/GameStartSetting.xml, which the game reads when it starts.
     * Returns false when the file cannot be written.
     */
    public boolean saveGameStartSetting() {
        try {
            // FileOutputStream without append truncates, so each call replaces the whole file.
            File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + "/res/Setting/GameStartSetting.xml");
            FileOutputStream stream = new FileOutputStream(file);
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(stream, "utf-8");
            serializer.startDocument("utf-8", true);
            // Produces root, then group name="GameStartSetting", then one data element per value,
            // each with name and value attributes.
            serializer.startTag(null, "root");
            serializer.attribute("", "desc", "启动设置");
            serializer.startTag(null, "group");
            serializer.attribute("", "name", "GameStartSetting");
            // No server chosen is written as "0".
            writeData(serializer, "m_ServerID", String.valueOf(GlobalStatus.sServerID));
            writeData(serializer, "m_ServerName", GlobalStatus.sServerName);
            writeData(serializer, "m_ResourceType", GlobalStatus.sResourceType);
            writeData(serializer, "m_GameID", GlobalStatus.sGameID);
            writeData(serializer, "m_GroupAppID", GlobalStatus.sGroupAppID);
            serializer.endTag(null, "group");
            serializer.endTag(null, "root");
            serializer.endDocument();
            stream.flush();
            stream.close();
            return true;
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
            // Any failure in creating, serializing or writing ends here, and the caller only sees
            // false.
            return false;
        }
    }

    private void writeData(XmlSerializer serializer, String name, String value) throws Exception {
        serializer.startTag(null, "data");
        serializer.attribute("", "name", name);
        // A null becomes "", so every data element carries a value attribute.
        serializer.attribute("", "value", value == null ? "" : value);
        serializer.endTag(null, "data");
    }

    /**
     * "name|ip|port|id" of a server from the OEM list's IP table, or null without its IP.
     */
    private String getServerInfo(String name, int ipId, int areaId) {
        ServerIP serverIP = OEMServerList.getInstance().getServerIpById(ipId);
        if (serverIP == null) {
            return null;
        }
        String ipPorts = serverIP.getIpPorts();
        int index = ipPorts.lastIndexOf(':');
        // Without a colon there is no port, so the entry is dropped.
        if (index < 0) {
            return null;
        }
        return name + "|" + ipPorts.substring(0, index) + "|" + ipPorts.substring(index + 1) + "|" + areaId;
    }

    /**
     * 保存ServerList.xml: the chosen server, its jump server and the website values.
     */
    public void saveServerList() {
        // Each list ends with at most one entry. Both are still passed to ServerList when empty,
        // that is, when the server or its IP is not found.
        ArrayList<String> serverInfos = new ArrayList<String>();
        ArrayList<String> jumpServerInfos = new ArrayList<String>();

        Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
        if (server != null) {
            String info = getServerInfo(server.getName(), server.getIpId(), server.getAreaId());
            if (info != null) {
                serverInfos.add(info);
            }
            // A jump IP ID of 0 means the server has no jump server.
            if (server.getJumpIpID() != 0) {
                info = getServerInfo(server.getJumpName(), server.getJumpIpID(), server.getJumpAreaID());
                if (info != null) {
                    jumpServerInfos.add(info);
                }
            }
        }

        ServerList serverList = ServerList.getInstance();
        serverList.setServerInfos(serverInfos);
        serverList.setJumpServerInfos(jumpServerInfos);

        OEMServerList oem = OEMServerList.getInstance();
        // The OEM values are copied under m_ names even when no server was found for sServerID.
        serverList.changeMapValue("m_AgentID", oem.getMapInfo("agentid"));
        serverList.changeMapValue("m_GroupID", oem.getMapInfo("groupid"));
        serverList.changeMapValue("m_MainUrl", oem.getMapInfo("mainurl"));
        serverList.changeMapValue("m_QQ", oem.getMapInfo("qq"));
        serverList.changeMapValue("m_WX", oem.getMapInfo("wx"));
        serverList.changeMapValue("m_Tel", oem.getMapInfo("tel"));

        serverList.saveXml();
    }

    private int findRecentServer(int serverId) {
        ArrayList<Map<String, String>> list = RecentLoginServerList.getInstance().getArrayList();
        for (int i = 0; i < list.size(); i++) {
            // IDs are compared as text because the saved list stores them as strings. The first
            // match is returned, or -1 if none.
            if (String.valueOf(serverId).equals(list.get(i).get("ServerID"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 更新最近登录服务器列表: the chosen server goes to the front.
     */
    public void updateRecentServerList() {
        ArrayList<Map<String, String>> list = RecentLoginServerList.getInstance().getArrayList();
        int index = findRecentServer(GlobalStatus.sServerID);
        // The old entry is removed before the front insert, so each server ID appears once.
        if (index >= 0) {
            list.remove(index);
        }

        String name = GlobalStatus.sServerName;
        Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
        // The OEM list's name is preferred over sServerName when the server is found there.
        if (server != null) {
            name = server.getName();
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("ServerID", String.valueOf(GlobalStatus.sServerID));
        map.put("ServerName", name);
        map.put("Res", GlobalStatus.sResourceType);
        // Index 0 is the newest. Nothing here trims the list, so it grows by one for each distinct
        // server.
        list.add(0, map);
        RecentLoginServerList.getInstance().saveXml();
    }

    /**
     * 删除最近登录服务器 (the chosen one, after it was merged away).
     */
    public void deleteRecentServer() {
        // A server that is not in the list changes nothing and writes no file.
        int index = findRecentServer(GlobalStatus.sServerID);
        if (index >= 0) {
            RecentLoginServerList.getInstance().getArrayList().remove(index);
            RecentLoginServerList.getInstance().saveXml();
        }
    }

    private int findAgent(ArrayList<Agent> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            // Exact ID match. Returns the first position found, or -1.
            if (list.get(i).getID().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 保存最近登录的游戏: the chosen game goes to the front. It is looked up in the time group
     * shown, then among the recent games and the favourites it may have been picked from.
     */
    public void saveRecentAgentList() {
        ArrayList<Agent> list = RecentLoginAgentList.getInstance().getArrayList();
        ArrayList<Agent> favorites = FavoriteAgentList.getInstance().getArrayList();
        int index = findAgent(list, GlobalStatus.sGameID);
        int favoriteIndex = findAgent(favorites, GlobalStatus.sGameID);

        // A current AgentList entry wins. Otherwise the recent entry is reused, then the
        // favourite. A game that is only in favourites puts that same Agent object into the recent
        // list.
        Agent agent = AgentList.getInstance().getAgentByGameID(GlobalStatus.sGameID);
        if (agent == null && index >= 0) {
            agent = list.get(index);
        } else if (agent == null && favoriteIndex >= 0) {
            agent = favorites.get(favoriteIndex);
        }
        // A game found nowhere leaves the list and its file unchanged.
        if (agent == null) {
            return;
        }
        // Removing before the insert keeps one entry per game ID, with the newest at the front.
        if (index >= 0) {
            list.remove(index);
        }
        list.add(0, agent);
        RecentLoginAgentList.getInstance().saveXml();
    }

    /**
     * 收藏或取消收藏 the agent at that row of that time group.
     */
    public void updateFavoriteAgentList(int groupIndex, int position) {
        ArrayList<Agent> group = AgentList.getInstance().getArrayList(groupIndex);
        // A null group, that is, an unknown group index, is ignored. position must still be within
        // the group's range.
        if (group == null) {
            return;
        }
        Agent agent = group.get(position);
        ArrayList<Agent> favorites = FavoriteAgentList.getInstance().getArrayList();
        // Matching is by ID, so the favourite is removed even when it is a different Agent object.
        // Otherwise the agent goes to the front.
        int index = findAgent(favorites, agent.getID());
        if (index >= 0) {
            favorites.remove(index);
        } else {
            favorites.add(0, agent);
        }
        FavoriteAgentList.getInstance().saveXml();
    }
}
