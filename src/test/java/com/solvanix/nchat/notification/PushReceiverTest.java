/*
 * Tests the push receiver by delivering payloads directly and inspecting what NotificationManager
 * has posted. A message for the one-to-one chat already on screen must post nothing. A group
 * message must post a notification that opens the group chat with its id, title and a notification
 * flag. A payload with only an alert gets Parse's own notification. chatPush builds payloads the
 * way the app does, from a ChatMessage's JSON plus a title.
 */
package com.solvanix.nchat.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.activity.ChatActivityParse;
import com.solvanix.nchat.activity.GroupChatActivityParse;
import com.solvanix.nchat.model.ChatMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The receiver's rules. The pushes that the app sends, recorded by the server and delivered
 * back, are received in ChatActivityParseTest (a text) and GroupsFragmentTest (a join request).
 */
public class PushReceiverTest extends NchatTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private JSONObject user(String prefix) throws Exception {
		String name = LocalServer.unique(prefix);
		// The username is added to createUser's response so callers can log in with it.
		return LocalServer.createUser(name, name + "@example.com", "secret1").put("username", name);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The posted notification showing this text, or null. */
	private Notification notification(String text) {
		for (Notification notification : notifications()) {
			// Matches on EXTRA_TEXT, so each test message text must be distinct; the first match
			// is returned.
			if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
				return notification;
			}
		}
		return null;
	}

	private Intent opens(Notification notification) {
		// Returns the intent saved in the notification's PendingIntent, which is what tapping the
		// notification would send.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** The push data the app sends for a chat message (ParseNotificationManager). */
	private static JSONObject chatPush(String senderId, String groupId, String text, String title) throws Exception {
		ChatMessage message = new ChatMessage();
		// Only the sender's objectId is needed, so a pointer-only user from createWithoutData is
		// enough.
		message.setUser(ParseUser.createWithoutData(ParseUser.class, senderId));
		message.setGroupId(groupId);
		message.setText(text);
		return message.toJSON().put("title", title);
	}

	@Test
	public void noNotificationForTheChatOnScreenGroupChatAndPlainAlertGetOne() throws Exception {
		String ann = user("ann").getString("objectId");
		JSONObject bob = user("bob");
		ParseUser.logIn(bob.getString("username"), "secret1");
		// Bob now has the chat with Ann on screen. The push below uses the group id
		// Utilities.getGroupID derives from both user ids, so it targets that chat.
		Robolectric.buildActivity(ChatActivityParse.class, new Intent(context, ChatActivityParse.class)
				.putExtra("receiver_id", ann)).setup();
		deliverPush(chatPush(ann, Utilities.getGroupID(ann, bob.getString("objectId")), "seen", "ann"));
		// The receiver must skip the chat that is on screen, so nothing at all is posted.
		assertTrue(notifications().isEmpty());

		String groupId = LocalServer.unique("group");
		// No open screen shows this unique group id, so the message must produce a notification.
		deliverPush(chatPush(ann, groupId, "to all", "Chess"));
		Intent opened = opens(notification("to all"));
		assertEquals(GroupChatActivityParse.class.getName(), opened.getComponent().getClassName());
		assertEquals(groupId, opened.getStringExtra("receiver_id"));
		assertEquals("Chess", opened.getStringExtra("title"));
		assertTrue(opened.hasExtra("is_notification"));

		deliverPush(new JSONObject().put("alert", "Your Request to group Chess was accepted"));
		// Parse's own notification: tapping it sends Parse's open broadcast back to the receiver,
		// which starts the launcher activity.
		Intent open = opens(notification("Your Request to group Chess was accepted"));
		assertEquals("com.parse.push.intent.OPEN", open.getAction());
		// Parse's open broadcast must have a receiver registered in the app, or tapping the
		// notification would do nothing.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(open));
	}
}
