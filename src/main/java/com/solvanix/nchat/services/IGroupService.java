/*
 * Declares the group and channel operations the app needs from its Parse backend: creating,
 * deleting, fetching and searching groups, plus their tags, invitations, join requests and
 * memberships. Most methods return nothing and deliver results through listener callbacks, so
 * callers must wait for the listener rather than read a return value. Only getGroup and
 * isConnectingToInternet return a value directly. getGroups, getGroupsSync, getMyGroupsChannels
 * and searchGroups all take an isChannel flag. The constants name the Parse classes, fields and
 * relations that implementations read and write, so changing a value changes which stored key is
 * used.
 */
package com.solvanix.nchat.services;

import com.solvanix.nchat.model.Group;
import com.solvanix.nchat.model.GroupJoiningRequest;
import com.solvanix.nchat.services.Listeners.GroupListener;
import com.solvanix.nchat.services.Listeners.GroupMembersListener;
import com.solvanix.nchat.services.Listeners.ParseResponseListener;
import com.solvanix.nchat.services.Listeners.RetrieveGroupsListener;
import com.solvanix.nchat.services.Listeners.RetrieveTagsListListener;
import com.solvanix.nchat.services.Listeners.TagsListListener;
import com.parse.ParseObject;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.List;

public interface IGroupService {

    public void createGroup(Group group , GroupListener groupListener);
    public void deleteGroup(Group group);
    public void getCurrentUserGroupInvitations();
    public ParseObject getGroup(String groupId);
    public void getGroups(List<String> groupIds , boolean isChannel ,RetrieveGroupsListener retrieveGroupsListener);
    /**
     * Takes isChannel before the id list, the reverse of getGroups, so a call copied from one to
     * the other must have its arguments reordered.
     */
    public void getGroupsSync(boolean isChannel , List<String> groupIds , RetrieveGroupsListener retrieveGroupsListener);
    public void getMyGroupsChannels(boolean isChannel , RetrieveGroupsListener retrieveGroupsListener);
    public void removeGroupMemberShip(Group group);
    public void getGroupTags(final Group group, final TagsListListener groupsListLisneter, CardViewNative tagsHolderCard);
    public void getAllTags(final RetrieveTagsListListener retrieveTagsListListener);
    public void searchGroups(String query, boolean isChannel, RetrieveGroupsListener retrieveGroupsListener);
    boolean isConnectingToInternet();
    void GroupInvitation(String groupObjectId, String userId, boolean acceptance);
    void deleteInvitationKnowingUserIdAndGroupId(String userId, String groupId, boolean acceptance);
    void getCurrentUserGroupMemberShipStatus(final ParseResponseListener parseResponseListener, String groupId);
    void requestJoiningGroup(String groupId);
    void checkJoinRequestExistance(final ParseObject groupParseObject,final ParseResponseListener listener);
    void getJoinGroupRequests(String groupId);
    void sendJoinGroup(final GroupJoiningRequest request);
    void joinGroup(final String groupId,final ParseResponseListener listener);
    void getGroupMembers(Group group,ParseObject groupParseObj,GroupMembersListener listener);

    /**
     * Interface fields are implicitly public static final, so every key below is a compile-time
     * constant shared by all implementations.
     */
    String PARSE_GROUP_CLASS_NAME = "Group";
    String PARSE_GROUP_NAME              = "groupName";
    String PARSE_GROUP_TAGS_ARRAY        = "tagsArray";
    String PARSE_GROUP_USERS_RELATION    = "group_users";
    String PARSE_USER_GROUPS_RELATION    = "user_groups";
    String PARSE_GROUP_TAGS_RELATION     = "parse_group_tags_relation";
    String PARSE_TAGS_GROUP_RELATION     = "parse_tags_group_relation";
    String PARSE_GROUP_MESSAGE_RELATION  = "parse_group_message_relation";
    String PARSE_TAG_CLASS_NAME          = "Tag";
    String PARSE_TAG_NAME                = "tagName";
    String PARSE_OBJECT_ID = "objectId";
    /**
     * PARSE_OBJECT_ID and PARSE_TAG_ID hold the same string, the standard Parse object id key, so
     * both address one column.
     */
    String PARSE_TAG_ID = "objectId";
    String PARSE_GROUP_IS_PUBLIC          = "parse_group_is_public";
    String PARSE_INVITATION_SENDER = "invitation_sender";
    String PARSE_INVITED_USER = "invited_user";
    String PARSE_GROUP_INVITATION_TABLE = "group_invitation_table";
    String PARSE_INVITE_GROUP_ID = "invite_group_id";
    /**
     * The same table and field strings are declared again in IUserService as separate constants,
     * so a rename has to be made in both interfaces to keep them pointing at the same data.
     */
    String PARSE_GROUP_JOIN_REQUEST_TABLE = "join_group_request_table";
    String PARSE_JOIN_GROUP_ID = "join_group_id";
    String PARSE_JOIN_GROUP_REQ_USER_ID = "join_group_user_id";
    String PARSE_INVITATION_GROUP_NAME = "invitation_group_name";
    String PARSE_GROUP_ADMIN = "groupOwner";
    String PARSE_GROUP_DESC = "description";
    String PARSE_JOIN_USER = "sender";
    String PARSE_JOIN_GROUP = "group";
    /**
     * A different Parse class name from join_group_request_table above, and PARSE_JOIN_ID on the
     * next line is once more the standard objectId key.
     */
    String PARSE_JOIN_TABLE_NAME = "GroupJoiningRequest";
    String PARSE_JOIN_ID         = "objectId";
    /**
     * Holds the same string as PARSE_JOIN_GROUP_ID, so both constants resolve to one field name.
     */
    String PARSE_GROUP_JOIN_GROUP_ID = "join_group_id";
    String PARSE_GROUP_JOIN_USER_ID = "join_user_id";
    String PARSE_GROUP_JOIN_GROUP_NAME = "join_group_name";
    String PARSE_GROUP_JOIN_USER_Name = "join_user_name";
}
