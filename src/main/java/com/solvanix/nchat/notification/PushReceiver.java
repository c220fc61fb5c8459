package com.solvanix.nchat.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;
import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.activity.ChatActivityParse;
import com.solvanix.nchat.activity.GroupChatActivityParse;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatMessage;

import org.json.JSONObject;

/**
 * Receives the app's pushes (registered in the manifest for Parse's push actions).
 * A join request (requestId, alert from ParseNotificationManager.sendJoinGroupRequest) becomes a
 * notification with tag = request id and id 0, the pair NotificationDialog cancels, opening
 * NotificationDialog. A chat message (ChatMessage.toJSON() plus title) becomes one opening its
 * chat, unless that chat is on screen. Any other push (a plain alert) gets Parse's own notification.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		try {
			JSONObject data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
			if (data.has("requestId")) {
				String requestId = data.getString("requestId");
				Intent dialogIntent = new Intent(context, NotificationDialog.class);
				dialogIntent.putExtra("requested_id", requestId);
				dialogIntent.putExtra("alert", data.getString("alert"));
				showNotification(context, requestId, context.getString(R.string.app_name), data.getString("alert"), dialogIntent);
			} else if (data.has(ChatMessage.PUSH_GROUP_ID)) {
				String groupId = data.getString(ChatMessage.PUSH_GROUP_ID);
				String senderId = data.getString(ChatMessage.PUSH_SENDER_ID);
				// A pair's chat is opened (and known on screen) by the other user's id, a group's
				// by the group id.
				boolean isPair = Utilities.getGroupID(senderId, ParseUser.getCurrentUser().getObjectId()).equals(groupId);
				String receiverId = isPair ? senderId : groupId;
				if (!App.isChatOnScreen(receiverId)) {
					Intent chatIntent = new Intent(context, isPair ? ChatActivityParse.class : GroupChatActivityParse.class);
					chatIntent.putExtra("receiver_id", receiverId);
					chatIntent.putExtra("title", data.optString("title"));
					chatIntent.putExtra("is_notification", true);
					showNotification(context, groupId, data.optString("title"), data.getString(ChatMessage.PUSH_ALERT), chatIntent);
				}
			} else {
				super.onPushReceive(context, intent);
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * Posts a notification under the tag with id 0 (a newer one for the same tag replaces it);
	 * tapping it starts the intent.
	 */
	private void showNotification(Context context, String tag, String title, String text, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(tag, 0, builder.build());
	}
}
