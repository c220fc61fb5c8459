package com.solvanix.nchat.model;

import com.solvanix.nchat.logger.ChatLogger;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;

/**
 * One chat message, stored on the Parse class ChatMessage. A message carries text, a picture or a
 * video; groupId is the group's object id, or Utilities.getGroupID of the two users for a pair.
 */
@ParseClassName("ChatMessage")
public class ChatMessage extends ParseObject {

	public static final String USER = "user";
	public static final String GROUP_ID = "groupId";
	public static final String TEXT = "text";
	public static final String PICTURE = "picture";
	public static final String VIDEO = "video";

	/**
	 * Push data keys: alert (the text shown), groupId (the chat), senderId (the sender's object id).
	 * A pair chat's groupId equals Utilities.getGroupID(senderId, receiver's id).
	 */
	public static final String PUSH_ALERT = "alert";
	public static final String PUSH_GROUP_ID = "groupId";
	public static final String PUSH_SENDER_ID = "senderId";

	public ParseUser getUser() {
		return getParseUser(USER);
	}

	public void setUser(ParseUser user) {
		put(USER, user);
	}

	public String getGroupId() {
		return getString(GROUP_ID);
	}

	public void setGroupId(String groupId) {
		put(GROUP_ID, groupId);
	}

	public String getText() {
		return getString(TEXT);
	}

	public void setText(String text) {
		put(TEXT, text);
	}

	public ParseFile getPicture() {
		return getParseFile(PICTURE);
	}

	public void setPicture(ParseFile picture) {
		put(PICTURE, picture);
	}

	public ParseFile getVideo() {
		return getParseFile(VIDEO);
	}

	public void setVideo(ParseFile video) {
		put(VIDEO, video);
	}

	/**
	 * The push data announcing this message. A picture or video without text is announced as
	 * "Picture" or "Video".
	 */
	public JSONObject toJSON() {
		JSONObject data = new JSONObject();
		try {
			String alert = getText();
			if (alert == null) {
				alert = getPicture() != null ? "Picture" : "Video";
			}
			data.put(PUSH_ALERT, alert);
			data.put(PUSH_GROUP_ID, getGroupId());
			data.put(PUSH_SENDER_ID, getUser().getObjectId());
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
		return data;
	}
}
