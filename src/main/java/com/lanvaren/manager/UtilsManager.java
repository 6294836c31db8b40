/*
 * Passes UtilsDb records to and from LanvarenDbHelper: initUtils stores one, getUtils reads it
 * back, and the three update methods each hand the given object to the helper method of the same
 * name.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.util.Log;

import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.object_repository.UtilsDb;

/**
 * Thin wrapper over LanvarenDbHelper for the UtilsDb record. Every call fetches the helper again
 * and only logs failures, so callers get no signal that a write failed.
 */
public class UtilsManager {

    private Context context;
    /**
     * Overwritten by getInstance on every call, so it only holds the last helper fetched.
     */
    private LanvarenDbHelper dbHelper;

    public UtilsManager(Context context){
        this.context = context;
    }

    public void initUtils(UtilsDb utils){
        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            dbHelper.initUtils(utils);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public UtilsDb getUtils(){
        // Returned as null when the helper throws, so callers must be ready for null.
        UtilsDb utils = null;

        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            utils = dbHelper.getUtils();
        }catch (Exception e){
            e.printStackTrace();
            Log.e("GET UTILS ERROR", e.toString());
        }

        return utils;
    }

    public void updateUtilsAlert(UtilsDb utils){

        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            dbHelper.updateUtilsAlert(utils);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("GET UTILS ALERT ERROR", e.toString());
        }

    }


    /**
     * Which stored values each update changes is decided by the helper; these methods differ only
     * in which helper method they call.
     */
    public void updateDeleteFlirtAlert(UtilsDb utils){

        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            dbHelper.updateDeleteFlirtAlert(utils);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("GET UTILS ALERT ERROR", e.toString());
        }

    }

    public void updateUtilsTutorial(UtilsDb utils){

        try {
            dbHelper = LanvarenDbHelper.getInstance(context);
            dbHelper.updateUtilsTutorial(utils);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("GET UTILS TUTORIAL ERROR", e.toString());
        }

    }

}
