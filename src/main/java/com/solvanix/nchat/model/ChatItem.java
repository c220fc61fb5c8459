package com.solvanix.nchat.model;

import com.solvanix.nchat.logger.ChatLogger;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

/**
 * Each field is stored on the Parse class ChatItem under the key constants below.
 */
@ParseClassName("ChatItem")
public class ChatItem extends ParseObject {

	public static final String COUNTER = "counter";
	public static final String DESCRIPTION = "description";
	public static final String GROUP_ID = "groupId";
	public static final String LAST_MESSAGE = "lastMessage";
	public static final String LAST_USER = "lastUser";
	public static final String USER = "user";
	public static final String RECEIVER = "receiver";

	/**
	 * getInt yields 0 when the counter has never been set.
	 */
	public int getCounter() {
		return getInt(COUNTER);
	}

	public void setCOUNTER(int counter) {
		put(COUNTER, counter);
	}

	public String getDESCRIPTION() {
		return getString(DESCRIPTION);
	}

	public void setDESCRIPTION(String dESCRIPTION) {
		put(DESCRIPTION, dESCRIPTION);
	}

	public String getGroupId() {
		return getString(GROUP_ID);
	}

	public void setGroupId(String groupId) {
		put(GROUP_ID, groupId);
	}

	public String getLastMessage() {
		return getString(LAST_MESSAGE);
	}

	public void setLastMessage(String lastMessage) {
		put(LAST_MESSAGE, lastMessage);
	}

	public ParseUser getLastUser() {
		return (ParseUser) get(LAST_USER);
	}

	public void setLastUser(ParseUser lastUser) {
		put(LAST_USER, lastUser);
	}

	public ParseUser getUSER() {
		return (ParseUser) get(USER);
	}

	public void setUSER(ParseUser uSER) {
		put(USER, uSER);
	}

	public ParseUser getRECEIVER() {
		return (ParseUser) get(RECEIVER);
	}

	public void setRECEIVER(ParseUser rECEIVER) {
		put(RECEIVER, rECEIVER);
	}

	/**
	 * Returns the first item whose receiver has the given object id, or null if none matches.
	 * Items without a receiver are skipped. A null list throws inside the loop; the exception is
	 * logged and the search ends with null.
	 */
	public static ChatItem userExistInChatItems(String userId,
			List<ChatItem> chatItems) {
		try {
			for (ChatItem ci : chatItems) {
				if (ci.getRECEIVER() != null && ci.getRECEIVER().getObjectId().equals(userId)) {
					return ci;
				}
			}
		} catch (Exception e) {

			ChatLogger.logHandledException(e);
		}
		return null;
	}

	/**
	 * Same lookup by group id. Items without a group id are skipped.
	 */
	public static ChatItem userExistInGroupChatItems(String groupId,
			List<ChatItem> chatItems) {
		try {
			for (ChatItem ci : chatItems) {
				if (ci.getGroupId() != null && ci.getGroupId().equals(groupId)) {
					return ci;
				}
			}
		} catch (Exception e) {

			ChatLogger.logHandledException(e);
		}
		return null;
	}

}
