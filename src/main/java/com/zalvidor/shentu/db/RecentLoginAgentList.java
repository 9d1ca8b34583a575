/*
 * Single shared recent-games list, created on the first getInstance call and filled from its saved
 * file then, so every later caller edits the same in-memory list.
 */
package com.zalvidor.shentu.db;

/**
 * 最近登录的游戏列表, newest first, kept in the writable folder.
 */
public class RecentLoginAgentList extends SavedAgentList {
	private static RecentLoginAgentList instance = null;

	public static RecentLoginAgentList getInstance() {
		if (instance == null) {
			instance = new RecentLoginAgentList();
			instance.parseXml();
		}
		return instance;
	}

	private RecentLoginAgentList() {
		super("RecentLoginAgentList.xml");
	}
}
