/*
 * Converts an Agent to and from the attributes of one saved "item" element, for both the
 * recent-games list and the favourites list.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.model.Agent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * 保存的游戏列表: the agents are written with the attribute names of the agent list itself.
 */
abstract class SavedAgentList extends SavedList<Agent> {
	protected SavedAgentList(String fileName) {
		super(fileName);
	}

	@Override
	protected Agent readItem(XmlPullParser parser) {
		Agent agent = new Agent();
		// getAttributeValue returns null for an absent attribute, and that null is passed to the
		// setter as it is.
		agent.setID(parser.getAttributeValue(null, "GroupID"));
		agent.setName(parser.getAttributeValue(null, "GroupName"));
		agent.setStartTime(parser.getAttributeValue(null, "StartTime"));
		agent.setOemUrl(parser.getAttributeValue(null, "OEMUrl"));
		agent.setDesc(parser.getAttributeValue(null, "GameDesc"));
		return agent;
	}

	@Override
	protected void writeItem(XmlSerializer serializer, Agent agent) throws IOException {
		attribute(serializer, "GroupID", agent.getID());
		attribute(serializer, "GroupName", agent.getName());
		attribute(serializer, "StartTime", agent.getStartTime());
		attribute(serializer, "OEMUrl", agent.getOemUrl());
		attribute(serializer, "GameDesc", agent.getDesc());
	}
}
