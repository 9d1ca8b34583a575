/*
 * Process-wide singleton holding app settings from two sources. parseXML reads the server version,
 * the app, OEM server list and SoVersion URL lists, and the agent list URL and key from an XML
 * file. setClientVersion reads version, package and label from the package manager. Each URL list
 * keeps the split form of its tag text, and indexed getters return an empty string past the end.
 * getAgentListUrl combines the agent list URL and key with the current time into a signed request
 * URL.
 */
package com.zalvidor.shentu.db;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppInfo {
    private static AppInfo instance = null;
    /**
     * Set from the ver tag; it stays 0 until a parse reaches that tag.
     */
    private int serverVersion = 0;
    /**
     * Filled by setClientVersion from the installed package's versionCode.
     */
    private int clientVersion = 0;
    private String clientName = "";
    private String soVersionUrl = "";
    /**
     * Each list is the split form of its raw string; the split is done by Tools.splitUrlToList.
     */
    private ArrayList<String> soVersionUrlList = new ArrayList<String>();
    private String appUrl = "";
    private ArrayList<String> appUrlList = new ArrayList<String>();
    private ArrayList<String> oemSvrLstUrlList = new ArrayList<String>();
    /**
     * Set only after a whole file is read, so a failed parse can be retried.
     */
    private boolean isParsedXml = false;
    private String agentListUrl = "";
    private String agentListKey = "";
    private String packageName = "";
    private String appName = "";

    private AppInfo() {

    }
    
    public static AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    /**
     * Each call takes a fresh Unix time, so the URL differs per call. The sign is the MD5 string
     * of the time followed by the key, upper-cased. Parameters are joined with '&', which expects
     * agentListUrl to carry a query string already.
     */
    public String getAgentListUrl() {
        String unixTime = Tools.getUnixTime();
        String rawStr = unixTime + agentListKey;
        String sign = MD5Util.getStrMD5(rawStr);
        return agentListUrl + "&unixtime=" + unixTime + "&sign=" + sign.toUpperCase();
    }
    
    public String getAppName() {
        return appName;
    }
    
    public String getAppUrl() {
        return appUrl;
    }

    /**
     * An index at or beyond the list size gives an empty string.
     */
    public String getAppUrl(int index) {
        if (index < appUrlList.size()) {
            return appUrlList.get(index);
        } else {
            return "";
        }
    }

    /**
     * Gives the bound for iterating getAppUrl(int).
     */
    public int getAppUrlNum() {
        return appUrlList.size();
    }

    public int getClientVersion() {
        return clientVersion;
    }

    public int getOemNum() {
        return oemSvrLstUrlList.size();
    }

    public String getOemSvrLstUrl(int index) {
        if (index < oemSvrLstUrlList.size()) {
            return oemSvrLstUrlList.get(index);
        } else {
            return "";
        }
    }

    public String getPackageName() {
        return packageName;
    }
    
    public int getServerVersion() {
        return serverVersion;
    }
    
    public String getSoVersionUrl() {
        return soVersionUrl;
    }

    public String getSoVersionUrl(int index) {
        if (index < soVersionUrlList.size()) {
            return soVersionUrlList.get(index);
        } else {
            return "";
        }
    }

    public int getSoVersionUrlNum() {
        return soVersionUrlList.size();
    }

    public int getVersion() {
        return serverVersion;
    }

    public String getVersionName() {
        return clientName;
    }

    public boolean isNeedUpgrade() {
        Tools.log("app version client  = " + clientVersion + " server = " + serverVersion);
        return false;
    }

    /**
     * Returns at once after one complete parse, even for a different file.
     */
    public void parseXML(File file) {
        if (isParsedXml) {
            return;
        }

        try (FileInputStream inputStream = new FileInputStream(file)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tagName = parser.getName();
                        if (tagName.equals("ver")) {
                            // nextText moves the parser to the matching end tag. A value that is
                            // not a number throws NumberFormatException, which the catches below
                            // do not handle, so it reaches the caller.
                            serverVersion = Integer.parseInt(parser.nextText().trim());
                        } else if (tagName.equals("url")) {
                            appUrl = parser.nextText();
                            // The list is cleared before splitting, so a repeated tag replaces the
                            // earlier URLs instead of adding to them.
                            appUrlList.clear();
                            Tools.splitUrlToList(appUrl, appUrlList);
                        } else if (tagName.equals("OEMServerList")) {
                            String oemUrls = parser.nextText();
                            oemSvrLstUrlList.clear();
                            Tools.splitUrlToList(oemUrls, oemSvrLstUrlList);
                        } else if (tagName.equals("SoVersion")) {
                            soVersionUrl = parser.nextText();
                            soVersionUrlList.clear();
                            Tools.splitUrlToList(soVersionUrl, soVersionUrlList);
                        } else if (tagName.equals("AgentListUrl")) {
                            // Stored as raw text, without the trim applied to ver.
                            agentListUrl = parser.nextText();
                        } else if (tagName.equals("AgentListKey")) {
                            agentListKey = parser.nextText();
                        }
                    }
                }
                eventType = parser.next();
            }
            isParsedXml = true;
        } catch (XmlPullParserException e) {
            // Errors are only logged and the method returns normally; callers can tell a failure
            // only through the flag staying false and the fields keeping older values.
            Tools.printExceptionInfo(e);
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
        }
    }

    /**
     * Fields are set in order, so a failure while reading the label still leaves version, version
     * name and package name filled.
     */
    public void setClientVersion(Activity activity) {
        try {
            if (activity != null) {
                PackageInfo packinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                clientVersion = packinfo.versionCode;
                clientName = packinfo.versionName;
                packageName = packinfo.packageName;

                // Copies the version code into a static field of PlatformSDK, so that class sees
                // it only after this method has run.
                PlatformSDK.appVersion = clientVersion;
                
                int stringId = packinfo.applicationInfo.labelRes;
                // labelRes is 0 when the label is not a string resource; getString then throws,
                // the catch logs it, and appName keeps its previous value.
                appName = activity.getResources().getString(stringId);
                Tools.log("app name = " + appName);
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    /**
     * Replaces the OEM URL list. A later first-time parseXML that reaches an OEMServerList tag
     * replaces it again.
     */
    public void setOemUrl(String url) {
        oemSvrLstUrlList.clear();
        Tools.splitUrlToList(url, oemSvrLstUrlList);
    }
    
}
