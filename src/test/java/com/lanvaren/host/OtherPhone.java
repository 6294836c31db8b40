package com.lanvaren.host;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Another person's phone: someone from the replacement's Facebook data signs in on a device of their own and
 * acts through the replacement's API, as the outside world does while the app under test waits for pushes.
 */
public final class OtherPhone {

    private final String accessToken;

    /** Signs in with this Facebook access token on a phone of that person's own. */
    public OtherPhone(String facebookToken) throws Exception {
        JSONObject login = (JSONObject) call("POST", "/bleenker/login/facebook", "accessToken", facebookToken,
                "deviceUUID", "phone-of-" + facebookToken, "cloudToken", "");
        accessToken = login.getJSONObject("token").getString("id");
    }

    /** One call as this person: name/value pairs, all sent in the query string; the answer's JSON object or array. */
    @SuppressWarnings("unchecked")
    public <T> T as(String method, String path, String... params) throws Exception {
        String[] all = new String[params.length + 2];
        all[0] = "access_token";
        all[1] = accessToken;
        System.arraycopy(params, 0, all, 2, params.length);
        return (T) call(method, path, all);
    }

    private static Object call(String method, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.backend.getBaseUrl() + path + query).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new JSONTokener(body.toString("UTF-8")).nextValue();
        }
    }
}
