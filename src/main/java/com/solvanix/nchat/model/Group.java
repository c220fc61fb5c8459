/*
 * Group record stored in Parse. Name, description, owner, public flag and tags are read and
 * written through Parse keys. The member list, local tag list, server id and unread count live
 * only on the Java object.
 */
package com.solvanix.nchat.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

/**
 * Group.java.
 * Parse group parse object.
 *
 */
@ParseClassName("Group")
public class Group extends ParseObject {
    /**
     * Held only in this Java object. Its getter and setter never touch the Parse record, so the
     * value is not saved with the group.
     */
    private String serverId;
    private String description;
    private String name;
    private boolean isPublic;
    private String adminId;
    private List<ParseUser> membersList;
    private List<Tag> tagList;
    private int unReadMessagesCount=0;

    public List<ParseUser> getMembersList() {
        return membersList;
    }
    public int getUnReadMessagesCount() {
        return unReadMessagesCount;
    }

    public void setUnReadMessagesCount(int unReadMessagesCount) {
        this.unReadMessagesCount = unReadMessagesCount;
    }

    public void setMembersList(List<ParseUser> membersList) {
        this.membersList = membersList;
    }

    /**
     * Local list set by setTagList. It is separate from the saved tag array that getTags reads, so
     * the two can differ.
     */
    public List<Tag> getTagList() {
        return tagList;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
	
	/**
	 * The owner is stored under the groupOwner key, and ParseNotificationManager reads the same
	 * key to address join requests.
	 */
	public ParseUser getAdmin() {
		return (ParseUser) get("groupOwner");
	}

	public void setAdmin(ParseUser admin) {
		put("groupOwner", admin);
	}

	public String getName() {
		return getString("groupName");
	}

	public void setName(String groupName) {
		put("groupName", groupName);
	}

	public boolean isPublic() {
		return getBoolean("parse_group_is_public");
	}

	public void setPublic(boolean isPublic) {
		put("parse_group_is_public", isPublic);
	}
	
	public String getDescription() {
		return getString("description");
	}

	public void setDescription(String description) {
		put("description", description);
	}


	public void setTags(List<Tag> tagList)
	{
		put("tagsArray",tagList);
	}
	public List<Tag> getTags()
	{
		// This is an unchecked cast. A stored value that is not a list throws ClassCastException
		// here, and an absent key gives null.
		return (List<Tag>) get("tagsArray");
	}
	
}
