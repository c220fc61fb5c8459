/*
 * Exercises the group chat screen's message actions and its pause handling against the local Parse
 * server. Users, the group and its messages are created over REST with the master key, then the
 * SDK logs in and the screen is opened with the extras a caller gives it. Results are checked both
 * on screen, through the RecyclerView adapter, and on the server through LocalServer.find.
 */
package com.solvanix.nchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The message actions of a group chat: copy, delete, forward. */
public class GroupChatActivityParseTest extends NchatTest {

	private GroupChatActivityParse chat;

	private static String user(String name) throws Exception {
		return LocalServer.createUser(name, name + "@example.com", "secret1").getString("objectId");
	}

	/** Long-presses the message with this text (starting or extending the selection). */
	private void select(String text) {
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.lv_chat);
		// Runs 50 ms of pending looper work so the rows are laid out as children before the scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Only laid-out children are scanned, each compared through its sender-side text view, and
		// every match gets a long press.
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			if (text.equals(((TextView) item.findViewById(R.id.sender_tv_chat_item)).getText().toString())) {
				item.performLongClick();
			}
		}
	}

	/**
	 * No looper idle follows the action here; callers wait for its outcome themselves.
	 */
	private void action(int id) {
		((ActionMode.Callback) chat.actionModeCallback).onActionItemClicked(chat.actionMode, chat.actionMode.getMenu().findItem(id));
	}

	@Test
	public void copyDeleteAndForwardMessages() throws Exception {
		String me = LocalServer.unique("admin");
		String meId = user(me);
		String mate = user(LocalServer.unique("mate"));
		String friend = user(LocalServer.unique("friend"));
		// A private group owned by me, with no tags and with me and the mate in group_users.
		String groupId = LocalServer.createGroup(LocalServer.unique("Club"), false, meId, Collections.<String>emptyList(), meId, mate);
		// Both messages are from me, so both show on the sender side that select compares.
		for (String text : Arrays.asList("keep me", "drop me")) {
			LocalServer.request("POST", "classes/ChatMessage", new JSONObject().put("groupId", groupId)
					.put("text", text).put("user", LocalServer.pointer("_User", meId)));
		}
		ParseUser.logIn(me, "secret1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivityParse.class)
				.putExtra("receiver_id", groupId).putExtra("title", "Club").putExtra("isChannel", false)
				.putExtra("isAdmin", true).putStringArrayListExtra("group_members_ids", new ArrayList<>(Arrays.asList(meId, mate)));
		chat = Robolectric.buildActivity(GroupChatActivityParse.class, intent).setup().get();
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.lv_chat);
		// Waits for both seeded messages to load.
		waitFor(() -> list.getAdapter().getItemCount() == 2);

		select("keep me");
		action(R.id.action_copy);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the selected message after a leading space.
		assertEquals(" keep me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		select("drop me");
		action(R.id.action_delete);
		// The row leaves the adapter at once, while the server's delete is awaited on its own
		// below.
		assertEquals(1, list.getAdapter().getItemCount());
		JSONObject messages = new JSONObject().put("groupId", groupId);
		waitFor(() -> LocalServer.find("ChatMessage", messages).length() == 1);

		select("keep me");
		action(R.id.action_forward);
		// Only the picker's class is checked; its answer is faked as RESULT_OK with forwardIds
		// holding the friend.
		Intent pick = shadowOf(chat).peekNextStartedActivityForResult().intent;
		assertEquals(UsersSearchList.class.getName(), pick.getComponent().getClassName());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra("forwardIds", new ArrayList<>(Arrays.asList(friend))));
		JSONObject forwarded = new JSONObject().put("groupId", Utilities.getGroupID(friend, meId)).put("text", "keep me");
		// Forwarding to a single user creates the message in that user's one-to-one chat with me,
		// found under the pair's derived group id.
		waitFor(() -> LocalServer.find("ChatMessage", forwarded).length() == 1);
	}

	private static void post(String groupId, String userId, String text) throws Exception {
		LocalServer.request("POST", "classes/ChatMessage", new JSONObject().put("groupId", groupId)
				.put("text", text).put("user", LocalServer.pointer("_User", userId)));
	}

	@Test
	public void openedFromNotificationWithoutMembersPollsOnlyWhileResumed() throws Exception {
		String me = LocalServer.unique("owner");
		String meId = user(me);
		// This group has no members in group_users at all.
		String groupId = LocalServer.createGroup(LocalServer.unique("Quiet"), false, meId, Collections.<String>emptyList());
		post(groupId, meId, "before");
		ParseUser.logIn(me, "secret1");
		// Opened as from a notification, so no member ids or admin flags are passed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivityParse.class)
				.putExtra("receiver_id", groupId).putExtra("title", "Quiet").putExtra("is_notification", true);
		ActivityController<GroupChatActivityParse> controller = Robolectric.buildActivity(GroupChatActivityParse.class, intent).setup();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.lv_chat);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
		// Once the message has loaded, the last dialog the screen showed must no longer be
		// showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Paused while polls' fetches are on their way: their answers post no next poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		controller.pause();
		// While paused, a message posted meanwhile must stay off screen even after two seconds of
		// running clock.
		idle(1500);
		post(groupId, meId, "while away");
		runClock();
		assertEquals(1, list.getAdapter().getItemCount());
		controller.resume();
		// After resume, advancing the clock 100 ms per check lets the restarted polls fetch the
		// missed message.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return list.getAdapter().getItemCount() == 2;
		});
	}
}
