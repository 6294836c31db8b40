/*
 * Turns location JSON into Location objects and keeps the latest single result and the latest list
 * on one shared instance. getLocationsSync only queues a GET_LOCATIONS sync request; the parsing
 * methods are called separately with JSON and store what they build in the location and locations
 * fields. Each field is read in its own try block, so a missing or mistyped key is logged while
 * the other keys still load.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvaren.object_repository.Location;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager location.
 */

public class LocationsManager {
    /**
     * List last built by convertLocationsManager, or set through setLocations; null until then.
     */
    List<Location> locations;
    /**
     * Location last built. convertLocationsManager overwrites it for each element, so after a list
     * parse it holds the last entry.
     */
    Location location;
    public static LocationsManager locationsManager;

    /**
     * Creates the shared instance on first call; unlike FlirtManager, it needs no context.
     */
    public static LocationsManager getLocationManager(){

        if(locationsManager == null)
            locationsManager = new LocationsManager();

        return locationsManager;
    }

    public void getLocationsSync(Context context){
        Bundle settingsBundle = new Bundle();
        settingsBundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_LOCATIONS);
        LanvarenSyncAdapter.syncImmediately(context,settingsBundle);
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Expects the data under a "location" key, as in {"location":{"id":4,"name":"..."}}. Without
     * that key an empty Location is stored and returned.
     */
    public Location convertLocationManager(JSONObject jsonObject, Context context){
        this.location = new Location();
        JSONObject locationObject = null;
        try {
            locationObject = jsonObject.getJSONObject("location");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (locationObject == null)
            return this.location;

        // A missing or mistyped key leaves that Location field at its default value.
        try{
            //get location id
            this.location.setId(locationObject.getInt("id"));
        }catch(Exception e){
            Log.e("GET LOCATION ID ERROR",e.toString());
        }

        try{
            //get location name
            this.location.setName(locationObject.getString("name"));
        }catch(Exception e){
            Log.e("GET LOCATION NAME ERROR",e.toString());
        }

        try{
            //get location bright logo
            this.location.setLogoBright(locationObject.getString("logoBright"));
        }catch(Exception e){
            Log.e("GET LOCATION LOGO_BRIGHT ERROR",e.toString());
        }

        try{
            //get location dark logo
            this.location.setLogoDark(locationObject.getString("logoDark"));
        }catch(Exception e){
            Log.e("GET LOCATION LOGO_DARK ERROR",e.toString());
        }

        try{
            //get location text
            this.location.setText(locationObject.getString("text"));
        }catch(Exception e){
            Log.e("GET LOCATION TEXT ERROR",e.toString());
        }

        return this.location;
    }

    /**
     * Same reads as convertLocationManager, but on the location object itself; null gives an empty
     * Location, which is also stored.
     */
    public Location convertInternLocationManager(JSONObject locationObject){
        this.location = new Location();
        if (locationObject == null)
            return this.location;

        try{
            //get location id
            this.location.setId(locationObject.getInt("id"));
        }catch(Exception e){
            Log.e("GET LOCATION ID ERROR",e.toString());
        }

        try{
            //get location name
            this.location.setName(locationObject.getString("name"));
        }catch(Exception e){
            Log.e("GET LOCATION NAME ERROR",e.toString());
        }

        try{
            //get location bright logo
            this.location.setLogoBright(locationObject.getString("logoBright"));
        }catch(Exception e){
            Log.e("GET LOCATION LOGO_BRIGHT ERROR",e.toString());
        }

        try{
            //get location dark logo
            this.location.setLogoDark(locationObject.getString("logoDark"));
        }catch(Exception e){
            Log.e("GET LOCATION LOGO_DARK ERROR",e.toString());
        }

        try{
            //get location text
            this.location.setText(locationObject.getString("text"));
        }catch(Exception e){
            Log.e("GET LOCATION TEXT ERROR",e.toString());
        }
        return this.location;
    }

    public List<Location> convertLocationsManager(String json){
        // A new list replaces the old one before parsing, so invalid JSON leaves it empty, and an
        // error partway keeps the elements already added. Example: [{"id":1},{"id":2}] gives two
        // Locations with ids 1 and 2, and leaves location holding id 2.
        this.locations = new ArrayList<>();
        try {
            JSONArray jsonObjects = new JSONArray(json);
            for(int index = 0; index < jsonObjects.length(); index++){
                JSONObject object = jsonObjects.getJSONObject(index);
                Location location = new Location();
                location = convertInternLocationManager(object);
                this.locations.add(location);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locations;
    }
}
