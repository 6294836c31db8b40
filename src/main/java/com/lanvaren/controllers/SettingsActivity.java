/*
 * Hosts a settings fragment seeded with the stored user's settings and turns the fragment's
 * callbacks into preference saves, logout or account deletion. Logout and deletion are
 * asynchronous: a manager starts the request and the result comes back as a broadcast to a
 * receiver that is registered in onResume and unregistered in onPause, so results sent while the
 * activity is paused are not handled here. On success the receiver clears the Facebook session,
 * broadcasts a logout action under the app permission, finishes the activity and hands off to
 * LogoutManager. On failure it resets the disconnect flag, hides the loading layout and shows a
 * toast.
 */
package com.lanvaren.controllers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.BroadCastManager;
import com.lanvaren.manager.ConstantsBroadcats;
import com.lanvaren.manager.CrashlyticsLanvaren;
import com.lanvaren.manager.LogoutManager;
import com.lanvaren.manager.TokenManager;
import com.lanvaren.object_repository.Bleenker;
import com.lanvaren.object_repository.Settings;
import com.facebook.AppEventsLogger;
import com.facebook.Session;

public class SettingsActivity extends AppCompatActivity implements SettingsFragment.OnFragmentInteractionListener {

    private Toolbar mToolbar;
    private TextView toolbarTitle;
    private LinearLayout logoutLoadingLayOut;
    /**
     * Set to true once a logout or confirmed deletion starts, which stops savePreferences from
     * sending settings. logoutFailed clears it again, for deletion failures too.
     */
    private boolean disconnect = false;
    /**
     * Set true in onResume and false in onPause. Being static, it can be read without a reference
     * to the activity.
     */
    public static boolean active = false;
    /**
     * Rebuilt on every registerBroadcast call. The GET_TOKEN branch reads the RESULT and MESSAGE
     * extra keys through it.
     */
    private BroadCastManager broadCastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashlyticsLanvaren crashlyticsLanvaren = new CrashlyticsLanvaren();
        crashlyticsLanvaren.startFabric(getApplicationContext());
        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
        analyticsLanvaren.trakerView(getApplication(), getResources().getString(R.string.preferences_analytics));
        setContentView(R.layout.activity_settings);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentGoesHere, SettingsFragment.newInstance(preparePreferences()))
                    .commit();
        }
        setToolbar();
        logoutLoadingLayOut = (LinearLayout) findViewById(R.id.logoutLoadingLayOut);
    }

    /**
     * Runs on each onResume and is paired with the unregister in onPause. The receiver listens for
     * the logout, token and deletion results.
     */
    private void registerBroadcast() {
        broadCastManager = new BroadCastManager(getApplicationContext());

        IntentFilter filter = new IntentFilter(ConstantsBroadcats.LOGOUT);
        filter.addAction(ConstantsBroadcats.GET_TOKEN);
        filter.addAction(ConstantsBroadcats.DELETE_BLEENKER);
        // With a permission given, only senders holding ConstantsBroadcats.PERMISSION reach the
        // receiver. The null scheduler means onReceive runs on the main thread, so it can touch
        // views directly.
        registerReceiver(broadcastReceiver, filter, ConstantsBroadcats.PERMISSION, null);
    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(getClass().getName(), "BroadCast Received");
            if (intent.getAction().equals(ConstantsBroadcats.LOGOUT)) {
                // A missing RESULT extra defaults to true, so a broadcast without it counts as
                // success.
                if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                    String result = intent.getStringExtra(BroadCastManager.MESSAGE);
                    Log.d("SettingsActivity", result);
                    // A true result alone is not enough: the message must also contain
                    // "loggedOut", and any other text goes to logoutFailed.
                    if (result.contains("loggedOut")) {
                        // When no active session exists, a new one is created and made active only
                        // so it can be closed. Either way, Facebook ends with its token
                        // information cleared.
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            if (!session.isClosed()) {
                                session.closeAndClearTokenInformation();
                            }
                        } else {
                            session = new Session(context);
                            Session.setActiveSession(session);
                            session.closeAndClearTokenInformation();
                        }
                        showProgressWheel(false);
                        // finish() only schedules the activity's end, so the broadcast and the
                        // LogoutManager call after it still run in this onReceive.
                        Intent in = new Intent();
                        in.setAction("com.lanvaren.ACTION_LOGOUT");
                        sendBroadcast(in, ConstantsBroadcats.PERMISSION);
                        SettingsActivity.this.finish();
                        LogoutManager logoutManager = new LogoutManager(context);
                        logoutManager.logout();
                    } else {
                        logoutFailed();
                    }
                } else {
                    logoutFailed();
                }
            } else if (intent.getAction().equals(ConstantsBroadcats.DELETE_BLEENKER)) {
                // Mirrors the logout branch, with three differences: the message text is not
                // checked, the loading layout is not hidden, and LogoutManager.disconnect() runs
                // instead of logout(). A false result shows the same logout error toast.
                if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                        String result = intent.getStringExtra(BroadCastManager.MESSAGE);
                        Log.d("SettingsActivity", result);
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            if (!session.isClosed()) {
                                session.closeAndClearTokenInformation();
                            }
                        } else {
                            session = new Session(context);
                            Session.setActiveSession(session);
                            session.closeAndClearTokenInformation();
                        }
                        Intent in = new Intent();
                        in.setAction("com.lanvaren.ACTION_LOGOUT");
                        sendBroadcast(in, ConstantsBroadcats.PERMISSION);
                        SettingsActivity.this.finish();
                        LogoutManager logoutManager = new LogoutManager(context);
                        logoutManager.disconnect();
                    } else {
                        logoutFailed();
                    }
                } else if(intent.getAction().equals(ConstantsBroadcats.GET_TOKEN)) {
                    if (intent.getBooleanExtra(broadCastManager.RESULT, true)) {
                        String result = intent.getStringExtra(broadCastManager.MESSAGE);
                        // This reads the extras of the intent that launched the activity, not the
                        // broadcast's. Without them, the token result is ignored.
                        Bundle b = getIntent().getExtras();
                        if (b != null) {
                            BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
                            bleenkerManager.convertBleenkerManager(result, true);
                            TokenManager tokenManager = new TokenManager(getApplicationContext());
                            tokenManager.convertTokenManager(result, null);
                        }
                    }
                }
            }

    };
    /**
     * Must run after setContentView, because it looks up the toolbar views.
     */
    private void setToolbar(){

        mToolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
        toolbarTitle = (TextView)findViewById(R.id.centeredTitleToolbar);

        setSupportActionBar(mToolbar);

        //this is needed to disable hardware acceleration of any views contained within a Toolbar
        mToolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final ActionBar ab = getSupportActionBar();
        // getSupportActionBar() is non-null here because setSupportActionBar has just installed
        // the toolbar.
        ab.setDisplayHomeAsUpEnabled(true);

        // The built-in title is hidden; the centered TextView set at the end shows the title
        // instead.
        ab.setDisplayShowTitleEnabled(false);

        // Up navigation just closes this activity rather than starting a parent activity.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.finish();
            }
        });

        toolbarTitle.setText(this.getResources().getString(R.string.preferences));
    }

    /**
     * Every settings change reported by the fragment goes to savePreferences, which may drop it.
     */
    @Override
    public void onFragmentInteraction(Settings settings) {
        savePreferences(settings);
    }

    /**
     * Sets disconnect before the request so that later fragment changes are not saved. The outcome
     * arrives as a LOGOUT broadcast.
     */
    @Override
    public void logOutFromFacebook() {
        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
        analyticsLanvaren.trakerEventLabel(this.getApplication(), this.getString(R.string.preferences), this.getString(R.string.logout_analytics),"");
        this.disconnect = true;
        showProgressWheel(true);
        TokenManager tokenManager = new TokenManager(this.getApplicationContext());
        tokenManager.logout(this.getApplicationContext());
    }

    /**
     * The opening analytics event is logged before the dialog appears. Only the Yes button sets
     * disconnect and requests deletion, and its result arrives as a DELETE_BLEENKER broadcast. No
     * loading layout is shown on this path.
     */
    @Override
    public void deleteBleenker() {
        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
        analyticsLanvaren.trakerEventLabel(this.getApplication(), this.getString(R.string.preferences), this.getString(R.string.delete_analytics),this.getString(R.string.open_analytics));
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.delete_account))
                .setMessage(getResources().getString(R.string.delete_account_confirm))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete
                        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                        analyticsLanvaren.trakerEventLabel(SettingsActivity.this.getApplication(), SettingsActivity.this.getString(R.string.preferences_analytics), SettingsActivity.this.getString(R.string.delete_analytics),SettingsActivity.this.getString(R.string.send_analytics));

                        disconnect = true;
                        BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
                        bleenkerManager.deleteBleenker();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                        analyticsLanvaren.trakerEventLabel(SettingsActivity.this.getApplication(), SettingsActivity.this.getString(R.string.preferences_analytics), SettingsActivity.this.getString(R.string.delete_analytics),SettingsActivity.this.getString(R.string.cancel_analytics));
                        dialog.dismiss();
                    }
                })
                .setIcon(R.mipmap.ic_alert)
                .show();
    }

    /**
     * Saves only while no logout or deletion is pending and MainActivity.changePreference is true.
     * disconnect is already false inside the branch.
     */
    private void savePreferences(Settings settings) {
        if (!disconnect && MainActivity.changePreference) {
                disconnect = false;
                BleenkerManager bleenkerManager = new BleenkerManager(this.getApplicationContext());
                bleenkerManager.putSettings(settings);
        }
    }

    /**
     * Shared by the logout and deletion failure paths, so both show the same logout error text.
     */
    private void logoutFailed() {
        disconnect = false;
        showProgressWheel(false);
        Toast.makeText(SettingsActivity.this.getApplicationContext(), "Logout Error! Please retry later.", Toast.LENGTH_SHORT).show();
    }

    /**
     * GONE, unlike INVISIBLE, also frees the layout's space when it is hidden.
     */
    private void showProgressWheel(boolean show) {
        if (show) {
            logoutLoadingLayOut.setVisibility(View.VISIBLE);
        } else {
            logoutLoadingLayOut.setVisibility(View.GONE);
        }
    }

    /**
     * Called only on first creation, to give the fragment its starting values from the stored user
     * record.
     */
    private Settings preparePreferences() {
        BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
        Bleenker bleenker = bleenkerManager.getUserBleenker();
        return bleenker.getSettings();
    }

    public void onPause() {
        super.onPause();

        // Any exception from the Facebook event logger is caught and logged, so the rest of
        // onPause still runs.
        try
        {
            AppEventsLogger.deactivateApp(this);
        }catch (Exception e){
            Log.d(getClass().getName(),"ERROR FACEBOOK ADS");
        }

        this.active = false;
        // Unregistering a receiver that is not registered throws IllegalArgumentException; here
        // that is only logged.
        try {
            unregisterReceiver(this.broadcastReceiver);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
            Log.e("OnPause", "Activity not registered yet");

        }

    }
    /**
     * Registers the receiver again on each resume. Because onPause unregisters it, at most one
     * registration is active at a time.
     */
    public void onResume() {
        super.onResume();
        try
        {
            AppEventsLogger.activateApp(this);
        }catch (Exception e){
            Log.d(getClass().getName(),"ERROR FACEBOOK ADS");
        }

        this.active = true;
        registerBroadcast();
    }
}
