/*
 * Single shared holder for the current Picture. Three methods queue sync adapter requests: fetch a
 * picture, upload a given image string, and upload from Facebook. The two convertPictureManager
 * overloads decode a JSON response into a new Picture, keep it as the current picture and return
 * it. Fields are read one at a time, so a missing or mistyped key leaves only that field unset.
 * isAnonymous is accepted either as a JSON boolean or as an integer flag.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvaren.object_repository.Picture;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureManager {

	Picture picture;
	/**
	 * Created on the first getPictureManager call; setPicture and both decoders replace the
	 * Picture it holds.
	 */
	static PictureManager pictureManager;

	public static PictureManager getPictureManager() {
		if (pictureManager == null) {
			pictureManager = new PictureManager();
		}
		return pictureManager;
	}

	public void getPicture(Context context) {
		Bundle bundle = new Bundle();
		bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_PICTURE);
		LanvarenSyncAdapter.syncImmediately(context, bundle);
	}

	public void postPicture(Context context, String image) {
		Bundle bundle = new Bundle();
		bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.POST_PICTURE);
		// The image string is put into the sync bundle under IMAGE exactly as given.
		bundle.putString(ConstantsBroadcats.IMAGE, image);
		LanvarenSyncAdapter.syncImmediately(context, bundle);
		Log.d("PITCURE", "PICTURE 6");
	}

	public void postPictureFacebook(Context context) {
		Bundle bundle = new Bundle();
		bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.POST_PICTURE_FACEBOOK);
		LanvarenSyncAdapter.syncImmediately(context, bundle);
	}

	public Picture getPicture() {
		return picture;
	}

	public void setPicture(Picture picture) {
		this.picture = picture;
	}

	// =============================DECODE FUNCTION=============================//

	public Picture convertPictureManager(String obj) {
		// Replaced before parsing, so invalid JSON still leaves an empty Picture as the current
		// one.
		picture = new Picture();
		try {
			JSONObject objpic = new JSONObject(obj);
			try {
				picture.setId(objpic.getInt("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				picture.setCreated(objpic.getString("created"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Log.d("PictureManager", objpic.getString("url"));
				picture.setUrl(objpic.getString("url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				picture.setOrigin(objpic.getString("origin"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// getBoolean accepts true/false or their string forms. A number such as 1 makes it
			// throw JSONException, and the fallback below then reads the value as an integer.
			try {
				picture.setIsAnonymous(objpic.getBoolean("isAnonymous"));
			} catch (JSONException e) {
				try {
					// For example, 1 gives true, and 0 or 2 give false; a non-numeric value leaves
					// isAnonymous unset.
					if (objpic.getInt("isAnonymous") == 1) {
						picture.setIsAnonymous(true);
					} else {
						picture.setIsAnonymous(false);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return picture;
	}

	/**
	 * Unlike the string overload, here the presence of isAnonymous decides which fields are read,
	 * and a missing flag is set to false.
	 */
	public Picture convertPictureManager(JSONObject objpic) {
		picture = new Picture();
		try {
			// the remaining fields are only read when isAnonymous is absent
			if (objpic.has("isAnonymous")) {
				picture.setIsAnonymous(objpic.getBoolean("isAnonymous"));
			} else {
				picture.setIsAnonymous(false);
				try {
					picture.setId(objpic.getInt("id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					picture.setCreated(objpic.getString("created"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Log.d("PictureManager", objpic.getString("url"));
					picture.setUrl(objpic.getString("url"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					picture.setOrigin(objpic.getString("origin"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			// isAnonymous may also arrive as 0/1
			try {
				if (objpic.getInt("isAnonymous") == 1) {
					picture.setIsAnonymous(true);
				} else {
					picture.setIsAnonymous(false);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				// A value that is neither boolean nor integer falls back to false here, whereas
				// the string overload leaves it unset.
				picture.setIsAnonymous(false);
			}
		}
		// When isAnonymous was present, these logs show url, created and id still unset.
		Log.d(getClass().getSimpleName(), "convertPictureManager: " + picture.getUrl());
		Log.d(getClass().getSimpleName(), "convertPictureManager: " + picture.getCreated());
		Log.d(getClass().getSimpleName(), "convertPictureManager: " + picture.getId());
		return picture;
	}
}
