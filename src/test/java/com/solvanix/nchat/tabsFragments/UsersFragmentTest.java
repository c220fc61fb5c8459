/*
 * Exercises the home screen's People tab against LocalServer: the grid of nearby users, the
 * recent-contacts strip, the toolbar people search and how a location fix is obtained and saved.
 * Before each test, logIn picks a fresh name prefix, creates this test's own user at a random
 * place and logs in. user() places others a given distance north of that place. Grid contents are
 * read by calling the adapter's getView directly, so they do not depend on which cards the
 * GridView has laid out.
 */
package com.solvanix.nchat.tabsFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.activity.HomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The People tab and the toolbar's people search. */
public class UsersFragmentTest extends NchatTest {

	/**
	 * A random place per test, with latitude between -50 and 50 and longitude between -150 and
	 * 150. This keeps users from different tests on the same server from being each other's
	 * nearest neighbours.
	 */
	private double latitude = Math.random() * 100 - 50;
	private double longitude = Math.random() * 300 - 150;
	private String prefix;
	private String me;
	private HomeActivity home;
	private GridView grid;

	/** A user about northKm north of this test's place. */
	private String user(String name, double northKm) throws Exception {
		// One degree of latitude is about 111 km, so northKm 10 adds about 0.09 degrees. Longitude
		// stays the same.
		return LocalServer.createUserAt(prefix + name, latitude + northKm / 111, longitude);
	}

	private void openHome() throws Exception {
		// The fix is set before the activity starts, so the first load finds users around this
		// place.
		setLocation(latitude, longitude);
		startHome();
		waitFor(() -> grid.getAdapter() != null);
	}

