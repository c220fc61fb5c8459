/*
 * Tests the join-request dialog from the group owner's side. It creates an owner, a group that
 * owner runs, and two askers, each with a pending GroupJoiningRequest and a device installation.
 * It then opens NotificationDialog with the extras a join-request notification carries. Accepting
 * must add the asker to the group, create their ChatItem, push an acceptance to their device and
 * delete the request. Back must push a rejection and delete the request too. Accepting a request
 * that was already answered must show the lookup failure in a toast.
 */
package com.solvanix.nchat.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The group owner answers join requests in NotificationDialog. */
public class NotificationDialogTest extends NchatTest {

	/**
	 * Set by the test before asker runs, because asker points each request at this group.
	 */
	private String groupId;

	/** A user with a device who has asked to join the group; returns {userId, installationId, requestId}. */
	private String[] asker(String name) throws Exception {
		String userId = LocalServer.createUser(name, name + "@example.com", "secret1").getString("objectId");
		String requestId = LocalServer.request("POST", "classes/GroupJoiningRequest", new JSONObject()
				.put("sender", LocalServer.pointer("_User", userId)).put("group", LocalServer.pointer("Group", groupId)))
				.getString("objectId");
		// The installation gives the asker a device, so the push the app sends can be read back
		// with lastPush.
		return new String[] {userId, LocalServer.createInstallation(userId), requestId};
	}

	/** The dialog as the join-request notification opens it. */
	private NotificationDialog open(String requestId, String alert) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationDialog.class)
				.putExtra("requested_id", requestId).putExtra("alert", alert);
		return Robolectric.buildActivity(NotificationDialog.class, intent).setup().get();
	}

	@Test
	public void ownerAcceptsOneRequestAndRejectsAnotherWithBack() throws Exception {
		String owner = LocalServer.unique("owner");
		String ownerId = LocalServer.createUser(owner, owner + "@example.com", "secret1").getString("objectId");
		String name = LocalServer.unique("Choir");
		groupId = LocalServer.createGroup(name, false, ownerId, Collections.<String>emptyList(), ownerId);
		String acceptedName = LocalServer.unique("singer");
		String[] accepted = asker(acceptedName);
		String[] rejected = asker(LocalServer.unique("singer"));
		ParseUser.logIn(owner, "secret1");

		// The dialog must show the alert extra exactly as it was passed.
		NotificationDialog dialog = open(accepted[2], acceptedName + " request to join group" + name);
		assertEquals(acceptedName + " request to join group" + name,
				((TextView) dialog.findViewById(R.id.layout_join_group_request_message_text_view)).getText().toString());
		dialog.findViewById(R.id.layout_join_group_request_accept).performClick();
		// The dialog finishes at once while the server-side changes follow later, hence the waits
		// below.
		assertTrue(dialog.isFinishing());
		waitFor(() -> LocalServer.members(groupId).contains(accepted[0]));
		// Exactly one ChatItem must link the accepted user to this group.
		waitFor(() -> LocalServer.find("ChatItem", new JSONObject().put("groupId", groupId)
				.put("user", LocalServer.pointer("_User", accepted[0]))).length() == 1);
		waitFor(() -> LocalServer.lastPush(accepted[1]) != null);
		assertEquals("Your Request to group " + name + " was accepted", LocalServer.lastPush(accepted[1]).getString("alert"));
		// the answered request is deleted
		waitFor(() -> LocalServer.find("GroupJoiningRequest", new JSONObject()
				.put("sender", LocalServer.pointer("_User", accepted[0]))).length() == 0);

		// Pressing back on the dialog counts as rejecting the request.
		open(rejected[2], "x request to join group" + name).onBackPressed();
		waitFor(() -> LocalServer.lastPush(rejected[1]) != null);
		assertEquals("Your Request to group " + name + " was rejected", LocalServer.lastPush(rejected[1]).getString("alert"));
		assertFalse(LocalServer.members(groupId).contains(rejected[0]));
		// the rejected request is deleted too, so the asker can ask again
		waitFor(() -> LocalServer.find("GroupJoiningRequest", new JSONObject()
				.put("sender", LocalServer.pointer("_User", rejected[0]))).length() == 0);

		// accepting that answered request from another notification of it: the failed lookup is shown
		open(rejected[2], "x request to join group" + name).findViewById(R.id.layout_join_group_request_accept).performClick();
		waitFor(() -> "no results found for query".equals(ShadowToast.getTextOfLatestToast()));
	}
}
