/*
 * Stand-in for SimpleLocation (com.github.delight-im:Android-SimpleLocation), which
 * no Maven repository reachable here serves. Only the members nchat calls, read from the system
 * LocationManager: whether location is switched on, and the latitude and longitude of the newest
 * last known fix of any provider (0 when there is none).
 */
package im.delight.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class SimpleLocation {

	private final LocationManager mLocationManager;

	public SimpleLocation(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * True when the GPS or the network location provider is enabled.
	 */
	public boolean hasLocationEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public double getLatitude() {
		Location location = getLastKnownLocation();
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		Location location = getLastKnownLocation();
		return location == null ? 0 : location.getLongitude();
	}

	/**
	 * The newest last known fix over all providers; a provider the app may not read is skipped.
	 */
	private Location getLastKnownLocation() {
		Location newest = null;
		for (String provider : mLocationManager.getAllProviders()) {
			Location location;
			try {
				location = mLocationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				continue;
			}
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest;
	}
}
