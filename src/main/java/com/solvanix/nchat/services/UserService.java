/*
 * Wraps the Parse backend for signing users in and up, looking up other users and keeping a
 * per-pair recent-contacts table, all behind one lazily created instance. Each operation builds a
 * ParseUser or ParseQuery, runs it in the background and reports through a listener from the
 * callback, so results arrive asynchronously rather than as return values. Most paths catch
 * exceptions and hand them to ChatLogger instead of propagating them. Many queries read
 * ParseUser.getCurrentUser(), so a login or sign-up must come first. The list searches turn Parse
 * users into model User objects through mapParseUserToUser.
 */
package com.solvanix.nchat.services;

import android.content.Context;
import android.util.Log;

import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.User;
import com.solvanix.nchat.services.Listeners.ChatItemsRetrieved;
import com.solvanix.nchat.services.Listeners.LoginListener;
import com.solvanix.nchat.services.Listeners.ParseUserListListener;
import com.solvanix.nchat.services.Listeners.RecentUsersListener;
import com.solvanix.nchat.services.Listeners.UsersListListener;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

public class UserService extends CommonService implements IUserService {
    /**
     * Set by the first getInstance call; the context given to any later call is ignored.
     */
    private static UserService _instance = null;

    private UserService(Context context) {
        super(context);
    }

    /**
     * Returns the same instance on every call once it exists, whatever context is passed
     * afterwards.
     */
    public static UserService getInstance(Context context) {
        if (_instance == null) {
            _instance = new UserService(context);
        }
        return _instance;
    }

