package com.solvanix.nchat.tabsFragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;

import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.activity.AddGroupChannelActivity;
import com.solvanix.nchat.activity.GroupChatActivityParse;
import com.solvanix.nchat.headerfooterrecyclerview.IRecyclerViewInterface;
import com.solvanix.nchat.headerfooterrecyclerview.RecyclerViewHeaderFooterAdapter;
import com.solvanix.nchat.listeners.SearchObserver;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.Group;
import com.solvanix.nchat.model.Tag;
import com.solvanix.nchat.services.GroupService;
import com.solvanix.nchat.services.IGroupService;
import com.solvanix.nchat.services.Listeners.ChatItemsRetrieved;
import com.solvanix.nchat.services.Listeners.ParseUserListListener;
import com.solvanix.nchat.services.Listeners.RetrieveGroupsListener;
import com.solvanix.nchat.services.UserService;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared parts of the Groups and Channels tabs: the group service, the spinner row used as list
 * header or footer, the grid set-up and paging check, creating a group or channel, opening a
 * group chat and the bookkeeping of the results those screens return.
 */
public class BaseFragment extends SearchObserver {

	protected IGroupService groupService;
	/**
	 * One spinner row, shown as footer while a page loads and as header while a search runs.
	 */
	protected View loadingView;
	/**
	 * Whether the last AddGroupChannelActivity started from here creates a channel; the group
	 * built from its result gets this public flag.
	 */
	private boolean addingChannel = false;

	public void initHelperTools() {
		try {
			groupService = GroupService.getInstance(getActivity(), null);
			loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.recycler_view_loading_row, null);
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
	}

