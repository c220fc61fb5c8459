package com.solvanix.nchat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.parse.ParseTestReset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Base of the app's tests: Robolectric host, Parse reset between tests, waiting on callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class NchatTest {

	@After
	public void resetParse() {
		ParseTestReset.reset();
	}

	/** Gives the device a GPS fix (the People tab waits for one before it loads). */
	protected static void setLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	private static NetworkInfo network;

	/** Takes the device off the network or puts it back, as the app's connectivity check sees it. */
	protected static void online(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			network = manager.getActiveNetworkInfo();
		}
		shadowOf(manager).setActiveNetworkInfo(on ? network : null);
	}

	/** Runs the main looper's clock for 2 s (the chats poll every 500 ms) while answers arrive. */
	protected static void runClock() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** Idles the main looper for this long (as a user pausing; answers arrive meanwhile). */
	protected static void idle(long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Plays the device: delivers push data recorded by the server to the app as Parse's push broadcast. */
	protected static void deliverPush(JSONObject data) {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
				.putExtra("com.parse.Data", data.toString()).setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper (where Parse callbacks arrive) until the condition holds, for 20 s at most.
	 * A condition that throws is not met yet (a query can race the server adding a new class's
	 * columns); at the timeout its last exception is the failure's cause.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		Exception last = null;
		while (true) {
			try {
				if (condition.call()) {
					return;
				}
				last = null;
			} catch (Exception e) {
				last = e;
			}
			if (System.currentTimeMillis() >= end) {
				throw new AssertionError("timed out waiting", last);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
