/*
 * Connects the match screens, the local SQLite store and the sync adapter. Reads go straight to
 * the database helper, while refreshes, confirmations and deletions are queued as immediate sync
 * requests whose Bundle carries an action key and, where needed, the match id as a string. The
 * convert methods turn server JSON into Match objects, building the bleenker, location and message
 * parts through their own managers; some store each match through addMatch, others only return it.
 * A separate path fetches coupons through the API gateway with the stored token and parses them
 * field by field. Most methods reassign the dbHelper field from the shared instance before use.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.object_repository.AllCoupons;
import com.lanvaren.object_repository.Coupon;
import com.lanvaren.object_repository.DateCoupon;
import com.lanvaren.object_repository.DriveCoupon;
import com.lanvaren.object_repository.Match;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a (Match)Manager class that gets a list of all Matches from the database.
 * Also handles when a bleenker confirms a match.
 */

public class MatchManager {
    Context context;
    /**
     * Shared by the instance methods; removeItemFromDb uses it as left by an earlier call instead
     * of fetching the instance itself.
     */
    LanvarenDbHelper dbHelper;

    public MatchManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the locally stored list at once and only then queues a sync with the GET_MATCH
     * action, so the caller sees the data as it was before that sync runs. On a database error the
     * result is null.
     */
    public List<Match> refreshMatchList() {
        List<Match> listMatches = null;
        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            listMatches = dbHelper.getMatchList();
        } catch (Exception e) {
            Log.e("GET MATCH LIST ERROR", e.toString());
        }
        // The offline toast does not stop the sync request below from being queued.
        if (!ConnectionManager.getConnectionManager().isConnectingToInternet(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }
        Bundle extras = new Bundle();
        extras.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_MATCH);
        LanvarenSyncAdapter.syncImmediately(context, extras);
        return listMatches;
    }

    public List<Match> getMatchList() {
        List<Match> listMatches = null;
        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            listMatches = dbHelper.getMatchList();
        } catch (Exception e) {
            Log.e("GET MATCH LIST ERROR", e.toString());
        }
        return listMatches;
    }

    /**
     * Gets called when a bleenker confirms a match. Uses SyncAdapter to request the confirmed match.
     *
     * @param match the selected match by the user.
     */
    public void getMatchConfirmedSync(Match match) {
        Bundle extras = new Bundle();
        extras.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_MATCH_CONFIRMED);
        // The id is sent as a string because the extras are read back as strings under MATCH_ID.
        extras.putString(ConstantsBroadcats.MATCH_ID, "" + match.getId());
        LanvarenSyncAdapter.syncImmediately(context, extras);
    }


    public void deleteMatch(Match match) {
        Bundle extras = new Bundle();
        extras.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.DELETE_MATCH);
        extras.putString(ConstantsBroadcats.MATCH_ID, "" + match.getId());
        LanvarenSyncAdapter.syncImmediately(context, extras);
    }

    /**
     * Turns a server timestamp of the form date, "T", time, ".", fraction into a short day and
     * month label such as "05 Mar". A null input returns "", and so does any input without a ".",
     * because indexOf gives -1 and substring then throws into the catch.
     */
    public String getMatchDate(String completeDate) {
        if (completeDate != null) {
            try {

                completeDate = completeDate.replace("T", " ");
                int index = completeDate.indexOf(".");
                completeDate = completeDate.substring(0, index);

                final String DATE_FORMATE = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat df = new SimpleDateFormat(DATE_FORMATE);
                TimeZone tz = TimeZone.getDefault();
                // The pattern is parsed in the default time zone, so d is the instant of that
                // wall-clock time in the local zone.
                Date d = df.parse(completeDate);
                // shift the server time by the default time zone's offset at that date
                long offset = tz.getOffset(d.getTime());
                // Worked example: in a zone at UTC+2 the offset is 7,200,000 ms, so a parsed 23:30
                // becomes 01:30 on the next day and the label moves forward by one day.
                long milli = d.getTime() + offset;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(milli);
                // The second format keeps only the day number and the short month name, formatted
                // in the default locale.
                df = new SimpleDateFormat("dd MMM");
                completeDate = df.format(calendar.getTime());
            } catch (Exception e) {
                e.printStackTrace();
                completeDate = "";
            }
        } else {
            completeDate = "";
        }
        return completeDate;
    }


    public void updateNotificationMatch(Match match) {
        dbHelper = LanvarenDbHelper.getInstance(context);
        // No try block here, so any exception from the helper reaches the caller.
        dbHelper.updateMatch(match);
    }


    /**
     * Hands two id lists to the helper: the ids of the matches the server returned and the profile
     * ids of their bleenkers. The user's own profile id is appended to the second list, so it is
     * always present even when the server list is empty.
     */
    public void deleteSyncMatch(List<Match> listServerMatches) {
        List<Integer> listMatchesIdServer = new ArrayList<>();
        for (Match aux : listServerMatches) {
            listMatchesIdServer.add(aux.getId());
        }

        List<Integer> listBleenkerIdServer = new ArrayList<>();
        for (Match aux : listServerMatches) {
            listBleenkerIdServer.add(aux.getBleenker().getProfile().getId());
        }
        BleenkerManager bleenkerManager = new BleenkerManager(context);
        listBleenkerIdServer.add(bleenkerManager.getUserBleenker().getProfile().getId());
        dbHelper = LanvarenDbHelper.getInstance(context);
        dbHelper.deleteSyncMatch(listMatchesIdServer, listBleenkerIdServer);

    }

    /**
     * Linear scan over the stored matches; the first one whose bleenker profile id equals
     * bleenkerId is returned, and null if none does.
     */
    public Match getMatchByIdBleenker(int bleenkerId) {
        Match findMatch = null;
        List<Match> listMatch = getMatchList();
        for (int i = 0; i < listMatch.size(); i++) {
            if (listMatch.get(i).getBleenker().getProfile().getId() == bleenkerId) {
                findMatch = listMatch.get(i);
                break;
            }
        }
        return findMatch;
    }

    public Match getMatchByIdMatch(int idMatch) {
        Match findMatch = null;
        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            findMatch = dbHelper.getMatchFromId(idMatch);
        } catch (Exception e) {
            Log.e("GET MATCH FROM ID ERROR", e.toString());
        }
        return findMatch;
    }


    public ArrayList<Match> searchForMatchinUser(String matchToSearch) {
        // The cast relies on the helper returning an ArrayList; when the trimmed query is empty
        // the full stored list is returned unchanged.
        ArrayList<Match> listMatches = (ArrayList<Match>) getMatchList();
        List<Match> validMatches = new ArrayList<>();
        matchToSearch = matchToSearch.trim();
        if (!matchToSearch.isEmpty()) {
            for (Match match : listMatches) {
                String name = match.getBleenker().getProfile().getFirstName().toLowerCase();
                Log.e("Search", "CompleteName: " + name);
                // Case-insensitive substring test on the first name only; for example "an" matches
                // both "Ana" and "Daniel".
                if (name.contains(matchToSearch.toLowerCase())) {
                    Log.d("Search", name + " contains " + matchToSearch);
                    validMatches.add(match);
                }
            }
            // validMatches was created as an ArrayList, so this cast always succeeds.
            listMatches = (ArrayList<Match>) validMatches;
        }
        return listMatches;

    }


    public void removeItemFromDb(Match match) {
        try {
            // If no earlier call has set dbHelper, the NullPointerException is caught and only
            // printed, and nothing is removed.
            dbHelper.deleteMatchFromId(match);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void addMatch(Match newMatch) {
        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            // The match row is written first, then its bleenker, location and message separately;
            // an exception stops the remaining writes and is only logged.
            dbHelper.addMatch(newMatch, newMatch.getBleenker(), newMatch.getLocation(), newMatch.getMessage());
            dbHelper.addGenericBleenker(newMatch.getBleenker());
            dbHelper.addLocation(newMatch.getLocation());
            dbHelper.addMessage(newMatch.getMessage());

        } catch (Exception e) {
            Log.e("ADD MATCH LIST ERROR", e.toString());
        }

    }

    /**
     * Parses a JSON array of full matches and stores each one as it is built. The result is true
     * only if the whole array is read without a JSONException, so an empty array gives true.
     * Matches stored before a failing element stay in the database, and storage errors inside
     * addMatch never change the result.
     */
    public boolean convertListMatchManager(String json) {
        boolean response = false;

        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            BleenkerManager bleenkerManager = new BleenkerManager(context);
            MessageManager messageManager = new MessageManager(context);

            JSONArray jsonAllMatch = new JSONArray(json);
            for (int i = 0; i < jsonAllMatch.length(); i++) {
                JSONObject jsonMatch = jsonAllMatch.getJSONObject(i);
                Match match = new Match();
                match.setCreated(jsonMatch.getString("created"));
                match.setId(jsonMatch.getInt("id"));
                match.setFlirt(jsonMatch.getBoolean("flirt"));
                match.setBleenker(bleenkerManager.convertBleenkerManager(jsonMatch));
                match.setLocation(LocationsManager.getLocationManager().convertLocationManager(jsonMatch, context));
                // The match text is copied from its location, so the location must be converted
                // before this line.
                match.setText(match.getLocation().getText());
                match.setMessage(messageManager.convertMessageManager(jsonMatch));
                addMatch(match);
            }
            response = true;
        } catch (JSONException e) {
        }
        return response;
    }


    /**
     * Expects a JSON object with a "match" key. Without that key the result is null and nothing is
     * stored; a parse error also yields null, even if some fields were already set.
     */
    public Match convertMatchManager(String json) {
        Match match = null;

        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            BleenkerManager bleenkerManager = new BleenkerManager(context);
            MessageManager messageManager = new MessageManager(context);

            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("match")) {
                JSONObject jsonMatch = jsonObject.getJSONObject("match");

                match = new Match();
                match.setCreated(jsonMatch.getString("created"));
                match.setId(jsonMatch.getInt("id"));
                match.setFlirt(jsonMatch.getBoolean("flirt"));
                match.setBleenker(bleenkerManager.convertBleenkerManager(jsonMatch));
                match.setLocation(LocationsManager.getLocationManager().convertLocationManager(jsonMatch, context));
                match.setText(match.getLocation().getText());
                match.setMessage(messageManager.convertMessageManager(jsonMatch));
                addMatch(match);
            }
        } catch (JSONException e) {
            match = null;
        }
        return match;
    }


    /**
     * Builds light matches holding only the id and a bleenker converted with the NoDb variant, and
     * stores nothing. An empty array gives an empty list, while any JSONException discards the
     * partial list and returns null.
     */
    public List<Match> convertListMatchManagerNoDb(String json) {
        List<Match> listMatches = null;

        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            listMatches = new ArrayList<>();

            BleenkerManager bleenkerManager = new BleenkerManager(context);
            JSONArray jsonAllMatch = new JSONArray(json);

            for (int i = 0; i < jsonAllMatch.length(); i++) {
                JSONObject jsonMatch = jsonAllMatch.getJSONObject(i);
                Match match = new Match();
                match.setId(jsonMatch.getInt("id"));
                match.setBleenker(bleenkerManager.convertBleenkerManagerNoDb(jsonMatch));

                listMatches.add(match);
            }
        } catch (JSONException e) {
            listMatches = null;
        }
        return listMatches;
    }

    /**
     * Same fields as the stored conversion, but nothing is written to the database. On a
     * JSONException the matches parsed up to that point are still returned, so a bad third element
     * yields a list of two.
     */
    public List<Match> convertListMatchManagerConfirmed(String match) {
        List<Match> listMatches = new ArrayList<>();
        try {

            JSONArray jsonAllMatch = new JSONArray(match);
            BleenkerManager bleenkerManager = new BleenkerManager(context);
            for (int i = 0; i < jsonAllMatch.length(); i++) {
                JSONObject jsonMatch = jsonAllMatch.getJSONObject(i);
                Match newMatch = new Match();
                newMatch.setCreated(jsonMatch.getString("created"));
                newMatch.setId(jsonMatch.getInt("id"));
                newMatch.setFlirt(jsonMatch.getBoolean("flirt"));

                newMatch.setBleenker(bleenkerManager.convertBleenkerManager(jsonMatch));
                //LOCATION
                newMatch.setLocation(LocationsManager.getLocationManager().convertLocationManager(jsonMatch, context));
                newMatch.setText(newMatch.getLocation().getText());
                //MESSAGE
                MessageManager messageManager = new MessageManager(context);
                newMatch.setMessage(messageManager.convertMessageManager(jsonMatch));

                listMatches.add(newMatch);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listMatches;
    }

    /**
     * Expects a single match object at the top level, recognised by its "id" key. If a later field
     * such as "flirt" is missing, the exception is printed and the partly filled match is returned
     * without being stored.
     */
    public Match convertMatchManagerObject(String json) {
        BleenkerManager bleenkerManager = new BleenkerManager(context);
        MessageManager messageManager = new MessageManager(context);
        Match newMatch = null;
        try {
            JSONObject jsonMatch = new JSONObject(json);
            if (jsonMatch.has("id")) {
                newMatch = new Match();
                newMatch.setCreated(jsonMatch.getString("created"));
                newMatch.setId(jsonMatch.getInt("id"));
                newMatch.setFlirt(jsonMatch.getBoolean("flirt"));

                newMatch.setBleenker(bleenkerManager.convertBleenkerManager(jsonMatch));
                //LOCATION
                newMatch.setLocation(LocationsManager.getLocationManager().convertLocationManager(jsonMatch, context));
                newMatch.setText(newMatch.getLocation().getText());
                //MESSAGE
                newMatch.setMessage(messageManager.convertMessageManager(jsonMatch));

                addMatch(newMatch);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newMatch;
    }

    /**
     * Reads the token id from the stored token and asks the gateway for the coupons of idMatch.
     * Returns null when no token is stored (the NullPointerException is caught), when the response
     * is null, or when it is not valid JSON. The local helper used here leaves the dbHelper field
     * unchanged.
     */
    public AllCoupons getCoupons(int idMatch) {
        AllCoupons coupons = null;

        APIGateway gateway = new APIGateway();
        gateway.setAPIGateway(context);
        BleenkerManager bleenkerManager = new BleenkerManager(context);
        MessageManager messageManager = new MessageManager(context);
        Match match = new Match();

        String responseServer = "";
        try {
            LanvarenDbHelper dbHelper = LanvarenDbHelper.getInstance(context);
            String tokenValue = dbHelper.getToken().getId();
            //Get coupons here
            responseServer = gateway.getCoupons(tokenValue, idMatch);
            //If no error, convert the JSON into the coupons
            if (!checkForErrors(responseServer)) {
                coupons = convertCouponsFromJSON(responseServer);
            }
        } catch (NullPointerException e) {
            Log.e("ProfileManager", "No Token was returned from DB!");
        }


        return coupons;
    }

    /**
     * Converts the response from server into an AllCoupons object, with its drive and date coupons.
     *
     * @param responseServer response from the server with the coupons information.
     * @return AllCoupons object with the fields parsed from JSON, or null if the response is null or not valid JSON.
     */
    private AllCoupons convertCouponsFromJSON(String responseServer) {
        AllCoupons coupons = null;
        if (responseServer != null) {
            coupons = new AllCoupons();
            try {
                // Only invalid top-level JSON nulls the whole result; the nested try blocks below
                // let each section and field fail on its own.
                JSONObject jsonObj = new JSONObject(responseServer);

                DriveCoupon driveCoupons = new DriveCoupon();
                try {
                    // If "drive" is absent, its setter is skipped and AllCoupons keeps no drive
                    // coupon, while the date section is still parsed; for example {"date":{...}}
                    // yields an object with only the date part set.
                    JSONObject driveToJson = jsonObj.getJSONObject("drive");
                    try {
                        // Each field has its own try, so a missing "image" leaves that field unset
                        // but still reads "text" and "coupons".
                        driveCoupons.setImage(driveToJson.getString("image"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        driveCoupons.setText(driveToJson.getString("text"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        driveCoupons.setCoupons(convertCouponsArrayList(driveToJson.getJSONArray("coupons")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    coupons.setDriveCoupon(driveCoupons);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DateCoupon dateCoupons = new DateCoupon();
                try {
                    JSONObject dateToJson = jsonObj.getJSONObject("date");
                    try {
                        dateCoupons.setImage(dateToJson.getString("image"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        dateCoupons.setText(dateToJson.getString("text"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        dateCoupons.setCoupons(convertCouponsArrayList(dateToJson.getJSONArray("coupons")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    coupons.setDateCoupon(dateCoupons);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                coupons = null;
            }
        }
        return coupons;
    }


    /**
     * Check whether there was some error on the API call.
     *
     * @param responseServer The API call return, in JSON string format.
     * @return True if there was no response. False otherwise.
     */
    private boolean checkForErrors(String responseServer) {
        // The result depends only on whether the response is null: a non-null response, including
        // one carrying a "code" field or invalid JSON, gives false.
        boolean isWrong = false;

        if (responseServer == null) {
            isWrong = true;
        } else {
            Log.d("CheckForErrors", responseServer);
            try {
                JSONObject jObject = new JSONObject(responseServer);
                if(!jObject.isNull("code")) {
                    String errorCode = jObject.getString("code");
                }
            } catch (JSONException e) {
            }
        }
        return isWrong;
    }

    /**
     * Converts the JSON list of coupons, contained in driveCoupon & dateCoupons, into a list of Coupon objects.
     *
     * @param objectArray JSONArray containing the list of coupons of drive or date, contained in the response
     *                    from the server.
     * @return Array of coupons.
     */
    private ArrayList<Coupon> convertCouponsArrayList(JSONArray objectArray) {
        // A null array gives null; otherwise every element becomes one Coupon, and a JSONException
        // while reading an element discards the whole list and returns null.
        ArrayList<Coupon> arrayList = null;
        if (objectArray == null) {
            arrayList = null;
        } else {
            try {
                arrayList = new ArrayList<>();
                //Loop through all coupons, start at 0
                for (int i = 0; i <= objectArray.length() - 1; i++) {
                    //Store a JSONObject for each iteration in the array
                    JSONObject coupon = objectArray.getJSONObject(i);
                    //Instantiate a new coupon to add it to the list.
                    Coupon tempCoupon = new Coupon();
                    //Get all fields and set them into the object...
                    try {
                        // Each field is read in its own try, so a coupon missing, for example,
                        // "url" is still added with its other fields set and the url left at its
                        // default.
                        tempCoupon.setId(coupon.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tempCoupon.setName(coupon.getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tempCoupon.setUrl(coupon.getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tempCoupon.setAddress(coupon.getString("address"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tempCoupon.setCity(coupon.getString("city"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tempCoupon.setLongitude(coupon.getDouble("longitude"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The server key "latitude" feeds the setter spelled setLatidude.
                        tempCoupon.setLatidude(coupon.getDouble("latitude"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tempCoupon.setHeaderImage(coupon.getString("headerImage"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        tempCoupon.setContentImage(coupon.getString("contentImage"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A coupon is added even when every one of its fields failed to parse, so the
                    // list length always equals the array length.
                    arrayList.add(tempCoupon);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                arrayList = null;
            }
        }
        return arrayList;
    }
}
