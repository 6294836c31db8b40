/*
 * Wraps the profile, location and gallery requests of a remote API for one Android context,
 * turning JSON replies into Profile_v2, Location and GalleryPicture objects. Each request method
 * takes the same path: build and bind an APIGateway, read the token through LanvarenDbHelper, call
 * one gateway method with the token id, screen the reply with checkForErrors, then hand it to the
 * matching converter. The only state held between calls is the context, so the methods need no
 * call order beyond a token already being stored. A failed token read, an error reply or
 * unparsable JSON comes back as null, while a single bad field only leaves that property unset and
 * prints a stack trace.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.util.Log;

import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.object_repository.FacebookFriend;
import com.lanvaren.object_repository.FacebookInterest;
import com.lanvaren.object_repository.GalleryPicture;
import com.lanvaren.object_repository.Location;
import com.lanvaren.object_repository.Profile_v2;
import com.lanvaren.object_repository.Token;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public call builds a fresh APIGateway bound to the stored context, reads the token from
 * LanvarenDbHelper, sends one request and parses the reply. Failures come back as null rather than
 * as exceptions.
 */
public class ProfileManager {

    /**
     * Set once in the constructor and used on every call, both to bind the gateway and to reach
     * the database helper.
     */
    private Context context;

    public ProfileManager(Context context){
        this.context = context;
    }

    /**
     * Fetches the profile for the given id, authenticated with the stored token. A null result
     * means the token read failed, the response was null or an error object with a "code", or the
     * response was not a JSON object.
     */
    public Profile_v2 getProfile(String id) {
        Log.d("ProfileManager", "I'm in getProfile");
        Log.d("ProfileManager", id);
        APIGateway apiGateway = new APIGateway();
        apiGateway.setAPIGateway(context);
        Token t;
        String message;

        Profile_v2 profile=null;
        try {
            // Only the token read sits inside this try, so the NullPointerException caught below
            // is one raised by getInstance or getToken; the gateway call that follows runs outside
            // it.
            t = LanvarenDbHelper.getInstance(context).getToken();
            Log.d("ProfileManager", "token from DB " + t);
        }catch (NullPointerException e){
            Log.e("ProfileManager", "No Token was returned from DB!");
            // profile is still null at this point, so this returns null.
            return profile;
        }
        message = apiGateway.getProfile(t.getId(), id);
        Log.d("ProfileManager", "message from API-W: " + message);
        // A null response or an error object gives a null profile. Any other response goes to
        // the parser, which returns null if the text is not a JSON object.
        if (!checkForErrors(message)) {
            profile = convertProfileFromJSON(message);
        }
        return profile;

    }

    /**
     * The user's own gallery, or null when getProfile gives no profile (the request failed).
     */
    public ArrayList<GalleryPicture> getOwnGallery() {
        // Passes an empty id; whatever the gateway returns for it is parsed as the profile whose
        // gallery is handed back, and a null profile gives a null gallery instead of an exception.
        Profile_v2 profile = getProfile("");
        return profile != null ? profile.getGallery() : null;
    }


    /**
     * Sends the new about text and favourite location with the stored token. The reply is only
     * logged and nothing is returned, so callers get no signal of success or failure.
     */
    public void putProfile(String about, String favouriteLocation) {
        Log.d("ProfileManager", "I'm in putProfile");
        APIGateway apiGateway = new APIGateway();
        apiGateway.setAPIGateway(context);
        Token t;
        String message;
        // The whole exchange sits in this try, so a NullPointerException from the token read or
        // from the gateway call is logged as a missing token.
        try {
            t = LanvarenDbHelper.getInstance(context).getToken();
            Log.d("ProfileManager", "token from DB " + t);
            message = apiGateway.putProfile(t.getId(), about, favouriteLocation);
            Log.d("ProfileManager", "message from API-W: " + message);
        }catch (NullPointerException e){
            Log.e("ProfileManager", "No Token was returned from DB!");
        }

    }


