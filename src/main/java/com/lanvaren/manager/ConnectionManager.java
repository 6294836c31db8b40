/*
 * Decides whether the device has a usable connection. First the active network must be connected
 * or connecting. For mobile, the state of the first network of the same type is checked. For
 * Wi-Fi, the supplicant state must be ASSOCIATED or COMPLETED. Every other path ends at false. A
 * single instance is created lazily through getConnectionManager, and the Context is passed in on
 * each call. As a side effect the static flags wifiConnected and mobileConnected are updated, and
 * they are shared across calls.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class ConnectionManager {

	/**
	 * Created on the first getConnectionManager call, with no locking.
	 */
	public static ConnectionManager connectionManager;

	private Context context;

	public static ConnectionManager getConnectionManager() {
		if (connectionManager == null) {
			connectionManager = new ConnectionManager();
		}
		return connectionManager;
	}

	/**
	 * The suppression covers reaching static constants through instances, as in
	 * context.CONNECTIVITY_SERVICE and supState.ASSOCIATED.
	 */
	@SuppressWarnings("static-access")
	public boolean isConnectingToInternet(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		// With no active network, or one that is neither connected nor connecting, this returns
		// false and leaves the static flags as the previous call set them.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

			// These are written to static fields, so the last result stays visible to any caller
			// after this method returns.
			wifiConnected = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

			Log.v(getClass().getSimpleName(), "Wifi: " + wifiConnected);
			Log.v(getClass().getSimpleName(), "Network:" + mobileConnected);

			// For mobile, the answer comes from the first entry of getAllNetworkInfo of the active
			// network's type. CONNECTED or CONNECTING give true; every other state gives false.
			if (mobileConnected) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {

					// If getAllNetworkInfo returns null or has no entry of the active type, the
					// loop ends and false is returned.
					for (int i = 0; i < info.length; i++) {

						if (info[i].getType() != activeNetwork.getType()) {
							continue;
						}
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {

							Log.v(getClass().getSimpleName(), "Network Connected");
							return true;
						} else if (info[i].getState() == NetworkInfo.State.CONNECTING) {

							Log.v(getClass().getSimpleName(), "Network Connecting");
							return true;
						} else if (info[i].getState() == NetworkInfo.State.DISCONNECTED) {

							Log.v(getClass().getSimpleName(), "Network disconnected");
							return false;
						} else if (info[i].getState() == NetworkInfo.State.DISCONNECTING) {

							Log.v(getClass().getSimpleName(), "Network disconnecting");
							return false;
						} else if (info[i].getState() == NetworkInfo.State.SUSPENDED) {

							Log.v(getClass().getSimpleName(), "Network suspended");
							return false;
						} else if (info[i].getState() == NetworkInfo.State.UNKNOWN) {

							Log.v(getClass().getSimpleName(), "Network unknown");
							return false;
						}

					}
				}
			} else if (wifiConnected) {

				WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				String ssid = wifiInfo.getSSID();
				int ip = wifiInfo.getIpAddress();

				Log.v(getClass().getSimpleName(), "SSID: " + ssid + ", IP: " + ip);

				SupplicantState supState;
				supState = wifiInfo.getSupplicantState();
				// Only ASSOCIATED and COMPLETED return true. Every other state, ASSOCIATING
				// included, is only logged and falls through to false.
				if (supState == supState.ASSOCIATED) {
					Log.v(getClass().getSimpleName(), "Wifi Associated");

					return true;
				} else if (supState == supState.ASSOCIATING) {
					Log.v(getClass().getSimpleName(), "Wifi Associating");
				} else if (supState == supState.COMPLETED) {
					Log.v(getClass().getSimpleName(), "Wifi Completed");
					return true;
				} else if (supState == supState.DISCONNECTED) {
					Log.v(getClass().getSimpleName(), "Wifi Disconnected");
				} else if (supState == supState.DORMANT) {
					Log.v(getClass().getSimpleName(), "Wifi Dormant");
				} else if (supState == supState.INACTIVE) {
					Log.v(getClass().getSimpleName(), "Wifi Inactive");
				} else if (supState == supState.INVALID) {
					Log.v(getClass().getSimpleName(), "Wifi Invalid");
				} else if (supState == supState.UNINITIALIZED) {
					Log.v(getClass().getSimpleName(), "Wifi Uninitialized");
				}
			} else {
				// Reached when the active network is of any other type, such as ethernet; both
				// flags are cleared and the result is false.
				wifiConnected = mobileConnected = false;
				Log.v(getClass().getSimpleName(), "No Connection");
			}
		}
		return false;
	}

	/**
	 * Both flags are static, so every instance and every call shares them.
	 */
	private static boolean wifiConnected = false;

	private static boolean mobileConnected = false;
}
