/*
 * Holds app settings as a single lazily created instance, filled from the config.xml asset by
 * parseXml; until parseXml runs, every getter returns the default values set on the fields.
 * Parsing walks pull-parser events: it reads flags and oem from the root element's attributes and
 * takes other settings from the text of named child elements. Afterwards the ClientVersion text is
 * split into a list of URLs through Tools.splitUrlToList.
 */
package com.zalvidor.shentu.db;

import android.app.Activity;

import com.zalvidor.shentu.util.Tools;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Config {
    private static Config instance = null;
    /**
     * Rebuilt from clientVersionUrl at the end of every parseXml call that has a non-null
     * activity.
     */
    private ArrayList<String> clientVersionUrlList = new ArrayList<String>();
    private String clientVersionUrl = "";
    private String userProtocol = "";
    private String subAgentId = "";
    private String oem = "";
    private boolean isMulti = false;
    private boolean showContactUsBtn = true;
    private boolean requestFloatingWindowPermission = false;
    private int skin = 0;
    private String bgImage = "st_bg2";
    private String copyright = "审批文号：新广出审[2018]2069号 ISBN 978-7-498-05386-2 著作权人：示例工作室 出版单位：北京科海电子出版社";

    private Config() {
    }

    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public String getBgImage() {
        return bgImage;
    }

    public String getClientVersionURL() {
        return clientVersionUrl;
    }

    /**
     * Returns "" for an index at or past the list's size.
     */
    public String getClientVersionURL(int index) {
        if (clientVersionUrlList.size() > index) {
            return clientVersionUrlList.get(index);
        } else {
            return "";
        }
    }

    public int getClientVersionUrlNum() {
        return clientVersionUrlList.size();
    }

    public String getCopyRight() {
        return copyright;
    }

    public String getOem() {
        return oem;
    }

    public int getSkin() {
        return skin;
    }

    public String getSubAgentID() {
        return subAgentId;
    }

    public String getUserProtocol() {
        return userProtocol;
    }

    public boolean isMulti() {
        return isMulti;
    }

    public boolean isRequestFloatingWindowPermission() {
        return requestFloatingWindowPermission;
    }

    /**
     * Does nothing for a null activity. If parsing fails partway, settings read before the failure
     * are kept and the URL list is still rebuilt from the current clientVersionUrl.
     */
    public void parseXml(Activity act) {
        if (act != null) {
            try (InputStream inputStream = act.getAssets().open("config.xml")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            // A flag becomes true only for the exact value "1", any other value
                            // sets it false, and a missing attribute leaves it unchanged; a
                            // missing oem becomes "".
                            if (tagName.equals("root")) {
                                String value = parser.getAttributeValue(null, "isMulti");
                                if (value != null) {
                                    isMulti = (value.equals("1"));
                                }

                                value = parser.getAttributeValue(null, "showContactUsBtn");
                                if (value != null) {
                                    showContactUsBtn = (value.equals("1"));
                                }

                                value = parser.getAttributeValue(null, "requestFloatingWindowPermission");
                                if (value != null) {
                                    requestFloatingWindowPermission = (value.equals("1"));
                                }

                                oem = parser.getAttributeValue(null, "oem");
                                if (oem == null) {
                                    oem = "";
                                }
                            } else if (tagName.equals("ClientVersion")) {
                                // nextText returns the element's text; ClientVersion and
                                // SubAgentID are stored as-is, while UserProtocol is trimmed.
                                clientVersionUrl = parser.nextText();
                            } else if (tagName.equals("UserProtocol")) {
                                userProtocol = parser.nextText().trim();
                            } else if (tagName.equals("SubAgentID")) {
                                subAgentId = parser.nextText();
                            } else if (tagName.equals("Skin")) {
                                String value = parser.nextText();
                                if ((value != null) && (!value.isEmpty())) {
                                    // A non-numeric Skin throws, which ends parsing; an empty
                                    // value keeps the previous skin.
                                    skin = Integer.parseInt(value);
                                }
                            } else if (tagName.equals("BgImage")) {
                                String value = parser.nextText();
                                if ((value != null) && (!value.isEmpty())) {
                                    bgImage = value;
                                } else {
                                    // An empty BgImage restores the default instead of keeping the
                                    // previous value.
                                    bgImage = "st_bg2";
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                Tools.printExceptionInfo(e);
            }
            // Clearing first means repeated parseXml calls do not pile up duplicate URLs.
            clientVersionUrlList.clear();
            Tools.splitUrlToList(clientVersionUrl, clientVersionUrlList);
        }
    }

    public boolean showContactUsBtn() {
        return showContactUsBtn;
    }
}