    /**
     * Reports an error when the message is null or is a JSON object carrying a "code" field. Any
     * other text passes, including malformed JSON.
     */
    private boolean checkForErrors(String message) {

        // Example: {"code":"401"} is an error; {"code":null} and {"city":"x"} pass, because isNull
        // is true both for an absent key and for a JSON null. Text such as [{"id":1}] fails the
        // JSONObject parse and also passes, which lets the array replies of the gallery and
        // location calls through.
        boolean returnValue = false;
        if (message == null){
            returnValue = true;
        } else {
            Log.d("CheckForErrors", message);
            JSONObject jsonObject;
            try {
                // A JSONException here is swallowed by the empty catch, so returnValue stays false
                // for any text that is not a JSON object.
                jsonObject = new JSONObject(message);
                String code;
                if(!jsonObject.isNull("code")){
                    code = jsonObject.getString("code");
                    returnValue = true;
                }

            } catch (JSONException e1) {

            }
        }
        return returnValue;
    }

    /**
     * Fetches every location with the stored token. Returns null when the token read fails, the
     * reply counts as an error, or convertLocationsFromJSON gives null.
     */
    public ArrayList<Location> getLocations() {
        Log.d("ProfileManager", "I'm in putProfile");
        APIGateway apiGateway = new APIGateway();
        apiGateway.setAPIGateway(context);
        Token t;
        String message;
        ArrayList<Location> loc = null;
        try {
            t = LanvarenDbHelper.getInstance(context).getToken();
            Log.d("ProfileManager", "token from DB " + t);
        }catch (NullPointerException e){
            Log.e("ProfileManager", "No Token was returned from DB!");
            return loc;
        }
        message = apiGateway.locations(t.getId());
        Log.d("ProfileManager", "message from API-W: " + message);
        if (!checkForErrors(message)) {
            loc = convertLocationsFromJSON(message);
        }
        return loc;
    }

