/*
 * Shows the splash screen and decides where the app goes next. On create it adds the splash
 * fragment, starts crash reporting and analytics, and prepares the local database. Then it either
 * opens MainActivity straight away when offline, or starts the token and version handshake when
 * online. Its receiver, live only between onPostResume and onPause, reacts to GET_APP and
 * GET_TOKEN broadcasts. It shows mandatory or optional update dialogs, or ends in
 * checkTokenStatus, which opens MainActivity or LoginActivity. The versionUpdate flag links the
 * optional-update dialog to onRestart so that returning from the store resumes the flow instead of
 * restarting it.
 */
package com.lanvaren.controllers;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.LanvarenDialog;
import com.lanvaren.auxiliary_components.Utils;
import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.BroadCastManager;
import com.lanvaren.manager.ConnectionManager;
import com.lanvaren.manager.ConstantsBroadcats;
import com.lanvaren.manager.CrashlyticsLanvaren;
import com.lanvaren.manager.TokenManager;
import com.lanvaren.manager.UtilsManager;
import com.lanvaren.object_repository.App;
import com.lanvaren.object_repository.UtilsDb;

import java.io.File;

public class SplashScreenActivity extends AppCompatActivity implements SplashScreenFragment.SplashFragment {

    /**
     * Used only inside setDataBase, which closes it again in its finally block.
     */
    private LanvarenDbHelper dbHelper;
    /**
     * Set true when the optional-update dialog is shown; onRestart then skips setup and goes
     * straight to checkTokenStatus.
     */
    private boolean versionUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);


        // The fragment requires its host to implement SplashFragment, which this activity does
        // through checkTokenStatus.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new SplashScreenFragment()).commit();


        CrashlyticsLanvaren crash = new CrashlyticsLanvaren();
        crash.startFabric(getApplicationContext());

        AnalyticsLanvaren traker = new AnalyticsLanvaren();
        traker.trakerView(getApplication(), getResources().getString(R.string.start_analytics));

        // Runs before the connectivity check, so the database is prepared on both the online and
        // the offline path.
        setDataBase();
        checkConnectionAndStard();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // activity is in the foreground.
        registerBroadcast();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // The receiver is registered by onPostResume, which follows.
        if (versionUpdate) {
            checkTokenStatus();
        } else {
            setDataBase();
            checkConnectionAndStard();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // currently registered; that case is only printed.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException eo) {
            eo.printStackTrace();
        }
    }

    private void checkConnectionAndStard() {
        // When offline, the whole token and version handshake is skipped and MainActivity opens
        // directly, finishing the splash.
        if (ConnectionManager.getConnectionManager().isConnectingToInternet(this)) {
            startSplash();
        } else {

            Intent intentStartApp = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intentStartApp);
            finish();

        }
    }

    private void startSplash() {
        // Calls app on a TokenManager and then advances the alert counter; the version decision is
        // made later, when a GET_APP broadcast reaches broadcastReceiver.
        TokenManager manager = new TokenManager(getApplicationContext());
        manager.app(getApplicationContext());
        checkForAccess();
    }

    private void registerBroadcast() {

        IntentFilter intentFilter = new IntentFilter(ConstantsBroadcats.GET_APP);
        intentFilter.addAction(ConstantsBroadcats.REGISTRATION_CHAT);
        intentFilter.addAction(ConstantsBroadcats.GET_TOKEN);

        // Passing ConstantsBroadcats.PERMISSION means only senders holding that permission are
        // delivered to this receiver.
        registerReceiver(broadcastReceiver, intentFilter, ConstantsBroadcats.PERMISSION, null);
    }

    private void setDataBase() {

        File exData = new File(Environment.getExternalStorageDirectory() + "/Lanvaren/ExData");
        // mkdirs also creates missing parent folders; its boolean result is ignored, so an
        // existing or uncreatable folder changes nothing here.
        exData.mkdirs();

        try {
            dbHelper = LanvarenDbHelper.getInstance(this);
            // Opening a readable database here is done only for its side effect; any failure is
            // just logged, so startup continues either way.
            dbHelper.getReadableDatabase();
        } catch (Exception e) {
            Log.d("DB CREATE ERROR", e.toString());
        } finally {
            if (null != dbHelper)
                dbHelper.close();
        }
    }


    private void checkForAccess() {


        // Advances the stored alertLike counter: -1 leaves it alone, 4 wraps to 1 before
        // incrementing, and any other value goes up by one. Traced: 0 becomes 1, 3 becomes 4, and
        // 4 becomes 1 then 2 with two writes, so after the first pass the value cycles 2, 3, 4.
        UtilsManager manager = new UtilsManager(this);
        UtilsDb utils = manager.getUtils();
        int opt = utils.getAlertLike();
        if (opt == 4) {
            utils.setAlertLike(1);
            manager.updateUtilsAlert(utils);
            opt = 1;
        }

        // -1 is the only value that stops the counter from changing.
        if (opt != -1) {
            ++opt;
            utils.setAlertLike(opt);
            manager.updateUtilsAlert(utils);
        }

    }

    private void versionAlertServer() {

        // Mandatory update: the dialog cannot be cancelled, so the user can either open the store
        // or choose No, which finishes this activity.
        final LanvarenDialog dialogNotCanc = new LanvarenDialog(this, getResources().getString(R.string.update_lanvaren_latest_version), getResources().getString(R.string.mandatory_update), R.mipmap.ic_alert, getResources().getString(android.R.string.yes), getResources().getString(android.R.string.no), null, null);
        dialogNotCanc.createAlertPosNegNotCancelable();
        DialogInterface.OnShowListener notCancListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final Button pos = dialogNotCanc.getDialogYesNo().getButton(DialogInterface.BUTTON_POSITIVE);
                pos.setTextColor(getResources().getColor(R.color.flirt_color));
                pos.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // If no activity can open the store link, the exception is printed and the
                        // dialog stays open.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + "com.lanvaren"));
                            startActivity(intent);
                            dialog.dismiss();
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });


                final Button neg = dialogNotCanc.getDialogYesNo().getButton(DialogInterface.BUTTON_NEGATIVE);
                neg.setTextColor(getResources().getColor(R.color.keepPlayingItsAMatch));
                neg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        };
        dialogNotCanc.setShowListener(notCancListener);
        dialogNotCanc.showAlertPosNeg();
    }

    private void serverErrorAlert() {

        // Only a positive label is supplied, so only the positive button is styled and wired.
        final LanvarenDialog dialogErrorServer = new LanvarenDialog(this, getResources().getString(R.string.server_error_title), getResources().getString(R.string.server_error_message), R.mipmap.ic_alert, getResources().getString(android.R.string.yes), null, null, null);
        dialogErrorServer.createAlertPosNeg();
        DialogInterface.OnShowListener errorListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final Button pos = dialogErrorServer.getDialogYesNo().getButton(DialogInterface.BUTTON_POSITIVE);
                pos.setTextColor(getResources().getColor(R.color.flirt_color));
                pos.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Sends the user to login after a failure in broadcastReceiver and
                        // finishes the splash.
                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(loginIntent);
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        };
        dialogErrorServer.setShowListener(errorListener);
        dialogErrorServer.showAlertPosNeg();

    }

    private void versionAlertCurrentApp() {

        // Set before the dialog appears, so leaving for the store and coming back resumes at
        // checkTokenStatus via onRestart.
        versionUpdate = true;

        final LanvarenDialog dialogCurrentApp = new LanvarenDialog(this, getResources().getString(R.string.update_lanvaren_latest_version), getResources().getString(R.string.update), R.mipmap.ic_alert, getResources().getString(android.R.string.yes), getResources().getString(android.R.string.no), null, null);
        dialogCurrentApp.createAlertPosNegNotCancelable();

        DialogInterface.OnShowListener updateListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button pos = dialogCurrentApp.getDialogYesNo().getButton(DialogInterface.BUTTON_POSITIVE);
                pos.setTextColor(getResources().getColor(R.color.flirt_color));
                pos.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + "com.lanvaren"));
                            startActivity(intent);
                            dialog.dismiss();
                        } catch (android.content.ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });

                Button neg = dialogCurrentApp.getDialogYesNo().getButton(DialogInterface.BUTTON_NEGATIVE);
                neg.setTextColor(getResources().getColor(R.color.keepPlayingItsAMatch));
                neg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Declining the optional update continues with the normal token check.
                        checkTokenStatus();
                        dialog.dismiss();
                    }
                });
            }
        };
        dialogCurrentApp.setShowListener(updateListener);
        dialogCurrentApp.showAlertPosNeg();

    }

    /**
     * Chooses the next screen from the stored tokens, and only when online. With a Facebook token
     * and a token id it opens MainActivity; with no Facebook token it opens LoginActivity. With a
     * Facebook token, no id and no chat registration id, it only logs an error. In any other case,
     * and when offline, the splash stays on screen.
     */
    @Override
    public void checkTokenStatus() {

        if (ConnectionManager.getConnectionManager().isConnectingToInternet(this)) {
            TokenManager tm = new TokenManager(this);

            Log.d(getClass().getSimpleName(), "checkTokenStatus: tokenManager.getTokenFacebook() present " + (tm.getTokenFacebook() != null) + " - tokenManager.getToken().getId() " + tm.getToken().getId());


            if ((tm.getTokenFacebook() != null && tm.getToken().getId() != null)) {


                Handler handler = new Handler();
                // Navigation is posted to a main-thread Handler with a 1 ms delay, so it runs
                // after the current callback, such as a click or onReceive, has returned.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intentStartApp = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intentStartApp);
                        finish();
                    }
                }, 1);
            } else if (tm.getTokenFacebook() == null) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intentStartApp = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intentStartApp);
                        finish();
                    }
                }, 1);
            } else if (tm.getRegistrationIdChat() == null) {
                Log.e(getClass().getSimpleName(), "Missing RegID");
            }
        }

    }

    //FUNCTION HANDLER for BROADCAST
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {


        // Handles the two handshake replies: GET_TOKEN stores a new user token and re-runs
        // checkTokenStatus, while GET_APP compares the installed version against the server's and
        // picks a dialog, a token sync or the token check.
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                TokenManager tm = new TokenManager(getApplicationContext());

                if (intent.getAction().equals(ConstantsBroadcats.GET_TOKEN)) {

                    // RESULT defaults to true, so a broadcast without that extra counts as a
                    // success.
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {

                        String userToken = intent.getStringExtra(BroadCastManager.MESSAGE);
                        String regID = tm.getRegistrationIdChat();

                        // An absent or empty token is ignored, and no navigation happens on that
                        // path.
                        if (userToken != null && !userToken.isEmpty()) {

                            // The token is stored together with the already saved chat
                            // registration id before checkTokenStatus reads them back.
                            tm.convertTokenManager(userToken, regID);

                            BleenkerManager bm = new BleenkerManager(getApplicationContext());
                            bm.convertBleenkerManager(userToken, true);
                            checkTokenStatus();

                        }
                    }
                } else if (intent.getAction().equals(ConstantsBroadcats.GET_APP) && intent.getBooleanExtra(BroadCastManager.RESULT, true)) {

                    String response = intent.getStringExtra(BroadCastManager.MESSAGE);
                    App app = tm.convertAppManager(response);
                    // getPackageInfo can throw NameNotFoundException; like any failure in this
                    // block, it leads to serverErrorAlert.
                    PackageInfo infoo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                    double version = Utils.version(infoo.versionName);
                    String TAG = "SplashScreen";
                    Log.d(TAG, "VERSIONEWWW " + infoo.versionCode + " " + infoo.versionName);
                    Log.d(TAG, "VERSIONE " + version + " " + app.getMinVersion());
                    double minversion = Utils.version(app.getMinVersion());
                    Log.d(TAG, "VERSIONE " + minversion + " " + version);

                    // The checks run strictest first. Below the server minimum, the mandatory
                    // dialog shows; below the current release, the optional one shows. Otherwise a
                    // token sync runs if both the Facebook token and the chat id are stored, else
                    // the token check runs. Example: if Utils.version gives 1.2 installed and 1.3
                    // minimum, the update is mandatory; with 1.0 minimum and 1.4 current, it is
                    // optional.
                    if (minversion > version) {
                        versionAlertServer();
                    } else if (Utils.version(app.getCurrentVersion()) > version) {
                        versionAlertCurrentApp();
                    } else if (tm.getTokenFacebook() != null && tm.getRegistrationIdChat() != null) {
                        tm.getTokenSync(tm.getTokenFacebook(), tm.getRegistrationIdChat());
                    } else {
                        checkTokenStatus();
                    }

                }
            } catch (Exception ex) {
                // Any exception in either branch, including from the converters or version
                // parsing, shows the server error dialog instead of propagating.
                serverErrorAlert();
            }
        }
    };


}
