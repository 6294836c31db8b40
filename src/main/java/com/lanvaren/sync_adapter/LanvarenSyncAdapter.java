/*
 * Carries out one server request per sync, inside an Android sync adapter, and reports the reply
 * to the rest of the app as a broadcast. A caller puts an operation name and its arguments into a
 * Bundle and passes it to syncImmediately, which queues a sync on the account from getSyncAccount.
 * The framework then calls onPerformSync, which loads the stored token, calls the matching
 * APIGateway method and hands the raw reply to BroadCastManager. controlCodeError and updateToken
 * work as a pair on the checked replies: the first spots a 401 code, and the second logs in again
 * with the stored Facebook token so the request can be repeated with a new id. The static helpers
 * create the account and set up the periodic and immediate sync requests.
 */
package com.lanvaren.sync_adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.lanvaren.R;
import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.manager.APIGateway;
import com.lanvaren.manager.BroadCastManager;
import com.lanvaren.manager.ConstantsBroadcats;
import com.lanvaren.manager.MatchManager;
import com.lanvaren.manager.TokenManager;
import com.lanvaren.object_repository.Bleenker;
import com.lanvaren.object_repository.Token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for blenka server
 */
public class LanvarenSyncAdapter extends AbstractThreadedSyncAdapter {
    // Periodic sync interval in seconds: 3 hours
    public static final int SYNC_INTERVAL = 3 * 60 * 60;

    /**
     * autoInitialize goes straight to the framework base class. The adapter keeps no fields, so
     * each sync builds its own gateway, managers and token inside onPerformSync.
     */
    public LanvarenSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Decides whether a server reply means the token id was rejected. It returns true only when
     * the reply parses as a JSON object whose "code" member is present, is not JSON null, and
     * reads as the string "401". A null reply, a reply that is not a JSON object (an array or
     * plain text, for example) or any other code gives false, and the caller then broadcasts that
     * reply without a retry. For example, {"code":"401"} gives true, while {"code":"403"} and
     * {"code":null} both give false.
     */
    private boolean controlCodeError(String response) {
    	boolean control=false;
        if (response != null) {
            try {
                Log.d(getClass().getName(), "CONTROLLO TOKEN");
                // A reply that does not parse throws JSONException, and the empty catch below
                // turns that into a false result.
                JSONObject json = new JSONObject(response);
                Log.d(getClass().getName(), response);
                // isNull is true both when the key is missing and when it holds an explicit JSON
                // null, so either case skips the comparison.
                if (json.isNull("code") == false) {
                    Log.d(getClass().getName(), "CODE PRESENTE");
                    String code = json.getString("code");
                    Log.d(getClass().getName(), "CODE PRESENTE" + code);
                    if (code.equals("401")) {
                        Log.d(getClass().getName(), "CONTROLLO TOKE RETURN");
                        control=true;
                    }
                }
            } catch (JSONException e) {

            }
        }return control;
    }

	/**
	 * Gets a fresh token by repeating the Facebook login with the stored Facebook token and
	 * registration id. It reads the token from the database again rather than using the caller's
	 * copy. When no token is stored, the read throws, or the Facebook token is null, it returns an
	 * empty string and broadcasts nothing. Otherwise it broadcasts the login reply as a success
	 * under GET_TOKEN and returns it, and the caller passes it to TokenManager.convertTokenManager
	 * to get the new id.
	 */
	private String updateToken(Intent msg,APIGateway apiGateway) {
		String response = "";
		Token token = null;
		try {
			LanvarenDbHelper lanvarenDbHelper = LanvarenDbHelper.getInstance(getContext());
			token = lanvarenDbHelper.getToken();
		} catch (Exception e1) {
			Log.d("UPDATE_TOKEN GET ERROR", e1.toString());
		}

		// token starts as null, so both a failed database read and a database that returns no
		// token skip the login.
		if (token!=null) {
			if (token.getTokenFB() == null) {
				response = "";
			} else {
				// The registration id stored with the token is sent along with the Facebook token.
				response = apiGateway.loginFacebook(token.getTokenFB(),token.getRegId());
				// This changes the caller's Intent. Its action stays GET_TOKEN until the calling
				// branch sets its own action, so a branch that sets none afterwards broadcasts its
				// reply under GET_TOKEN.
				msg.setAction(ConstantsBroadcats.GET_TOKEN);
				BroadCastManager.sendBrodcast(getContext(), response, true, msg.getAction());
			}
		}
		return response;
	}

