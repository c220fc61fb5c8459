/*
 * Drives the one-to-one chat screen against the local Parse server. Before each test, two fresh
 * users are signed up near a random point and the SDK logs in as the first; the screen is then
 * opened with the second user as receiver. Messages and counters are seeded or checked directly
 * over REST through LocalServer, while the screen is driven by Robolectric clicks on its main
 * looper. waitFor and waitPolling join the two, because server answers land on the looper
 * asynchronously. The helpers shown and row read the RecyclerView newest first, so the expected
 * lists below put the newest message first.
 */
package com.solvanix.nchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The one-to-one chat: text (with its push received), pictures and videos, message actions. */
public class ChatActivityParseTest extends NchatTest {

	/**
	 * Latitude falls in [-50, 50) and longitude in [-150, 150). For example, Math.random() giving
	 * 0.5 yields 0 for both; users are placed relative to this point.
	 */
	private final double latitude = Math.random() * 100 - 50;
	private final double longitude = Math.random() * 300 - 150;
	private String prefix;
	private String me;
	private String other;
	private String groupId;
	private ChatActivityParse chat;

	@Before
	public void logIn() throws Exception {
		// The prefix differs on every run, so usernames built from it do not collide with users
		// that earlier runs left on the server.
		prefix = LocalServer.unique("c");
		me = LocalServer.createUserAt(prefix + "me", latitude, longitude);
		// The other user sits 0.01 degrees of latitude (about 1.1 km) north of me, at the same
		// longitude.
		other = LocalServer.createUserAt(prefix + "other", latitude + 0.01, longitude);
		// The pair's group id derived from both user ids; ChatMessage and ChatItem rows and the
		// notification tag are all looked up under it below.
		groupId = Utilities.getGroupID(me, other);
		// Synchronous log-in as me with the password createUserAt sets, so every screen opened
		// afterwards runs as me.
		ParseUser.logIn(prefix + "me", "secret1");
	}

	private ChatActivityParse open(String receiverId) throws Exception {
		// Returns the activity after setup and one second of idling, for tests that do not need
		// lifecycle control.
		return start(receiverId).get();
	}

