/*
 * Declares message operations: sending text, images and video to a chat room's users, loading chat
 * items, clearing unread counts, recording recent contacts and navigating to the home or login
 * screen. Sending methods report back through a MessageSent callback and take a
 * NotificationManager and builder for progress notifications.
 */
package com.solvanix.nchat.services;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.solvanix.nchat.model.ChatMessage;
import com.solvanix.nchat.services.Listeners.MessageSent;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.List;

public interface IMessageService {
    void resetUnreadMessages(String groupId);
    void navigateToHome();
    void navigateToLogin();
    void sendVideo(Intent videoPickerIntent ,final MessageSent messageSent,String chatRoomId, List<ParseUser> groupUsersList
                  ,final NotificationManager notifier ,NotificationCompat.Builder mBuilder);
    /**
     * Takes the user list before chatRoomId, while sendVideo takes chatRoomId first, so the two
     * calls are not interchangeable argument for argument.
     */
    void sendImage(Intent imagePickerIntent,final MessageSent messageSent,List<ParseUser> groupUsersList ,String chatRoomId
                  ,final NotificationManager notifier , NotificationCompat.Builder mBuilder);
    void sendMessage(final MessageSent messageListener ,ChatMessage chatMessage,List<ParseUser> userList);
    void addToRecent(ParseUser sender);
    void getGroupChatItems(final String chatroomId,String lastMessage ,boolean isGroup ,final ParseUser receiver);
    ChatMessage createChatMessage(ParseFile file,boolean isPicture ,String text,String groupId);
}