    /**
     * Runs one server operation per sync, chosen by the string under
     * ConstantsBroadcats.SYNC_ADAPTER in extras. Each request needs a stored token id. A reply
     * with code 401 triggers one Facebook re-login and exactly one retry with the new id. There is
     * no further retry if the second reply is also a 401. Apart from GET_APP, every outcome goes
     * out through the single broadcast after the dispatch chain; an error in the chain goes out as
     * a failure under the requested operation's name.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // AbstractThreadedSyncAdapter calls this method on its own background thread, so the
        // blocking gateway calls below do not run on the main thread.
        Log.d(getClass().getName(), "Start sync");
        APIGateway apiGateway = new APIGateway();
        Intent msg = new Intent();
        // The gateway gets the context before any request is made through it.
        apiGateway.setAPIGateway(getContext());
        // The reply starts as an empty string, not null. A branch that makes no request therefore
        // still ends in a success broadcast with an empty body.
        String response = "";
        // If reading the database throws, this newly built Token stays in place of the stored one.
        Token token = new Token();
        // Every branch shares one TokenManager, whose convertTokenManager turns a login reply into
        // a Token. It also shares one MatchManager, whose convertListMatchManager returns a
        // boolean that the match branches use.
        TokenManager tokenManager = new TokenManager(getContext());
        MatchManager matchManager = new MatchManager(getContext());
        try {
            LanvarenDbHelper lanvarenDbHelper = LanvarenDbHelper.getInstance(getContext());
            // The token is read once per sync and used by every branch below. A branch changes its
            // local copy only after a refresh.
            token = lanvarenDbHelper.getToken();
        } catch (Exception e1) {
            Log.d("START SYNC GET TOKEN ERROR", e1.toString());
        }

        // Without extras there is no operation name. The empty reply is broadcast as a failure
        // under ERROR, and no request reaches the server.
        if (extras == null) {
            Log.d("SYNC ADAPTER", "FIND EXTRAS NULL!!");
            msg.setAction(ConstantsBroadcats.ERROR);
            BroadCastManager.sendBrodcast(getContext(), response, false, msg.getAction());
        } else {
        	// GET_APP is tested before the main chain because it sends its own broadcast and
        	// returns. If the extras lack the operation key, getString returns null and the equals
        	// call throws a NullPointerException. The catch below absorbs it, so control moves on
        	// to the main chain.
        	try{
        	if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_APP)) {
        		// Unlike the later branches, this request is made without first checking that the
        		// token id is non-null.
        		response= apiGateway.app(token.getId());
        		if(controlCodeError(response)){
        			Log.d(getClass().getName(), "Controllo code error: app");
         			response=updateToken(msg, apiGateway);
         			// A new TokenManager replaces the one built at the start, and the retry uses
         			// the id parsed from the login reply.
         			tokenManager = new TokenManager(getContext());
         			token = tokenManager.convertTokenManager(response, null);
         			response= apiGateway.app(token.getId());
         		}
                Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_APP);
                msg.setAction(ConstantsBroadcats.GET_APP);
                // Returning afterwards keeps this reply out of the common broadcast at the end.
                // GET_APP listeners receive it flagged as a success whatever the reply holds, an
                // empty string included.
                BroadCastManager.sendBrodcast(getContext(), response, true, msg.getAction());
        		return ;
        	}
        	}catch(NullPointerException nullpointer){
        		nullpointer.printStackTrace();
        	}
            // This try covers the whole dispatch chain and the final broadcast. Any exception from
            // them ends in the catch at the bottom.
            try {
                Log.d(getClass().getName(), "extras not null");
                // Each branch compares the same extras string with one operation name, in order,
                // so at most one branch runs. A name that matches no branch leaves the reply
                // empty, and that empty reply is still broadcast as a success.
                if (extras != null && extras.getString(ConstantsBroadcats.SYNC_ADAPTER) != null && !extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(null)) {

                    Log.d(getClass().getName(), extras.getString(ConstantsBroadcats.SYNC_ADAPTER));
                    if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_APP_FEATURES)) {

                        // When the stored id is null the branch does nothing. The empty reply is
                        // then still broadcast as a success, normally with no action set on the
                        // Intent.
                        if (token.getId() == null || token.getId().equals(null)) {
                        } else {
                            // Each branch below follows the same pattern. It requests with the
                            // stored id and checks the reply with controlCodeError. On a 401 it
                            // refreshes through updateToken, parses the new id from the login
                            // reply and repeats the request once. Finally it sets the Intent
                            // action that the broadcast at the end uses.
                            response = apiGateway.appFeatures(token.getId());
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: near_me");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.appFeatures(token.getId());
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_APP_FEATURES);
                            msg.setAction(ConstantsBroadcats.GET_APP_FEATURES);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.UPDATE_NEARME_DATA)) {

                        if (token.getId() == null || token.getId().equals(null)) {
                        } else {
                            // Latitude, longitude and NEXTUUID are forwarded as strings straight
                            // from the extras. Any of them is null if the caller left it out,
                            // because Bundle.getString returns null for a missing key.
                            response = apiGateway.nearMe(token.getId(), extras.getString(ConstantsBroadcats.LATITUDE),
                                    extras.getString(ConstantsBroadcats.LONGITUDE), extras.getString(ConstantsBroadcats.NEXTUUID));
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: near_me");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                // The retry reads the same three extras again, so it sends exactly
                                // what the first attempt sent.
                                response = apiGateway.nearMe(token.getId(), extras.getString(ConstantsBroadcats.LATITUDE),
                                    extras.getString(ConstantsBroadcats.LONGITUDE), extras.getString(ConstantsBroadcats.NEXTUUID));
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.UPDATE_NEARME_DATA);
                            msg.setAction(ConstantsBroadcats.UPDATE_NEARME_DATA);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.YES_BLEENK)) {
                        Log.d(getClass().getName(), "YES");
                        if (token.getId() == null || token.getId().equals(null)) {
                            Log.e(getClass().getSimpleName(), "YES BlEENK: ohuuuu");
                        } else {
                            String bleenkId = "";
                            String location = null;
                            try {
                                bleenkId = extras.getString(ConstantsBroadcats.BLEENK_ID);
                                // The location is optional. When LOCATION_ID is absent the request
                                // goes out with a null location, and the error log below is the
                                // only trace of that.
                                if (extras.containsKey(ConstantsBroadcats.LOCATION_ID)) {
                                    location = extras.getString(ConstantsBroadcats.LOCATION_ID);
                                }
                                if (location == null) {
                                    Log.e(getClass().getSimpleName(), "Yes_Bleenk: location is NULL");
                                }
                                // The BLEENK_ID extra is passed as read, so it is null when the
                                // caller did not supply it.
                                response = apiGateway.bleenkYes(token.getId(), bleenkId, location);
                                if(controlCodeError(response)){
                                    Log.d(getClass().getName(), "Controllo code error: bleenk_yes");
                                    response=updateToken(msg, apiGateway);
                                    token = tokenManager.convertTokenManager(response, null);
                                    response = apiGateway.bleenkYes(token.getId(), bleenkId, location);
                                }
                                Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.YES_BLEENK);
                                msg.setAction(ConstantsBroadcats.YES_BLEENK);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(getClass().getSimpleName(), "error post yes bleenk");
                            }
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.NO_BLEENK)) {

                        if (token.getId() == null || token.getId().equals(null)) {
                        } else {
                            String bleenkId = "";
                            String location = null;
                            try {
                                // Works like the YES_BLEENK branch but calls bleenkNo. An error
                                // here likewise leaves the action unset while the final broadcast
                                // still goes out.
                                bleenkId = extras.getString(ConstantsBroadcats.BLEENK_ID);
                                if (extras.containsKey(ConstantsBroadcats.LOCATION_ID)) {
                                    location = extras.getString(ConstantsBroadcats.LOCATION_ID);
                                }
                                if (location == null) {
                                    Log.e(getClass().getSimpleName(), "No_Bleenk: location is NULL");
                                }
                                response = apiGateway.bleenkNo(token.getId(), bleenkId, location);
                                if(controlCodeError(response)){
                                    Log.d(getClass().getName(), "Controllo code error: bleenk_no");
                                    response=updateToken(msg, apiGateway);
                                    token = tokenManager.convertTokenManager(response, null);
                                    response = apiGateway.bleenkNo(token.getId(), bleenkId, location);
                                }
                                Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.NO_BLEENK);
                                msg.setAction(ConstantsBroadcats.NO_BLEENK);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(getClass().getSimpleName(), "error post no bleenk");
                            }
                        }
                    }else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_TOKEN)) {

                        // This branch logs in directly instead of sending a token id, and its
                        // reply gets no 401 check or retry. When the stored Facebook token equals
                        // the empty string, nothing is sent and no action is set.
                        if (token.getTokenFB().equals("")) {
                        } else {
                            response = apiGateway.loginFacebook(token.getTokenFB(),token.getRegId());
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_TOKEN);
                            msg.setAction(ConstantsBroadcats.GET_TOKEN);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_MATCH)) {

                        if (token.getId() == null || token.getId().equals(null)) {
                        } else {
                            // With MATCH_ID present, that id is requested. Without it an empty id
                            // is sent instead, and the reply is still checked by
                            // convertListMatchManager below.
                            if(extras.getString(ConstantsBroadcats.MATCH_ID) != null){
                                response = apiGateway.match(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                                if(controlCodeError(response)){
                                    Log.d(getClass().getName(), "Controllo code error: get_match");
                                    response=updateToken(msg, apiGateway);
                                    token = tokenManager.convertTokenManager(response, null);
                                    response = apiGateway.match(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                                }
                            }else{
                                response = apiGateway.match(token.getId(), "");
                                if(controlCodeError(response)){
                                    Log.d(getClass().getName(), "Controllo code error: Match id");
                                    response=updateToken(msg, apiGateway);
                                    token = tokenManager.convertTokenManager(response, null);
                                    response = apiGateway.match(token.getId(), "");
                                    // On this retry path convertListMatchManager runs on the reply
                                    // here and then again in the check below.
                                    matchManager.convertListMatchManager(response);
                                }
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_MATCH);
                            // This is the only branch whose action depends on a parse result: the
                            // action is set only when convertListMatchManager returns true.
                            // Otherwise the Intent keeps its earlier action, which is none in the
                            // plain case and GET_TOKEN after a refresh, and the reply is broadcast
                            // under that.
                            if(matchManager.convertListMatchManager(response)){
                                msg.setAction(ConstantsBroadcats.GET_MATCH);	
                            }
                        }
                    }else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_MATCH_CONFIRMED)) {
                        if (  token.getId() == null || token.getId().equals(null)) {

                        } else {
                            // Sends the same request as GET_MATCH. Here, though, the result of
                            // convertListMatchManager is ignored, and the action is set regardless
                            // of it.
                            if(extras.getString(ConstantsBroadcats.MATCH_ID) != null && !extras.getString(ConstantsBroadcats.MATCH_ID).equals(null)){
                                response = apiGateway.match(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                                if(controlCodeError(response)){
                                    Log.d(getClass().getName(), "Controllo code error: Match Confirmed id");
                                    response=updateToken(msg, apiGateway);
                                    token = tokenManager.convertTokenManager(response, null);
                                    response = apiGateway.match(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                                }
                            }else{
                                response = apiGateway.match(token.getId(), "");
                                if(controlCodeError(response)){
                                    Log.d(getClass().getName(), "Controllo code error: Match Confirmed id null");
                                    response=updateToken(msg, apiGateway);
                                    token = tokenManager.convertTokenManager(response, null);
                                    response = apiGateway.match(token.getId(), "");
                                }
                            }
                            matchManager.convertListMatchManager(response);
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_MATCH_CONFIRMED);
                            msg.setAction(ConstantsBroadcats.GET_MATCH_CONFIRMED);

                        }
                    }else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.POST_FLIRT)) {

                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            // The BLEENKER_UUID and TEXT_MESSAGE extras are forwarded unchanged,
                            // in the first attempt and in the retry.
                            response = apiGateway.flirtPost(token.getId(), extras.getString(ConstantsBroadcats.BLEENKER_UUID),
                                    extras.getString(ConstantsBroadcats.TEXT_MESSAGE));
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Post flirt");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.flirtPost(token.getId(), extras.getString(ConstantsBroadcats.BLEENKER_UUID),
                                        extras.getString(ConstantsBroadcats.TEXT_MESSAGE));
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.POST_FLIRT);
                            msg.setAction(ConstantsBroadcats.POST_FLIRT);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.POST_FLIRT_BUY)) {

                        if (  token.getId() == null || token.getId().equals(null)) {

                        } else {
                            // The ORIGINAL_JSON and SIGNATURE extras are passed to flirtPostBuy
                            // exactly as read, and the retry reads them again.
                            response = apiGateway.flirtPostBuy(token.getId(), extras.getString(ConstantsBroadcats.ORIGINAL_JSON),
                                    extras.getString(ConstantsBroadcats.SIGNATURE));
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Post flirt buy");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.flirtPostBuy(token.getId(), extras.getString(ConstantsBroadcats.ORIGINAL_JSON),
                                extras.getString(ConstantsBroadcats.SIGNATURE));
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.POST_FLIRT_BUY);
                            msg.setAction(ConstantsBroadcats.POST_FLIRT_BUY);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_FLIRT)) {

                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            // GET_FLIRT and GET_FLIRT_CONFIRMED send the same flirtGet request
                            // with MATCH_ID. They differ only in the action the reply is broadcast
                            // under, so each group of listeners gets its own replies.
                            response = apiGateway.flirtGet(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Get Flirt");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.flirtGet(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                            }
                            msg.setAction(ConstantsBroadcats.GET_FLIRT);
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_FLIRT);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_FLIRT_CONFIRMED)) {

                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            response = apiGateway.flirtGet(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Get Flirt");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.flirtGet(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                            }
                            msg.setAction(ConstantsBroadcats.GET_FLIRT_CONFIRMED);
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_FLIRT_CONFIRMED);
                        }
                    }else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_MESSAGE_BACKWARD_START)) {

                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                        	Log.d(getClass().getName(), "Message chat backward");
                            // The operation is requested as GET_MESSAGE_BACKWARD_START, but the
                            // reply goes out under GET_MESSAGE_BACKWARD_FINISH, so listeners must
                            // register for the FINISH action. The position in the chat comes from
                            // MAX_ID.
                            response = apiGateway.messageChatBackward(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID)
                            		, extras.getString(ConstantsBroadcats.MAX_ID));;
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Get message chat backward");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.messageChatBackward(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID)
                                		, extras.getString(ConstantsBroadcats.MAX_ID));
                            }
                            msg.setAction(ConstantsBroadcats.GET_MESSAGE_BACKWARD_FINISH);
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_MESSAGE_BACKWARD_FINISH);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_MESSAGE_FORWARD_START)) {

                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                        	Log.d(getClass().getName(), "Message chat forward");
                            // Mirrors the backward branch but reads MIN_ID instead of MAX_ID and
                            // answers under GET_MESSAGE_FORWARD_FINISH.
                            response = apiGateway.messageChatForward(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID)
                            		, extras.getString(ConstantsBroadcats.MIN_ID));;
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Get message chat forward");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.messageChatForward(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID)
                                		, extras.getString(ConstantsBroadcats.MIN_ID));
                            }
                            msg.setAction(ConstantsBroadcats.GET_MESSAGE_FORWARD_FINISH);
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_MESSAGE_FORWARD_FINISH);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.POST_MESSAGE)) {

                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            // MATCH_ID and TEXT_MESSAGE are forwarded as read. Either one is null
                            // when it is missing from the extras.
                            response = apiGateway.messagePost(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID),
                                    extras.getString(ConstantsBroadcats.TEXT_MESSAGE));
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Post message");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.messagePost(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID),
                                        extras.getString(ConstantsBroadcats.TEXT_MESSAGE));
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.POST_MESSAGE);
                            msg.setAction(ConstantsBroadcats.POST_MESSAGE);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.POST_MESSAGE_IMAGE)) {

                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            // The image is given to messagePostImage as the path string from
                            // PATH_IMAGE_MESSAGE, not as file contents.
                            response = apiGateway.messagePostImage(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID),
                                    extras.getString(ConstantsBroadcats.PATH_IMAGE_MESSAGE));
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Post message");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.messagePostImage(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID),
                                        extras.getString(ConstantsBroadcats.PATH_IMAGE_MESSAGE));
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.POST_MESSAGE_IMAGE);
                            msg.setAction(ConstantsBroadcats.POST_MESSAGE_IMAGE);
                        }
                    } else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_NOTIFICATION)) {
                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            response = apiGateway.notification(token.getId());
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Notification");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.notification(token.getId());
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_NOTIFICATION);
                            msg.setAction(ConstantsBroadcats.GET_NOTIFICATION);
                        }
                    }else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.LOGOUT)) {
                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            // Logout also goes through the refresh step. On a 401 a fresh login
                            // happens first, and its new id is then the one sent to logout.
                            response = apiGateway.logout(token.getId());
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Logout");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.logout(token.getId());
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.LOGOUT);
                            msg.setAction(ConstantsBroadcats.LOGOUT);
                        }
                    }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_SETTINGS)) {
                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            response = apiGateway.settingsGet(token.getId());
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Get settings");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.settingsGet(token.getId());
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_SETTINGS);
                            msg.setAction(ConstantsBroadcats.GET_SETTINGS);
                        }
                    }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.PUT_SETTINGS)) {
                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            Log.d(getClass().getName(), "PUT ADAPTER");
                            // The settings come from the locally stored user record, not from the
                            // extras, so they must already be in the database when this sync is
                            // requested.
                            LanvarenDbHelper lanvarenDbHelper = LanvarenDbHelper.getInstance(getContext());
                            // If getUserBleenker or getSettings yields null, the
                            // NullPointerException lands in the outer catch and is broadcast as a
                            // failure under PUT_SETTINGS.
                            Bleenker bleenker = lanvarenDbHelper.getUserBleenker();
                            // Each setting is turned into a String by concatenation with an empty
                            // string; for example, a value of 50 is sent as "50".
                            response = apiGateway.settingsPut(token.getId(),
                                    ""+bleenker.getSettings().getMinAge(),
                                    ""+bleenker.getSettings().getMaxAge(),
                                    ""+bleenker.getSettings().getMaxDistance(),
                                    ""+bleenker.getSettings().getLikeMale(),
                                    ""+bleenker.getSettings().getLikeFemale(),
                                    ""+bleenker.getSettings().getNotifyChat(),
                                    ""+bleenker.getSettings().getNotifyMatch());
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: put settings");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                // The retry reads from the same bleenker object, so both attempts
                                // send identical values.
                                response = apiGateway.settingsPut(token.getId(),
                                        ""+bleenker.getSettings().getMinAge(),
                                        ""+bleenker.getSettings().getMaxAge(),
                                        ""+bleenker.getSettings().getMaxDistance(),
                                        ""+bleenker.getSettings().getLikeMale(),
                                        ""+bleenker.getSettings().getLikeFemale(),
                                        ""+bleenker.getSettings().getNotifyChat(),
                                        ""+bleenker.getSettings().getNotifyMatch());
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.PUT_SETTINGS);
                            msg.setAction(ConstantsBroadcats.PUT_SETTINGS);
                        }
                    }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.DELETE_BLEENKER)) {
                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            response = apiGateway.bleenkerDelete(token.getId());
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Delete bleenker");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.bleenkerDelete(token.getId());
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.DELETE_BLEENKER);
                            msg.setAction(ConstantsBroadcats.DELETE_BLEENKER);
                        }
                    }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.DELETE_MATCH)) {
                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            // MATCH_ID is passed as read, and getString gives null when the caller
                            // omitted it.
                            response = apiGateway.matchDelete(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: delete match");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.matchDelete(token.getId(), extras.getString(ConstantsBroadcats.MATCH_ID));
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.DELETE_MATCH);
                            msg.setAction(ConstantsBroadcats.DELETE_MATCH);
                        }
                    }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.POST_INSTALLATION)) {
                        if (  token.getId() == null || token.getId() .equals(null)) {

                        } else {
                            // The registration id comes from the token loaded at the start of the
                            // sync.
                            response = apiGateway.installation(token.getId(), token.getRegId());
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: post installation");
                                // Unlike the other branches, the refreshed token is not stored
                                // back into token. The new id is parsed inline and used only for
                                // this retry.
                                response=updateToken(msg, apiGateway);
                                // the registration id is taken from the stored token
                                response = apiGateway.installation(tokenManager.convertTokenManager(response, null).getId(), token.getRegId());
                            }
                            Log.d(getClass().getName(), "Action inserita :" + ConstantsBroadcats.POST_INSTALLATION);
                            // The reply goes out under GET_APP rather than POST_INSTALLATION, so
                            // GET_APP listeners receive the installation reply.
                            msg.setAction(ConstantsBroadcats.GET_APP);
                        }
                    }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_LOCATIONS)) {
                    	if (token.getId() == null || token.getId() .equals(null)) {
                    		
                    	} else {
                    		response = apiGateway.locations(token.getId());
                            if(controlCodeError(response)){
                                Log.d(getClass().getName(), "Controllo code error: Get location");
                                response=updateToken(msg, apiGateway);
                                token = tokenManager.convertTokenManager(response, null);
                                response = apiGateway.locations(token.getId());
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_LOCATIONS);
                    		msg.setAction(ConstantsBroadcats.GET_LOCATIONS);
    					}
                    }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.GET_PICTURE)) {
                    	 if (  token.getId() == null || token.getId() .equals(null)) {

                         } else {
                        	 response = apiGateway.pictureGet(token.getId());
                        	 if(controlCodeError(response)){
 	                            Log.d(getClass().getName(), "Controllo code error: Get picture");
 	                            response=updateToken(msg, apiGateway);
 	                            token = tokenManager.convertTokenManager(response, null);
 	                            response = apiGateway.pictureGet(token.getId());
                             }
	                         Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.GET_PICTURE);
	                         msg.setAction(ConstantsBroadcats.GET_PICTURE);
                         }
                    }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.POST_PICTURE_FACEBOOK)) {
                    	if (token.getId() == null || token.getId() .equals(null)){
                        } else {
                        	// pictureFacebookPost takes only the token id. Nothing about a picture
                        	// is read from the extras.
                        	response = apiGateway.pictureFacebookPost(token.getId());
                        	if(controlCodeError(response)){
	                            Log.d(getClass().getName(), "Controllo code error: Post picture facebook");
	                            response=updateToken(msg, apiGateway);
	                            token = tokenManager.convertTokenManager(response, null);
	                            response = apiGateway.pictureFacebookPost(token.getId());
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.POST_PICTURE_FACEBOOK);
                            msg.setAction(ConstantsBroadcats.POST_PICTURE_FACEBOOK);
                        }
                    }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.POST_PICTURE)) {
                     	if (token.getId() == null || token.getId() .equals(null)){
                         } else {
                 			// The IMAGE extra is forwarded as a string, in whatever form
                 			// picturePost accepts.
                 			response = apiGateway.picturePost(token.getId(), extras.getString(ConstantsBroadcats.IMAGE));
 	                        if(controlCodeError(response)){
	                            Log.d(getClass().getName(), "Controllo code error: Post picture");
	                            response=updateToken(msg, apiGateway);
	                            token = tokenManager.convertTokenManager(response, null);
	                            response = apiGateway.picturePost(token.getId(), extras.getString(ConstantsBroadcats.IMAGE));
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.POST_PICTURE);
                            msg.setAction(ConstantsBroadcats.POST_PICTURE);
                        }
                     }
                    else if (extras.getString(ConstantsBroadcats.SYNC_ADAPTER).equals(ConstantsBroadcats.REPORT)) {
                     	if (token.getId() == null || token.getId() .equals(null)){
                         } else {
                         	// REPORT reads BLEENKER_ID, whereas POST_FLIRT reads BLEENKER_UUID.
                         	response = apiGateway.report(token.getId(), extras.getString(ConstantsBroadcats.BLEENKER_ID));
 	                        if(controlCodeError(response)){
	                            Log.d(getClass().getName(), "Controllo code error: Report");
	                            response=updateToken(msg, apiGateway);
	                            token = tokenManager.convertTokenManager(response, null);
	                            response = apiGateway.report(token.getId(), extras.getString(ConstantsBroadcats.BLEENKER_ID));
                            }
                            Log.d(getClass().getName(), "Action inserita: " + ConstantsBroadcats.REPORT);
                            msg.setAction(ConstantsBroadcats.REPORT);
                         }
                     }
                } // END IF EXTRAS NOT NULL
                // Only a null reply counts as a failure here. Every non-null reply, including the
                // empty string left by a skipped branch and a JSON error body, is sent with the
                // success flag set, so listeners have to inspect the body.
                if (response != null) {
                    BroadCastManager.sendBrodcast(getContext(), response, true, msg.getAction());
                }else{
                    BroadCastManager.sendBrodcast(getContext(), response, false, msg.getAction());
				}
            } catch (Exception e) {
                // Any exception from the chain ends here, for example a NullPointerException from
                // a null token or a null getTokenFB.
                Log.d("SYNC ADAPTER  ERROR", e.toString());
                // The listeners of the requested operation still learn that it failed.
                BroadCastManager.sendBrodcast(getContext(), null, false, extras.getString(ConstantsBroadcats.SYNC_ADAPTER));
            }
        }
    }

	/**
	 * Helper method to schedule the sync adapter periodic execution
	 */
	public static void configurePeriodicSync(Context context, int syncInterval) {

		// Get the sync account
	    Account account = getSyncAccount(context);

	    // The authority comes from a string resource. It has to match the content authority this
	    // adapter is registered under, or the framework will not route these syncs to it.
	    String authority = context.getString(R.string.content_authority);
	    // The interval is in seconds, the same unit as SYNC_INTERVAL. Bundle.EMPTY means a
	    // periodic run reaches onPerformSync without an operation name: the GET_APP test throws
	    // and is caught, no branch matches, and an empty success broadcast follows.
	    ContentResolver.addPeriodicSync(
	            account, authority, Bundle.EMPTY, syncInterval);
	}

