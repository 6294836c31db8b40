/*
 * Reads and writes the stored Token record through the LanvarenDbHelper singleton, and asks
 * LanvarenSyncAdapter for work by putting an action name under ConstantsBroadcats.SYNC_ADAPTER in
 * a Bundle. The getters catch every exception and return null, so a failed read and an absent
 * value look the same to callers. getTokenSync, logout and app each write a Token first and only
 * then request an immediate sync. convertTokenManager merges a JSON login response into the stored
 * token and saves it, while convertAppManager turns a version response into an App.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.object_repository.App;
import com.lanvaren.object_repository.Token;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tratamento de token para o facebook
 */
public class TokenManager {

    /**
     * Context used for the helper by every method except logout and app, which pass their own
     * parameter; the getters they call still use this field.
     */
    Context context;
    /**
     * Reassigned from getInstance on each call, so it carries no state from one method to the
     * next.
     */
    LanvarenDbHelper db_helper;

    public TokenManager(Context context) {
        this.context = context;
    }

    public Token getToken() {

        Token token = null;
        try {
            db_helper = LanvarenDbHelper.getInstance(context);
            token = db_helper.getToken();
        } catch (Exception e) {
            Log.e("REGISTRATION_FB SYNC GET ERROR", e.toString());
        }
        return token;
    }

    public void setToken(Token token) {
        try {
            db_helper = LanvarenDbHelper.getInstance(context);
            db_helper.addToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String  getRegistrationIdChat() {
        String registrationIdChat = null;
        try{
            db_helper = LanvarenDbHelper.getInstance(context);
            // Any exception here, including one from calling getRegId on a null token, is caught
            // below and the method returns null.
            registrationIdChat = db_helper.getToken().getRegId();
        }
        catch(Exception e){
            Log.e("REGISTRATION_FB SYNC GET ERROR", e.toString());
        }
        return registrationIdChat;
    }

    public String  getTokenFacebook() {
        String tokenFB = null;
        try{
            db_helper = LanvarenDbHelper.getInstance(context);
            tokenFB = db_helper.getToken().getTokenFB();
        }
        catch(Exception e){
            Log.e("TOKEN_FB SYNC GET ERROR", e.toString());
        }
        return tokenFB;
    }


    /**
     * Stores a Token holding only the Facebook token and registration id, then requests a
     * GET_TOKEN sync; the sync call sits outside the try, so it runs even when the write throws.
     */
    public void getTokenSync(String token_fb, String registration_id_chat) {
        Bundle bundle = new Bundle();
        Token token = new Token();
        bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_TOKEN);

        try{
            db_helper = LanvarenDbHelper.getInstance(context);
            token.setTokenFB(token_fb);
            token.setRegId(registration_id_chat);
            db_helper.addToken(token);
        }
        catch(Exception e){
            Log.e("TOKEN_FB SYNC GET ERROR", e.toString());
        }
        LanvarenSyncAdapter.syncImmediately(context, bundle);
    }

    public void logout(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.LOGOUT);
        Token token = new Token();
        try{
            db_helper = LanvarenDbHelper.getInstance(context);
            // Copies id, Facebook token and registration id from the stored record into a fresh
            // Token, so other fields are written as a new Token has them. If getToken returns
            // null, the exception skips the write but the LOGOUT sync is still requested.
            token.setId(getToken().getId());
            token.setTokenFB(getTokenFacebook());
            token.setRegId(getRegistrationIdChat());
            db_helper.addToken(token);
        }
        catch(Exception e){
            Log.e("TOKEN_FB SYNC GET ERROR", e.toString());
        }
        LanvarenSyncAdapter.syncImmediately(context, bundle);
    }

    public void app(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_APP);
        // As in logout, the id, Facebook token and registration id are copied into the new Token.
        Token token = new Token();
        try{
            db_helper = LanvarenDbHelper.getInstance(context);
            token.setId(getToken().getId());
            token.setTokenFB(getTokenFacebook());
            token.setRegId(getRegistrationIdChat());
            db_helper.addToken(token);
        }
        catch(Exception e){
            Log.e("TOKEN_FB SYNC GET ERROR", e.toString());
        }
        LanvarenSyncAdapter.syncImmediately(context, bundle);
    }

    /**
     * Each key is read in its own try, so a missing "minVersion" still lets "currentVersion" be
     * set; if the string is not JSON at all, an App with both fields null is returned.
     */
    public App convertAppManager(String string) {
        App app_manager = new App();

        try {
            JSONObject response_json = new JSONObject(string);
            try {
                app_manager.setMinVersion(response_json.getString("minVersion"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }

            try {
                app_manager.setCurrentVersion(response_json.getString("currentVersion"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return app_manager;
    }

    /**
     * Starts from the stored token or a new one. Example: stored regId "a" and argument "b" set
     * regId to "b" and save it at once, before parsing, so the new id is kept even if the response
     * is unreadable.
     */
    public Token convertTokenManager(String string, String registration_id_chat) {
        Token token_manager = getToken();
        if (token_manager == null){
            token_manager = new Token();
        }
        if ( registration_id_chat != null && !registration_id_chat.equals(token_manager.getRegId())){
            token_manager.setRegId(registration_id_chat);
            setToken(token_manager);
        }

        try {
            JSONObject response_json = new JSONObject(string);
            // Both "token" and "profile" must be present; if either is missing, the outer catch
            // skips all four fields and the second save, and only the registration id update
            // remains.
            JSONObject token = response_json.getJSONObject("token");
            JSONObject profile = response_json.getJSONObject("profile");

            // Fields are parsed one by one, so a missing key leaves only that field unchanged.
            try {
                token_manager.setId(token.getString("id"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }

            try {
                token_manager.setTtl(token.getInt("ttl"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }

            try {
                token_manager.setCreated(token.getString("created"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }

            try {
                token_manager.setTokenFB(profile.getString("fbAccessToken"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }

            // Saves the merged token once, after every field has been applied.
            setToken(token_manager);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return token_manager;
    }

}