	private void startHome() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		grid = (GridView) home.findViewById(R.id.activity_users_all_users_grid);
	}

	/** The names on the grid's cards, in order (the adapter binds each card as the grid would). */
	private List<String> gridNames() {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as the convert view inflates a fresh card for each position. A null
			// card or a card without a name view is skipped rather than failing.
			View card = adapter.getView(i, null, grid);
			TextView name = card == null ? null : (TextView) card.findViewById(R.id.layout_all_users_card_content_text_name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	@Before
	public void logIn() throws Exception {
		// Runs before every test, so prefix and me always belong to the current test.
		prefix = LocalServer.unique("p");
		me = user("me", 0);
		ParseUser.logIn(prefix + "me", "secret1");
	}

	@Test
	public void nearbyRecentUnreadAndMore() throws Exception {
		// At 1, 10 and 5 km north: near and far are expected in the grid in that order of
		// distance, while recent is kept out of it because it is a recent contact.
		String near = user("near", 1);
		String far = user("far", 10);
		String recent = user("recent", 5);
		LocalServer.request("PUT", "users/" + near, new JSONObject().put("onLine", true));
		LocalServer.request("POST", "classes/user_recent_contacts_table", new JSONObject()
				.put("user_recent_contacts_sender", me).put("user_recent_contacts_receiver", recent)
				.put("user_recent_contacts_date", new JSONObject().put("__type", "Date").put("iso", "2024-01-01T00:00:00.000Z")));
		// a recent contact whose account was deleted is left out
		String gone = user("gone", 2);
		LocalServer.request("DELETE", "users/" + gone, null);
		LocalServer.request("POST", "classes/user_recent_contacts_table", new JSONObject()
				.put("user_recent_contacts_sender", me).put("user_recent_contacts_receiver", gone));
		// Utilities.getGroupID builds the two-person chat id, so this counter 2 appears as far's
		// unread count "2".
		LocalServer.request("POST", "classes/ChatItem", new JSONObject().put("groupId", Utilities.getGroupID(me, far))
				.put("user", LocalServer.pointer("_User", me)).put("receiver", LocalServer.pointer("_User", far)).put("counter", 2));
		openHome();

		JSONObject location = LocalServer.get("users/" + me).getJSONObject("CurrentLocation");
		// Opening home stores the fix on the user's CurrentLocation.
		assertEquals(latitude, location.getDouble("latitude"), 1e-6);
		List<String> names = gridNames();
		assertEquals(prefix + "near", names.get(0));
		assertEquals(prefix + "far", names.get(1));
		assertTrue(names.toString(), !names.contains(prefix + "recent"));
		View nearCard = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, nearCard.findViewById(R.id.online_status).getVisibility());
		assertEquals(View.INVISIBLE, nearCard.findViewById(R.id.layout_all_users_card_content_unread_messages).getVisibility());
		TextView farUnread = (TextView) grid.getAdapter().getView(1, null, grid)
				.findViewById(R.id.layout_all_users_card_content_unread_messages);
		assertEquals(View.VISIBLE, farUnread.getVisibility());
		assertEquals("2", farUnread.getText().toString());
		LinearLayout strip = (LinearLayout) home.findViewById(R.id.activity_people_close_friends_layout);
		// Only recent is in the strip: the deleted user's contact row has no account left to show.
		assertEquals(1, strip.getChildCount());
		assertEquals(prefix + "recent", ((TextView) strip.getChildAt(0).findViewById(R.id.card_content_text_name)).getText().toString());

		// A user who came near after the first page shows once the grid is scrolled to its end,
		// also after a scroll to the end while offline.
		idle(1000);
		online(false);
		grid.setSelection(grid.getAdapter().getCount() - 1);
		idle(500);
		online(true);
		// The 30 km user is created only after the offline scroll, so it can only appear through
		// the second, online scroll to the end.
		user("later", 30);
		grid.setSelection(grid.getAdapter().getCount() - 1);
		waitFor(() -> gridNames().contains(prefix + "later"));
	}

	@Test
	public void searchFromToolbarThenCloseRestoresGrid() throws Exception {
		user("near", 1);
		String found = LocalServer.unique("found");
		LocalServer.createUser(found + "a", found + "a@example.com", "secret1");
		LocalServer.createUser(found + "b", found + "b@example.com", "secret1");
		openHome();
		List<String> nearby = gridNames();
		assertEquals(prefix + "near", nearby.get(0));

		home.findViewById(R.id.home_toolbar_search).performClick();
		// a text that matches nobody shows no users, and the next text searches again
		home.searchView.setQuery(found + "zz", false);
		// A query with no match empties the grid, which is why emptiness is what the wait looks
		// for.
		waitFor(() -> gridNames().isEmpty());
		idle(1000);
		home.searchView.setQuery(found, false);
		waitFor(() -> new HashSet<>(gridNames()).equals(new HashSet<>(Arrays.asList(found + "a", found + "b"))));
		idle(1000);
		// The uppercased prefix still finds only the "b" user, so the server search ignores case.
		home.searchView.setQuery(found.toUpperCase() + "B", false);
		waitFor(() -> gridNames().equals(Collections.singletonList(found + "b")));

		home.onBackPressed();
		assertEquals(View.GONE, home.searchView.getVisibility());
		idle(1000);
		// Closing the search brings back the same nearby names in the same order as before it
		// opened.
		assertEquals(nearby, gridNames());
	}

	@Test
	public void withNoFixYetTheUsersNearTheStoredLocationLoad() throws Exception {
		user("near", 1);
		// setLocation is not called here, so GPS is on but has no last known fix. The grid still
		// lists users near the location stored for me at creation, and that stored latitude stays
		// unchanged.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		startHome();
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(prefix + "near", gridNames().get(0));
		assertEquals(latitude, LocalServer.get("users/" + me).getJSONObject("CurrentLocation").getDouble("latitude"), 1e-6);
	}

	@Test
	public void refusedLocationSaveIsReportedAndTheUsersLoad() throws Exception {
		user("near", 1);
		// Making the user public-read only makes the app's location save fail. The failure is
		// shown as a toast, and the grid loads anyway.
		LocalServer.request("PUT", "users/" + me, new JSONObject().put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
		openHome();
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
		assertEquals(prefix + "near", gridNames().get(0));
	}

	@Test
	public void startedOfflineTheGridFillsWhenShownAgainOnline() throws Exception {
		user("near", 1);
		online(false);
		setLocation(latitude, longitude);
		startHome();
		// Started offline, the grid is filled only after switching to another tab and back with
		// the network on.
		online(true);
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.tabs);
		tabs.getChildAt(1).performClick();
		idle(100);
		tabs.getChildAt(0).performClick();
		waitFor(() -> grid.getAdapter() != null && gridNames().contains(prefix + "near"));
	}
}
