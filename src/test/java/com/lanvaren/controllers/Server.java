package com.lanvaren.controllers;

import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.host.Host;
import com.lanvaren.manager.APIGateway;
import com.lanvaren.manager.BleenkerManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What the replacement stored for the signed-in user, asked through its HTTP API as the app asks it (APIGateway, stored token). */
public final class Server {

    private Server() {
    }

    static APIGateway api() {
        APIGateway api = new APIGateway();
        api.setAPIGateway(Host.app());
        return api;
    }

    /** The session token the app stored, read once its syncs are done (a login may be storing a new one). */
    static String token() {
        Host.settle();
        return LanvarenDbHelper.getInstance(Host.app()).getToken().getId();
    }

    /** The signed-in user's uuid, as the app stored it. */
    static String uuid() {
        return new BleenkerManager(Host.app()).getUserBleenker().getProfile().getUuid();
    }

    /** The id of the first match of this session token's person (another phone's, from Host.signInElsewhere). */
    static int firstMatchId(String sessionToken) throws Exception {
        return new JSONArray(api().match(sessionToken, "")).getJSONObject(0).getInt("id");
    }

    /** The first names near-me still offers at the user's position, all pages. */
    static List<String> nearMe(String accessToken) throws Exception {
        double[] at = Host.backend.position(accessToken);
        return nearMe(api(), token(), "" + at[0], "" + at[1]);
    }

    /** The first names of every person near-me gives at that position, following nextUUID to the end. */
    public static List<String> nearMe(APIGateway api, String token, String latitude, String longitude) throws Exception {
        List<String> names = new ArrayList<>();
        String next = "";
        do {
            JSONObject page = new JSONObject(api.nearMe(token, latitude, longitude, next));
            JSONArray bleenks = page.getJSONArray("bleenks");
            for (int i = 0; i < bleenks.length(); i++) {
                names.add(bleenks.getJSONObject(i).getJSONObject("bleenker").getString("firstName"));
            }
            next = page.getJSONObject("page").getString("nextUUID");
        } while (!next.isEmpty());
        return names;
    }

    /** The user's matches, as "Name" or "Name (flirt)". */
    static List<String> matches() throws Exception {
        JSONArray all = new JSONArray(api().match(token(), ""));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject match = all.getJSONObject(i);
            names.add(match.getJSONObject("bleenker").getString("firstName") + (match.getBoolean("flirt") ? " (flirt)" : ""));
        }
        return names;
    }

    static int flirtsAvailable() throws Exception {
        return new JSONObject(api().appFeatures(token())).getJSONObject("flirt").getInt("available");
    }
}
