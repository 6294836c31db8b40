/*
 * Clears the local SQLite tables through the shared database helper; logout and disconnect run the
 * same clearing step and differ only in the log tag written when it fails.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.util.Log;

import com.lanvaren.dbsmanager.LanvarenDbHelper;

/**
 * Used when deleting the information from SQLite database.
 */
public class LogoutManager {
    private Context context;
    private LanvarenDbHelper dbHelper;


    public LogoutManager(Context context) {
        this.context = context;
    }


    public void logout() {
        try {
            // The helper instance is fetched on every call, so the field never needs to be set
            // beforehand and either method can be called first.
            dbHelper = LanvarenDbHelper.getInstance(context);
            dbHelper.clearLanvarenTables();
        } catch (Exception e) {
            Log.e("LOGOUT CLEAR TABLES ERROR", e.toString());
        }
    }

    public void disconnect() {
        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            dbHelper.clearLanvarenTables();
        } catch (Exception e) {
            Log.e("DISCONNECT  CLEAR TABLES ERROR", e.toString());
        }
    }
}
