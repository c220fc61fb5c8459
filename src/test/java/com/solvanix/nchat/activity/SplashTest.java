/*
 * Checks where the Splash screen leads by advancing the main looper's clock instead of sleeping.
 * With no cached Parse user it must open the login screen, and with a logged-in user it must open
 * Home. With no active network it must stay, show the connection error and start nothing.
 */
package com.solvanix.nchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.solvanix.nchat.LocalServer;
import com.solvanix.nchat.NchatTest;
import com.solvanix.nchat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SplashTest extends NchatTest {

	@Test
	public void opensLoginWithoutCachedUser() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Three seconds of looper time must be enough for the splash to start the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginSignUpActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void opensHomeWithCachedUser() throws Exception {
		String name = LocalServer.unique("cached");
		LocalServer.createUser(name, name + "@example.com", "secret1");
		ParseUser.logIn(name, "secret1");
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// With a cached user, Home must start within one second of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void offlineStaysAndShowsError() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device appear offline to the app.
		shadowOf(cm).setActiveNetworkInfo(null);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Five seconds is longer than both other cases allow, so any delayed navigation would
		// already have run, and none may start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TextView error = (TextView) splash.findViewById(R.id.tv_splash_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(splash.getString(R.string.error_network_connection), error.getText().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