    @Override
    public void retrieveUsers(List<String> usersIds,ParseUserListListener usersListListener){
        // Looks up users by objectId. The listener is called only when the query succeeds and
        // finds at least one user; on an error or an empty result it is never notified.
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereContainedIn("objectId", usersIds);
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null && list != null && list.size() > 0) {
                    usersListListener.notifyUsersListRetrieved(list);
                }
            }
        });
    }

    @Override
    public void retreiveChatItems(List<String> groupsIds,final ChatItemsRetrieved chatItemsRetrieved) {
        try {
            // Reads the current user's chat items for the given groups only.
            ParseQuery<ChatItem> query = ParseQuery.getQuery(ChatItem.class);
            query.whereContainedIn("groupId", groupsIds);
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            // At most 1000 items come back; rows beyond that are not fetched.
            query.setLimit(1000);
            query.findInBackground(new FindCallback<ChatItem>() {
                // A failure gives an empty list.
                @Override
                public void done(List<ChatItem> list, ParseException e) {
                    if (e == null) {
                        chatItemsRetrieved.notifyChatItems(list);
                    } else {
                        chatItemsRetrieved.notifyChatItems(new ArrayList<ChatItem>());
                    }
                }
            });
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public boolean isConnectingToInternet() {
        // Delegates to the connectivity check in CommonService.
        return super.isConnectingToInternet();
    }

    // App Login Method
    @Override
    public void userLogin(final String loginId, final String password, final LoginListener listener) {
        try {
            // logInInBackground needs a username. A loginId that passes the email check is first
            // resolved to the account's username through an email lookup; anything else is used as
            // the username directly.
            if (Utilities.isEmailValid(loginId)) {
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereEqualTo("email", loginId);
                query.getFirstInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser parseObject, ParseException e) {
                        try {
                            // No user has that email, so the lookup's exception is passed straight
                            // to the listener and no login is tried.
                            if (parseObject == null) {
                                Log.d("score", "The getFirst request failed.");
                                listener.onLoginOrSignUp(e);
                            } else {
                                String actualUsername = parseObject.get("username").toString();
                                ParseUser.logInInBackground(actualUsername, password,
                                        new LogInCallback() {
                                            public void done(ParseUser user, ParseException e) {
                                                // The listener sees only the exception from the
                                                // login callback, with null following the Parse
                                                // convention for success.
                                                listener.onLoginOrSignUp(e);
                                            }
                                        });
                            }
                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                    }
                });
            } else {
                ParseUser.logInInBackground(loginId, password,
                        new LogInCallback() {
                            public void done(ParseUser user, ParseException e) {
                                listener.onLoginOrSignUp(e);
                            }
                        });
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    // App Sign Up Method
    @Override
    public void userSignUp(String userName, String userEmail, String userPassword,ParseGeoPoint userLocation, final LoginListener listener) {
        try {
            ParseUser user = new ParseUser();
            user.setUsername(userName);
            user.setPassword(userPassword);
            user.setEmail(userEmail);
            // The location is stored only when given. getNearestUsersList skips work when the
            // current user has no CurrentLocation, so a user who signs up without one cannot run a
            // nearby search.
            if (userLocation != null) {
                user.put("CurrentLocation", userLocation);
            }
            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    // The outcome of sign-up and login both reach the same listener method, so the
                    // caller handles them alike.
                    listener.onLoginOrSignUp(e);
                }
            });
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void userLogout() {
        // After this, getCurrentUser() gives no user, and the methods below that read its objectId
        // throw. The exception is caught and logged, and no listener is called.
        ParseUser.logOut();
    }


    @Override
    public void getUsersListSerachScr(final ParseUserListListener usersListListener, List<String> notContain) {
        try {
            // Lists other users sorted by distance from the current user's location. Ids in
            // notContain and the current user are left out, and at most 50 come back.
            final ParseQuery<ParseUser> usersQuery = ParseUser.getQuery();
            usersQuery.whereNotContainedIn("objectId", notContain);
            usersQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            usersQuery.whereNear("CurrentLocation", ParseUser.getCurrentUser().getParseGeoPoint("CurrentLocation"));
            usersQuery.setLimit(50);
            usersQuery.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> userList, ParseException e) {
                    try {
                        if (e == null) {
                            usersListListener.notifyUsersListRetrieved(userList);
                        } else {
                            // On a query error the listener still gets called, with an empty list,
                            // and the error is logged.
                            List<ParseUser> parseUserList = new ArrayList<ParseUser>();
                            usersListListener.notifyUsersListRetrieved(parseUserList);
                            ChatLogger.logHandledException(e);
                        }
                    } catch (Exception ex) {
                        ChatLogger.logHandledException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }


    @Override
    public void searchUsersSreachsScr(String searchText, final ParseUserListListener usersListListener, List<String> notContain) {
        try {
            // Case-insensitive substring search on username. It excludes the ids in notContain and
            // the current user and returns at most 1000 matches.
            final ParseQuery<ParseUser> usersQuery = ParseUser.getQuery();
            usersQuery.setLimit(1000);
            usersQuery.whereNotContainedIn("objectId", notContain);
            usersQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            // search text is matched literally, not as a regular expression
            usersQuery.whereMatches("username", "(" + Pattern.quote(String.valueOf(searchText)) + ")", "i");
            usersQuery.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> userList, ParseException e) {
                    try {
                        if (e == null) {
                            usersListListener.notifyUsersListRetrieved(userList);
                        } else {
                            List<ParseUser> parseUserList = new ArrayList<ParseUser>();
                            usersListListener.notifyUsersListRetrieved(parseUserList);
                            ChatLogger.logHandledException(e);
                        }
                    } catch (Exception ex) {
                        ChatLogger.logHandledException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void searchUsers(String searchText, final UsersListListener usersListListener) {
        try {
            // Same username match as above, but capped at 50, with no exclusions, so the current
            // user can appear in the results.
            final ParseQuery<ParseUser> usersQuery = ParseUser.getQuery();
            usersQuery.setLimit(50);
            // search text is matched literally, not as a regular expression
            usersQuery.whereMatches("username", "(" + Pattern.quote(String.valueOf(searchText)) + ")", "i");
            usersQuery.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> parseUsers, ParseException e) {
                    try {
                        List<User> modelUsersList = new ArrayList<User>();
                        // On a failed query the list is empty, so the listener receives an empty
                        // list and the error is not logged.
                        if (parseUsers != null && parseUsers.size() > 0) {
                            for (ParseUser parseUser : parseUsers) {
                                User user = mapParseUserToUser(parseUser);
                                modelUsersList.add(user);
                            }
                        }
                        usersListListener.notifyUsersListRetrieved(modelUsersList);
                    } catch (Exception ex) {
                        ChatLogger.logHandledException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void getRecentContacts(final RecentUsersListener recentUsersListener) {
        try {
            // The two queries are ORed, so rows where the current user is either the sender or the
            // receiver match. They are sorted newest first by user_recent_contacts_date and capped
            // at 1000.
            ParseQuery<ParseObject> firstQuery = ParseQuery.getQuery("user_recent_contacts_table");
            firstQuery.whereEqualTo("user_recent_contacts_sender", ParseUser.getCurrentUser().getObjectId());
            ParseQuery<ParseObject> secondQuery = ParseQuery.getQuery("user_recent_contacts_table");
            secondQuery.whereEqualTo("user_recent_contacts_receiver", ParseUser.getCurrentUser().getObjectId());
            List<ParseQuery<ParseObject>> allMatchesQueryList = new ArrayList<ParseQuery<ParseObject>>();
            allMatchesQueryList.add(firstQuery);
            allMatchesQueryList.add(secondQuery);
            ParseQuery allMatchesQuery = ParseQuery.or(allMatchesQueryList);
            allMatchesQuery.orderByDescending("user_recent_contacts_date");
            allMatchesQuery.setLimit(1000);
            allMatchesQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    try {
                        List<String> recentUsersIds = new ArrayList<>();
                        // A failed query gives the listener an empty list.
                        if (e != null) {
                            parseObjects = new ArrayList<ParseObject>();
                        }
                        for (ParseObject parseObject : parseObjects) {
                            // Rows come back newest first, and the current user may be either the
                            // sender or the receiver, so the id taken is always the other party's.
                            if (parseObject.getString("user_recent_contacts_sender").equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                                String recentUserId = parseObject.getString("user_recent_contacts_receiver");
                                recentUsersIds.add(recentUserId);
                            } else if (parseObject.getString("user_recent_contacts_receiver").equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                                String recentUserId = parseObject.getString("user_recent_contacts_sender");
                                recentUsersIds.add(recentUserId);
                            }
                        }
                        // The LinkedHashSet drops repeated ids but keeps the first occurrence,
                        // which is the newest contact. For example, [B, C, B] becomes [B, C].
                        List<String> newRecentUsersIds = new ArrayList<>(new LinkedHashSet<>(recentUsersIds));
                        recentUsersListener.notifyRecentUsersReceived(newRecentUsersIds);
                    } catch (Exception ex) {
                        ChatLogger.logHandledException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void addRecentContact(final String senderId, final String receiverId, final Date creationDate) {
        try {
            // Matches existing rows for this pair in either direction, so A→B and B→A count as the
            // same contact.
            ParseQuery<ParseObject> firstQuery = ParseQuery.getQuery("user_recent_contacts_table");
            firstQuery.whereEqualTo("user_recent_contacts_sender", senderId);
            firstQuery.whereEqualTo("user_recent_contacts_receiver", receiverId);
            ParseQuery<ParseObject> secondQuery = ParseQuery.getQuery("user_recent_contacts_table");
            secondQuery.whereEqualTo("user_recent_contacts_sender", receiverId);
            secondQuery.whereEqualTo("user_recent_contacts_receiver", senderId);
            List<ParseQuery<ParseObject>> allMatchesQueryList = new ArrayList<ParseQuery<ParseObject>>();
            allMatchesQueryList.add(firstQuery);
            allMatchesQueryList.add(secondQuery);
            ParseQuery allMatchesQuery = ParseQuery.or(allMatchesQueryList);
            allMatchesQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    // With no earlier row, or a failed lookup (which gives no list), the new row
                    // is saved directly without deleting anything.
                    if (parseObjects == null || parseObjects.size() == 0) {
                        saveRecentContact(senderId, receiverId, creationDate);
                    } else {
                        // Old rows are deleted before the new row is saved, so the pair keeps one
                        // row carrying the latest date. The save in the delete callback runs even
                        // if the delete reported an error.
                        ParseObject.deleteAllInBackground(parseObjects, new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                saveRecentContact(senderId, receiverId, creationDate);
                            }
                        });
                    }
                }
            });
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Writes one row without a callback, so a failed save is not reported to anyone.
     */
    private void saveRecentContact(String senderId, String receiverId, Date creationDate) {
        try {
            ParseObject recentContactParseObj = new ParseObject("user_recent_contacts_table");
            recentContactParseObj.put("user_recent_contacts_sender", senderId);
            recentContactParseObj.put("user_recent_contacts_receiver", receiverId);
            recentContactParseObj.put("user_recent_contacts_date", creationDate);
            recentContactParseObj.saveInBackground();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }


    @Override
    public User mapParseUserToUser(ParseUser parseUser) {
        // Copies only the fields the ParseUser holds, and the rest keep the User defaults. The
        // objectId is always copied. If an exception is thrown partway, the partly filled user is
        // still returned.
        User user = new User();
        try {
            if (parseUser.has("email")) {
                user.setUserEmail(parseUser.getEmail());
            }
            if (parseUser.has("username")) {
                user.setUsername(parseUser.getUsername());
            }
            user.setUserObjectId(parseUser.getObjectId());
            if (parseUser.has("CurrentLocation")) {
                user.setUserLocation(parseUser.getParseGeoPoint("CurrentLocation"));
            }
            if (parseUser.has("phone")) {
                user.setUserPhone(parseUser.getString("phone"));
            }
            if (parseUser.has("avatar")) {
                // The avatar is cast to ParseFile, so a value of any other type throws. The
                // exception is caught, and the fields after it stay unset.
                user.setAvatarFile((ParseFile) parseUser.get("avatar"));
            }
            if (parseUser.has("onLine")) {
                user.setOnLine(parseUser.getBoolean("onLine"));
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
        return user;
    }

    @Override
    public void getNearestUsersList(List<String> lastUsersIdsList, float distance, final UsersListListener usersListListener) {
        try {
            ParseUser loginParseUser = ParseUser.getCurrentUser();
            if (loginParseUser != null && loginParseUser.has("CurrentLocation")) {
                ParseGeoPoint loginUserLocation = loginParseUser.getParseGeoPoint("CurrentLocation");
                ParseQuery<ParseUser> usersQuery = ParseUser.getQuery();

                // A nonzero distance pages outward: up to 50 users within that many miles,
                // skipping ids already shown. For example, distance 5 with [a, b] fetches the next
                // 50 within 5 miles other than a and b.
                if (distance != 0.0f) {
                    usersQuery.setLimit(50);
                    usersQuery.whereWithinMiles("CurrentLocation", loginUserLocation, distance);
                    if (lastUsersIdsList != null && !lastUsersIdsList.isEmpty()) {
                        usersQuery.whereNotContainedIn("objectId", lastUsersIdsList);
                    }
                } else {
                    // A distance of zero sorts everyone by nearness. With ids given, the query is
                    // limited to those users, up to 1000, for example to refresh their data.
                    // Without ids, it returns the first 50.
                    usersQuery.whereNear("CurrentLocation", loginUserLocation);
                    if (lastUsersIdsList != null && !lastUsersIdsList.isEmpty()) {
                        usersQuery.whereContainedIn("objectId", lastUsersIdsList);
                        usersQuery.setLimit(1000);
                    } else {
                        usersQuery.setLimit(50);
                    }
                }

                usersQuery.orderByAscending("CurrentLocation");
                // Keeps the current user out of their own nearby list in both modes.
                usersQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                usersQuery.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> userList, ParseException e) {
                        try {
                            // A failed query leaves userList empty, so the listener still gets
                            // called, with an empty list.
                            List<User> modelUsersList = new ArrayList<User>();
                            if (userList != null && userList.size() > 0) {
                                for (ParseUser parseUser : userList) {
                                    User modelUser = mapParseUserToUser(parseUser);
                                    modelUsersList.add(modelUser);
                                }
                            }
                            usersListListener.notifyUsersListRetrieved(modelUsersList);
                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }
}
