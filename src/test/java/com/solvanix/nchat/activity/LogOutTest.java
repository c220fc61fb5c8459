/*
 * Checks the drawer's logout entry against the local server. The test links the current Parse
 * installation to a freshly logged-in user, opens HomeActivity, waits for the online flag, then
 * taps the fourth drawer entry. Logout must start the login screen, finish Home and clear the
 * cached Parse user. It must also set onLine false on the server and remove the user field from
 * this device's installation record.
 */
package com.solvanix.nchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Log out from the drawer. */
public class LogOutTest extends NchatTest {

	@Test
	public void logOutFlagsOfflineDetachesInstallationAndOpensLogin() throws Exception {
		String name = LocalServer.unique("logout");
		String id = LocalServer.createUser(name, name + "@example.com", "secret1").getString("objectId");
		ParseUser.logIn(name, "secret1");
		// The installation's user pointer is saved beforehand so the test can later see logout
		// remove it. The where filter finds that record again by installationId.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("user", ParseUser.getCurrentUser());
		installation.save();
		JSONObject where = new JSONObject().put("installationId", installation.getInstallationId());
		setLocation(Math.random() * 100 - 50, Math.random() * 300 - 150);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> LocalServer.get("users/" + id).optBoolean("onLine"));

		RecyclerView entries = (RecyclerView) home.findViewById(R.id.fragment_drawer_list);
		// Index 3 is the Logout row. The click goes straight to the row view, so the drawer never
		// has to be opened.
		entries.getChildAt(3).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginSignUpActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertNull(ParseUser.getCurrentUser());
		waitFor(() -> !LocalServer.get("users/" + id).getBoolean("onLine"));
		waitFor(() -> !LocalServer.find("_Installation", where).getJSONObject(0).has("user"));
	}
}
