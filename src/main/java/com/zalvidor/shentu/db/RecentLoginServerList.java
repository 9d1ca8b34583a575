/*
 * Turns each saved "item" element into a map of three text attributes and back, and keeps one
 * shared instance that loads its file on first use. DataManager edits the returned list and then
 * calls saveXml.
 */
package com.zalvidor.shentu.db;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * 最近登录的服务器列表, newest first. Each entry holds "ServerID", "ServerName" and "Res"; the
 * list is kept in the writable folder so that it survives a restart.
 */
public class RecentLoginServerList extends SavedList<Map<String, String>> {
	private static final String[] KEYS = {"ServerID", "ServerName", "Res"};

	private static RecentLoginServerList instance = null;

	public static RecentLoginServerList getInstance() {
		if (instance == null) {
			instance = new RecentLoginServerList();
			instance.parseXml();
		}
		return instance;
	}

	private RecentLoginServerList() {
		super("RecentLoginServerList.xml");
	}

	public boolean hasRecentServer() {
		return !mArrayList.isEmpty();
	}

	@Override
	protected Map<String, String> readItem(XmlPullParser parser) {
		Map<String, String> map = new HashMap<String, String>();
		// The same KEYS array drives reading and writing, so the file format and the map keys stay
		// in step.
		for (String key : KEYS) {
			String value = parser.getAttributeValue(null, key);
			// A missing attribute is stored as "", so every map read back holds all three keys
			// with non-null values.
			map.put(key, value == null ? "" : value);
		}
		return map;
	}

	@Override
	protected void writeItem(XmlSerializer serializer, Map<String, String> map) throws IOException {
		// A key absent from the map is written as "" by attribute, so the next read still yields
		// all three keys.
		for (String key : KEYS) {
			attribute(serializer, key, map.get(key));
		}
	}
}
