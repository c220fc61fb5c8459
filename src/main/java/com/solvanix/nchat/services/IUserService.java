/*
 * Declares user-side operations backed by Parse: sign-up with a geo point, login and logout, user
 * search, nearby users, recent contacts, and chat item and user retrieval. Results mostly arrive
 * through listener callbacks. isConnectingToInternet and mapParseUserToUser are the two methods
 * that return values directly. The constants name Parse tables, fields and fixed strings for
 * friend requests, recent contacts and text messages, plus two numeric image settings.
 */
package com.solvanix.nchat.services;

import com.solvanix.nchat.model.User;
import com.solvanix.nchat.services.Listeners.ChatItemsRetrieved;
import com.solvanix.nchat.services.Listeners.LoginListener;
import com.solvanix.nchat.services.Listeners.ParseUserListListener;
import com.solvanix.nchat.services.Listeners.RecentUsersListener;
import com.solvanix.nchat.services.Listeners.UsersListListener;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;

public interface IUserService {
    public boolean isConnectingToInternet();
    public void userSignUp(String userName, String email, String password, ParseGeoPoint userLocation , LoginListener loginListener);
    public void userLogin(String userName, String password , LoginListener loginListener);
    public void searchUsers(String username, UsersListListener usersListListener);
    public void userLogout();
    public void addRecentContact(String senderId, String receiverId, Date date);
    public void getRecentContacts(RecentUsersListener recentUsersListener);
    public void getUsersListSerachScr(final ParseUserListListener parseUserListListener, List<String> userIds);
    /**
     * Takes the search text first and the listener second, the reverse of getUsersListSerachScr
     * above.
     */
    public void searchUsersSreachsScr(String username, ParseUserListListener usersListListener , List<String> userIds);
    public void  getNearestUsersList(List<String> userIds, float distance, UsersListListener userListListener);
    public void retreiveChatItems(List<String> groupsIds,ChatItemsRetrieved chatItemsRetrieved);
    void retrieveUsers(List<String> usersIds, final ParseUserListListener parseUserListListener);
    User mapParseUserToUser(ParseUser parseUser);
    /**
     * static final, and public where written, are already implied for interface fields, so these
     * modifiers change nothing.
     */
    static final String PARSE_USER_CLASS_NAME = "User";
    static final String PARSE_USER_NAME       = "username";
    static final String AVATAR_URL            = "AvatarUrl";
    static final String PARSE_FRIEND_REQUEST_TABLE     = "friend_request_table";
    static final String PARSE_FRIEND_REQUEST_SENDER_ID = "sender_user_id";
    static final String PARSE_FRIEND_REQUEST_RECEIVER_ID = "receiver_user_id";
    static final String PARSE_FRIEND_REQUEST_STATUS = "friend_request_status";
    /**
     * These three status strings sit beside PARSE_FRIEND_REQUEST_STATUS, and any code comparing
     * against them must match the exact stored text.
     */
    static final String PARSE_FRIEND_REQUEST_ACCEPTED = "accepted";
    static final String PARSE_FRIEND_REQUEST_REJECTED = "rejected";
    static final String PARSE_FRIEND_REQUEST_PENDING = "pending";
    static final String PARSE_USER_FRIENDS = "user_friends";
    /**
     * Same value as the object id keys in IGroupService, the standard Parse objectId field.
     */
    static final String PARSE_OBJECT_ID     = "objectId";
    static final String FRIEND_REQUEST_RECEIVER_ID = "friend_request_receiver_id";
    static final String FRIEND_REQUEST_SENDER_ID = "friend_request_sender_id";
    static final String PARSE_USER_RECENT_CONTACTS_TABLE = "user_recent_contacts_table";
    static final String PARSE_USER_RECENT_CONTACTS_SENDER = "user_recent_contacts_sender";
    static final String PARSE_USER_RECENT_CONTACTS_RECEIVER = "user_recent_contacts_receiver";
    static final String PARSE_USER_RECENT_CONTACTS_DATE = "user_recent_contacts_date";

    static final String PARSE_TEXT_MESSAGE_TABLE       = "TextMessage";
    static final String PARSE_TEXT_MESSAGE_RECEIVER_ID       = "receiverId";
    /**
     * The only int constants in the interface; every other constant is a String key.
     */
    public static final int    PARSE_IMAGE_DIMENSION  = 300;
    public static final int    PARSE_IMAGE_QUALITY    = 75;

    /**
     * Repeats the join request table and field strings from IGroupService as separate constants,
     * so both copies must be edited together.
     */
    static final String PARSE_GROUP_JOIN_REQUEST_TABLE = "join_group_request_table";
    static final String PARSE_JOIN_GROUP_ID = "join_group_id";
    static final String PARSE_JOIN_GROUP_REQ_USER_ID = "join_group_user_id";

}