    /**
     * Parses a JSON array of location objects. Null or empty text, and any text that is not a JSON
     * array, give null; an empty array gives an empty list.
     */
    public ArrayList<Location> convertLocationsFromJSON(String message) {
        Log.d("convLocationsFromJSON", "i'm here");
        JSONArray jsonArray;
        JSONObject jsonObject;
        ArrayList<Location> locations = new ArrayList<>();
        if((message == null) || message.isEmpty()){
            locations = null;
        } else {
            try {
                jsonArray = new JSONArray(message);

                // i runs from 0 to length minus 1, so a zero-length array skips the loop. If an
                // element is not a JSON object, getJSONObject throws JSONException, which reaches
                // the outer catch and discards the whole list, not just that entry.
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    Location loc = new Location();
                    // Each field is read in its own try, so a missing or mistyped key leaves only
                    // that setter uncalled and the Location is still added with its other fields.
                    try{
                        loc.setId(jsonObject.getInt("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try{
                        loc.setName(jsonObject.getString("name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try{
                        loc.setLogoBright(jsonObject.getString("logoBright"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try{
                        loc.setLogoDark(jsonObject.getString("logoDark"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try{
                        loc.setText(jsonObject.getString("text"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    locations.add(loc);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                locations = null;
            }
        }
        return locations;
    }

    /**
     * Uploads the picture at path to the given gallery position and returns the gallery the server
     * sends back. Because the whole exchange sits in the try, a NullPointerException from the
     * token read or the gateway call leads to a null result.
     */
    public ArrayList<GalleryPicture> putPicture(String path, int position) {
        Log.d("ProfileManager", "I'm in putProfile");
        APIGateway apiGateway = new APIGateway();
        apiGateway.setAPIGateway(context);
        Token t;
        String message;
        ArrayList<GalleryPicture> gallery = null;
        try {
            t = LanvarenDbHelper.getInstance(context).getToken();
            Log.d("ProfileManager", "token from DB " + t);
            message = apiGateway.putPicture(t.getId(), path, position);
            Log.d("ProfileManager", "message from API-W: " + message);
            // The reply is expected to be a JSON array; checkForErrors lets arrays through because
            // they fail its JSONObject parse.
            if (!checkForErrors(message)) {
                gallery = convertGalleryFromJSON(message);
            }
        }catch (NullPointerException e){
            Log.e("ProfileManager", "No Token was returned from DB!");
        }
        return gallery;
    }

    /**
     * Parses a JSON array of pictures with the same rules as the location parser. Example:
     * [{"id":3,"position":1,"url":"u"},{"id":4}] gives two pictures, the second with only its id
     * set; null, empty or non-array text gives null.
     */
    private ArrayList<GalleryPicture> convertGalleryFromJSON(String message) {
        JSONArray jsonArray;
        JSONObject jsonObject;
        ArrayList<GalleryPicture> gallery = new ArrayList<>();
        if((message == null) || message.isEmpty()){
            gallery = null;
        } else {
            try {
                jsonArray = new JSONArray(message);

                // An element that is not a JSON object throws out of the loop to the outer catch,
                // so one bad entry turns the whole result into null.
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    GalleryPicture gal = new GalleryPicture();
                    try{
                        gal.setId(jsonObject.getInt("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try{
                        gal.setPosition(jsonObject.getInt("position"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try{
                        gal.setUrl(jsonObject.getString("url"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gallery.add(gal);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                gallery = null;
            }
        }
        return gallery;
    }

    /**
     * Deletes the picture with the given id and returns the updated gallery from the reply, or
     * null on a token failure, an error reply or an unparsable array.
     */
    public ArrayList<GalleryPicture> deletePicture(int id) {

        String message;
        ArrayList<GalleryPicture> gallery = null;
        APIGateway apiGateway = new APIGateway();
        apiGateway.setAPIGateway(context);
        Log.d("deletePicture", "id: "+id);
        try {
            Token t = LanvarenDbHelper.getInstance(context).getToken();
            Log.d("ProfileManager", "token from DB " + t);
            Log.d("deletePic", "" + id);
            message = apiGateway.deletePicture(t.getId(), id);
            Log.d("ProfileManager", "message from API-W: " + message);
            if (!checkForErrors(message)) {
                gallery = convertGalleryFromJSON(message);
            }

        }catch (NullPointerException e){
            Log.e("ProfileManager", "No Token was returned from DB!");
        }
        return gallery;
    }
    /**
     * Asks the server to swap the two pictures identified by id1 and id2 and returns the gallery
     * from the reply, with the same null cases as deletePicture.
     */
    public ArrayList<GalleryPicture> swapImages (int id1, int id2){
        String message;
        ArrayList<GalleryPicture> gallery = null;
        APIGateway apiGateway = new APIGateway();
        apiGateway.setAPIGateway(context);
        try {
            Token t = LanvarenDbHelper.getInstance(context).getToken();
            Log.d("ProfileManager", "token from DB " + t);

            message = apiGateway.swapImages(t.getId(), id1, id2);
            Log.d("ProfileManager", "message from API-W: " + message);
            if (!checkForErrors(message)) {
                gallery = convertGalleryFromJSON(message);
            }

        }catch (NullPointerException e){
            Log.e("ProfileManager", "No Token was returned from DB!");
        }
        return gallery;
    }

    /**
     * Requests the Facebook picture at the given position be set in the gallery and parses the
     * returned gallery, with the same null cases as the other gallery calls.
     */
    public ArrayList<GalleryPicture> setFacebookPicture (int position){
        String message;
        ArrayList<GalleryPicture> gallery = null;
        APIGateway apiGateway = new APIGateway();
        apiGateway.setAPIGateway(context);
        try {
            Token t = LanvarenDbHelper.getInstance(context).getToken();
            Log.d("ProfileManager", "token from DB " + t);

            message = apiGateway.setFacebookPicture(t.getId(), position);
            Log.d("ProfileManager", "message from API-W: " + message);
            if (!checkForErrors(message)) {
                gallery = convertGalleryFromJSON(message);
            }

        }catch (NullPointerException e){
            Log.e("ProfileManager", "No Token was returned from DB!");
        }
        return gallery;
    }


    /**
     * Builds a Profile_v2 from one JSON object. getProfile only calls it after checkForErrors has
     * rejected a null reply. Only a failed top-level parse gives null; every other failure leaves
     * the matching property unset.
     */
    public Profile_v2 convertProfileFromJSON(String message) {

        Profile_v2 returnValue = new Profile_v2();
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(message);
            try {
                // Each top-level key has its own try, so a missing or mistyped key leaves that
                // property unset while the later keys are still read.
                returnValue.setCity(jsonObject.getString("city"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // An absent or non-array gallery key throws here and setGallery is skipped. An
                // element that is not an object throws inside the loop and reaches the same catch,
                // so the partly built list is dropped and the gallery stays unset.
                JSONArray gal = jsonObject.getJSONArray("gallery");
                ArrayList<GalleryPicture> gallery = new ArrayList<>();
                JSONObject obj;
                for (int i = 0; i <= gal.length()-1; i++) {
                    obj = gal.getJSONObject(i);
                    GalleryPicture galleryPicture = new GalleryPicture();

                    try {
                        galleryPicture.setUrl(obj.getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        galleryPicture.setId(obj.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        galleryPicture.setPosition(obj.getInt("position"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    gallery.add(galleryPicture);
                }
                // Reached only after every element parsed, so the profile never holds a partial
                // gallery.
                returnValue.setGallery(gallery);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                returnValue.setAbout(jsonObject.getString("about"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                returnValue.setFavouriteLocationId(jsonObject.getInt("favouriteLocationId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //likes
            try {
                // Unlike the three lists below, likes has no has() check, so an absent key prints
                // a stack trace and leaves the interests unset.
                JSONArray jsonLikes = jsonObject.getJSONArray("likes");
                ArrayList<FacebookInterest> interests = new ArrayList<>();
                JSONObject obj;
                for (int i = 0; i <= jsonLikes.length()-1; i++) {
                    obj = jsonLikes.getJSONObject(i);
                    FacebookInterest tmp = new FacebookInterest();
                    try {
                        tmp.setName(obj.getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Each of the four entry fields is read separately, so an interest missing
                        // firstName still keeps its name, id and url.
                        tmp.setFirstName(obj.getString("firstName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tmp.setId(obj.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tmp.setUrl(obj.getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    interests.add(tmp);
                }
                returnValue.setInterests(interests);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //mutual likes
            try {
            // has() skips an absent key without a stack trace; a key that is present but not an
            // array still throws from getJSONArray and lands in the catch below, leaving the
            // shared likes unset.
            if(jsonObject.has("mutualLikes")) {
                JSONArray jsonMutualLikes = jsonObject.getJSONArray("mutualLikes");
                ArrayList<FacebookInterest> sharedLikes = new ArrayList<>();
                JSONObject obj;
                for (int i = 0; i <= jsonMutualLikes.length() - 1; i++) {
                    obj = jsonMutualLikes.getJSONObject(i);
                    FacebookInterest tmp = new FacebookInterest();
                    try {
                        tmp.setName(obj.getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tmp.setFirstName(obj.getString("firstName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tmp.setId(obj.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tmp.setUrl(obj.getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sharedLikes.add(tmp);
                }
                returnValue.setSharedLikes(sharedLikes);
            }} catch (JSONException e) {
                e.printStackTrace();
            }

            //friends
            try {
                if(jsonObject.has("friends")) {
                    // Friends are parsed into FacebookFriend objects, but from the same four keys
                    // as the interests: name, firstName, id and url.
                    ArrayList<FacebookFriend> friends = new ArrayList<>();
                    JSONArray jsonFriends = jsonObject.getJSONArray("friends");
                    JSONObject obj;
                    for (int i = 0; i <= jsonFriends.length() - 1; i++) {
                        obj = jsonFriends.getJSONObject(i);
                        FacebookFriend tmp = new FacebookFriend();
                        try {
                            tmp.setName(obj.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            tmp.setFirstName(obj.getString("firstName"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            tmp.setId(obj.getInt("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            tmp.setUrl(obj.getString("url"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        friends.add(tmp);
                    }
                    // Set only when the key exists and every element parsed; otherwise the friends
                    // stay as the new Profile_v2 left them.
                    returnValue.setFriends(friends);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //mutualfriends
            try {
                // Same pattern as friends: the key is optional, and any non-object element drops
                // the whole list.
                if(jsonObject.has("mutualFriends")) {
                    ArrayList<FacebookFriend> sharedFriends = new ArrayList<>();
                    JSONArray jsonMutualFriends = jsonObject.getJSONArray("mutualFriends");
                    JSONObject obj;
                    for (int i = 0; i <= jsonMutualFriends.length() - 1; i++) {
                        obj = jsonMutualFriends.getJSONObject(i);
                        FacebookFriend tmp = new FacebookFriend();
                        try {
                            tmp.setName(obj.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            tmp.setFirstName(obj.getString("firstName"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            tmp.setId(obj.getInt("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            tmp.setUrl(obj.getString("url"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sharedFriends.add(tmp);
                    }
                    returnValue.setSharedFriends(sharedFriends);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }


        } catch (JSONException e) {
            e.printStackTrace();
            // Reached only when message itself is not a JSON object, for example an array or plain
            // text; failures inside the field blocks are caught earlier and never get here.
            returnValue = null;
        }
        return returnValue;
    }
}
