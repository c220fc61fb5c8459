package com.solvanix.nchat.services;

import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.ChatMessage;
import com.solvanix.nchat.model.Group;
import com.solvanix.nchat.model.Tag;
import com.solvanix.nchat.model.User;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

/**
 * Callbacks through which the services hand their results back to the screens.
 */
public class Listeners {

	public interface ParseUserListListener {
		void notifyUsersListRetrieved(List<ParseUser> userList);
	}

	public interface UsersListListener {
		void notifyUsersListRetrieved(List<User> userList);
	}

	public interface RecentUsersListener {
		void notifyRecentUsersReceived(List<String> recentUsersIdsList);
	}

	public interface ChatItemsRetrieved {
		void notifyChatItems(List<ChatItem> chatItems);
	}

	/**
	 * A null exception means the log-in or sign-up succeeded.
	 */
	public interface LoginListener {
		void onLoginOrSignUp(ParseException e);
	}

	public interface RetrieveGroupsListener {
		void notifyGroupsListRetrieved(List<Group> groupList, List<ParseObject> groupsListParseObj);
	}

	public interface RetrieveTagsListListener {
		void notifyTagsListRetrieved(List<Tag> tagsList);
	}

	public interface TagsListListener {
		void notifyTagsListReturned(List<Tag> tagsList);
	}

	public interface GroupMembersListener {
		void notifyGroupMembersReturned(Group group, String groupId, List<ParseUser> groupMembersList);
	}

	public interface ParseResponseListener {
		void notifyParseResult(boolean result);
	}

	public interface GroupListener {
		void notifyCreateGroupFinished(ParseException e, String groupObjectId);
	}

	public interface RetrieveObjectsListener {
		void notifyObjectListRetrieved(List<ParseObject> objectsList);
	}

	public interface ParseUserSelectedListener {
		void notifyUserSelected(ParseUser selectedParseUser);
	}

	/**
	 * Called once a message is saved (success true) or failed to save; users are the recipients
	 * the message was sent with.
	 */
	public interface MessageSent {
		void messageSent(boolean success, ChatMessage message, List<ParseUser> users);
	}

	/**
	 * GroupService keeps one, but every caller passes null and nothing calls it.
	 */
	public interface TagAddedListener {
	}
}
