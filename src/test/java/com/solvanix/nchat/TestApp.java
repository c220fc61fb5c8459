package com.solvanix.nchat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * Robolectric's test application (picked by its name): grants what the manifest asks before
 * App starts Parse, which watches connectivity only with ACCESS_NETWORK_STATE.
 */
public class TestApp extends App {

	@Override
	public void onCreate() {
		shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		super.onCreate();
	}
}
