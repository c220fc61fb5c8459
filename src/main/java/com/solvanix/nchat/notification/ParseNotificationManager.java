/*
 * Static helpers that send Parse push notifications, choosing recipients by querying
 * ParseInstallation on its user field. Direct and group messages send the ChatMessage JSON with a
 * title added. A plain text alert goes to one user. Join requests go to the group's owner with the
 * request id. Each push is sent in the background, and exceptions raised while building it are
 * logged through ChatLogger.
 */
package com.solvanix.nchat.notification;

import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatMessage;
import com.solvanix.nchat.model.GroupJoiningRequest;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SendCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * ParseNotificationManager Class for to sending Parse Notifications.
 */
public class ParseNotificationManager {

    public static final String GROUP_MEMBERS_IDS = "group_members_ids";

    public static void sendUserNotification(ChatMessage chatMessage, ParseUser sendTo) {
        try {
            JSONObject data = chatMessage.toJSON();
            // The title is the sender's username, taken from the message's own user.
            data.put("title", chatMessage.getUser().getUsername());

            ParsePush push = new ParsePush();
            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
            pushQuery.whereEqualTo("user", sendTo);
            push.setQuery(pushQuery);
            push.setData(data);
            push.sendInBackground();

        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    public static void sendNotification(String message, ParseUser sendTo) {
        try {
            ParsePush push = new ParsePush();
            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
            pushQuery.whereEqualTo("user", sendTo);
            push.setQuery(pushQuery);
            // setMessage sends a plain alert with no extra data, unlike the other helpers.
            push.setMessage(message);
            push.sendInBackground();

        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    public static void sendGroupNotification(ChatMessage chatMessage, String title, List<ParseUser> groupMembers) {
        try {
            JSONObject data = chatMessage.toJSON();
            data.put("title", title);


            ParsePush push = new ParsePush();
            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
            // Targets the installations of all listed members except the current user, so the
            // sender gets no copy of their own message.
            pushQuery.whereContainedIn("user", groupMembers);
            pushQuery.whereNotEqualTo("user", ParseUser.getCurrentUser());
            push.setQuery(pushQuery);
            push.setData(data);
            push.sendInBackground();

        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    public static void sendJoinGroupRequest(GroupJoiningRequest joiningRequest) {
        try {
            JSONObject data = new JSONObject();
            data.put("requestId", joiningRequest.getObjectId());
            // No space is put before the group name. NotificationDialog splits this alert on
            // "group" to get the name back.
            data.put("alert", ParseUser.getCurrentUser().get("username") + " request to join group" + joiningRequest.getGroup().getString("groupName"));

            ParsePush push = new ParsePush();
            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
            // The owner comes from the groupOwner key that Group.setAdmin writes. The push targets
            // installations whose user matches it.
            ParseUser groupOwner = (ParseUser) joiningRequest.getGroup().get("groupOwner");
            pushQuery.whereEqualTo("user", groupOwner);
            push.setQuery(pushQuery);
            push.setData(data);
            // The callback ignores its error argument, so a failed send is neither logged nor
            // shown.
            push.sendInBackground(new SendCallback() {

                @Override
                public void done(ParseException e) {
                }
            });

        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

}
