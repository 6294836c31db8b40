/*
 * Loads, edits and saves the user's own Bleenker, and builds Bleenker objects from server JSON. A
 * settings change is first written to the database, and then a PUT_SETTINGS sync is queued whether
 * or not that write worked. Delete and report change nothing locally; they only queue a sync
 * action. The three converters differ. The String form reads both "profile" and "settings" and can
 * store the result as the user's record. The JSONObject form reads a nested "bleenker" profile and
 * skips null keys. The NoDb form keeps only the id. The fields bleenker, profile, settings and
 * dbHelper are overwritten by the methods that use them, so they hold whatever the last call left.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.object_repository.Bleenker;
import com.lanvaren.object_repository.Profile;
import com.lanvaren.object_repository.Settings;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's Bleenker in the local database through LanvarenDbHelper and queues server work
 * through LanvarenSyncAdapter, passing the action in the SYNC_ADAPTER bundle key.
 */
public class BleenkerManager {

	/**
	 * Set by updateSettings and by the String converter, so it holds the object that one of them
	 * built most recently.
	 */
	private Bleenker bleenker;
	
	/**
	 * Fetched again from LanvarenDbHelper.getInstance just before each database call, so no method
	 * depends on an earlier call having set it.
	 */
	private LanvarenDbHelper dbHelper;

	/**
	 * Replaced with a new Profile at the start of every String conversion.
	 */
	private Profile profile;

	/**
	 * putSettings has a parameter with the same name that shadows this field, so putSettings never
	 * reads or writes it.
	 */
	private Settings settings;

	private Context context;

	public BleenkerManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when the helper throws, and the exception is only logged. The callers below use
	 * the result inside their own try, so a null ends in a NullPointerException that is caught and
	 * logged.
	 */
	public Bleenker getUserBleenker() {
		Bleenker bleenkerTmp = null;
		try {
			dbHelper = LanvarenDbHelper.getInstance(context);
			bleenkerTmp = dbHelper.getUserBleenker();
		} catch (Exception e) {
			Log.e("GET MATCH LIST ERROR", e.toString());
		}
		return bleenkerTmp;
	}
	
