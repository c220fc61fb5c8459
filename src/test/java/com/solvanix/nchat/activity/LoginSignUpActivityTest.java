/*
 * Exercises LoginSignUpActivity through its views against the local Parse server, with a fresh
 * activity built before each test. The signUp helper switches to the sign-up form with
 * btn_sign_up, fills it, and submits with btn_login, which therefore serves both modes; login
 * tests type into the login fields directly. Success is detected by HomeActivity being the next
 * started activity, and failure by the tv_error text or the latest dialog's message. Two tests end
 * the user's session partway through login and check that the resulting failure is shown instead
 * of Home.
 */
package com.solvanix.nchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

/** Sign up, log in, forgot password, against the local Parse server. */
public class LoginSignUpActivityTest extends NchatTest {

	private LoginSignUpActivity activity;

	@Before
	public void openScreen() {
		activity = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Fills the sign-up form and submits it. */
	private void signUp(String username, String email, String password) {
		activity.findViewById(R.id.btn_sign_up).performClick();
		// Idling lets the switch to the sign-up form finish before its fields are looked up.
		shadowOf(activity.getMainLooper()).idle();
		type(R.id.et_sign_up_username, username);
		type(R.id.et_sign_up_email, email);
		type(R.id.et_sign_up_password, password);
		activity.findViewById(R.id.btn_login).performClick();
	}

	private String error() {
		return ((TextView) activity.findViewById(R.id.tv_error)).getText().toString();
	}

	private void waitForHome() throws Exception {
		waitFor(() -> {
			// peekNextStartedActivity leaves the intent queued, so every poll can still see it
			// once Home has been started.
			Intent next = shadowOf(activity).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(HomeActivity.class.getName());
		});
	}

	private String dialogMessage() {
		// Dialogs built by AlertDialog and ProgressDialog put their text in android.R.id.message,
		// which is read here from the newest dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void signUpOpensHome() throws Exception {
		String name = LocalServer.unique("signup");
		signUp(name, name + "@example.com", "secret1");
		waitForHome();
		assertEquals(name, ParseUser.getCurrentUser().getUsername());
	}

	@Test
	public void signUpListsBlankFields() {
		// The input is an empty name, a malformed email and a three-character password. The
		// expected text is still the three error_blank_* strings in field order, joined by the
		// platform line separator.
		signUp("", "not-an-email", "abc");
		String separator = System.getProperty("line.separator");
		assertEquals(activity.getString(R.string.error_blank_username) + separator
				+ activity.getString(R.string.error_blank_email) + separator
				+ activity.getString(R.string.error_blank_password), error());
	}

	@Test
	public void signUpWithTakenUsernameShowsServerError() throws Exception {
		String name = LocalServer.unique("taken");
		LocalServer.createUser(name, name + "@example.com", "secret1");
		signUp(name, name + "x@example.com", "secret1");
		// A "* " prefix on the error means the server's answer has been shown. The wording is only
		// required to mention the username.
		waitFor(() -> error().startsWith("* "));
		assertTrue(error(), error().toLowerCase().contains("username"));
	}

	@Test
	public void logInByUsernameFlagsOnlineAndLinksInstallation() throws Exception {
		String name = LocalServer.unique("login");
		String id = LocalServer.createUser(name, name + "@example.com", "secret1").getString("objectId");
		type(R.id.et_login_username, name);
		type(R.id.et_login_password, "secret1");
		activity.findViewById(R.id.btn_login).performClick();
		waitForHome();
		// Both of these are asserted right after waitForHome, so login must have set onLine and
		// pointed this device's _Installation row at the user before Home starts.
		assertTrue(LocalServer.get("users/" + id).getBoolean("onLine"));
		String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
		JSONObject installation = LocalServer.find("_Installation",
				new JSONObject().put("installationId", installationId)).getJSONObject(0);
		assertEquals(id, installation.getJSONObject("user").getString("objectId"));
	}

	@Test
	public void logInByEmail() throws Exception {
		String name = LocalServer.unique("email");
		LocalServer.createUser(name, name + "@example.com", "secret1");
		// The login field also takes an email. The cached username afterwards shows which account
		// it resolved to.
		type(R.id.et_login_username, name + "@example.com");
		type(R.id.et_login_password, "secret1");
		activity.findViewById(R.id.btn_login).performClick();
		waitForHome();
		assertEquals(name, ParseUser.getCurrentUser().getUsername());
	}

	@Test
	public void logInErrors() throws Exception {
		// With both fields empty, the two login messages are expected immediately after the click,
		// with no wait.
		activity.findViewById(R.id.btn_login).performClick();
		assertEquals(activity.getString(R.string.error_blank_email_login) + System.getProperty("line.separator")
				+ activity.getString(R.string.error_blank_password_login), error());

		String name = LocalServer.unique("wrong");
		LocalServer.createUser(name, name + "@example.com", "secret1");
		type(R.id.et_login_username, name);
		type(R.id.et_login_password, "wrong-password");
		activity.findViewById(R.id.btn_login).performClick();
		// Polls until the server's rejection replaces the blank-field messages.
		waitFor(() -> error().contains("Invalid"));
		assertEquals("* Invalid username/password.", error());

		// an email that no account has: the lookup's error shows and the dialog closes
		type(R.id.et_login_username, LocalServer.unique("nobody") + "@example.com");
		activity.findViewById(R.id.btn_login).performClick();
		// The password is still wrong-password, but an unknown email fails earlier, at the email
		// lookup. The wait therefore ends once "Invalid" has gone from the error.
		waitFor(() -> !error().contains("Invalid"));
		assertEquals("* no results found for query", error());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for the server without running the app's callbacks meanwhile. */
	private static void awaitServer(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 20 seconds. The assertion fails the test only when the
		// deadline has passed and the condition is still false.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
		}
	}

	/** Logs in; the session ends (as when it expires) once the server has what wait asks for. */
	private void logInLosingSession(Callable<Boolean> wait) throws Exception {
		String name = LocalServer.unique("expired");
		String id = LocalServer.createUser(name, name + "@example.com", "secret1").getString("objectId");
		// Revoking first leaves the user with no sessions, so the count of one below is exactly
		// the session this login creates.
		LocalServer.revokeSessions(id);
		type(R.id.et_login_username, name);
		type(R.id.et_login_password, "secret1");
		activity.findViewById(R.id.btn_login).performClick();
		JSONObject session = new JSONObject().put("user", LocalServer.pointer("_User", id));
		awaitServer(() -> LocalServer.find("_Session", session).length() == 1);
		awaitServer(wait);
		// Once the session exists and wait holds, revoking makes the app's next save fail. The
		// screen must then show "* Invalid session token", close its dialog and not open Home.
		LocalServer.revokeSessions(id);
		waitFor(() -> activity.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("* Invalid session token", error());
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void failedOnlineFlagSaveShowsTheError() throws Exception {
		// The condition holds at once, so the session ends right after login and the online-flag
		// save is the one that meets it.
		logInLosingSession(() -> true);
	}

	@Test
	public void failedInstallationSaveShowsTheError() throws Exception {
		// Only the log-in's answer is handled (it sends the online flag); the flag is saved
		// before the session ends.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// While the cached user lacks onLine, each poll runs at most one main-looper task, so the
		// app moves one step per poll. After that no task runs until the server holds the flag, so
		// the installation save only runs after the session has been revoked.
		logInLosingSession(() -> {
			ParseUser user = ParseUser.getCurrentUser();
			if (user == null || !user.getBoolean("onLine")) {
				if (!main.isIdle()) {
					main.runOneTask();
				}
				return false;
			}
			return LocalServer.get("users/" + user.getObjectId()).optBoolean("onLine");
		});
	}

	@Test
	public void forgotPasswordSendsMail() throws Exception {
		String name = LocalServer.unique("forgot");
		String email = name + "@example.com";
		LocalServer.createUser(name, email, "secret1");
		type(R.id.et_login_username, email);
		activity.findViewById(R.id.forget_password_login).performClick();
		// The reset request first shows a ProgressDialog. Once the latest dialog is any other
		// kind, the result dialog has replaced it.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(activity.getString(R.string.forget_password_sent), dialogMessage());
		List<JSONObject> mails = LocalServer.lines(LocalServer.MAILS);
		// The newest entry in the server's mail log must be addressed to this user's email.
		assertEquals(email, mails.get(mails.size() - 1).getString("to"));
	}

	@Test
	public void forgotPasswordErrors() throws Exception {
		type(R.id.et_login_username, "no-email");
		activity.findViewById(R.id.forget_password_login).performClick();
		// Text that is not in email form is refused locally, so the message is asserted with no
		// wait.
		assertEquals(activity.getString(R.string.error_password_reset_email), dialogMessage());

		// a well-formed email that no account has gets the server's error, and no mail goes out
		int mails = LocalServer.lines(LocalServer.MAILS).size();
		type(R.id.et_login_username, LocalServer.unique("nobody") + "@example.com");
		activity.findViewById(R.id.forget_password_login).performClick();
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals("A user with that email does not exist.", dialogMessage());
		assertEquals(mails, LocalServer.lines(LocalServer.MAILS).size());
	}
}
