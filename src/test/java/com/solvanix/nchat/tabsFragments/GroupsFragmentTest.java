/*
 * Drives the home screen's Groups and Channels tabs under Robolectric against the LocalServer
 * backend. Each test seeds users, groups and chat items on the server, logs in, and opens
 * HomeActivity. It then works through the tab's RecyclerView, the toolbar search, dialogs and the
 * child screens. Loading and searching answer asynchronously, so the helpers run the main looper
 * and poll with waitFor until a card count, a titled card or a dialog message appears. Child
 * activities are built by hand from the intent the home screen asked to start, and their results
 * are handed back with receiveResult, so create, then fill, then created must run in that order.
 */
package com.solvanix.nchat.tabsFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;
import com.solvanix.nchat.activity.AddGroupChannelActivity;
import com.solvanix.nchat.activity.GroupChatActivityParse;
import com.solvanix.nchat.activity.HomeActivity;
import com.solvanix.nchat.activity.UsersSearchList;
import com.solvanix.nchat.notification.NotificationDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Groups and Channels tabs of the home screen, a join request with its push received included. */
public class GroupsFragmentTest extends NchatTest {

	/**
	 * Passed as the tag list wherever a test does not look at tags.
	 */
	private static final List<String> NO_TAGS = Collections.emptyList();

	/**
	 * Set by logInAndOpenHome and read by every tab, search and dialog helper, so those helpers
	 * need that call to have run first.
	 */
	private HomeActivity home;

	/**
	 * Creates a server user whose name is a unique value built from prefix and whose password is
	 * the one every login here uses. Returns the objectId, not the name.
	 */
	static String user(String prefix) throws Exception {
		String name = LocalServer.unique(prefix);
		return LocalServer.createUser(name, name + "@example.com", "secret1").getString("objectId");
	}