	private ActivityController<ChatActivityParse> start(String receiverId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivityParse.class)
				.putExtra("receiver_id", receiverId).putExtra("title", "them");
		// setup() takes the activity through create, start and resume to visible; the idle that
		// follows lets the first fetches' answers reach the main looper.
		ActivityController<ChatActivityParse> chat = Robolectric.buildActivity(ChatActivityParse.class, intent).setup();
		idle(1000);
		return chat;
	}

	/** The messages on screen, newest first, each as "me: text" or "them: text" (no text for media). */
	private static List<String> shown(ChatActivityParse chat) {
		// findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
		// bound rows are listed.
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.lv_chat);
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			if (holder != null) {
				// A row counts as mine when its sender layout is visible, and its text is then
				// read from the matching side's text view.
				boolean mine = holder.itemView.findViewById(R.id.sender_layout).getVisibility() == View.VISIBLE;
				TextView text = (TextView) holder.itemView.findViewById(mine ? R.id.sender_tv_chat_item : R.id.receiver_tv_chat_item);
				// A hidden text view, as on a media message, adds an empty text, so a picture from
				// the other user reads as "them: ".
				messages.add((mine ? "me: " : "them: ") + (text.getVisibility() == View.VISIBLE ? text.getText() : ""));
			}
		}
		return messages;
	}

	/** Waits as waitFor does, the screen's clock running meanwhile (the chat polls every 500 ms). */
	private static void waitPolling(Callable<Boolean> condition) throws Exception {
		// Each check first advances the looper clock 100 ms, which lets the chat's delayed polls
		// come due; plain waitFor only runs tasks that are already due.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private JSONArray messages(String groupId) throws Exception {
		// Every stored message of the pair, whatever its sender, read with the master key.
		return LocalServer.find("ChatMessage", new JSONObject().put("groupId", groupId));
	}

	private static JSONObject chatItem(String groupId, String ownerId) throws Exception {
		JSONArray items = LocalServer.find("ChatItem", new JSONObject().put("groupId", groupId)
				.put("user", LocalServer.pointer("_User", ownerId)));
		// Null unless exactly one ChatItem matches group and owner, so a missing or duplicated row
		// keeps waitFor waiting.
		return items.length() == 1 ? items.getJSONObject(0) : null;
	}

	private void post(String senderId, String text) throws Exception {
		// Saves a message on the server directly, outside the screen; an open chat has to fetch it
		// before it can show it.
		LocalServer.request("POST", "classes/ChatMessage", new JSONObject().put("groupId", groupId)
				.put("user", LocalServer.pointer("_User", senderId)).put("text", text));
	}

	@Test
	public void textFromCardReachesTheOtherSide() throws Exception {
		// An installation for the other user lets the server record the push to that device under
		// this installationId.
		String device = LocalServer.createInstallation(other);
		// The fix is my own point, so the other user is 0.01 degrees away from the device.
		setLocation(latitude, longitude);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.activity_users_all_users_grid);
		// Waits for the grid to fill; the checks below expect its first card to be the other user.
		waitFor(() -> grid.getChildCount() > 1);
		grid.getChildAt(0).findViewById(R.id.carddemo_thumb_url).performClick();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(other, opened.getStringExtra("receiver_id"));
		// Tapping a card is also expected to put exactly one entry in the close-friends layout.
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.activity_people_close_friends_layout)).getChildCount());
		// Robolectric only records the started intent, so the chat activity is built from that
		// intent here.
		chat = Robolectric.buildActivity(ChatActivityParse.class, opened).setup().get();
		idle(1000);

		((EditText) chat.findViewById(R.id.et_message)).setText(" hello ");
		// The text was typed with spaces around it, yet both the row and the push read "hello", so
		// sending trims it.
		chat.findViewById(R.id.btn_send_message).performClick();
		waitFor(() -> shown(chat).equals(Arrays.asList("me: hello")));
		// The push reaches the recorded file after the save completes, hence the wait before
		// reading it.
		waitFor(() -> LocalServer.lastPush(device) != null);
		assertEquals("hello", LocalServer.lastPush(device).getString("alert"));
		assertEquals(me, LocalServer.lastPush(device).getString("senderId"));
		// Each side has its own ChatItem: the receiver's counter counts one unread message and
		// holds the last text, while the sender's stays 0.
		waitFor(() -> chatItem(groupId, other) != null && chatItem(groupId, me) != null);
		assertEquals(1, chatItem(groupId, other).getInt("counter"));
		assertEquals("hello", chatItem(groupId, other).getString("lastMessage"));
		assertEquals(0, chatItem(groupId, me).getInt("counter"));
		// Sending also records the pair once in user_recent_contacts_table, keyed by sender and
		// receiver ids.
		JSONObject recent = new JSONObject().put("user_recent_contacts_sender", me).put("user_recent_contacts_receiver", other);
		waitFor(() -> LocalServer.find("user_recent_contacts_table", recent).length() == 1);

		// The other side sees the same chat, its counter is reset; its answer raises mine and
		// shows on my screen by polling.
		ParseUser.logOut();
		// The same JVM now plays the other user's device; the first chat activity stays alive and
		// is checked again at the end.
		ParseUser.logIn(prefix + "other", "secret1");
		// On their device the push's notification opens the chat with me.
		deliverPush(LocalServer.lastPush(device));
		// The notification is found under tag groupId and id 0. Its content intent must open the
		// chat with me, titled with my username and flagged is_notification.
		Notification notification = shadowOf((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(groupId, 0);
		Intent fromNotification = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ChatActivityParse.class.getName(), fromNotification.getComponent().getClassName());
		assertEquals(me, fromNotification.getStringExtra("receiver_id"));
		assertEquals(prefix + "me", fromNotification.getStringExtra("title"));
		assertTrue(fromNotification.hasExtra("is_notification"));
		// Opening the chat as the other user must show my message and bring that user's unread
		// counter back to 0.
		ChatActivityParse theirs = open(me);
		waitPolling(() -> shown(theirs).equals(Arrays.asList("them: hello")));
		waitFor(() -> chatItem(groupId, other).getInt("counter") == 0);
		((EditText) theirs.findViewById(R.id.et_message)).setText("hi back");
		theirs.findViewById(R.id.btn_send_message).performClick();
		// The reply flips the counters: mine becomes 1 with "hi back" as lastMessage, and the
		// other user's stays 0.
		waitFor(() -> chatItem(groupId, me).getInt("counter") == 1);
		assertEquals("hi back", chatItem(groupId, me).getString("lastMessage"));
		assertEquals(0, chatItem(groupId, other).getInt("counter"));
		// My first screen is still open and sees the reply only by polling, so its clock is
		// advanced while waiting.
		waitPolling(() -> shown(chat).equals(Arrays.asList("them: hi back", "me: hello")));
	}

	/** Picks the attach dialog's entry and answers the screen it starts as Android would. */
	private void attach(int entry, String action, Intent result) {
		chat.findViewById(R.id.attach_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		// peekNextStartedActivityForResult leaves the request queued; receiveResult then answers
		// it with RESULT_OK and the given intent, as the picker or camera would.
		Intent started = shadowOf(chat).peekNextStartedActivityForResult().intent;
		assertEquals(action, started.getAction());
		shadowOf(chat).receiveResult(started, Activity.RESULT_OK, result);
	}

	@Test
	public void pictureCameraAndVideoAreUploadedShownAndOpened() throws Exception {
		// Both content URIs are served from memory: a real 40x30 JPEG for the picture and a few
		// fixed bytes for the video, so the screen can read them without a media provider.
		chat = open(other);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		Uri video = Uri.parse("content://com.android.providers.media.documents/document/video%3A8");
		shadowOf(chat.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(chat.getContentResolver()).registerInputStreamSupplier(video, () -> new ByteArrayInputStream(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}));

		// Each attachment is awaited on the server before the next one starts, so the stored count
		// goes 1, 2, 3 in order.
		attach(R.id.attach_choose_photo, Intent.ACTION_PICK, new Intent().setData(picture));
		waitFor(() -> messages(groupId).length() == 1);
		attach(R.id.attach_take_photo, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		waitFor(() -> messages(groupId).length() == 2);
		attach(R.id.attach_choose_video, Intent.ACTION_PICK, new Intent().setData(video));
		waitFor(() -> messages(groupId).length() == 3);
		// Of the three messages, only the picked picture and the camera picture have a picture
		// field.
		assertEquals(2, LocalServer.find("ChatMessage", new JSONObject().put("groupId", groupId)
				.put("picture", new JSONObject().put("$exists", true))).length());
		// Shown as pictures (the video as its icon); tapping the video (the newest) or a picture
		// opens it in a viewer.
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.lv_chat);
		// Waits for three rows and for position 1 to be bound, because the view lookups below need
		// bound holders.
		waitPolling(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null);
		View newest = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(View.VISIBLE, newest.findViewById(R.id.sender_img_chat_item).getVisibility());
		newest.performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		assertTrue(view.getData().toString().contains("/parse/files/"));
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertEquals("image/*", shadowOf(chat).getNextStartedActivity().getType());
	}

	private View row(int position) {
		// Throws NullPointerException when that position is not bound, so callers wait for the
		// rows to show first.
		return ((RecyclerView) chat.findViewById(R.id.lv_chat)).findViewHolderForAdapterPosition(position).itemView;
	}

	private boolean copyShown() {
		// Reads actionMode straight from the activity, so the field must stay visible to this
		// package.
		return chat.actionMode.getMenu().findItem(R.id.action_copy).isVisible();
	}

	/** Taps an entry of the selection's action bar. */
	private void action(int id) {
		((ActionMode.Callback) chat.actionModeCallback).onActionItemClicked(chat.actionMode, chat.actionMode.getMenu().findItem(id));
		// Idles afterwards so that work the action posts to the main looper has run before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copyTextOnlyDeleteAndForwardToPickedUsers() throws Exception {
		// A third user near me; the forward picker finds this user by name.
		String friend = LocalServer.createUserAt(prefix + "friend", latitude - 0.01, longitude);
		// Seeded in the order text, picture, text, so newest first the screen reads "second", then
		// the empty picture row, then "first".
		post(me, "first");
		LocalServer.request("POST", "classes/ChatMessage", new JSONObject().put("groupId", groupId)
				.put("user", LocalServer.pointer("_User", other)).put("picture", new JSONObject().put("__type", "File").put("name", "picture.jpg")));
		post(other, "second");
		chat = open(other);
		waitPolling(() -> shown(chat).equals(Arrays.asList("them: second", "them: ", "me: first")));
		// A long press on the list's empty area selects nothing.
		chat.findViewById(R.id.lv_chat).performLongClick();
		assertNull(chat.actionMode);

		// Copy is offered while only texts are selected.
		row(0).performLongClick();
		// The selection starts on a text, so Copy shows. Adding the picture hides it, and dropping
		// the picture while adding "first" shows it again.
		assertTrue(copyShown());
		row(1).performClick();
		assertFalse(copyShown());
		row(1).performClick();
		row(2).performClick();
		assertTrue(copyShown());
		action(R.id.action_copy);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		// Each selected text is copied after a leading space, giving " second first" for the two
		// rows.
		assertEquals(" second first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		row(2).performLongClick();
		((ActionMode.Callback) chat.actionModeCallback).onActionItemClicked(chat.actionMode, chat.actionMode.getMenu().findItem(R.id.action_delete));
		// The row leaves the adapter as soon as the action runs, before any server answer; the two
		// checks after it confirm that screen and server agree on two messages.
		assertEquals(2, ((RecyclerView) chat.findViewById(R.id.lv_chat)).getAdapter().getItemCount());
		waitPolling(() -> shown(chat).equals(Arrays.asList("them: second", "them: ")));
		assertEquals(2, messages(groupId).length());

		// Forward: the picker lists users but the pair; the one picked gets the message.
		row(0).performLongClick();
		action(R.id.action_forward);
		// The picker is built from the intent the chat queued for a result, so it gets exactly the
		// extras the chat passes.
		Intent pick = shadowOf(chat).peekNextStartedActivityForResult().intent;
		UsersSearchList picker = Robolectric.buildActivity(UsersSearchList.class, pick).setup().get();
		ListView users = (ListView) picker.findViewById(R.id.users_list);
		waitFor(() -> users.getAdapter() != null);
		((EditText) picker.findViewById(R.id.et_search)).setText(prefix + "friend");
		// Both the adapter and the list's views must hold exactly one match for the friend's
		// unique name.
		waitFor(() -> users.getAdapter().getCount() == 1 && users.getChildCount() == 1);
		users.getChildAt(0).findViewById(R.id.parent_view).performClick();
		picker.findViewById(R.id.add_users_done).performClick();
		assertTrue(picker.isFinishing());
		// Returns the picker's own result code and intent to the chat, as finishing the picker
		// would.
		shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The forward creates a new message in the friend's chat with me, carrying the text of the
		// selected row, "second".
		JSONObject forwarded = new JSONObject().put("groupId", Utilities.getGroupID(friend, me)).put("text", "second");
		waitFor(() -> LocalServer.find("ChatMessage", forwarded).length() == 1);
	}

	@Test
	public void pausedChatPollsAgainOnlyWhenResumed() throws Exception {
		post(other, "before");
		ActivityController<ChatActivityParse> controller = start(other);
		chat = controller.get();
		waitPolling(() -> shown(chat).equals(Arrays.asList("them: before")));
		// Paused while polls' fetches are on their way: their answers post no next poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Pausing now, after a poll has already sent its fetch, checks that the late answer does
		// not schedule another poll.
		controller.pause();
		idle(1500);
		post(other, "while away");
		runClock();
		// Even after two seconds of running clock while paused, only the first message is in the
		// adapter.
		assertEquals(1, ((RecyclerView) chat.findViewById(R.id.lv_chat)).getAdapter().getItemCount());
		controller.resume();
		// Resuming starts polling again, and the message posted while away appears on top.
		waitPolling(() -> shown(chat).equals(Arrays.asList("them: while away", "them: before")));
	}

	@Test
	public void pickerShowsResultsOfTheLastTextTyped() throws Exception {
		String friend = prefix + "friend";
		// Both names start with the full friend name: that name matches both users, while friend
		// plus "l" matches only the second.
		LocalServer.createUserAt(friend, latitude, longitude);
		LocalServer.createUserAt(friend + "ly", latitude, longitude);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsersSearchList.class)
				.putExtra("forward", true).putStringArrayListExtra("group_members_ids", new ArrayList<>(Arrays.asList(me)));
		UsersSearchList picker = Robolectric.buildActivity(UsersSearchList.class, intent).setup().get();
		ListView users = (ListView) picker.findViewById(R.id.users_list);
		EditText search = (EditText) picker.findViewById(R.id.et_search);
		waitFor(() -> users.getAdapter() != null);
		// A search with no match runs first, so the friend search below is typed after an earlier
		// one.
		search.setText(prefix + "x");
		waitFor(() -> users.getAdapter().getCount() == 0);
		idle(300);

		// The answer for "friend" searches it again (a text was typed before it); "friendl" is
		// typed while that second search runs: the list never shows the two friends for it.
		search.setText(friend);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Spins for up to 20 s until the first friend search's answer is posted to the main
		// looper, then runs just that one task.
		for (long end = System.currentTimeMillis() + 20000; main.isIdle() && System.currentTimeMillis() < end; ) {
			Thread.sleep(1);
		}
		main.runOneTask();
		search.setText(friend + "l");
		List<Integer> counts = new ArrayList<>();
		// For two seconds, runs posted tasks one by one and records the list size after each, so a
		// list that shows briefly is still caught.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(1)) {
			if (!main.isIdle()) {
				main.runOneTask();
				counts.add(users.getAdapter().getCount());
			}
		}
		// No intermediate state may list both users, and the final list holds only the one that
		// matches friend plus "l".
		assertFalse(counts.toString(), counts.contains(2));
		assertEquals(1, users.getAdapter().getCount());
	}
}