	/**
	 * Helper method to have the sync adapter sync immediately
	 * @param context The context used to access the account service
	 */
	public static void syncImmediately(Context context,Bundle extras) {
		// The flags are written into the caller's own Bundle, so a Bundle that is reused already
		// carries them. Expedited asks the framework to run this sync ahead of others. Manual lets
		// it run even when automatic sync is off and without waiting out any backoff.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		// getSyncAccount adds the account when it is missing, so an immediate sync can be
		// requested without any earlier set-up call.
		Account account=getSyncAccount(context);
	    ContentResolver.requestSync(account,context.getString(R.string.content_authority),extras);
	}

	/**
	 * Helper method to get the fake account to be used with SyncAdapter, or make a new one
	 * if the fake account doesn't exist yet.
	 *
	 * @param context the same with the one passed to configurePeriodicSync
	 * @return the fake account, or null if it could not be added
	 */
	public static Account getSyncAccount(Context context) {
	    // Get an instance of the Android account manager
	    AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
	    
	    // Create the account type and default account
	    Account newAccount = new Account(context.getString(R.string.app_name), context.getString(R.string.sync_account_type));
	    // If the password doesn't exist, the account doesn't exist
	    if ( null == accountManager.getPassword(newAccount) ) {
		
	        /*
	         * Add the account and account type, no password or user data
	         * If successful, return the Account object, otherwise return null.
	         */
	        if (!accountManager.addAccountExplicitly(newAccount, "", null)) {
	            // On failure this null goes back to callers such as configurePeriodicSync and
	            // syncImmediately, which pass it to ContentResolver without checking it.
	            return null;
	        }
	    }
	    // The name and type are built the same way on each call, so each call refers to the same
	    // account whether it was just added or already existed.
	    return newAccount;
	}
	/**
	 * Schedules a sync every SYNC_INTERVAL seconds (3 * 60 * 60 = 10800), turns automatic sync on
	 * for the account and authority, then requests an immediate sync. That immediate sync carries
	 * an empty Bundle, so onPerformSync finds no operation name. The GET_APP test throws and is
	 * caught, no branch matches, and an empty reply is broadcast as a success with no action.
	 */
	private static void onAccountCreated(Account newAccount, Context context) {
	    /*
	     * Since we've created an account
	     */
	LanvarenSyncAdapter.configurePeriodicSync(context, SYNC_INTERVAL);

	    /*
	     * Without calling setSyncAutomatically, our periodic sync will not be enabled.
	     */
	    ContentResolver.setSyncAutomatically(newAccount,context.getString(R.string.content_authority), true);
	    
	    // syncImmediately adds the expedited and manual flags to this new Bundle before requesting
	    // the sync.
	    syncImmediately(context,new Bundle());
	}

	/**
	 * Helper method to initialize the sync adapter
	 */
	public static void initializeSyncAdapter(Context context) {
	    // Only makes sure the account exists and discards the result. It neither schedules
	    // periodic sync nor turns on automatic sync.
	    getSyncAccount(context);
	}
}
