/*
 * Runs the Facebook login flow and moves on to MainActivity once the account data arrives. The
 * Facebook SDK's UiLifecycleHelper reports session changes to onSessionStateChange. When a session
 * opens, that method stores the URL-encoded access token through TokenManager. It then either
 * requests a token sync at once, if a chat registration id is already stored, or asks ChatManager
 * for a registration id first. A receiver, registered only between onResume and onPause, handles
 * the REGISTRATION_CHAT and GET_TOKEN broadcasts. The first triggers the sync; the second converts
 * the reply, stores records and opens MainActivity. During this work the LoginFragment tagged
 * "LoginFragment" shows a progress wheel in place of the login button.
 */
package com.lanvaren.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.BroadCastManager;
import com.lanvaren.manager.ChatManager;
import com.lanvaren.manager.ConstantsBroadcats;
import com.lanvaren.manager.CrashlyticsLanvaren;
import com.lanvaren.manager.TokenManager;
import com.lanvaren.manager.UtilsManager;
import com.lanvaren.object_repository.Bleenker;
import com.lanvaren.object_repository.Profile;
import com.lanvaren.object_repository.Token;
import com.lanvaren.object_repository.UtilsDb;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends AppCompatActivity {

    /**
     * Every lifecycle callback below is forwarded to this helper, which is built in onCreate, so
     * it must exist before any other callback runs.
     */
    private UiLifecycleHelper uiHelper;
    public Dialog dialog;
    public Bleenker bleenker;
    /**
     * Set by the GET_TOKEN handler: true unless the profile picture reports that it is not
     * anonymous. Only the anonymous-alert path passes it on to MainActivity.
     */
    public boolean urlWasNull = false;


    /**
     * Static, so one counter is shared by every instance. LoginFragment raises it on each tutorial
     * page selection until it reaches 4.
     */
    public static int maxPage = 1;


    public Token token = new Token();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // callback is a field initializer, so it is already set when onCreate runs, even though it
        // is declared below.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
    }
    /**
     * The exception argument is ignored; only the session and its state are passed on.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            onSessionStateChange(session, state);
        }
    };


    /**
     * Only the opened and closed states are handled; other states fall through with no effect.
     */
    private void onSessionStateChange(Session session, SessionState state) {
        String TAG = "LoginActivity";
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
            showProgressWheel(true);
            String tokenFB = null;
            try {
                // If the access token is null, encode throws NullPointerException, which the catch
                // below absorbs.
                tokenFB = URLEncoder.encode(session.getAccessToken(),  "utf-8" );
                TokenManager tokenManager = new TokenManager(getApplicationContext());
                Token token = new Token();
                token.setTokenFB(tokenFB);
                // Without a stored registration id, the sync is left to the receiver's
                // REGISTRATION_CHAT branch, which runs it once both the id and the Facebook token
                // are stored.
                if(tokenManager.getRegistrationIdChat() != null){
                    Log.i(TAG, "RegId is in db.. calling tokensync");
                    // The token is stored before the sync call, so getTokenFacebook reads the
                    // value just set.
                    tokenManager.setToken(token);
                    tokenManager.getTokenSync(tokenManager.getTokenFacebook(), tokenManager.getRegistrationIdChat());
                } else {
                    Log.i(TAG, "RegId isn't in db... calling regId broadcast");
                    tokenManager.setToken(token);
                    ChatManager chatManager = new ChatManager(this);
                    chatManager.getRegistrationId();
                }
            } catch ( UnsupportedEncodingException | NullPointerException e ) {
                e.printStackTrace();
            }
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CrashlyticsLanvaren crashlyticsLanvaren = new CrashlyticsLanvaren();
        crashlyticsLanvaren.startFabric(getApplicationContext());

        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
        analyticsLanvaren.trakerEventLabel(getApplication(), getString(R.string.login_analytics),
                getString(R.string.login_analytics),  getString(R.string.facebook_analytics));
        try {
            AppEventsLogger.activateApp(this);
        } catch (Exception e){
            Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
        }

        IntentFilter intentFilter = new IntentFilter(ConstantsBroadcats.GET_TOKEN);
        intentFilter.addAction(ConstantsBroadcats.REGISTRATION_CHAT);
        // Only senders holding ConstantsBroadcats.PERMISSION reach this receiver. Broadcasts sent
        // while the activity is paused are not delivered, because onPause unregisters it.
        registerReceiver(broadcastReceiver, intentFilter, ConstantsBroadcats.PERMISSION, null);
        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the Facebook login screen complete the session and fire the
        // callback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e){
            Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
        }
        // Must mirror the registration in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
        uiHelper.onPause();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getName(), "BroadCast Received " + intent.getAction());
            if (intent.getAction().equals(ConstantsBroadcats.GET_TOKEN)) {

                // A missing RESULT extra defaults to true, so it is treated as success.
                if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                    String result = intent.getStringExtra(BroadCastManager.MESSAGE);
                    Log.d(getClass().getSimpleName(), "onReceive: " + result);
                    TokenManager tokenManager = new TokenManager(getApplicationContext());
                    // The same reply string is parsed twice, here for the token and below for the
                    // Bleenker.
                    tokenManager.convertTokenManager(result, tokenManager.getRegistrationIdChat());

                    BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
                    Bleenker bleenker = bleenkerManager.convertBleenkerManager(result, true);

                    UtilsManager utilsManager = new UtilsManager(getApplicationContext());
                    UtilsDb utils = utilsManager.getUtils();


                    // Utility records are created only when no Bleenker id is stored yet (0) and
                    // the reply holds a profile.
                    if(utils.getBleenkerId() == 0 && bleenker.getProfile() != null) {
                        UtilsDb utilsDb = new UtilsDb(bleenker.getProfile().getId(), 0, 2, 0);
                        utilsManager.initUtils(utilsDb);
                    }

                    showProgressWheel(true);

                    // Starts at true and takes the picture's anonymous flag when one exists. For
                    // example, a picture with isAnonymous false leaves it false.
                    urlWasNull = true;
                    try {
                        Profile p = bleenker.getProfile();
                        if (p != null && p.getPicture() != null)
                        urlWasNull = p.getPicture().getIsAnonymous();
                    } catch (NullPointerException e){
                        Log.e(getClass().getSimpleName(), "onReceive: urlWasNull Nullpointer");
                    }

                    showAnonymousAlertIfNeededAndStart(bleenker);
                } else {
                    // Failure path: null makes showAnonymousAlertIfNeededAndStart hide the wheel
                    // and show a retry toast.
                    showAnonymousAlertIfNeededAndStart(null);
                }

            } else if(intent.getAction().equals(ConstantsBroadcats.REGISTRATION_CHAT)){
                TokenManager tokenManager = new TokenManager(getApplicationContext());
                // only log whether the credentials are present, never their values
                Log.i(getClass().getSimpleName(), "REG_CHAT present: " + (tokenManager.getRegistrationIdChat() != null));
                Log.i(getClass().getSimpleName(), "TOKEN_FB present: " + (tokenManager.getTokenFacebook() != null));
                Log.i(getClass().getSimpleName(), "TOKEN_LANVAREN present: " + (tokenManager.getToken().getId() != null));
                // The sync runs only when both values are present; otherwise nothing further
                // happens here.
                if(tokenManager.getRegistrationIdChat() != null && tokenManager.getTokenFacebook() != null) {
                    tokenManager.getTokenSync(tokenManager.getTokenFacebook(), tokenManager.getRegistrationIdChat());
                }
            }
        }
    };

    /**
     * Does nothing when no fragment carries the tag. An IllegalStateException from the fragment
     * manager is only printed.
     */
    private void showProgressWheel(boolean show) {
        LoginFragment loginFragment = null;
        try {
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LoginFragment");
            if(loginFragment != null) {
                loginFragment.showProgressWheelInsteadOfButton(show);
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }


    /**
     * Handles three cases. A profile with an anonymous picture shows an alert whose Ok button
     * opens MainActivity with the urlWasNull extra. A Bleenker with a non-anonymous profile, or
     * with no profile, opens MainActivity directly. A null Bleenker restores the login button and
     * shows a toast.
     */
    private void showAnonymousAlertIfNeededAndStart(Bleenker bleenker){
        if(bleenker != null && bleenker.getProfile() != null){
            if ((bleenker.getProfile() != null) && (bleenker.getProfile().getPicture() != null) && (bleenker.getProfile().getPicture().getIsAnonymous())){
                final AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();

                alertDialog.setTitle(getString(R.string.TitleProfileWithoutPicture));
                alertDialog.setMessage(getString(R.string.ProfileWithoutPicture));
                alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("urlWasNull", urlWasNull);
                        alertDialog.dismiss();
                        startActivity(intent);
                        // finish removes the login screen, so Back from MainActivity does not
                        // return to it.
                        finish();
                    }
                });
                // Guards against showing the same dialog twice.
                if (!alertDialog.isShowing()) alertDialog.show();
            } else {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        } else if( bleenker != null){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            showProgressWheel(false);
            Toast.makeText(getApplicationContext(), "Something was wrong downloading your data. Please, retry.", Toast.LENGTH_SHORT).show();
        }
    }

}
