package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 保存在可写目录中的列表 (最近登录, 我的收藏): one "item" element per entry under a "root"
 * element, in writable/user/, so that the list survives a restart.
 */
abstract class SavedList<T> {
	private final String mFileName;

	protected ArrayList<T> mArrayList = new ArrayList<T>();

	protected SavedList(String fileName) {
		mFileName = fileName;
	}

	private String getPath() {
		return MainApplication.getInstance().getWritablePath() + "/user/" + mFileName;
	}

	public ArrayList<T> getArrayList() {
		return mArrayList;
	}

	/** Reads one entry from the attributes of an "item" start tag. */
	protected abstract T readItem(XmlPullParser parser);

	/** Writes the attributes of one entry inside its "item" tag. */
	protected abstract void writeItem(XmlSerializer serializer, T item) throws IOException;

	protected static void attribute(XmlSerializer serializer, String name, String value) throws IOException {
		serializer.attribute(null, name, value == null ? "" : value);
	}

	/**
	 * 读取保存的列表; a missing or broken file leaves the list as read so far.
	 */
	protected void parseXml() {
		File file = new File(getPath());
		if (!file.exists()) {
			return;
		}
		try {
			InputStream inputStream = new FileInputStream(file);
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					mArrayList.add(readItem(parser));
				}
				eventType = parser.next();
			}
			inputStream.close();
		} catch (Exception e) {
			Tools.printExceptionInfo(e);
		}
	}

	/**
	 * 保存列表
	 */
	public void saveXml() {
		try {
			File file = FileUtil.createFile(getPath());
			FileOutputStream stream = new FileOutputStream(file);
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(stream, "utf-8");
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "root");
			for (T item : mArrayList) {
				serializer.startTag(null, "item");
				writeItem(serializer, item);
				serializer.endTag(null, "item");
			}
			serializer.endTag(null, "root");
			serializer.endDocument();
			stream.flush();
			stream.close();
		} catch (Exception e) {
			Tools.printExceptionInfo(e);
		}
	}
}
