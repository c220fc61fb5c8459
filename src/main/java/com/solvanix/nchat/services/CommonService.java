package com.solvanix.nchat.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvanix.nchat.logger.ChatLogger;

/**
 * Base of the services: holds the context and answers whether the device is online.
 */
public class CommonService {

	private Context context;

	public CommonService(Context context) {
		this.context = context;
	}

	/**
	 * True when the active network is connected or connecting.
	 */
	public boolean isConnectingToInternet() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
		return false;
	}
}
