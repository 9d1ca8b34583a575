package com.zalvidor.shentu.db;

/**
 * 我的收藏, newest first, kept in the writable folder.
 */
public class FavoriteAgentList extends SavedAgentList {
	private static FavoriteAgentList instance = null;

	public static FavoriteAgentList getInstance() {
		if (instance == null) {
			instance = new FavoriteAgentList();
			instance.parseXml();
		}
		return instance;
	}

	private FavoriteAgentList() {
		super("FavoriteAgentList.xml");
	}
}