	public void initRecycleViewer(RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView) {
		try {
			recyclerView.setLayoutManager(layoutManager);
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
	}

	/**
	 * True when the last row of the staggered grid is visible. lastPositions may be null; the
	 * layout manager then makes the array.
	 */
	public boolean bottomReached(RecyclerView recyclerView, int[] lastPositions) {
		boolean reached = false;
		try {
			StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
			lastPositions = layoutManager.findLastVisibleItemPositions(lastPositions);
			int lastVisible = -1;
			for (int position : lastPositions) {
				lastVisible = Math.max(lastVisible, position);
			}
			int itemCount = layoutManager.getItemCount();
			reached = itemCount > 0 && lastVisible >= itemCount - 1;
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
		return reached;
	}

	/**
	 * Opens the create screen; its result comes back to onActivityResult with request code 1234.
	 */
	public void addNewGorupOChannel(boolean isChannel) {
		try {
			addingChannel = isChannel;
			Intent intent = new Intent(getActivity(), AddGroupChannelActivity.class);
			intent.putExtra("isChannel", isChannel);
			startActivityForResult(intent, 1234);
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
	}

	/**
	 * Builds the group created by AddGroupChannelActivity from its result: id, name and tags,
	 * public when a channel was asked for, the current user as admin and only member (the screen
	 * joins its creator). The id is the result's "add_group_object_id", or groupObjectId when the
	 * result has none; a group left without an id was not created. Both tabs pass false for the
	 * flag, which the group built here does not depend on.
	 */
	public Group getGroup(Intent data, boolean fromServer, String groupObjectId) {
		Group group = new Group();
		try {
			if (data.hasExtra("add_group_object_id"))
				groupObjectId = data.getStringExtra("add_group_object_id");
			if (groupObjectId != null && !groupObjectId.isEmpty())
				group.setServerId(groupObjectId);
			group.setName(data.getStringExtra("group_name"));
			group.setPublic(addingChannel);
			group.setAdmin(ParseUser.getCurrentUser());
			List<Tag> tags = new ArrayList<>();
			List<String> tagNames = data.getStringArrayListExtra("group_tags");
			if (tagNames != null) {
				for (String tagName : tagNames) {
					Tag tag = new Tag();
					tag.setName(tagName);
					tags.add(tag);
				}
			}
			group.setTagList(tags);
			List<ParseUser> members = new ArrayList<>();
			members.add(ParseUser.getCurrentUser());
			group.setMembersList(members);
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
		return group;
	}

	/**
	 * Opens the group's chat; members it adds come back to onActivityResult with request code
	 * 777 ("addedIds", "receiver_id").
	 */
	public void navigateToGroupChat(Group group, boolean isChannel) {
		try {
			Intent intent = new Intent(getActivity(), GroupChatActivityParse.class);
			intent.putExtra("receiver_id", group.getServerId());
			intent.putExtra("title", group.getName());
			intent.putExtra("isChannel", isChannel);
			boolean isAdmin = group.getAdmin() != null && ParseUser.getCurrentUser() != null
					&& ParseUser.getCurrentUser().getObjectId().equals(group.getAdmin().getObjectId());
			intent.putExtra("isAdmin", isAdmin);
			ArrayList<String> membersIds = new ArrayList<>();
			if (group.getMembersList() != null) {
				for (ParseUser member : group.getMembersList()) {
					membersIds.add(member.getObjectId());
				}
			}
			intent.putStringArrayListExtra("group_members_ids", membersIds);
			startActivityForResult(intent, 777);
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
	}

	/**
	 * Adds the users of the result's "addedIds" to the members of the group "receiver_id", in
	 * groupsList and in the list on screen, once the users are fetched, and redraws the list.
	 */
	public void membersAddedToGroupChannel(Intent data, final List<Group> groupsList, final RecyclerViewHeaderFooterAdapter adapter, final IRecyclerViewInterface intermediary) {
		try {
			final String groupId = data.getStringExtra("receiver_id");
			List<String> addedIds = data.getStringArrayListExtra("addedIds");
			if (groupId == null || addedIds == null || addedIds.isEmpty())
				return;
			UserService.getInstance(getActivity()).retrieveUsers(addedIds, new ParseUserListListener() {
				@Override
				public void notifyUsersListRetrieved(List<ParseUser> userList) {
					try {
						addMembers(groupsList, groupId, userList);
						if (intermediary != null && intermediary.getGroupList() != groupsList)
							addMembers(intermediary.getGroupList(), groupId, userList);
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ChatLogger.logHandledException(ex);
					}
				}
			});
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
	}

	private void addMembers(List<Group> groups, String groupId, List<ParseUser> users) {
		if (groups == null)
			return;
		for (Group group : groups) {
			if (groupId.equals(group.getServerId())) {
				List<ParseUser> members = group.getMembersList() != null ? new ArrayList<>(group.getMembersList()) : new ArrayList<ParseUser>();
				for (ParseUser user : users) {
					if (!Utilities.checkParseUserExistanceInOnlist(user, members))
						members.add(user);
				}
				group.setMembersList(members);
			}
		}
	}

	/**
	 * The server ids of the groups, in their order.
	 */
	public List<String> getIds(List<Group> groups) {
		List<String> ids = new ArrayList<>();
		try {
			for (Group group : groups) {
				ids.add(group.getServerId());
			}
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
		return ids;
	}

	/**
	 * The current user's chat items of these groups (their unread counters).
	 */
	public void getChatItems(List<String> groupsIds, ChatItemsRetrieved chatItemsRetrieved) {
		try {
			UserService.getInstance(getActivity()).retreiveChatItems(groupsIds, chatItemsRetrieved);
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
	}

	/**
	 * Gives each group the unread count of its chat item; groups without one keep theirs.
	 */
	public void setChatItemsToList(List<Group> groups, List<ChatItem> chatItems) {
		try {
			for (Group group : groups) {
				ChatItem chatItem = ChatItem.userExistInGroupChatItems(group.getServerId(), chatItems);
				if (chatItem != null)
					group.setUnReadMessagesCount(chatItem.getCounter());
			}
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
	}

	/**
	 * Replaces, in place, each group of targetList that has a fresh copy (same server id) in
	 * freshGroups; the list keeps its length and order.
	 */
	public void syncMyGroups(List<Group> targetList, List<Group> freshGroups) {
		try {
			for (int i = 0; i < targetList.size(); i++) {
				String serverId = targetList.get(i).getServerId();
				for (Group freshGroup : freshGroups) {
					if (serverId != null && serverId.equals(freshGroup.getServerId())) {
						targetList.set(i, freshGroup);
						break;
					}
				}
			}
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
	}

	/**
	 * The groups (isChannel false) or channels (true) the current user owns.
	 */
	public void getMyGroups(boolean isChannel, IGroupService groupService, RetrieveGroupsListener retrieveGroupsListener) {
		try {
			groupService.getMyGroupsChannels(isChannel, retrieveGroupsListener);
		} catch (Exception ex) {
			ChatLogger.logHandledException(ex);
		}
	}

	/**
	 * Saves the current user's chat item of a group just joined: no unread messages yet.
	 */
	public void addNewGroupChat(String groupId) {
		AddGroupChannelActivity.addNewGroupChat(groupId);
	}
}
