// Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging), which no
// registry here serves. Written from the app's callers: registration gives an id made once and kept for this
// install; the message type is read from the received intent's "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFERENCES = "gcm_stand_in";
    private static final String REGISTRATION_ID = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Returns this install's registration id, making and keeping one on first use.
     */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String regId = prefs.getString(REGISTRATION_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString(REGISTRATION_ID, regId).apply();
        }
        return regId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
