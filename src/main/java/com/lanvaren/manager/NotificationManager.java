/*
 * Moves notifications between the sync adapter, push bundles and the local database.
 * refreshNotification asks the sync adapter for the server list, whose JSON array is fed to
 * convertListNotificationManager. A single push Bundle goes through convertNotificationManager and
 * is stored at once. Entries from the list pass through addPendingNotification, which checks them
 * against stored rows before adding anything, while push notifications are added directly.
 * Read-state changes are keyed by message or match id, and the read and unread queries return null
 * when the helper throws.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Message;
import com.lanvaren.object_repository.Notification;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes notifications from push bundles and JSON lists and stores them through LanvarenDbHelper.
 * Every error is logged and swallowed, so callers never see an exception.
 */
public class NotificationManager {
	Context context;
	/**
	 * Most methods reassign this on each call; getNotificationNotRead and
	 * deleteNotificationLanvaren use a local variable instead.
	 */
	LanvarenDbHelper db_helper;

	public NotificationManager(Context context) {
		this.context = context;
	}

	/**
	 * Only queues a sync request; this method does not decode the fetched list.
	 */
	public void refreshNotification() {
		Bundle bundle = new Bundle();
		bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_NOTIFICATION);
		LanvarenSyncAdapter.syncImmediately(context, bundle);
	}

	public void addNotification(Notification notification) {
		try {
			db_helper = LanvarenDbHelper.getInstance(context);
			db_helper.addNotification(notification);
		} catch (Exception e) {
			Log.v("ADD NOTIFICATION ERROR", e.toString());
		}
	}

	/**
	 * Marks as read the stored notification linked to the message's id, not a notification id.
	 */
	public void setReadNotificationMessage(Message message) {
		try {
			db_helper = LanvarenDbHelper.getInstance(context);
			db_helper.updateNotificationMessage(message.getId());
		} catch (Exception e) {
			Log.v("UPDATE NOTIFICATION ERROR", e.toString());
		}
	}

	public void setReadNotificationMatch(Match match) {
		try {
			db_helper = LanvarenDbHelper.getInstance(context);
			db_helper.updateNotificationMatch(match.getId());
		} catch (Exception e) {
			Log.v("UPDATE NOTIFICATION ERROR", e.toString());
		}
	}

	/**
	 * Returns null, not an empty list, if the helper throws, so callers must check for null.
	 */
	public List<Notification> getNotificationRead() {
		ArrayList<Notification> notificationList = null;
		try {
			db_helper = LanvarenDbHelper.getInstance(context);
			notificationList = db_helper.getNotificationRead();
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION READ ERROR", e.toString());
		}
		return notificationList;
	}

	public List<Notification> getNotificationNotRead() {
		ArrayList<Notification> notificationList = null;
		try {
			LanvarenDbHelper db_helper = LanvarenDbHelper.getInstance(context);
			notificationList = db_helper.getNotificationNotRead();
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION NOT READ ERROR", e.toString());
		}
		return notificationList;
	}

	public void deleteNotificationLanvaren() {
		try {
			LanvarenDbHelper db_helper = LanvarenDbHelper.getInstance(context);
			db_helper.deleteLanvarenNotification();
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("DELETE NOTIFICATION LANVAREN ERROR", e.toString());
		}
	}

	/**
	 * Three outcomes: if the id is already stored, that stored row is deleted and nothing is
	 * added; a new chat entry is added only if its message exists locally (id not 0); a new match
	 * entry is added only if its match is not found locally (id 0). Calling equals on a null type
	 * throws, and the exception is logged.
	 */
	public void addPendingNotification(Notification notification) {
		try {
			db_helper = LanvarenDbHelper.getInstance(context);
			Notification notification_temp = db_helper.getNotificationFromId(notification.getId());
			// An id of 0 on the returned object is treated as "not stored".
			if (notification_temp.getId() != 0) {
				db_helper.deleteNotificationReadFromDb(notification_temp);
			} else {
				if (notification.getType().equals("chat")) {
					Message message = db_helper.getMessage(notification.getMessageId());
					if (message.getId() != 0) {
						db_helper.addNotification(notification);
					}
				}
				if (notification.getType().equals("match")) {
					Match match = db_helper.getMatchFromId(notification.getMatchId());
					if (match.getId() == 0) {
						db_helper.addNotification(notification);
					}
				}
			}
		} catch (Exception e) {
			Log.v("ADD PENDING NOTIFICATION ERROR", e.toString());
		}
	}

	// ==============================DECODE FUNCTION ============================//

	public Notification convertNotificationManager(Bundle notification_broadcast) {
		Notification notification = new Notification();
		try {
			// Bundle extras are strings, so the numeric fields are parsed here. A missing key
			// gives null, parseInt throws, and that field keeps its default while decoding moves
			// on to the next field.
			notification.setId(Integer.parseInt(notification_broadcast.getString("id")));
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION ID ERROR", e.toString());
		}
		try {
			notification.setType(notification_broadcast.getString("type"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION TYPE ERROR", e.toString());
		}
		try {
			notification.setMatchId(Integer.parseInt(notification_broadcast.getString("matchId")));
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION MATCH_ID ERROR", e.toString());
		}
		try {
			notification.setMessageId(Integer.parseInt(notification_broadcast.getString("messageId")));
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION MESSAGE_ID ERROR", e.toString());
		}

		try {
			notification.setTitle(notification_broadcast.getString("title"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION TITLE ERROR", e.toString());
		}
		try {
			notification.setMessage(notification_broadcast.getString("message"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION MESSAGE ERROR", e.toString());
		}
		try {
			notification.setBody(notification_broadcast.getString("body"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION BODY ERROR", e.toString());
		}
		try {
			notification.setRead(false);
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GET NOTIFICATION READ ERROR", e.toString());
		}
		// Stored straight away, even if some fields failed to decode.
		addNotification(notification);
		return notification;
	}

	/**
	 * Expects a JSON array of notification objects. An invalid array string, or an element that is
	 * not an object, stops the loop, but entries already processed stay stored.
	 */
	public void convertListNotificationManager(String obj) {
		try {

			JSONArray notificationArray = new JSONArray(obj);
			// Each field has its own try, so a missing key leaves only that field unset.
			for (int i = 0; i < notificationArray.length(); i++) {
				JSONObject notificationObject = notificationArray.getJSONObject(i);
				Notification notification = new Notification();
				try {
					notification.setCreated(notificationObject.getString("created"));
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("GET NOTIFICATION CREATED ERROR", e.toString());
				}
				try {
					notification.setType(notificationObject.getString("type"));
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("GET NOTIFICATION TYPE ERROR", e.toString());
				}
				try {
					notification.setMessage(notificationObject.getString("message"));
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("GET NOTIFICATION MESSAGE ERROR", e.toString());
				}
				try {
					notification.setId(notificationObject.getInt("id"));
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("GET NOTIFICATION ID ERROR", e.toString());
				}
				try {
					notification.setMatchId(notificationObject.getInt("matchId"));
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("GET NOTIFICATION MATCH_ID ERROR", e.toString());
				}
				try {
					notification.setMessageId(notificationObject.getInt("messageId"));
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("GET NOTIFICATION MESSAGE_ID ERROR", e.toString());
				}
				try {
					notification.setRead(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Uses the pending path rather than addNotification, so an entry whose id is
				// already stored deletes the stored row instead of adding a copy.
				addPendingNotification(notification);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
