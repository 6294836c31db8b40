/*
 * Holds the near-me paging state in one shared instance. updateListBleenker asks the sync adapter
 * for the next page, passing the stored nextUUID cursor and the coordinates. convertNearmeManager
 * then parses the returned JSON, hands it to BleenkManager, and moves the cursor on or clears it.
 * The static lockUpdate flag lets only one request start until setLockUpdate(false) is called.
 * setContext must be called first, because both the sync request and the Bleenk conversion use
 * that context.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvaren.object_repository.Bleenk;
import com.lanvaren.object_repository.NearMe;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NearmeManager {
	Context context;
	/**
	 * Created on the first getNearmeManager call and reused by every later call.
	 */
	public static NearmeManager nearmeManager = null;
	List<Bleenk> listBleenk = new ArrayList<Bleenk>();
	NearMe nearme = new NearMe();
	/**
	 * Static, so the lock belongs to the class rather than to any one instance.
	 */
	public static boolean lockUpdate = false;
	private boolean isFinishUpdate = false;

	public static NearmeManager getNearmeManager() {
		if (nearmeManager == null) {
			Log.d("NearMe", "Creo ");
			nearmeManager = new NearmeManager();
		}
		return nearmeManager;
	}
	
	public boolean getIsFinishUpdate() {
		return isFinishUpdate;
	}
	
	public boolean getLockUpdate() {
		return lockUpdate;
	}
	
	public void setLockUpdate(boolean lockUpdate) {
		NearmeManager.lockUpdate = lockUpdate;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void updateListBleenker(String latitude, String longitude) {
		Log.d(getClass().getSimpleName(), lockUpdate + " lock");
		// A call made while the lock is set is dropped, not queued.
		if (!lockUpdate) {
			setLockUpdate(true);
			Bundle bundle = new Bundle();
			bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.UPDATE_NEARME_DATA);
			Log.d("NearMe", "NearmeManager LATITUDE " + latitude);
			Log.d("NearMe", "NearmeManager LONGITUDE " + longitude);
			Log.d("NearMe", "Cerco errore update " + getNearmeManager().getNearMe().getNextUUID());
			Log.d("NearMe", getNearmeManager().getNearMe().getNextUUID());
			// An empty cursor is sent when no page has been read yet or after an earlier
			// conversion cleared it.
			bundle.putString(ConstantsBroadcats.NEXTUUID, getNearmeManager().getNearMe().getNextUUID());
			bundle.putString(ConstantsBroadcats.LATITUDE, latitude);
			bundle.putString(ConstantsBroadcats.LONGITUDE, longitude);
			LanvarenSyncAdapter.syncImmediately(context, bundle);
		}
	}

	public NearMe getNearMe() {
		return nearme;
	}

	public List<Bleenk> getListBleenk() {
		return listBleenk;
	}

	public List<Bleenk> convertNearmeManager(String obj) {
		if (nearme == null) {
			nearme = new NearMe();
		}

		JSONObject objnear = null;
		try {
			try {
				Log.d("NearMe", "Cerco errore " + obj);
				// The list and the end mark are reset before parsing. The size checks below count
				// whatever it holds after convertBleenkManager returns.
				listBleenk = new ArrayList<Bleenk>();
				isFinishUpdate = false;
				objnear = new JSONObject(obj);
				BleenkManager.getBleenkManager().convertBleenkManager(objnear, context);
				Log.d("NearMe", "NearManager fine convert");
			} catch (Exception e) {
				Log.e("NearMe", "NearmeManager Error" + e.getMessage() + " Obj " + obj);
			}
			try {

				// Cursor rules: no items with cursor "" sets the end mark; no items with cursor
				// "abc" clears the cursor to ""; any items means page.nextUUID from the response
				// becomes the cursor.
				if (listBleenk.size() == 0 && nearme.getNextUUID().equals("")) {
					isFinishUpdate = true;
					
				} else if (listBleenk.size() == 0 && !nearme.getNextUUID().equals("")) {
					nearme.setNextUUID("");
				} else {
					JSONObject objpage = objnear.getJSONObject("page");
					nearme.setNextUUID(objpage.getString("nextUUID"));
					Log.d("ConvertNearMeManager", "Cerco errore  " + nearme.getNextUUID());
				}
			} catch (Exception e1) {
				Log.e("NearMe", "NextUUID vuoto");
				nearme.setNextUUID("");
			}

			Log.d("NearMe", "NearmeManager finita" + listBleenk.size());
		} catch (Exception e) {
			Log.e("NearMe", "NearmeManager" + e.getMessage());
			e.printStackTrace();
		}
		return listBleenk;
	}

}
