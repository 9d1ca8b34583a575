package com.zalvidor.shentu.db;

import com.zalvidor.shentu.util.Tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 补丁信息 updateinfo.xml:
 * <pre>
 * &lt;updateinfo&gt;
 *     &lt;mainmd5dir&gt;md5/20261201&lt;/mainmd5dir&gt;
 *     &lt;fullresurl&gt;fullres/20261201&lt;/fullresurl&gt;
 * &lt;/updateinfo&gt;
 * </pre>
 * The patch info: mainmd5dir is the folder of full.txt and fullresurl the folder of the official
 * files, both relative to the folder of updateinfo.xml's URL.
 */
public class UpdateInfo {
    private static UpdateInfo instance = null;

    private String mainMd5Dir = "";  // full.txt 所在目录 / folder holding full.txt
    private String fullResUrl = "";  // 官方资源所在目录 / folder holding the official files

    private UpdateInfo() {

    }

    public static UpdateInfo getInstance() {
        if (instance == null) {
            instance = new UpdateInfo();
        }
        return instance;
    }

    public String getMainMd5Dir() {
        return mainMd5Dir;
    }

    public String getFullResUrl() {
        return fullResUrl;
    }

    /**
     * 解析 updateinfo.xml; 每次解析都替换之前的值(服务器可能已更换)
     * Parses updateinfo.xml. Each parse replaces the earlier values, since the server may have
     * changed; a value missing from the file is left "".
     *
     * @return 是否解析成功 whether the file was read and parsed
     */
    public boolean parseXML(String path) {
        mainMd5Dir = "";
        fullResUrl = "";

        try {
            InputStream inputStream = new FileInputStream(path);
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(inputStream, "utf-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (tagName.equals("mainmd5dir")) {
                            mainMd5Dir = parser.nextText().trim();
                        } else if (tagName.equals("fullresurl")) {
                            fullResUrl = parser.nextText().trim();
                        }
                    }
                    eventType = parser.next();
                }
            } finally {
                inputStream.close();
            }
        } catch (XmlPullParserException e) {
            Tools.printExceptionInfo(e);
            return false;
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            return false;
        }

        Tools.log("updateinfo mainmd5dir = " + mainMd5Dir + " fullresurl = " + fullResUrl);
        return true;
    }
}