	/**
	 * Replaces the stored user's whole settings object with the one given and saves it through
	 * addUserBleenker. A failure to read or write is logged and skipped.
	 */
	public void putSettings(Settings settings) {
		Bundle bundle = new Bundle();
		try {
			Bleenker bleenker = getUserBleenker();
			bleenker.setSettings(settings);
			dbHelper = LanvarenDbHelper.getInstance(context);
			dbHelper.addUserBleenker(bleenker);
		} catch (Exception e) {
			Log.e("GET MATCH LIST ERROR", e.toString());
		}
		// This sits outside the try, so the server sync is queued even when the local save failed.
		bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.PUT_SETTINGS);
		LanvarenSyncAdapter.syncImmediately(context, bundle);
		Log.d(getClass().getName(), "PUT SETTING");
	}
	
	/**
	 * Rebuilds maxDistance from the stored progressDistance, saves the record, and then queues the
	 * same PUT_SETTINGS action as putSettings.
	 */
	public void updateSettings() {
		Bundle bundle = new Bundle();
		try {
			bleenker = getUserBleenker();
			Settings settings = bleenker.getSettings();
			// Maps the distance slider position to a maximum distance
			switch (settings.getProgressDistance()) {
			case 0:
				settings.setMaxDistance(25);
				break;
			case 1:
				settings.setMaxDistance(50);
				break;
			case 2:
				settings.setMaxDistance(100);
				break;
			case 3:
				settings.setMaxDistance(250);
				break;
			case 4:
				settings.setMaxDistance(500);
				break;
			case 5:
				settings.setMaxDistance(1000);
				break;
			case 6:
				// Slider position 6 stores 0 as the maximum distance.
				settings.setMaxDistance(0);
				break;
			// A position outside 0 to 6 leaves the stored maximum distance as it was. For example,
			// position 3 gives 250.
			default:
				break;
			}
			bleenker.setSettings(settings);
			dbHelper = LanvarenDbHelper.getInstance(context);
			dbHelper.addUserBleenker(bleenker);
		} catch (Exception e) {
			Log.e("GET MATCH LIST ERROR", e.toString());
		}
		bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.PUT_SETTINGS);
		LanvarenSyncAdapter.syncImmediately(context, bundle);
		Log.d(getClass().getName(), "PUT SETTING");
	}
	
	/**
	 * Removes nothing from the local database; only the server action is queued.
	 */
	public void deleteBleenker() {
		Bundle bundle = new Bundle();
		bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.DELETE_BLEENKER);
		LanvarenSyncAdapter.syncImmediately(context, bundle);
	}
	
	/**
	 * The queued bundle carries the REPORT action and the reported person's id.
	 */
	public void report(String lanvaren_id) {
		Bundle bundle = new Bundle();
		bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.REPORT);
		bundle.putString(ConstantsBroadcats.BLEENKER_ID, lanvaren_id);
		LanvarenSyncAdapter.syncImmediately(context, bundle);
	}

	/**
	 * Each field is read inside its own try, so a missing or wrongly typed key is logged and
	 * leaves that field at the Profile or Settings default, while the other fields are still
	 * filled.
	 */
	public Bleenker convertBleenkerManager(String lanvarenString, Boolean set) {
		bleenker = new Bleenker();
		profile = new Profile();
		settings = new Settings();
		JSONObject jsonObj = null;
		JSONObject objTmp = null;
		try {
			// If the JSON is invalid or has no "profile" object, control goes to the outer
			// JSONException catch. The returned Bleenker then has neither profile nor settings
			// set, and nothing is stored.
			jsonObj = new JSONObject(lanvarenString);
			objTmp = jsonObj.getJSONObject("profile");
			try {
				profile.setFirstName(objTmp.getString("firstName"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER FIRST NAME ERROR", e.toString());
			}
			try {
				profile.setUuid(objTmp.getString("uuid"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER UUID ERROR", e.toString());
			}
			try {
				profile.setGender(objTmp.getString("gender"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER GENDER ERROR", e.toString());
			}
			try {
				profile.setBirthday(objTmp.getString("birthday"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER BIRTHDAY ERROR", e.toString());
			}
			try {
				profile.setRelationshipStatus(objTmp.getString("relationshipStatus"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER RELATIONSHIPSTATUS ERROR", e.toString());
			}
			try {
				profile.setTimezone(objTmp.getInt("timezone"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER TIMEZONE ERROR", e.toString());
			}
			try {
				profile.setEmail(objTmp.getString("email"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER EMAIL ERROR", e.toString());
			}
			try {
				profile.setLocale(objTmp.getString("locale"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER LOCALE ERROR", e.toString());
			}
			try {
				profile.setId(objTmp.getInt("id"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER ID ERROR", e.toString());
			}
			try {
				// objTmp is reused for the nested picture, which is handed to PictureManager's
				// converter; after this line objTmp no longer points at the profile object.
				objTmp = objTmp.getJSONObject("profilePicture");
				PictureManager pictureManager = PictureManager.getPictureManager();
				profile.setPicture(pictureManager.convertPictureManager(objTmp));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER PROFILE PICTURE ERROR", e.toString());
			}
			bleenker.setProfile(profile);
			// Without a settings object, the settings fields below are read from nothing rather
			// than from the picture or profile object.
			objTmp = null;
			try {
				objTmp = jsonObj.getJSONObject("settings");
				// When "settings" is absent, objTmp stays null. Each settings read below then
				// throws a NullPointerException, which its own catch logs, and those fields keep
				// their defaults.
				settings.setMinAge(objTmp.getInt("minAge"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER SETTINGS ERROR", e.toString());
			}
			try {
				settings.setMaxAge(objTmp.getInt("maxAge"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER MAX AGE ERROR", e.toString());
			}
			try {
				settings.setMaxDistance(objTmp.getInt("maxDistance"));
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER MAX DISTANCE ERROR", e.toString());
			}
			try {
				int likeMale = objTmp.getInt("likeMale");
				// The flags arrive as integers, and only 1 maps to true. For example, likeMale 0
				// or 2 both give false.
				boolean likeMaleBool = likeMale == 1 ? true : false;
				settings.setLikeMale(likeMaleBool);
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER LIKE MALE ERROR", e.toString());
			}
			try {
				int likeFemale = objTmp.getInt("likeFemale");
				boolean likeFemaleBool = likeFemale == 1 ? true : false;
				settings.setLikeFemale(likeFemaleBool);
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER LIKE FEMALE ERROR", e.toString());
			}
			try {
				int notifyChat = objTmp.getInt("notifyChat");
				boolean notifyChatBool = notifyChat == 1 ? true : false;
				settings.setNotifyChat(notifyChatBool);
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER NOTIFY CHAT ERROR", e.toString());
			}
			try {
				int notifyMatch = objTmp.getInt("notifyMatch");
				boolean notifyMatchBool = notifyMatch == 1 ? true : false;
				settings.setNotifyMatch(notifyMatchBool);
			} catch (Exception e) {
				Log.e("GET JSON USER_BLEENKER NOTIFY MATCH ERROR", e.toString());
			}
			bleenker.setSettings(settings);
			// Only when set is true is the parsed object stored as the user's Bleenker; otherwise
			// it is only returned.
			if (set) {
				dbHelper = LanvarenDbHelper.getInstance(context);
				dbHelper.addUserBleenker(bleenker);
			}
			Log.i(getClass().getName(), "PROFILE: " + profile.getFirstName() + " " + profile.getEmail() + " "
					+ settings.getMaxAge() + " " + settings.getMinAge());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bleenker;
	}

	/**
	 * Reads another person's profile from the "bleenker" sub-object. isNull is true for a key that
	 * is absent as well as for a JSON null, so either case is skipped and leaves the default. No
	 * settings are read and nothing is stored. The picture is kept here as a plain string, not
	 * converted through PictureManager.
	 */
	public Bleenker convertBleenkerManager(JSONObject jsonObj) {
		Bleenker bleenkerTmp = new Bleenker();
		Profile profileTmp = new Profile();
		JSONObject objTmp = null;
		try {
			// Without a "bleenker" object, the returned Bleenker has no profile set.
			objTmp = jsonObj.getJSONObject("bleenker");
			try {
				if (!objTmp.isNull("firstName")) {
					profileTmp.setFirstName(objTmp.getString("firstName"));	
				}
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER FIRST NAME ERROR", e.toString());
			}
			try {
				if (!objTmp.isNull("uuid")) {
					profileTmp.setUuid(objTmp.getString("uuid"));
				}
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER UUID ERROR", e.toString());
			}
			try {
				if (!objTmp.isNull("gender")) {
					profileTmp.setGender(objTmp.getString("gender"));
				}
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER GENDER ERROR", e.toString());
			}
			try {
				if (!objTmp.isNull("birthday")) {
					profileTmp.setBirthday(objTmp.getString("birthday"));
				}
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER BIRTHSAY ERROR", e.toString());
			}
			try {
				if (!objTmp.isNull("relationshipStatus")) {
					profileTmp.setRelationshipStatus(objTmp.getString("relationshipStatus"));
				}
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER RELATIONSHIPSTATUS ERROR", e.toString());
			}
			try {
				if (!objTmp.isNull("timezone")) {
					profileTmp.setTimezone(objTmp.getInt("timezone"));
				}
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER TIMEZONE ERROR", e.toString());
			}
			try {
				if (!objTmp.isNull("email")) {
					profileTmp.setEmail(objTmp.getString("email"));
				}
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER EMAIL ERROR", e.toString());
			}
			try {
				if (!objTmp.isNull("locale")) {
					profileTmp.setLocale(objTmp.getString("locale"));
				}
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER LOCALE ERROR", e.toString());
			}
			try {
				if (!objTmp.isNull("id")) {
					profileTmp.setId(objTmp.getInt("id"));
				} 
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER ID ERROR", e.toString());
			}
			try {
				if (!objTmp.isNull("profilePicture")) {
					profileTmp.setProfilePicture(objTmp.getString("profilePicture"));
				}
			} catch (Exception e) {
				Log.e("GET JSON PROFILE_PICTURE ERROR", e.toString());
			}
			bleenkerTmp.setProfile(profileTmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bleenkerTmp;
	}
	
	/**
	 * Keeps only the numeric id from "bleenker"; every other key is ignored. If the id is missing,
	 * the profile keeps its default id.
	 */
	public Bleenker convertBleenkerManagerNoDb(JSONObject jsonObj) {
		Bleenker bleenkerTmp = new Bleenker();
		Profile profileTmp = new Profile();
		JSONObject objTmp = null;
		try {
			objTmp = jsonObj.getJSONObject("bleenker");
			try {
				profileTmp.setId(objTmp.getInt("id"));
			} catch (Exception e) {
				Log.e("GET JSON BLEENKER ID ERROR", e.toString());
			}
			bleenkerTmp.setProfile(profileTmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bleenkerTmp;
	}
	
	/**
	 * Writes only when the URL is non-null and non-empty and the id is nonzero; any other input
	 * returns without doing anything.
	 */
	public void updateBleenkerPictureUrl(String profilePictureUrl, int bleenkerId) {
		if (profilePictureUrl != null && !profilePictureUrl.isEmpty() && bleenkerId != 0) {
			dbHelper = LanvarenDbHelper.getInstance(context);
			dbHelper.updateBleenkerPictureUrl(profilePictureUrl, bleenkerId);
		}
	}

}
