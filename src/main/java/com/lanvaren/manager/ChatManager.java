/*
 * Gets a GCM registration id, saves it through TokenManager and announces it with a
 * REGISTRATION_CHAT broadcast. getRegistrationId first checks Google Play Services and reuses the
 * saved id only when the app version stored in shared preferences matches the current one.
 * Otherwise it registers on an AsyncTask, which stores the new version and token and then sends
 * the broadcast from the worker thread. If the check or the registration fails, only a log line is
 * written and no broadcast is sent.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvaren.controllers.MainActivity;
import com.lanvaren.object_repository.Token;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class ChatManager {

	/**
	 * Passed to gcm.register as the sender id.
	 */
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private Context context;

	private GoogleCloudMessaging gcm;

	private String TAG = "ChatManager";

	public ChatManager(Context context) {
		this.context = context;
	}

	public void getRegistrationId() {
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(context);
			String regid = getReg();
			// A null means there is no usable saved id: either none was stored or the app version
			// has changed since it was stored.
			if (regid == null) {
				registerInBackground();
			} else {
				TokenManager tokenManager = new TokenManager(context);
				Token token = new Token();
				token.setRegId(regid);
				tokenManager.setToken(token);
				// Calling with null text adds only the REGISTRATION_CHAT marker extra, not the
				// result flag.
				sendBrodcast(null, true);
			}
		} else {
			Log.e(TAG, "No valid Google Play Services APK found.");
		}
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		boolean res = false;
		// Any code other than SUCCESS returns false, whether the error is recoverable or not; only
		// unrecoverable codes are logged.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.e(TAG, "This device is not supported.");
			}
		} else {
			res = true;
		}
		return res;
	}

	private String getReg() {
		final SharedPreferences prefs = getGCMPreferences();
		Token token = new TokenManager(context).getToken();
		String registrationId = token.getRegId();
		// A stored id is only valid for the app version it was registered with
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// A missing preference reads as Integer.MIN_VALUE, which differs from any positive version
		// code and from the fallback 0, so a first run always registers again.
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			registrationId = null;
		}
		return registrationId;
	}

	private final String PROPERTY_REG_ID = "registration_id";

	private final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * The preferences file is named after MainActivity's simple name, so any other code that opens
	 * that name shares these keys.
	 */
	private SharedPreferences getGCMPreferences() {
		return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getSimpleName(), "Could not get package name: " + e);
			// The fallback 0 is stored and compared like any other version.
			return 0;
		}
	}

	/**
	 * Only the version goes into preferences; the id itself goes to TokenManager. This runs on the
	 * AsyncTask worker thread, so its broadcast is sent from there too.
	 */
	private void storeRegistrationId(String regId) {
		SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
		TokenManager tokenManager = new TokenManager(context);
		Token token = new Token();
		token.setRegId(regId);
		tokenManager.setToken(token);
		sendBrodcast(null, true);
	}
	
	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// This is a blocking network call. On an IOException nothing is stored and no
					// broadcast is sent.
					String regid = gcm.register(SENDER_ID);
					Log.i(getClass().getSimpleName(), "doInBackground: regid " + regid);
					storeRegistrationId(regid);
				} catch (IOException ex) {
					Log.e(getClass().getSimpleName(), "doInBackground: error during registration in Background");
				}
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Uses the REGISTRATION_CHAT action. A null text adds the marker extra, and a non-null text
	 * adds only the RESULT flag; MsgText itself is never attached.
	 */
	public void sendBrodcast(String MsgText, boolean res){
		final Intent i = new Intent();		
		i.setAction("REGISTRATION_CHAT");
		if (MsgText == null){
			i.putExtra("REGISTRATION_CHAT", "REGISTRATION_CHAT");
		}
		else {
			final String RESULT = "RESULT";
			i.putExtra(RESULT, res);
		}
		context.sendBroadcast(i, ConstantsBroadcats.PERMISSION);
	}
}
