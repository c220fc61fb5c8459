package com.solvanix.nchat.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.activity.ChatActivityParse;
import com.solvanix.nchat.activity.GroupChatActivityParse;
import com.solvanix.nchat.activity.HomeActivity;
import com.solvanix.nchat.model.ChatMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Job 20 (with the pushes of jobs 8 and 13): pushes recorded by the server, delivered to the app. */
public class PushReceiverTest extends NchatTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private JSONObject user(String prefix) throws Exception {
		String name = LocalServer.unique(prefix);
		return LocalServer.createUser(name, name + "@example.com", "secret1").put("username", name);
	}

	/** The data of the last push the server recorded for an installation, or null. */
	private static JSONObject lastPush(String installationId) throws Exception {
		List<JSONObject> lines = LocalServer.lines(LocalServer.PUSHES);
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i).getJSONArray("installationIds").toString().contains("\"" + installationId + "\"")) {
				return lines.get(i).getJSONObject("data");
			}
		}
		return null;
	}

	/** Plays the device: delivers push data to the app as Parse's push broadcast. */
	private void deliver(JSONObject data) {
		context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
				.putExtra("com.parse.Data", data.toString()).setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The posted notification showing this text, or null. */
	private Notification notification(String text) {
		for (Notification notification : notifications()) {
			if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
				return notification;
			}
		}
		return null;
	}

	private Intent opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** The push data the app sends for a chat message (ParseNotificationManager). */
	private static JSONObject chatPush(String senderId, String groupId, String text, String title) throws Exception {
		ChatMessage message = new ChatMessage();
		message.setUser(ParseUser.createWithoutData(ParseUser.class, senderId));
		message.setGroupId(groupId);
		message.setText(text);
		return message.toJSON().put("title", title);
	}

	/** The card of the named group once the list shows it (lays the list out first), or null. */
	private static View card(RecyclerView list, String name) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.group_channel_card_group_title);
			if (title != null && name.equalsIgnoreCase(title.getText().toString())) {
				return list.getChildAt(i).findViewById(R.id.card_group_thumb_url);
			}
		}
		return null;
	}

	@Test
	public void chatTextReachesTheOtherUserAndItsNotificationOpensTheChat() throws Exception {
		JSONObject ann = user("ann");
		JSONObject bob = user("bob");
		String bobDevice = LocalServer.createInstallation(bob.getString("objectId"));
		ParseUser.logIn(ann.getString("username"), "secret1");
		Intent card = new Intent(context, ChatActivityParse.class)
				.putExtra("receiver_id", bob.getString("objectId")).putExtra("title", bob.getString("username"));
		ActivityController<ChatActivityParse> controller = Robolectric.buildActivity(ChatActivityParse.class, card).setup();
		ChatActivityParse chat = controller.get();
		// Sending needs the receiver the screen looks up first.
		waitFor(() -> ReflectionHelpers.getField(chat, "receiver") != null);
		((EditText) chat.findViewById(R.id.et_message)).setText("hello bob");
		chat.findViewById(R.id.btn_send_message).performClick();
		waitFor(() -> lastPush(bobDevice) != null);
		controller.pause().stop().destroy();

		ParseUser.logIn(bob.getString("username"), "secret1");
		deliver(lastPush(bobDevice));

		Intent opened = opens(notification("hello bob"));
		assertEquals(ChatActivityParse.class.getName(), opened.getComponent().getClassName());
		assertEquals(ann.getString("objectId"), opened.getStringExtra("receiver_id"));
		assertEquals(ann.getString("username"), opened.getStringExtra("title"));
		assertTrue(opened.hasExtra("is_notification"));
	}

	@Test
	public void joinRequestFromGroupsTabReachesTheOwnerAndOpensTheDialog() throws Exception {
		JSONObject owner = user("owner");
		JSONObject ann = user("ann");
		String ownerDevice = LocalServer.createInstallation(owner.getString("objectId"));
		String name = LocalServer.unique("Chess");
		LocalServer.createGroup(name, false, owner.getString("objectId"), Collections.singletonList("board"), owner.getString("objectId"));
		ParseUser.logIn(ann.getString("username"), "secret1");
		setLocation(30.0, 31.0);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) home.getSupportFragmentManager().findFragmentByTag("Fragment_2")
				.getView().findViewById(R.id.recycler_view);
		waitFor(() -> list.getAdapter() != null);
		home.findViewById(R.id.home_toolbar_search).performClick();
		home.searchView.setQuery(name, true);
		waitFor(() -> card(list, name) != null);
		card(list, name).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> lastPush(ownerDevice) != null);

		ParseUser.logIn(owner.getString("username"), "secret1");
		JSONObject push = lastPush(ownerDevice);
		deliver(push);

		String requestId = push.getString("requestId");
		assertEquals(ann.getString("objectId"), LocalServer.get("classes/GroupJoiningRequest/" + requestId)
				.getJSONObject("sender").getString("objectId"));
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(requestId, 0);
		Intent opened = opens(notification);
		assertEquals(requestId, opened.getStringExtra("requested_id"));
		NotificationDialog dialog = Robolectric.buildActivity(NotificationDialog.class, opened).setup().get();
		assertEquals(ann.getString("username") + " request to join group" + name,
				((TextView) dialog.findViewById(R.id.layout_join_group_request_message_text_view)).getText().toString());
	}

	@Test
	public void noNotificationForTheChatOnScreenGroupChatAndPlainAlertGetOne() throws Exception {
		String ann = user("ann").getString("objectId");
		JSONObject bob = user("bob");
		ParseUser.logIn(bob.getString("username"), "secret1");
		Robolectric.buildActivity(ChatActivityParse.class, new Intent(context, ChatActivityParse.class)
				.putExtra("receiver_id", ann)).setup();
		deliver(chatPush(ann, Utilities.getGroupID(ann, bob.getString("objectId")), "seen", "ann"));
		assertTrue(notifications().isEmpty());

		String groupId = LocalServer.unique("group");
		deliver(chatPush(ann, groupId, "to all", "Chess"));
		Intent opened = opens(notification("to all"));
		assertEquals(GroupChatActivityParse.class.getName(), opened.getComponent().getClassName());
		assertEquals(groupId, opened.getStringExtra("receiver_id"));
		assertEquals("Chess", opened.getStringExtra("title"));
		assertTrue(opened.hasExtra("is_notification"));

		deliver(new JSONObject().put("alert", "Your Request to group Chess was accepted"));
		// Parse's own notification: tapping it sends Parse's open broadcast back to the receiver,
		// which starts the launcher activity.
		Intent open = opens(notification("Your Request to group Chess was accepted"));
		assertEquals("com.parse.push.intent.OPEN", open.getAction());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(open));
	}
}
