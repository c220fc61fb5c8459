/*
 * Drives the home screen in Robolectric against the local server. A fresh user logs in,
 * HomeActivity is built, and the test waits until the server marks that user online. It then
 * switches tabs and checks which tagged fragment is shown or hidden, and opens the drawer from the
 * toolbar menu to check its header and entries. Finally it presses back until the activity
 * finishes and the server shows the user offline. Every drawer open or close is followed by slide
 * before isDrawerOpen is asserted.
 */
package com.solvanix.nchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;
import com.solvanix.nchat.tabsFragments.ChannelsFragment;
import com.solvanix.nchat.tabsFragments.GroupsFragment;
import com.solvanix.nchat.tabsFragments.SingleTabWidget;
import com.solvanix.nchat.tabsFragments.UsersFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The home screen's tabs, drawer and back. */
public class HomeActivityTest extends NchatTest {

	/**
	 * Finds a view by id under the given view and returns its text. The cast assumes the id names
	 * a TextView.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Runs the drawer's slide to its end (Robolectric draws no frames, which would drive it). */
	private static void slide(DrawerLayout drawer) {
		// Three rounds of 300 ms give 900 ms of looper time in all. Each round calls computeScroll
		// so the drawer's settle animation advances by the time just passed.
		for (int i = 0; i < 3; i++) {
			shadowOf(drawer.getContext().getMainLooper()).idleFor(Duration.ofMillis(300));
			drawer.computeScroll();
		}
	}

	@Test
	public void tabsDrawerAndBack() throws Exception {
		// The unique name is reused as the email prefix, so the username and email checks in the
		// drawer can be derived from it.
		String name = LocalServer.unique("home");
		String id = LocalServer.createUser(name, name + "@example.com", "secret1").getString("objectId");
		ParseUser.logIn(name, "secret1");
		// Gives a random latitude in [-50, 50) and longitude in [-150, 150). For example, draws of
		// 0.3 and 0.3 give latitude 0.3*100-50 = -20 and longitude 0.3*300-150 = -60.
		setLocation(Math.random() * 100 - 50, Math.random() * 300 - 150);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Opening Home must set onLine on the server. optBoolean treats a missing field as false,
		// so the wait keeps polling until the save lands.
		waitFor(() -> LocalServer.get("users/" + id).optBoolean("onLine"));

		FragmentManager fragments = home.getSupportFragmentManager();
		SingleTabWidget tabs = (SingleTabWidget) home.findViewById(R.id.tabs);
		// There are three tabs and Channels is the third. Before any click, the first tab's
		// fragment is the users list tagged Fragment_1.
		assertEquals(3, tabs.getChildCount());
		assertEquals("Channels", ((TextView) tabs.getChildAt(2)).getText().toString());
		assertTrue(fragments.findFragmentByTag("Fragment_1") instanceof UsersFragment);
		// A tab click commits a fragment transaction that runs on the main looper, so the looper
		// is idled before the tags are looked up.
		tabs.getChildAt(1).performClick();
		shadowOf(home.getMainLooper()).idle();
		assertTrue(fragments.findFragmentByTag("Fragment_2") instanceof GroupsFragment);
		assertTrue(fragments.findFragmentByTag("Fragment_2").isVisible());
		// Switching tabs hides the previous fragment instead of removing it, so Fragment_1 still
		// resolves by its tag.
		assertTrue(fragments.findFragmentByTag("Fragment_1").isHidden());
		tabs.getChildAt(2).performClick();
		shadowOf(home.getMainLooper()).idle();
		assertTrue(fragments.findFragmentByTag("Fragment_3") instanceof ChannelsFragment);

		// The drawer: the profile header (it opens the profile) and the four entries.
		home.findViewById(R.id.home_toolbar_menu).performClick();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals(name, text(drawer, R.id.fragment_drawer_user_name));
		assertEquals(name + "@example.com", text(drawer, R.id.fragment_drawer_user_email));
		RecyclerView entries = (RecyclerView) drawer.findViewById(R.id.fragment_drawer_list);
		assertEquals(4, entries.getChildCount());
		assertEquals("Logout", text(entries.getChildAt(3), R.id.nav_drawer_row_title));
		// The header click starts ProfileActivity. getNextStartedActivity removes that intent from
		// the shadow's queue as it reads it.
		drawer.findViewById(R.id.fragment_drawer_header).performClick();
		assertEquals(ProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// After the header tap the drawer must close by itself, so only the slide is run here.
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		// Home goes back to the People tab.
		home.findViewById(R.id.home_toolbar_menu).performClick();
		slide(drawer);
		// Entry 0 closes the drawer and returns the tab host to tab 0 with Fragment_1 visible,
		// although Channels was the last tab selected.
		entries.getChildAt(0).performClick();
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals(0, tabs.getCurrentTab());
		assertTrue(fragments.findFragmentByTag("Fragment_1").isVisible());

		// Back closes the drawer, then the search, then leaves with the user offline.
		home.findViewById(R.id.home_toolbar_menu).performClick();
		slide(drawer);
		// The search opens while the drawer is still open, so back has both to close. The checked
		// order is drawer first, then search, then finishing.
		home.findViewById(R.id.home_toolbar_search).performClick();
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		View search = home.findViewById(R.id.home_toolbar_search_view);
		assertEquals(View.VISIBLE, search.getVisibility());
		home.onBackPressed();
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals(View.VISIBLE, search.getVisibility());
		home.onBackPressed();
		assertEquals(View.GONE, search.getVisibility());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
		// Leaving must flip onLine back to false on the server. getBoolean needs the field to
		// exist, which the earlier wait already established.
		waitFor(() -> !LocalServer.get("users/" + id).getBoolean("onLine"));
	}
}
