package com.lanvaren.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.object_repository.Bleenk;
import com.lanvaren.object_repository.Location;
import com.lanvaren.object_repository.Token;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handle works needed by Bleenk
 *
 */
public class BleenkManager {

    /**
     * The instance is created on the first call and shared afterwards.
     */
    private static BleenkManager bleenkManager;

    public static BleenkManager getBleenkManager() {

        if (bleenkManager == null) {
            bleenkManager = new BleenkManager();
        }

        return bleenkManager;
    }

    /**
     * Schedule a sync for a YesBleenk request
     *
     * @param context
     * @param bleenkId bleenk id
     * @param location location where bleenk appear
     */
    public void postYesBleenk(Context context, String bleenkId, Location location) {
        Log.d("BleenkManager", "putUndo: bleenkId" + bleenkId + " - location is null? " + (location == null));
        // Pass the information to sync adapter when to sync YES_BLEENK
        Bundle settingsBundle = new Bundle();
        // The sync adapter picks the request from this key, so YES_BLEENK and NO_BLEENK differ
        // only in this value.
        settingsBundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.YES_BLEENK);
        settingsBundle.putString(ConstantsBroadcats.BLEENK_ID, bleenkId);
        if (location != null) {
            // The location id is sent as a string and is left out entirely when there is no
            // location.
            settingsBundle.putString(ConstantsBroadcats.LOCATION_ID, "" + location.getId());
        }
        // Start synchronization immediately
        LanvarenSyncAdapter.syncImmediately(context, settingsBundle);
    }

    /**
     * Schedule a sync for a NoBleenk request
     *
     * @param context
     * @param bleenkId bleenk id
     * @param location location where bleenk appear
     */
    public void postNoBleenk(Context context, String bleenkId, Location location) {
        Log.d("BleenkManager", "putUndo: bleenkId" + bleenkId + " - location is null? " + (location == null));
        // Pass the information to sync adapter when to sync NO_BLEENK
        Bundle settingsBundle = new Bundle();
        // This is the same bundle layout as postYesBleenk, with only the request type changed.
        settingsBundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.NO_BLEENK);
        settingsBundle.putString(ConstantsBroadcats.BLEENK_ID, bleenkId);
        if (location != null) {
            settingsBundle.putString(ConstantsBroadcats.LOCATION_ID, "" + location.getId());
        }
        // Start synchronization immediately
        LanvarenSyncAdapter.syncImmediately(context, settingsBundle);
    }

    /**
     * Put UNDO request to backend to debit from user if previous NO_BLEENK was wrong
     *
     * @param context
     * @param bleenkId bleenk id
     */
    public void putUndo(Context context, String bleenkId) {

        APIGateway apiGateway = new APIGateway();

        //define here APIGateway to work in
        apiGateway.setAPIGateway(context);

        //get token from DB
        try {
            LanvarenDbHelper dbHelper = LanvarenDbHelper.getInstance(context);
            // A null token makes token.getId() throw below, and the catch logs it as a missing
            // token.
            Token token = dbHelper.getToken();
            Log.d("BleenkManager", "putUndo: token from DB " + token);
            //check if bleenkId is valid
            if (bleenkId != null) {

                String jasonBleenk = apiGateway.putUndo(token.getId(), bleenkId);

                Log.d("BleenkManager", "putUndo: " + jasonBleenk);
            } else {
                Log.e(this.getClass().getSimpleName(), "putUndo: no valid BleenkUUID");
            }
        } catch (NullPointerException e) {
            Log.e("BleenkManager", "putUndo: No Token was returned from DB!");
        }
    }

    /**
     * Receive a json and pass deserialize contains to bleenker
     *
     * @param response
     * @param context
     */
    public void convertBleenkManager(JSONObject response, Context context) {

        try {

            // A missing "bleenks" key throws and is caught below, so the list is left unchanged.
            JSONArray bleenks = response.getJSONArray("bleenks");
            // looping through all bleenks
            for (int i = 0; i < bleenks.length(); i++) {
                // A bad entry stops the loop there, but entries added before it stay in the list.
                JSONObject jsonObject = bleenks.getJSONObject(i);

                //build bleenk
                Bleenk bleenk = new Bleenk();
                BleenkerManager bleenkerManager = new BleenkerManager(context);
                bleenk.setBleenker(bleenkerManager.convertBleenkerManager(jsonObject));
                bleenk.setLocation(LocationsManager.getLocationManager().convertLocationManager(jsonObject, context));
                // The id is read after the bleenker and location, so a missing "id" discards that
                // entry's conversion work.
                bleenk.setBleenkId(jsonObject.getString("id"));

                //add to list of nearby bleenks
                NearmeManager.getNearmeManager().getListBleenk().add(bleenk);
            }
        } catch (JSONException ex) {
            Log.e("Bleenk","Bleenk " + ex.getMessage());
            ex.printStackTrace();
        }
    }

}
