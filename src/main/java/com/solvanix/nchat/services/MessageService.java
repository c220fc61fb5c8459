package com.solvanix.nchat.services;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.activity.HomeActivity;
import com.solvanix.nchat.activity.LoginSignUpActivity;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.ChatMessage;
import com.solvanix.nchat.services.Listeners.MessageSent;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sends chat messages (text, pictures, videos) and keeps the chat items, the per-user entries
 * holding each chat's last message and unread counter, up to date.
 */
public class MessageService implements IMessageService {

	/**
	 * Id of the upload progress notification.
	 */
	private static final int UPLOAD_NOTIFICATION_ID = 1;

	private static MessageService _instance = null;
	private Context context;

	private MessageService(Context context) {
		this.context = context.getApplicationContext();
	}

	public static MessageService getInstance(Context context) {
		if (_instance == null) {
			_instance = new MessageService(context);
		}
		return _instance;
	}

	/**
	 * Zeroes the current user's unread counter of the chat groupId.
	 */
	@Override
	public void resetUnreadMessages(String groupId) {
		try {
			ParseQuery<ChatItem> query = ParseQuery.getQuery(ChatItem.class);
			query.whereEqualTo(ChatItem.GROUP_ID, groupId);
			query.whereEqualTo(ChatItem.USER, ParseUser.getCurrentUser());
			query.findInBackground(new FindCallback<ChatItem>() {
				@Override
				public void done(List<ChatItem> chatItems, ParseException e) {
					if (e != null) {
						ChatLogger.logHandledException(e);
						return;
					}
					for (ChatItem chatItem : chatItems) {
						chatItem.setCOUNTER(0);
					}
					ChatItem.saveAllInBackground(chatItems);
				}
			});
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	@Override
	public void navigateToHome() {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void navigateToLogin() {
		Intent intent = new Intent(context, LoginSignUpActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Uploads the video picked in videoPickerIntent, then sends it as a message to chatRoomId.
	 */
	@Override
	public void sendVideo(Intent videoPickerIntent, final MessageSent messageSent, final String chatRoomId, final List<ParseUser> groupUsersList,
						  final NotificationManager notifier, final NotificationCompat.Builder mBuilder) {
		try {
			Uri videoUri = videoPickerIntent.getData();
			ContentResolver contentResolver = context.getContentResolver();
			String contentType = contentResolver.getType(videoUri);
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
			if (extension == null) {
				extension = "mp4";
			}

			InputStream in = contentResolver.openInputStream(videoUri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();

			ParseFile videoFile = new ParseFile("video." + extension, out.toByteArray(), contentType);
			uploadAndSend(videoFile, false, messageSent, chatRoomId, groupUsersList, notifier, mBuilder);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * Takes the picked picture (a Uri from the gallery, or the camera's "data" bitmap), scales it
	 * to PARSE_IMAGE_DIMENSION, uploads it as JPEG at PARSE_IMAGE_QUALITY, then sends it as a
	 * message to chatRoomId.
	 */
	@Override
	public void sendImage(Intent imagePickerIntent, final MessageSent messageSent, final List<ParseUser> groupUsersList, final String chatRoomId,
						  final NotificationManager notifier, final NotificationCompat.Builder mBuilder) {
		try {
			Bitmap bitmap;
			int rotate = 0;
			Uri imageUri = imagePickerIntent.getData();
			if (imageUri == null) {
				bitmap = (Bitmap) imagePickerIntent.getExtras().get("data");
			} else {
				InputStream in = context.getContentResolver().openInputStream(imageUri);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				rotate = Utilities.getRotate(imageUri, context, bitmap);
			}
			bitmap = Utilities.scaleBitmap(bitmap, rotate, IUserService.PARSE_IMAGE_DIMENSION);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, IUserService.PARSE_IMAGE_QUALITY, stream);
			ParseFile imageFile = new ParseFile("picture.jpg", stream.toByteArray());
			uploadAndSend(imageFile, true, messageSent, chatRoomId, groupUsersList, notifier, mBuilder);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * Saves the file showing its progress on the notification, then sends a message carrying it.
	 */
	private void uploadAndSend(final ParseFile file, final boolean isPicture, final MessageSent messageSent, final String chatRoomId,
							   final List<ParseUser> users, final NotificationManager notifier, final NotificationCompat.Builder mBuilder) {
		mBuilder.setContentText("Uploading").setProgress(100, 0, false);
		notifier.notify(UPLOAD_NOTIFICATION_ID, mBuilder.build());
		file.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				try {
					if (e == null) {
						mBuilder.setContentText("Upload complete").setProgress(0, 0, false);
						notifier.notify(UPLOAD_NOTIFICATION_ID, mBuilder.build());
						ChatMessage chatMessage = createChatMessage(file, isPicture, null, chatRoomId);
						sendMessage(messageSent, chatMessage, users);
					} else {
						ChatLogger.logHandledException(e);
						mBuilder.setContentText("Upload failed").setProgress(0, 0, false);
						notifier.notify(UPLOAD_NOTIFICATION_ID, mBuilder.build());
					}
				} catch (Exception ex) {
					ChatLogger.logHandledException(ex);
				}
			}
		}, new ProgressCallback() {
			@Override
			public void done(Integer percentDone) {
				mBuilder.setProgress(100, percentDone, false);
				notifier.notify(UPLOAD_NOTIFICATION_ID, mBuilder.build());
			}
		});
	}

	/**
	 * Saves the message, then reports the outcome with the recipients it was sent with.
	 */
	@Override
	public void sendMessage(final MessageSent messageListener, final ChatMessage chatMessage, final List<ParseUser> userList) {
		try {
			chatMessage.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						ChatLogger.logHandledException(e);
					}
					messageListener.messageSent(e == null, chatMessage, userList);
				}
			});
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * Records the current user and sender as recent contacts of each other, dated now.
	 */
	@Override
	public void addToRecent(ParseUser sender) {
		try {
			UserService.getInstance(context).addRecentContact(ParseUser.getCurrentUser().getObjectId(), sender.getObjectId(), new Date());
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * After a message to chatroomId: every chat item of that chat gets the message and the current
	 * user as last message and last user, and every owner but the current user one more unread
	 * message. A pair chat (receiver given) makes the missing items of both users, each naming the
	 * other as receiver; a group chat (receiver null) makes only the sender's if missing. Whether
	 * it is a pair follows from receiver, so isGroup is not needed (the one-to-one chat passes
	 * true).
	 */
	@Override
	public void getGroupChatItems(final String chatroomId, String lastMessage, boolean isGroup, final ParseUser receiver) {
		try {
			final String message = lastMessage != null ? lastMessage : "";
			final ParseUser sender = ParseUser.getCurrentUser();
			ParseQuery<ChatItem> query = ParseQuery.getQuery(ChatItem.class);
			query.whereEqualTo(ChatItem.GROUP_ID, chatroomId);
			query.setLimit(1000);
			query.findInBackground(new FindCallback<ChatItem>() {
				@Override
				public void done(List<ChatItem> chatItems, ParseException e) {
					try {
						if (e != null) {
							ChatLogger.logHandledException(e);
							return;
						}
						boolean senderHasItem = false;
						boolean receiverHasItem = false;
						List<ChatItem> toSave = new ArrayList<>();
						for (ChatItem chatItem : chatItems) {
							ParseUser owner = chatItem.getUSER();
							if (owner == null) {
								continue;
							}
							if (owner.getObjectId().equals(sender.getObjectId())) {
								senderHasItem = true;
							} else {
								if (receiver != null && owner.getObjectId().equals(receiver.getObjectId())) {
									receiverHasItem = true;
								}
								chatItem.increment(ChatItem.COUNTER);
							}
							chatItem.setLastMessage(message);
							chatItem.setLastUser(sender);
							toSave.add(chatItem);
						}
						if (!senderHasItem) {
							toSave.add(newChatItem(chatroomId, sender, receiver, message, 0));
						}
						if (receiver != null && !receiverHasItem) {
							toSave.add(newChatItem(chatroomId, receiver, sender, message, 1));
						}
						ChatItem.saveAllInBackground(toSave, new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e != null) {
									ChatLogger.logHandledException(e);
								}
							}
						});
					} catch (Exception ex) {
						ChatLogger.logHandledException(ex);
					}
				}
			});
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	private ChatItem newChatItem(String chatroomId, ParseUser owner, ParseUser otherUser, String lastMessage, int counter) {
		ChatItem chatItem = new ChatItem();
		chatItem.setGroupId(chatroomId);
		chatItem.setUSER(owner);
		if (otherUser != null) {
			chatItem.setRECEIVER(otherUser);
		}
		chatItem.setLastMessage(lastMessage);
		chatItem.setLastUser(ParseUser.getCurrentUser());
		chatItem.setCOUNTER(counter);
		return chatItem;
	}

	/**
	 * A new message from the current user to the chat groupId. file is the picture when isPicture,
	 * otherwise the video; text may be null for a picture or video.
	 */
	@Override
	public ChatMessage createChatMessage(ParseFile file, boolean isPicture, String text, String groupId) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setUser(ParseUser.getCurrentUser());
		chatMessage.setGroupId(groupId);
		if (text != null) {
			chatMessage.setText(text);
		}
		if (file != null) {
			if (isPicture) {
				chatMessage.setPicture(file);
			} else {
				chatMessage.setVideo(file);
			}
		}
		return chatMessage;
	}
}
