/*
 * Loads and serves a server list configuration. decryptOemServerList turns a file into a stream,
 * decrypting it when it begins with a four-character marker. parseXML walks that stream with a
 * pull parser and fills the config map, server groups, normal and test server lists, IP entries
 * and the group-index maps, then derives update URL lists and group style data from config values.
 * Lookups read either the normal or the test data depending on isShowTestServer, and all of this
 * state lives in one lazily created instance. getOemServerListHttpHeader separately builds an
 * RC4-encrypted, Base64 header string from device information.
 */
package com.zalvidor.shentu.db;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.model.ServerGroup;
import com.zalvidor.shentu.model.ServerIP;
import com.zalvidor.shentu.util.LocationUtil;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.RC4;
import com.zalvidor.shentu.util.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OEMServerList {

    /**
     * The same key is used to decrypt the list in decryptOemServerList and to encrypt the header
     * in getOemServerListHttpHeader.
     */
    private static final String key = "YOUR_RC4_KEY";

    // 配置文件
    private Map<String, String> configMap = new HashMap<>();
    /**
     * parseXML only ever sets this to true, when some group has GroupLocation 9 or 0, so once set
     * it stays set for later parses on this instance.
     */
    private boolean isRandom = false; // 服务器分组是否需要随机排列
    /**
     * Chooses whether getServerById and getServerListByGroupIndex read the test lists or the
     * normal ones; changing it does not reparse anything.
     */
    private boolean isShowTestServer = false; // 是否显示测试服务器

    /**
     * Filled at the end of a successful parseXML from the config value under "officialupinfo"; a
     * failed parse leaves the previous entries in place.
     */
    private ArrayList<String> updateInfoUrlList = new ArrayList<>(); // 补丁信息更新接口列表
    /**
     * Filled at the end of a successful parseXML from the config value under "updateserver".
     */
    private ArrayList<String> updateServerList = new ArrayList<>(); // 更新服务器列表

    /**
     * Maps a group id string to a style type to its content, parsed from the JSON in the
     * "groupstyledata" config value; it is only replaced when that value is non-empty, otherwise
     * the previous map stays.
     */
    Map<String, Map<String, String>> groupStyleDataMap = new HashMap<>();

    /**
     * Order matters: positions in this list are the keys of groupMap and testGroupMap, and
     * randomServerGroup may reorder it when the groups element closes.
     */
    private ArrayList<ServerGroup> serverGroups = new ArrayList<>(); // 服务器分组
    // 普通服务器列表
    private ArrayList<Server> mServers = new ArrayList<>();
    // 测试服务器列表
    private ArrayList<Server> testServers = new ArrayList<>();
    // IP列表
    private ArrayList<ServerIP> serverIPs = new ArrayList<>();

    /**
     * Created on the first getInstance call and kept for the life of the process, so every caller
     * shares the parsed data.
     */
    private static OEMServerList instance = null;

    /**
     * Keys are positions in serverGroups at the moment each server was parsed, not group ids; for
     * example, with group ids [5, 3], a server of group 3 is stored under key 1.
     */
    private Map<Integer, List<Server>> groupMap = new HashMap<>(); // 服务器分组列表，普通服务器
    private Map<Integer, List<Server>> testGroupMap = new HashMap<>(); // 服务器分组列表，测试服务器

    /**
     * Lazily creates the single instance; the private constructor keeps callers from making
     * others.
     */
    public static OEMServerList getInstance() {
        if (instance == null) {
            instance = new OEMServerList();
        }
        return instance;
    }

    private OEMServerList() {

    }

    /**
     * Returns "" for null input, otherwise URL-decodes as UTF-8, so "a%20b+c" becomes "a b c"; on
     * a decoding exception it logs and returns "" as well.
     */
    private String decodeString(String str) {
        String outputInfo = "";

        try {
            if (str == null) {
                outputInfo = "";
            } else {
                outputInfo = URLDecoder.decode(str, "UTF-8");
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }

        return outputInfo;
    }

    /**
     * With a current activity, reuses the UUID stored in SharedPreference and creates and stores
     * one only when the stored value is empty. Without an activity, each call yields a fresh one
     * that is not saved. The form is an uppercase random UUID wrapped in braces.
     */
    private String getUUID() {
        String uuid = "";

        Activity activity = MainApplication.getInstance().getCurrentActivity();

        if (activity != null) {
            uuid = SharedPreference.getInstance().getUUID(activity);
            if (uuid.isEmpty()) {
                uuid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
                SharedPreference.getInstance().setUUID(activity, uuid);
            }
        } else {
            uuid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
        }

        return uuid;
    }

    /**
     * Unescapes XML entities, then lets Gson read the text as a two-level string map. Null or
     * empty text keeps the old map. This runs outside parseXML's try block, so a Gson parse
     * exception is not caught by parseXML.
     */
    private void parseGroupStyleData(String keyData) {

        String strUnescaped = Tools.unescapeXml(keyData);

        if (strUnescaped != null && !strUnescaped.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Map<String, String>>>() {
            }.getType();
            groupStyleDataMap = gson.fromJson(strUnescaped, type);
        }
    }

    /**
     * Empties the given list by repeatedly removing an element at a random index, so the result is
     * a random permutation and the caller's list ends up empty. For example, from [A, B, C], draws
     * of 1, 1, 0 give [B, C, A]. The list must be non-empty, since nextInt(0) throws;
     * randomServerGroup only calls this with more than one element.
     */
    private ArrayList<ServerGroup> randomList(ArrayList<ServerGroup> list) {
        ArrayList<ServerGroup> randomList = new ArrayList<>(list.size());
        do {
            // 从List中随机取一个元素
            int index = Math.abs(new Random().nextInt(list.size()));
            randomList.add(list.remove(index));
        } while (list.size() > 0);
        return randomList;
    }

    // 服务器分组随机排列
    private void randomServerGroup() {
        // Reorders groups only when a location of 9 or 0 was seen and there are at least two
        // groups. Location 9 groups go first and location 0 groups go last, each keeping their
        // file order, and all others are shuffled between them. For example, locations [1, 9, 0,
        // 2, 9] become [9, 9], then 1 and 2 in random order, then [0].
        if (isRandom) {
            if (serverGroups.size() > 1) {
                ArrayList<ServerGroup> firstGroups = new ArrayList<>();
                ArrayList<ServerGroup> lastGroups = new ArrayList<>();
                ArrayList<ServerGroup> randomServerGroups = new ArrayList<>();

                for (int j = 0; j < serverGroups.size(); j++) {
                    ServerGroup group = serverGroups.get(j);
                    if (group.getLocation() == 9) {
                        firstGroups.add(group);
                    } else if (group.getLocation() == 0) {
                        lastGroups.add(group);
                    } else {
                        randomServerGroups.add(group);
                    }
                }

                // Rebuilds serverGroups in place instead of assigning a new list, so a list
                // already handed out by getServerGroups sees the new order.
                serverGroups.clear();
                serverGroups.addAll(firstGroups);

                if (randomServerGroups.size() <= 1) {
                    serverGroups.addAll(randomServerGroups);
                } else {
                    serverGroups.addAll(randomList(randomServerGroups));
                }

                serverGroups.addAll(lastGroups);

                firstGroups.clear();
                lastGroups.clear();
                randomServerGroups.clear();
            }

        }
    }

    // 获取解密后的OEM服务器连接表
    public InputStream decryptOemServerList(File file) {
        // Reads the whole file as text lines joined with "\n", using the platform charset, and
        // checks the first four characters against the marker. On a match it decodes and decrypts
        // the rest in memory; otherwise it opens the file again as a fresh stream. Any exception,
        // including a file shorter than four characters failing in substring, makes it return
        // null, which parseXML turns into false.
        BufferedReader bufreader = null;
        FileInputStream fileStream = null;
        String line = "";
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream;

        try {
            fileStream = new FileInputStream(file);
            bufreader = new BufferedReader(new InputStreamReader(fileStream));

            line = bufreader.readLine();
            while (line != null) {
                stringBuilder.append(line).append("\n");
                line = bufreader.readLine();
            }

            bufreader.close();
            fileStream.close();

            String header = stringBuilder.substring(0, 4);
            if (header.equals("YPK1")) {
                Tools.log("OEMServerList crypted");
                // 如果服务器列表加密，则在此进行解密
                GlobalStatus.isEncryptServerList = true;
                String strContent = stringBuilder.substring(4);
                // readLine split the encoded body and the loop added "\n" after each line;
                // newlines and tabs are removed so Base64 sees one continuous string.
                strContent = strContent.replace("\n", "").replace("\t", "");
                byte[] base64Content = Base64.decode(strContent, Base64.DEFAULT);
                // Decrypts the Base64-decoded bytes with the shared key, and the plaintext is
                // served from memory as a ByteArrayInputStream.
                byte[] bytes = RC4.RC4Base(base64Content, key);
                inputStream = new ByteArrayInputStream(bytes);
            } else {
                Tools.log("OEMServerList not crypt");
                // Opens the file again from its start because the first stream was read to the end
                // and closed; parseXML closes this stream when it finishes successfully.
                inputStream = new FileInputStream(file); // 没加密, 直接返回
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tools.printExceptionInfo(e);
            inputStream = null;
        }

        return inputStream;
    }

    /**
     * Returns null both when the group id has no entry and when the group has no value for that
     * style type.
     */
    public String getGroupStyleData(String strGroupid, String strStyleType) {
        String strContent;

        if (groupStyleDataMap.get(strGroupid) != null) {
            strContent = groupStyleDataMap.get(strGroupid).get(strStyleType);
        } else {
            strContent = null;
        }

        return strContent;
    }

    /**
     * Returns the same map object that parseXML clears and refills, so callers see later parses.
     */
    public Map<String, String> getMap() {
        return configMap;
    }

    // 获取MapInfo
    public String getMapInfo(String str) {
        // Gives "" for a missing key or a null value; keys set as defaults in parseXML always have
        // at least those defaults after a parse.
        String value;

        if (configMap.get(str) != null) {
            value = configMap.get(str);
        } else {
            value = "";
        }

        return value;
    }

    // 获取OEM服务器连接表的HTTP头
    public String getOemServerListHttpHeader() {
        String info = "";
        String sep = "::";

        String macAddr = MainApplication.getInstance().getMacAddress();
        String uuid = getUUID();
        long currentTime = System.currentTimeMillis();
        String imei = MainApplication.getInstance().getIMEI();
        String sysVersion = "Android" + android.os.Build.VERSION.RELEASE;
        String isSimulator = "0";
        String latitude = "0";
        String longitude = "0";

        // Location is only looked up through a current activity; without one, or when LocationUtil
        // returns null, both coordinates stay "0".
        Activity activity = MainApplication.getInstance().getCurrentActivity();
        Location location;

        if (activity != null) {
            location = LocationUtil.getInstance(activity).getLocation();
        } else {
            location = null;
        }

        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
        Tools.log("latitude = " + latitude + " longitude = " + longitude);

        // 判断是否为模拟器
        if (Tools.isEmulator()) {
            isSimulator = "1";
        }

        info += macAddr;
        // Appending the separator here and again before the IMEI leaves an empty field, giving
        // "mac::::imei".
        info += sep;
        info += (sep + imei);
        info += (sep + uuid);
        // currentTime is positive, so currentTime % 10 is 0 to 9 and the field is 10 to 19; a time
        // ending in 3 gives "13".
        info += (sep + String.valueOf(currentTime % 10 + 10/*(10, 19)*/));
        info += (sep + sysVersion);
        info += "-v00-0-0";
        info += (sep + "192.168.0.1-(),(),()");
        info += (sep + isSimulator);

        info += (sep + longitude);
        info += (sep + latitude);

        Tools.log(info);
        // getBytes uses the platform default charset, and the header is encrypted with the same
        // key as the list.
        byte[] rc4Info = RC4.RC4Base(info.getBytes(), key);

        // Base64.DEFAULT inserts line breaks into long output and ends with one, so they are
        // removed to give a single-line header value.
        return Base64.encodeToString(rc4Info, Base64.DEFAULT).replace("\n", "");
    }

    // 通过ID获取服务器
    public Server getServerById(int id) {
        // Searches the test or the normal list, as the flag says, comparing id with getAreaId. It
        // returns the first match and returns null when nothing matches; null entries are skipped.
        ArrayList<Server> serverList;
        Server server;

        if (isShowTestServer) {
            serverList = testServers;
        } else {
            serverList = mServers;
        }

        for (int j = 0; j < serverList.size(); j++) {
            server = serverList.get(j);
            if (server != null) {
                if (server.getAreaId() == id) {
                    return server;
                }
            }
        }

        return null;
    }

    // 获取服务器列表中第index个服务器分组
    public ServerGroup getServerGroup(int index) {
        // Returns null for an index outside 0 to size minus 1 instead of throwing.
        ServerGroup serverGroup = null;

        if ((index >= 0) && (index < serverGroups.size())) {
            serverGroup = serverGroups.get(index);
        }

        return serverGroup;
    }

    // 通过ID获取服务器分组
    public ServerGroup getServerGroupById(int id) {
        // Linear search of the current group order; the first group with that id wins, and the
        // result is null if none has it.
        ServerGroup group;

        for (int j = 0; j < serverGroups.size(); j++) {
            group = serverGroups.get(j);
            if (group.getId() == id) {
                return group;
            }
        }

        return null;
    }

    /**
     * Returns the live list, which parseXML clears and randomServerGroup reorders in place.
     */
    public ArrayList<ServerGroup> getServerGroups() {
        return serverGroups;
    }

    // 返回IP服务器
    public ServerIP getServerIpById(int id) {
        // Linear search over IP entries parsed from "ip" elements; the first match by id wins, and
        // the result is null when none matches.
        for (int j = 0; j < serverIPs.size(); j++) {
            if (serverIPs.get(j).getId() == id) {
                return serverIPs.get(j);
            }
        }

        return null;
    }

    // 根据组索引从分组Map中查询服务器列表
    public List<Server> getServerListByGroupIndex(int groupIndex) {
        // groupIndex is a position in serverGroups as recorded when servers were parsed. A
        // position whose group got no servers, or an unknown position, returns null rather than an
        // empty list.
        Map<Integer, List<Server>> listMap;

        if (isShowTestServer) {
            listMap = testGroupMap;
        } else {
            listMap = groupMap;
        }

        if (listMap.containsKey(groupIndex)) {
            return listMap.get(groupIndex);
        } else {
            return null;
        }
    }

    public boolean getShowTestServer() {
        return isShowTestServer;
    }

    public int getUpdateInfoNum() {
        return updateInfoUrlList.size();
    }

    /**
     * Only the upper bound is checked: a position at or past the size gives "".
     */
    public String getUpdateInfoUrl(int position) {
        String url = "";

        if (position < updateInfoUrlList.size()) {
            url = updateInfoUrlList.get(position);
        }

        return url;
    }

    public int getUpdateServerNum() {
        return updateServerList.size();
    }

    /**
     * Same rule as getUpdateInfoUrl: positions at or past the size give "".
     */
    public String getUpdateServerUrl(int position) {
        String serverUrl = "";

        if (position < updateServerList.size()) {
            serverUrl = updateServerList.get(position);
        }

        return serverUrl;
    }

    // 解析配置文件
    public boolean parseXML(InputStream inputStream) {
        // A null stream, such as a failed decryptOemServerList, returns false before any stored
        // data is cleared.
        if (inputStream == null) {
            return false;
        }

        // Holds the group between its start and end tags; name elements only apply while it is
        // non-null.
        ServerGroup serverGroup = null;
        // These flags track which section the parser is in, so that "server" elements and config
        // children are routed by section.
        boolean flagInConfig = false;
        boolean flagInServerListV2 = false;
        boolean flagInServerListForTest = false;

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
            // The input is always decoded as GB2312, whether the stream came from decrypted bytes
            // or from the file.
            xmlPullParser.setInput(inputStream, "GB2312");
            int eventType = xmlPullParser.getEventType();
            String nodeName;
            String attrValue;

            // Everything is cleared before parsing. If an exception stops the loop, these
            // collections stay partly filled and false is returned, while the update lists and the
            // style map keep their earlier values.
            configMap.clear();
            serverGroups.clear();
            mServers.clear();
            testServers.clear();
            serverIPs.clear();
            groupMap.clear();
            testGroupMap.clear();

            // 设置默认值
            configMap.put("groupstyle", "1");
            // The defaults for these keys, with "1" for groupstyle, make getMapInfo return them
            // when the file lacks the matching config children; later config tags overwrite them.
            configMap.put("notice", "");

            configMap.put("tel", "");
            configMap.put("qq", "");
            configMap.put("wx", "");

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = xmlPullParser.getName().trim();
                        // A missing or non-numeric id makes parseInt throw, which the generic
                        // catch turns into a false result for the whole parse.
                        if (nodeName.equals("group")) {
                            serverGroup = new ServerGroup();
                            attrValue = xmlPullParser.getAttributeValue(null, "id");
                            attrValue = Tools.trimString(attrValue);
                            serverGroup.setId(Integer.parseInt(attrValue));

                            attrValue = xmlPullParser.getAttributeValue(null, "androidid");
                            if (attrValue != null) {
                                serverGroup.setAppID(Tools.trimString(attrValue));
                            }

                            // A missing or non-numeric GroupLocation becomes 1, which
                            // randomServerGroup places among the shuffled groups; 9 or 0 also
                            // switches shuffling on.
                            attrValue = xmlPullParser.getAttributeValue(null, "GroupLocation");
                            if (Tools.isNumeric(attrValue)) {
                                int groupLocation = Integer.parseInt(attrValue);
                                serverGroup.setLocation(groupLocation);

                                if ((groupLocation == 9) || (groupLocation == 0)) {
                                    isRandom = true;
                                }
                            } else {
                                serverGroup.setLocation(1);
                            }

                            serverGroup.setNotice(decodeString(xmlPullParser.getAttributeValue(null, "notice")));

                            // 获取版本计划信息
                            String strRawEdition = xmlPullParser.getAttributeValue(null, "zoneplan");
                            String strEdition = decodeString(strRawEdition);
                            String strMd5 = MD5Util.getStrMD5(strEdition);
                            serverGroup.setEditionContent(0, strEdition);
                            serverGroup.setEditionMd5(0, strMd5);

                            // 获取版本更新记录
                            strRawEdition = xmlPullParser.getAttributeValue(null, "versionupdaterecord");
                            strEdition = decodeString(strRawEdition);
                            strMd5 = MD5Util.getStrMD5(strEdition);
                            serverGroup.setEditionContent(1, strEdition);
                            serverGroup.setEditionMd5(1, strMd5);

                            // 获取账号封停规则
                            strRawEdition = xmlPullParser.getAttributeValue(null, "accountblockrules");
                            strEdition = decodeString(strRawEdition);
                            strMd5 = MD5Util.getStrMD5(strEdition);
                            serverGroup.setEditionContent(2, strEdition);
                            serverGroup.setEditionMd5(2, strMd5);

                            // 获取版本与策略
                            strRawEdition = xmlPullParser.getAttributeValue(null, "versionandstrategies");
                            strEdition = decodeString(strRawEdition);
                            strMd5 = MD5Util.getStrMD5(strEdition);
                            serverGroup.setEditionContent(3, strEdition);
                            serverGroup.setEditionMd5(3, strMd5);

                        } else if (nodeName.equals("name") && serverGroup != null) {
                            // nextText returns the element text and leaves the parser on the name
                            // end tag, so that end tag never reaches the END_TAG case below.
                            attrValue = xmlPullParser.nextText();
                            attrValue = Tools.trimString(attrValue);
                            serverGroup.setName(attrValue);
                        } else if (nodeName.equals("ip")) {
                            // IP entries are taken wherever they appear; a non-numeric id aborts
                            // the parse with false.
                            ServerIP serverIP = new ServerIP();
                            attrValue = xmlPullParser.getAttributeValue(null, "id");
                            attrValue = Tools.trimString(attrValue);
                            serverIP.setId(Integer.parseInt(attrValue));

                            attrValue = xmlPullParser.nextText();
                            attrValue = Tools.trimString(attrValue);
                            serverIP.setIpPorts(attrValue);

                            serverIPs.add(serverIP);
                        } else if (nodeName.equals("serverlistfortest")) {
                            // Clearing the v2 flag sends later servers to the test list, since the
                            // v2 branch is checked first.
                            flagInServerListForTest = true;
                            flagInServerListV2 = false;
                        } else if (nodeName.equals("serverlistv2")) {
                            // The test flag is not cleared here, but while both flags are set the
                            // v2 branch wins because it comes first in this chain.
                            flagInServerListV2 = true;
                        } else if (flagInServerListV2 && nodeName.equals("server")) {
                            String strRealAreaId;
                            String strIP;
                            String strGroupId;
                            String strClientVerNo;
                            String strRes;
                            String strUserResId;
                            String strFlag;
                            String strName;
                            int iRealAreaId;
                            int iIP;
                            int iGroupId;
                            int iJumpIP;
                            int iJumpAreaID;
                            String strJumpIP;
                            String strJumpName;
                            String strJumpAreaID;

                            // realareaid, ip and groupid are required integers; a missing or
                            // non-numeric value throws and the whole parse returns false.
                            strRealAreaId = xmlPullParser.getAttributeValue(null, "realareaid");
                            strRealAreaId = Tools.trimString(strRealAreaId);
                            iRealAreaId = Integer.parseInt(strRealAreaId);
                            strIP = xmlPullParser.getAttributeValue(null, "ip");
                            strIP = Tools.trimString(strIP);
                            iIP = Integer.parseInt(strIP);
                            strGroupId = xmlPullParser.getAttributeValue(null, "groupid");
                            strGroupId = Tools.trimString(strGroupId);
                            iGroupId = Integer.parseInt(strGroupId);
                            strClientVerNo = xmlPullParser.getAttributeValue(null, "clientverno");
                            strClientVerNo = Tools.trimString(strClientVerNo);

                            strRes = xmlPullParser.getAttributeValue(null, "res");
                            strRes = Tools.trimString(strRes);

                            strUserResId = xmlPullParser.getAttributeValue(null, "userresourceid");
                            if (strUserResId != null) {
                                strUserResId = Tools.trimString(strUserResId);
                            }

                            // Flags are matched as substrings. "stop" takes priority over "hot"
                            // (status 2 against 1), and status stays 0 with neither. For example,
                            // "new,hot" gives isNew true and status 1, and "hot stop" gives status
                            // 2.
                            strFlag = xmlPullParser.getAttributeValue(null, "flag");
                            boolean isNew = false;
                            boolean isRecomend = false;
                            int iStatus = 0;
                            if ((strFlag != null) && !strFlag.equals("")) {
                                isNew = strFlag.contains("new");
                                isRecomend = strFlag.contains("recomend");
                                if (strFlag.contains("stop")) {
                                    iStatus = 2;
                                } else if (strFlag.contains("hot")) {
                                    iStatus = 1;
                                }
                            }

                            // 跳转ip地址
                            strJumpIP = xmlPullParser.getAttributeValue(null, "jumpip");
                            strJumpIP = Tools.trimString(strJumpIP);
                            if ((strJumpIP != null) && !strJumpIP.isEmpty()) {
                                iJumpIP = Integer.parseInt(strJumpIP);
                            } else {
                                iJumpIP = 0;
                            }

                            // 跳转服务器
                            strJumpName = xmlPullParser.getAttributeValue(null, "jumpname");
                            strJumpName = Tools.trimString(strJumpName);
                            if (strJumpName == null) {
                                strJumpName = "";
                            }

                            // 跳转服务器ID
                            strJumpAreaID = xmlPullParser.getAttributeValue(null, "jumpareaid");
                            strJumpAreaID = Tools.trimString(strJumpAreaID);
                            if ((strJumpAreaID != null) && !strJumpAreaID.isEmpty()) {
                                iJumpAreaID = Integer.parseInt(strJumpAreaID);
                            } else {
                                iJumpAreaID = 0;
                            }

                            // Reads the element text as the server name and moves the parser to
                            // the server end tag.
                            strName = xmlPullParser.nextText();
                            strName = Tools.trimString(strName);
                            // 如果不是服务器分割线
                            if (!strName.equals("分割线")) {
                                Server server = new Server(iIP, iRealAreaId, iGroupId, strName, strRes, strClientVerNo, isNew, isRecomend, iStatus);
                                if (strUserResId == null) {
                                    strUserResId = "";
                                }
                                server.setUserResourceId(strUserResId);
                                server.setJumpIpID(iJumpIP);
                                server.setJumpName(strJumpName);
                                server.setJumpAreaID(iJumpAreaID);
                                // Looks up the group position in serverGroups as built so far. A
                                // server whose group has not yet closed, or has an unknown id,
                                // stays in mServers but gets no groupMap entry.
                                updateGroupMap(server);
                                mServers.add(server);
                            }

                        } else if (flagInServerListForTest && nodeName.equals("server")) {
                            // Mirrors the v2 server branch field for field, but stores into
                            // testServers and testGroupMap.
                            String strRealAreaId;
                            String strIP;
                            String strGroupId;
                            String strClientVerNo;
                            String strRes;
                            String strUserResId;
                            String strFlag;
                            String strName;
                            int iRealAreaId;
                            int iIP;
                            int iGroupId;
                            int iJumpIP;
                            int iJumpAreaID;
                            String strJumpIP;
                            String strJumpName;
                            String strJumpAreaID;

                            strRealAreaId = xmlPullParser.getAttributeValue(null, "realareaid");
                            strRealAreaId = Tools.trimString(strRealAreaId);
                            iRealAreaId = Integer.parseInt(strRealAreaId);
                            strIP = xmlPullParser.getAttributeValue(null, "ip");
                            strIP = Tools.trimString(strIP);
                            iIP = Integer.parseInt(strIP);
                            strGroupId = xmlPullParser.getAttributeValue(null, "groupid");
                            strGroupId = Tools.trimString(strGroupId);
                            iGroupId = Integer.parseInt(strGroupId);
                            strClientVerNo = xmlPullParser.getAttributeValue(null, "clientverno");
                            strClientVerNo = Tools.trimString(strClientVerNo);

                            strRes = xmlPullParser.getAttributeValue(null, "res");
                            strRes = Tools.trimString(strRes);

                            strUserResId = xmlPullParser.getAttributeValue(null, "userresourceid");
                            if (strUserResId != null) {
                                strUserResId = Tools.trimString(strUserResId);
                            }

                            strFlag = xmlPullParser.getAttributeValue(null, "flag");
                            boolean isNew = false;
                            boolean isRecomend = false;
                            int iStatus = 0;
                            if ((strFlag != null) && !strFlag.equals("")) {
                                isNew = strFlag.contains("new");
                                isRecomend = strFlag.contains("recomend");
                                if (strFlag.contains("stop")) {
                                    iStatus = 2;
                                } else if (strFlag.contains("hot")) {
                                    iStatus = 1;
                                }
                            }

                            // 跳转ip地址
                            strJumpIP = xmlPullParser.getAttributeValue(null, "jumpip");
                            strJumpIP = Tools.trimString(strJumpIP);
                            if ((strJumpIP != null) && !strJumpIP.isEmpty()) {
                                iJumpIP = Integer.parseInt(strJumpIP);
                            } else {
                                iJumpIP = 0;
                            }

                            // 跳转服务器
                            strJumpName = xmlPullParser.getAttributeValue(null, "jumpname");
                            strJumpName = Tools.trimString(strJumpName);
                            if (strJumpName == null) {
                                strJumpName = "";
                            }

                            // 跳转服务器ID
                            strJumpAreaID = xmlPullParser.getAttributeValue(null, "jumpareaid");
                            strJumpAreaID = Tools.trimString(strJumpAreaID);
                            if ((strJumpAreaID != null) && !strJumpAreaID.isEmpty()) {
                                iJumpAreaID = Integer.parseInt(strJumpAreaID);
                            } else {
                                iJumpAreaID = 0;
                            }

                            strName = xmlPullParser.nextText();
                            strName = Tools.trimString(strName);
                            // 如果不是服务器分割线
                            if (!strName.equals("分割线")) {
                                Server server = new Server(iIP, iRealAreaId, iGroupId, strName, strRes, strClientVerNo, isNew, isRecomend, iStatus);
                                if (strUserResId == null) {
                                    strUserResId = "";
                                }

                                server.setUserResourceId(strUserResId);
                                server.setJumpIpID(iJumpIP);
                                server.setJumpName(strJumpName);
                                server.setJumpAreaID(iJumpAreaID);
                                // Test servers are matched against the same serverGroups as normal
                                // ones, so their keys are positions in that shared list.
                                updateTestGroupMap(server);
                                testServers.add(server);
                            }
                        } else if (nodeName.equals("config")) {
                            // From here until the config end tag, every other start tag is read as
                            // a config key and value.
                            flagInConfig = true;
                        } else {
                            if (flagInConfig) {
                                // nextText throws if the child has nested elements, which ends the
                                // parse with false. Only "notice" keeps its surrounding
                                // whitespace.
                                attrValue = xmlPullParser.nextText();
                                if (!nodeName.equals("notice")) {
                                    attrValue = Tools.trimString(attrValue);
                                }

                                // 如果是多渠道，则无法获取配置的微信APPID
                                if (!Config.getInstance().isMulti()) {
                                    if (nodeName.equals("wxappid") && attrValue != null) {
                                        GlobalStatus.WechatAPPID = attrValue;
                                    }
                                }
                                configMap.put(nodeName, attrValue);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A group is added to serverGroups only at its end tag, so servers can be
                        // mapped to it only after that. Closing the "groups" element triggers
                        // randomServerGroup once per occurrence, and servers parsed later get keys
                        // from the new order.
                        if ((xmlPullParser.getName().equalsIgnoreCase("group") && (serverGroup != null))) {
                            serverGroups.add(serverGroup);
                            serverGroup = null;
                        } else if (xmlPullParser.getName().equalsIgnoreCase("config") && flagInConfig) {
                            flagInConfig = false;
                        } else if (xmlPullParser.getName().equalsIgnoreCase("serverlistv2")) {
                            flagInServerListV2 = false;
                        } else if (xmlPullParser.getName().equalsIgnoreCase("serverlistfortest")) {
                            flagInServerListForTest = false;
                        } else if (xmlPullParser.getName().equalsIgnoreCase("groups")) {
                            // 服务器分组节点解析结束
                            randomServerGroup();
                        }

                        break;
                    case XmlPullParser.TEXT:
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
            // The stream is closed only when the loop finishes; the error paths return without
            // closing it.
            inputStream.close();
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            return false;
        } catch (XmlPullParserException e) {
            Tools.printExceptionInfo(e);
            return false;
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
            return false;
        }

        // Runs only after a successful loop, so these lists and the style map always match the
        // config just parsed.
        updateInfoUrlList.clear();
        updateServerList.clear();
        Tools.splitUrlToList(configMap.get("officialupinfo"), updateInfoUrlList);
        Tools.splitUrlToList(configMap.get("updateserver"), updateServerList);

        parseGroupStyleData(configMap.get("groupstyledata"));

        return true;
    }

    /**
     * Scans for the first group whose id matches; when the scan runs off the end, the index
     * becomes -1 and the server is left out. Otherwise it is appended to the list under that
     * index, creating the list on first use.
     */
    private void updateGroupMap(Server server) {
        int i;
        int groupId = server.getGroupId();

        for (i = 0; i < serverGroups.size(); i++) {
            if (serverGroups.get(i).getId() == groupId) {
                break;
            }
        }

        // 未找到所属分组
        if (i >= serverGroups.size()) {
            i = -1;
        }

        if (i != -1) {
            if (groupMap.containsKey(i)) {
                groupMap.get(i).add(server);
            } else {
                List<Server> list = new ArrayList<>();
                list.add(server);
                groupMap.put(i, list);
            }
        }
    }

    /**
     * Same lookup as updateGroupMap, but it fills testGroupMap; group positions still come from
     * serverGroups.
     */
    private void updateTestGroupMap(Server server) {
        int i;
        int groupId = server.getGroupId();

        for (i = 0; i < serverGroups.size(); i++) {
            if (serverGroups.get(i).getId() == groupId) {
                break;
            }
        }

        // 未找到所属分组
        if (i >= serverGroups.size()) {
            i = -1;
        }

        if (i != -1) {
            if (testGroupMap.containsKey(i)) {
                testGroupMap.get(i).add(server);
            } else {
                List<Server> list = new ArrayList<>();
                list.add(server);
                testGroupMap.put(i, list);
            }
        }
    }

    // 设置是否显示测试服务器
    public void setShowTestServer(boolean show) {
        // Only switches which parsed data later lookups read; both normal and test data stay
        // loaded.
        isShowTestServer = show;
    }

    // 对map<Integer, List<Server>> groupMap 排好序
    public void sortServersDescByIDInGroupMap() {
        // Sorts each normal group's list in place by areaId, largest first, so [3, 10, 7] becomes
        // [10, 7, 3]. testGroupMap is not touched, and mServers keeps file order. Integer.compare
        // avoids the overflow that subtracting ids could cause.
        for (Integer groupIndex : groupMap.keySet()) {
            Collections.sort(groupMap.get(groupIndex), new Comparator<Server>() {
                @Override
                public int compare(Server s1, Server s2) {
                    return Integer.compare(s2.getAreaId(), s1.getAreaId());
                }
            });
        }
    }
}