	/**
	 * ParseUser.logIn takes a username, so it is looked up from the objectId. The location is set
	 * before the activity starts, so the home screen has a fix when it first loads.
	 */
	private void logInAndOpenHome(String userId) throws Exception {
		ParseUser.logIn(LocalServer.get("users/" + userId).getString("username"), "secret1");
		setLocation(30.0, 31.0);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Taps the tab (1 Groups, 2 Channels) and waits for its first cards. */
	private RecyclerView openTab(int index) throws Exception {
		((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(index).performClick();
		// The tab's child index and the fragment tag are offset by one: tab 1 (Groups) is found as
		// "Fragment_2".
		return waitForList(index);
	}

	/**
	 * Idling the main looper first lets the tab switch commit before the fragment is looked up by
	 * its tag. The wait then requires at least one item, so a tab that never loads fails here
	 * rather than in the test's later checks.
	 */
	private RecyclerView waitForList(int index) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View fragment = home.getSupportFragmentManager().findFragmentByTag("Fragment_" + (index + 1)).getView();
		RecyclerView list = (RecyclerView) fragment.findViewById(R.id.recycler_view);
		waitFor(() -> count(list) > 0);
		return list;
	}

	/**
	 * A list with no adapter yet counts as empty, so polling can begin before the fragment
	 * installs one.
	 */
	private static int count(RecyclerView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
	}

	/** Lets the views lay out. */
	private static void layout() {
		// Advances the main looper clock by 50 ms so that posted layout and bind work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The card on screen that shows this title, or null. */
	private static View card(RecyclerView list, String title) {
		// Only attached children are searched, so a card scrolled out of view gives null even
		// though the adapter holds it.
		layout();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView titleView = (TextView) list.getChildAt(i).findViewById(R.id.group_channel_card_group_title);
			if (titleView != null && title.equals(titleView.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Sets the toolbar query without submitting it, waits for the titled card, and then looks it
	 * up again because the view can be rebound between polls.
	 */
	private View search(RecyclerView list, String name) throws Exception {
		home.searchView.setQuery(name, false);
		waitFor(() -> card(list, name) != null);
		return card(list, name);
	}

	/** Scrolls to the end offline (nothing loads, the network error shows), then online: the next page loads. */
	private void nextPageAfterAnOfflineScroll(RecyclerView list) throws Exception {
		// The count before the offline attempt. The final wait needs more than loaded + 1 items;
		// for example, with 21 loaded it waits for 23 or more, so a single extra row does not
		// satisfy it.
		int loaded = count(list);
		online(false);
		layout();
		// The offset is far larger than any list here, so this always lands on the end. Offline,
		// that end scroll has to produce the network error toast.
		list.scrollBy(0, 100000);
		waitFor(() -> home.getString(R.string.network_error_message).equals(ShadowToast.getTextOfLatestToast()));
		online(true);
		// Scrolling back up and down again gives the list a fresh scroll to its end now that it is
		// online. A second scroll while already at the bottom would not move.
		list.scrollBy(0, -100000);
		layout();
		list.scrollBy(0, 100000);
		waitFor(() -> count(list) > loaded + 1);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		// android.R.id.message is the view AlertDialog uses for its message text.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
	}

	private static boolean dialogShows(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives false instead of throwing for no dialog or a dismissed one, so it can be polled
		// before the dialog appears.
		return dialog != null && dialog.isShowing() && message.equals(dialogMessage());
	}

	@Test
	public void groupsTabShowsMembersTagsUnreadCountsPagesAndSearch() throws Exception {
		String owner = user("owner");
		String me = user("member");
		// These 21 groups plus the Chess group give more than 20 groups. The tab first waits for
		// 20 cards, and nextPageAfterAnOfflineScroll then needs further items to load.
		for (int i = 0; i < 21; i++) {
			LocalServer.createGroup(LocalServer.unique("page"), false, owner, NO_TAGS);
		}
		String name = LocalServer.unique("Chess");
		// Three tags are given so each of the card's three tag views gets one.
		String groupId = LocalServer.createGroup(name, false, owner, Arrays.asList("board", "play", "club"), owner, me);
		// This ChatItem for the member, with counter 3, is what the card later shows as its unread
		// count "3".
		LocalServer.request("POST", "classes/ChatItem", new JSONObject().put("groupId", groupId)
				.put("user", LocalServer.pointer("_User", me)).put("counter", 3).put("lastMessage", "hi"));
		logInAndOpenHome(me);

		RecyclerView list = openTab(1);
		waitFor(() -> count(list) >= 20);
		nextPageAfterAnOfflineScroll(list);

		search(list, name);
		Set<String> tags = new HashSet<>(Arrays.asList("board", "play", "club"));
		// Compared as a set because the three tags may land in any of the three views. Polled
		// because the tags can be bound after the title.
		waitFor(() -> tags.equals(new HashSet<>(Arrays.asList(text(card(list, name), R.id.group_channel_card_tag_first_tag),
				text(card(list, name), R.id.group_channel_card_tag_second_tag), text(card(list, name), R.id.group_channel_card_tag_third_tag)))));
		View card = card(list, name);
		assertEquals("3", text(card, R.id.group_unread_messages));
		// With the two users passed after the tag list, the second image shows and the third stays
		// gone. The last test makes the third visible after adding a member.
		assertEquals(View.VISIBLE, card.findViewById(R.id.sec_img).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.thr_img).getVisibility());
	}

	@Test
	public void channelsSearchAndPageAfterAnOfflineScroll() throws Exception {
		String me = user("reader");
		String name = LocalServer.unique("Wave");
		// Names run from name0 to name21 under one unique prefix.
		for (int i = 0; i < 22; i++) {
			LocalServer.createGroup(name + i, true, me, NO_TAGS);
		}
		logInAndOpenHome(me);
		RecyclerView list = openTab(2);
		waitFor(() -> count(list) >= 20);
		// the server search follows the typed text, and shows no match as empty
		home.searchView.setQuery(name + "1", false);
		// name + "1" matches name1 and name10 through name19, which is 11 channels. name + "12"
		// below matches only name12, and name + "x" matches nothing.
		waitFor(() -> count(list) == 11);
		home.searchView.setQuery(name + "12", false);
		waitFor(() -> count(list) == 1 && card(list, name + "12") != null);
		home.searchView.setQuery(name + "x", false);
		waitFor(() -> count(list) == 0);
		// Clearing the query brings back the paged list before the offline scroll check.
		home.searchView.setQuery("", false);
		nextPageAfterAnOfflineScroll(list);
	}

	@Test
	public void serverSearchFollowsTheTypedTextAndShowsNoMatchAsEmpty() throws Exception {
		String me = user("searcher");
		// Twenty filler groups fill the first page, so the two Kayak groups may lie outside what
		// was loaded and the search below has to reach the server.
		for (int i = 0; i < 20; i++) {
			LocalServer.createGroup(LocalServer.unique("page"), false, me, NO_TAGS);
		}
		String name = LocalServer.unique("Kayak");
		LocalServer.createGroup(name + "A", false, me, NO_TAGS, me);
		LocalServer.createGroup(name + "B", false, me, NO_TAGS, me);
		logInAndOpenHome(me);
		RecyclerView list = openTab(1);
		waitFor(() -> count(list) >= 20);
		layout();
		// The title of a card already loaded, kept for the offline check, which can only filter
		// groups that are in the list.
		String loaded = text(list.getChildAt(0), R.id.group_channel_card_group_title);

		home.searchView.setQuery(name, false);
		waitFor(() -> count(list) == 2 && card(list, name + "A") != null);
		home.searchView.setQuery(name + "B", false);
		waitFor(() -> count(list) == 1 && card(list, name + "B") != null);
		home.searchView.setQuery(name + "C", false);
		waitFor(() -> count(list) == 0);

		// a search that the server refuses ends too: its spinner row goes
		LocalServer.revokeSessions(me);
		home.searchView.setQuery(name, false);
		// Checked right after setQuery, without idling, so the single item is what the search adds
		// at once while it waits for the server.
		assertEquals(1, count(list));
		waitFor(() -> count(list) == 0);
		// offline the loaded groups are filtered, again at each text typed
		online(false);
		home.searchView.setQuery(loaded, false);
		// Offline, the exact title of a loaded card leaves one item and the title plus "~" leaves
		// none. Neither is polled, because this filtering runs within the setQuery call.
		assertEquals(1, count(list));
		home.searchView.setQuery(loaded + "~", false);
		assertEquals(0, count(list));
	}

	/** Taps the tab's add button, fills in the create screen and taps done; returns that screen. */
	private AddGroupChannelActivity create(RecyclerView list, String name, String tags) {
		((View) list.getParent()).findViewById(R.id.fragment_groups_add_group_view).performClick();
		// The add button starts the create screen for a result. The test builds that screen from
		// the same intent because Robolectric records the start without launching it.
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		AddGroupChannelActivity add = Robolectric.buildActivity(AddGroupChannelActivity.class, request).setup().get();
		fill(add, name, tags);
		return add;
	}

	private static void fill(AddGroupChannelActivity add, String name, String tags) {
		((EditText) add.findViewById(R.id.activity_add_group_channel_title_edit_text)).setText(name);
		((EditText) add.findViewById(R.id.chipsMultiAutoCompleteTextview1)).setText(tags);
		// Done checks the form first: in this test, the tag text "walk" is refused with the
		// missing-fields dialog, while "walk hills " and "music " are accepted.
		add.findViewById(R.id.add_group_channel_done_view).performClick();
	}

	/** Waits for the create screen to close, hands its result to the tab and finds the new card. */
	private View created(AddGroupChannelActivity add, RecyclerView list, String name) throws Exception {
		// Waits for the create screen to finish, then hands its request intent and result to home
		// as the framework would. The list is scrolled to its last position because card only sees
		// attached views.
		waitFor(add::isFinishing);
		shadowOf(home).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
		list.scrollToPosition(count(list) - 1);
		return card(list, name);
	}

	@Test
	public void createGroupAndChannelWithMissingFieldAndTakenNameDialogs() throws Exception {
		String me = user("creator");
		String taken = LocalServer.unique("Taken");
		LocalServer.createGroup(taken, false, me, NO_TAGS);
		LocalServer.createGroup(LocalServer.unique("Radio"), true, me, NO_TAGS);
		logInAndOpenHome(me);
		RecyclerView groups = openTab(1);

		AddGroupChannelActivity add = create(groups, LocalServer.unique("Hiking"), "walk");
		// Read without waiting, so this dialog is shown within the click itself.
		assertEquals("Please enter the feilds data", dialogMessage());
		fill(add, taken, "walk hills ");
		// A name that already exists on the server is refused with its own dialog after a server
		// check, hence the wait.
		waitFor(() -> dialogShows("Group name is exist try another name"));
		String name = LocalServer.unique("Hiking");
		fill(add, name, "walk hills ");
		assertTrue(created(add, groups, name) != null);
		JSONObject group = LocalServer.find("Group", new JSONObject().put("groupName", name)).getJSONObject(0);
		assertEquals(me, group.getJSONObject("groupOwner").getString("objectId"));
		assertFalse(group.getBoolean("parse_group_is_public"));
		// The two words of "walk hills " are stored as two tags.
		assertEquals(2, group.getJSONArray("tagsArray").length());
		// The creator is the only member listed for the new group.
		assertEquals(Arrays.asList(me), LocalServer.members(group.getString("objectId")));
		// The new group's ChatItem is written asynchronously, so it is polled rather than read
		// once.
		waitFor(() -> LocalServer.find("ChatItem", new JSONObject().put("groupId", group.getString("objectId"))).length() == 1);

		RecyclerView channels = openTab(2);
		String channel = LocalServer.unique("Radio");
		assertTrue(created(create(channels, channel, "music "), channels, channel) != null);
		// A create started from the Channels tab stores the group as public.
		assertTrue(LocalServer.find("Group", new JSONObject().put("groupName", channel)).getJSONObject(0).getBoolean("parse_group_is_public"));

		// a create that the server refuses shows its error and closes the wait
		LocalServer.revokeSessions(me);
		create(channels, LocalServer.unique("Radio"), "music ");
		waitFor(() -> "Invalid session token".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void joinRequestToPrivateGroupIsSavedAndPushedThenPending() throws Exception {
		String owner = user("owner");
		// Registers a device for the owner so that pushes sent to the owner are recorded and
		// returned by lastPush.
		String ownerDevice = LocalServer.createInstallation(owner);
		String me = user("asker");
		String name = LocalServer.unique("Secret");
		String groupId = LocalServer.createGroup(name, false, owner, NO_TAGS, owner);
		logInAndOpenHome(me);
		RecyclerView list = openTab(1);

		// The asker is not in this private group, so tapping its thumbnail offers a join request.
		search(list, name).findViewById(R.id.card_group_thumb_url).performClick();
		waitFor(() -> dialogShows(home.getString(R.string.layout_join_group_request_message)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JSONObject where = new JSONObject().put("sender", LocalServer.pointer("_User", me))
				.put("group", LocalServer.pointer("Group", groupId));
		waitFor(() -> LocalServer.find("GroupJoiningRequest", where).length() == 1);
		String requestId = LocalServer.find("GroupJoiningRequest", where).getJSONObject(0).getString("objectId");
		waitFor(() -> LocalServer.lastPush(ownerDevice) != null);
		// The push payload carries the saved request's objectId. Its alert ends with the phrase
		// followed directly by the group name, with no space between them.
		assertEquals(requestId, LocalServer.lastPush(ownerDevice).getString("requestId"));
		assertTrue(LocalServer.lastPush(ownerDevice).getString("alert").endsWith("request to join group" + name));

		// A second tap now shows the pending-request message instead of offering to join again.
		card(list, name).findViewById(R.id.card_group_thumb_url).performClick();
		waitFor(() -> dialogShows(home.getString(R.string.layout_join_group_pendind_request_message)));

		// On the owner's device the push's notification opens the dialog with the request
		ParseUser.logIn(LocalServer.get("users/" + owner).getString("username"), "secret1");
		// The stored payload is delivered as a received push. The resulting notification is looked
		// up with the request id as tag and 0 as id.
		deliverPush(LocalServer.lastPush(ownerDevice));
		Notification notification = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(requestId, 0);
		// The notification's content intent is the one the request dialog activity is built from.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		NotificationDialog dialog = Robolectric.buildActivity(NotificationDialog.class, opened).setup().get();
		assertEquals(LocalServer.lastPush(ownerDevice).getString("alert"),
				text(dialog.getWindow().getDecorView(), R.id.layout_join_group_request_message_text_view));
	}

	@Test
	public void nonMemberJoinsPublicChannelAndItsChatOpens() throws Exception {
		String owner = user("owner");
		String me = user("joiner");
		String name = LocalServer.unique("News");
		String channelId = LocalServer.createGroup(name, true, owner, NO_TAGS, owner);
		logInAndOpenHome(me);
		RecyclerView list = openTab(2);

		search(list, name).findViewById(R.id.card_group_thumb_url).performClick();
		// Checked without waiting: for a public channel, the join question is shown within the
		// tap.
		assertTrue(dialogShows(home.getString(R.string.layout_join_channel_request_message)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmed join start the chat screen.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(GroupChatActivityParse.class.getName(), chat.getComponent().getClassName());
		// The chat is started with the channel's objectId under the "receiver_id" extra.
		assertEquals(channelId, chat.getStringExtra("receiver_id"));
		// The membership reaches the server asynchronously, so it is polled even after the chat
		// has opened.
		waitFor(() -> LocalServer.members(channelId).contains(me));
	}

	@Test
	public void myGroupsAndMyChannelsFromTheDrawerWithLocalSearch() throws Exception {
		String me = user("admin");
		String other = user("other");
		// A unique suffix keeps these names apart from groups that other tests create, so the
		// exact counts below hold.
		String tag = LocalServer.unique("");
		LocalServer.createGroup("Alpha" + tag, false, me, NO_TAGS, me);
		LocalServer.createGroup("Beta" + tag, false, me, NO_TAGS, me);
		LocalServer.createGroup("Gamma" + tag, false, other, NO_TAGS, other, me);
		LocalServer.createGroup("Delta" + tag, true, me, NO_TAGS, me);
		logInAndOpenHome(me);
		RecyclerView drawer = (RecyclerView) home.findViewById(R.id.fragment_drawer_list);

		// Drawer entries 1 and 2 show the user's own groups and channels. Here that means only
		// Alpha and Beta: Gamma is owned by the other user and Delta is a channel.
		drawer.getChildAt(1).performClick();
		RecyclerView groups = waitForList(1);
		assertEquals(2, count(groups));
		assertTrue(card(groups, "Alpha" + tag) != null && card(groups, "Beta" + tag) != null);
		// A lowercase query still finds "Beta", and the count is read at once, so this local
		// search ignores case and runs within setQuery.
		home.searchView.setQuery("beta" + tag, false);
		assertEquals(1, count(groups));
		assertTrue(card(groups, "Beta" + tag) != null);
		// a group or channel created here is found by the local search as well
		created(create(groups, "Epsilon" + tag, "walk "), groups, "Epsilon" + tag);
		home.searchView.setQuery("epsilon" + tag, false);
		assertEquals(1, count(groups));

		drawer.getChildAt(2).performClick();
		RecyclerView channels = waitForList(2);
		assertEquals(1, count(channels));
		assertTrue(card(channels, "Delta" + tag) != null);
		created(create(channels, "Zeta" + tag, "walk "), channels, "Zeta" + tag);
		home.searchView.setQuery("zeta" + tag, false);
		assertEquals(1, count(channels));
	}

	@Test
	public void groupChatSendsTextAndPictureToMembersAndAdminAddsAMember() throws Exception {
		String me = user("admin");
		String mate = user("mate");
		// Registers a device for the mate so that the chat's pushes to the mate can be read back.
		String mateDevice = LocalServer.createInstallation(mate);
		String newcomerName = LocalServer.unique("newcomer");
		String newcomer = LocalServer.createUser(newcomerName, newcomerName + "@example.com", "secret1").getString("objectId");
		String name = LocalServer.unique("Team");
		String groupId = LocalServer.createGroup(name, false, me, NO_TAGS, me, mate);
		// Both users start with counter 0, so the mate's counter going to 1 after the text and to
		// 2 after the picture shows that each send bumped it.
		for (String userId : Arrays.asList(me, mate)) {
			LocalServer.request("POST", "classes/ChatItem", new JSONObject().put("groupId", groupId)
					.put("user", LocalServer.pointer("_User", userId)).put("counter", 0).put("lastMessage", ""));
		}
		logInAndOpenHome(me);
		RecyclerView list = openTab(1);
		search(list, name).findViewById(R.id.card_group_thumb_url).performClick();
		// Peek leaves the start recorded. The intent is reused later as the request code carrier
		// when the chat's result is handed back to home.
		Intent chatIntent = shadowOf(home).peekNextStartedActivityForResult().intent;
		GroupChatActivityParse chat = Robolectric.buildActivity(GroupChatActivityParse.class, chatIntent).setup().get();
		// the chat fetches the members it sends to as it opens (a user types after that)
		waitFor(() -> ReflectionHelpers.getField(chat, "users") != null);

		((EditText) chat.findViewById(R.id.et_message)).setText("hello team");
		chat.findViewById(R.id.btn_send_message).performClick();
		// The send reaches the mate as a push whose alert contains the text and whose payload
		// names the group.
		waitFor(() -> LocalServer.lastPush(mateDevice) != null && LocalServer.lastPush(mateDevice).getString("alert").contains("hello team"));
		assertEquals(groupId, LocalServer.lastPush(mateDevice).getString("groupId"));
		JSONObject mateItem = new JSONObject().put("groupId", groupId).put("user", LocalServer.pointer("_User", mate));
		waitFor(() -> LocalServer.find("ChatItem", mateItem).getJSONObject(0).getInt("counter") == 1);

		chat.findViewById(R.id.attach_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.attach_take_photo).performClick();
		Intent camera = shadowOf(chat).peekNextStartedActivityForResult().intent;
		// The camera result carries a 40 by 30 bitmap in the "data" extra. The chat saves it as a
		// message whose stored file name includes "picture.jpg".
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data",
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		waitFor(() -> LocalServer.find("ChatMessage", new JSONObject().put("groupId", groupId)).toString().contains("picture.jpg"));
		waitFor(() -> LocalServer.find("ChatItem", mateItem).getJSONObject(0).getInt("counter") == 2);

		chat.findViewById(R.id.add_users).performClick();
		Intent pick = shadowOf(chat).peekNextStartedActivityForResult().intent;
		ActivityController<UsersSearchList> picker = Robolectric.buildActivity(UsersSearchList.class, pick).setup();
		ListView users = (ListView) picker.get().findViewById(R.id.users_list);
		// Waits for the picker's list to appear, then types the newcomer's unique name, which must
		// narrow it to exactly one user.
		waitFor(() -> users.getAdapter() != null);
		((EditText) picker.get().findViewById(R.id.et_search)).setText(newcomerName);
		waitFor(() -> users.getAdapter().getCount() == 1);
		layout();
		// The row must be laid out before its parent_view can be found and clicked to select it.
		users.getChildAt(0).findViewById(R.id.parent_view).performClick();
		picker.get().findViewById(R.id.add_users_done).performClick();
		assertTrue(picker.get().isFinishing());
		picker.pause().stop().destroy(); // as the system does with a finished screen
		// Confirming in the picker adds the newcomer as a member and gives them a ChatItem for the
		// group, both written asynchronously.
		waitFor(() -> LocalServer.members(groupId).contains(newcomer));
		waitFor(() -> LocalServer.find("ChatItem", new JSONObject().put("groupId", groupId)
				.put("user", LocalServer.pointer("_User", newcomer))).length() == 1);

		// Results are passed back in order, from the picker to the chat and then from the chat to
		// home. After that, the group's card shows its third image once it lists the newcomer.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
		chat.onBackPressed();
		shadowOf(home).receiveResult(chatIntent, Activity.RESULT_OK, shadowOf(chat).getResultIntent());
		waitFor(() -> card(list, name).findViewById(R.id.thr_img).getVisibility() == View.VISIBLE);
	}
}
