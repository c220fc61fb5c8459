/*
 * Tests the profile screen with a user created and logged in before each test, using native
 * graphics so bitmaps hold real pixels. openProfile reaches the screen from Home's drawer header
 * and pauses Home, so that a later resume is what refreshes the drawer. pick drives the avatar
 * menu and answers the picker it starts. The tests cover gallery and camera uploads, photo
 * removal, renaming, the dialogs for taken or invalid values, and errors after the session is
 * revoked, each checked against what the local server holds.
 */
package com.solvanix.nchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The profile screen opened from the drawer header. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest extends NchatTest {

	/**
	 * Set by logIn before each test: the unique username and the server objectId of the logged-in
	 * user.
	 */
	private String name;
	private String id;

	@Before
	public void logIn() throws Exception {
		name = LocalServer.unique("profile");
		id = LocalServer.createUser(name, name + "@example.com", "secret1").getString("objectId");
		ParseUser.logIn(name, "secret1");
	}

	private JSONObject serverUser() throws Exception {
		return LocalServer.get("users/" + id);
	}

	/** Taps the drawer header and opens the screen it starts, Home going to the background. */
	private ProfileActivity openProfile(ActivityController<HomeActivity> home) {
		home.get().findViewById(R.id.fragment_drawer_header).performClick();
		// The intent the header click sent is taken from the queue and reused to build
		// ProfileActivity, so the screen gets exactly those extras.
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		home.pause();
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	/** Taps the avatar, then an entry of the photo menu, and answers the pick it starts; waits for the upload. */
	private void pick(ProfileActivity profile, int entry, Intent result) throws Exception {
		profile.findViewById(R.id.profile_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		// The picker never runs. Its request intent is answered directly with RESULT_OK and the
		// given result.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		// The dialog shown just after the result is taken to be the upload's progress dialog, and
		// the wait ends when it closes.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	/**
	 * Assumes the drawer ImageView holds a BitmapDrawable. The bitmap's width tells the 30-wide
	 * gallery image from the 48-wide camera image.
	 */
	private static Bitmap drawerAvatar(HomeActivity home) {
		return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.fragment_drawer_user_img)).getDrawable()).getBitmap();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void changeAvatarNameAndEmailFromDrawer() throws Exception {
		setLocation(Math.random() * 100 - 50, Math.random() * 300 - 150);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		ProfileActivity profile = openProfile(home);

		// Gallery: a picked image Uri (a real 30x20 PNG).
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// Robolectric's resolver serves the Uri with a new stream over the same PNG bytes on every
		// open.
		shadowOf(profile.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		// In this menu, attach_take_photo is answered with a picked Uri and attach_choose_photo
		// with a camera bitmap.
		pick(profile, R.id.attach_take_photo, new Intent().setData(uri));
		String galleryAvatar = serverUser().getJSONObject("avatar").getString("name");

		// Camera: the picture in the "data" extra.
		pick(profile, R.id.attach_choose_photo, new Intent().putExtra("data", Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888)));
		// A new upload must replace the stored file, so the avatar's file name on the server
		// changes.
		assertNotEquals(galleryAvatar, serverUser().getJSONObject("avatar").getString("name"));
		profile.findViewById(R.id.backBtn).performClick();
		assertTrue(profile.isFinishing());
		// Resuming Home must reload the avatar. Width 48 shows it is the camera bitmap rather than
		// the 30-wide gallery one.
		home.resume();
		waitFor(() -> drawerAvatar(home.get()).getWidth() == 48);

		// Remove it, then change name and email.
		profile = openProfile(home);
		profile.findViewById(R.id.profile_avatar).performClick();
		// attach_choose_video removes the photo; the wait below ends when the server drops the
		// avatar field.
		ShadowDialog.getLatestDialog().findViewById(R.id.attach_choose_video).performClick();
		waitFor(() -> !serverUser().has("avatar"));
		String newName = LocalServer.unique("renamed");
		((EditText) profile.findViewById(R.id.profile_text_username)).setText(newName);
		((EditText) profile.findViewById(R.id.profile_text_email)).setText(newName + "@example.com");
		profile.findViewById(R.id.saveBtn).performClick();
		ProfileActivity saving = profile;
		waitFor(saving::isFinishing);
		assertEquals(newName, serverUser().getString("username"));
		assertEquals(newName + "@example.com", serverUser().getString("email"));

		// After the profile finishes, the resumed Home must show the new name and email, and the
		// default bussiness_man_icon avatar.
		home.resume();
		assertEquals(newName, text(home.get(), R.id.fragment_drawer_user_name));
		assertEquals(newName + "@example.com", text(home.get(), R.id.fragment_drawer_user_email));
		assertTrue(drawerAvatar(home.get()).sameAs(BitmapFactory.decodeResource(home.get().getResources(), R.drawable.bussiness_man_icon)));
	}

	@Test
	public void takenNameOrEmailAndInvalidEmailShowTheirDialog() throws Exception {
		String other = LocalServer.unique("other");
		LocalServer.createUser(other, other + "@example.com", "secret1");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		EditText username = (EditText) profile.findViewById(R.id.profile_text_username);
		EditText email = (EditText) profile.findViewById(R.id.profile_text_email);
		// Each row holds a username, an email and the expected alert text. All four saves must
		// fail and leave the account unchanged, as checked after the loop.
		String[][] cases = {
				{other, name + "@example.com", "Username " + other + " already taken"},
				{name, other + "@example.com", "Email " + other + "@example.com already taken"},
				{name, "not-an-email", "Email not valid"},
				// differs from the other's name in case only: the lookup misses it, the server refuses it
				{other.toUpperCase(), name + "@example.com", "Account already exists for this username."}};
		for (String[] entry : cases) {
			username.setText(entry[0]);
			email.setText(entry[1]);
			profile.findViewById(R.id.saveBtn).performClick();
			// Save may show a ProgressDialog while it checks the server, so the wait ends once the
			// latest dialog is something else.
			waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			assertEquals(entry[2], text(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.message));
		}
		assertFalse(profile.isFinishing());
		assertEquals(name, ParseUser.getCurrentUser().getUsername());
		assertEquals(name, serverUser().getString("username"));
		assertEquals(name + "@example.com", serverUser().getString("email"));
	}

	@Test
	public void failedPhotoRemovalAndNameLookupShowTheirError() throws Exception {
		// The avatar is set directly on the server and fetched into the cached user, so the screen
		// opens with a photo to remove.
		LocalServer.request("PUT", "users/" + id, new JSONObject().put("avatar",
				new JSONObject().put("__type", "File").put("name", "avatar.png")));
		ParseUser.getCurrentUser().fetch();
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// Revoking after the screen is built makes its later server requests fail with an invalid
		// session token.
		LocalServer.revokeSessions(id);
		profile.findViewById(R.id.profile_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.attach_choose_video).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Invalid session token", text(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.message));

		((EditText) profile.findViewById(R.id.profile_text_username)).setText(LocalServer.unique("renamed"));
		profile.findViewById(R.id.saveBtn).performClick();
		// Asserted right after the click with no wait: by then the latest dialog must not be a
		// progress dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Invalid session token", text(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.message));
	}

	/**
	 * Dialog counterpart of text(Activity, int), used to read alert messages.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
