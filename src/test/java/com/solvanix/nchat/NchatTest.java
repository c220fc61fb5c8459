package com.solvanix.nchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Base of the app's tests: Robolectric host, Parse reset between tests, waiting on callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class NchatTest {

	@After
	public void resetParse() {
		ParseTestReset.reset();
	}

	/** Idles the main looper (where Parse callbacks arrive) until the condition holds, for 20 s at most. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
