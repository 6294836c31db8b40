/*
 * Drives the home card-swiping screen: it checks connectivity and position, asks the near-me
 * service for nearby profiles, turns them into a stack of at most three swipeable cards and posts
 * each like, dislike, flirt or undo to the server. Server replies come back as broadcasts handled
 * by one receiver, which fills listBleenks, updates flirt features, opens the match or flirt
 * screens and refreshes the notification icons. Loading runs checkConnection, then
 * checkNearMeProvider, then refreshNearMe. The first list reply feeds prepareMatchesInCards; after
 * that, each swipe pops a card, tops the stack up from listBleenks and may trigger another fetch.
 * Warning fragments for no connection, no position and no users share one container with the card
 * fragment. Every reset path clears firstTime, done, listBleenks and the adapter together so a
 * fresh stack can start.
 */
package com.lanvaren.controllers;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.auxiliary_components.Utils;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.BleenkManager;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.BroadCastManager;
import com.lanvaren.manager.ConnectionManager;
import com.lanvaren.manager.ConstantsBroadcats;
import com.lanvaren.manager.CrashlyticsLanvaren;
import com.lanvaren.manager.FlirtManager;
import com.lanvaren.manager.GpsManager;
import com.lanvaren.manager.MatchManager;
import com.lanvaren.manager.NearmeManager;
import com.lanvaren.manager.NotificationManager;
import com.lanvaren.manager.ProfileManager;
import com.lanvaren.manager.TokenManager;
import com.lanvaren.manager.UtilsManager;
import com.lanvaren.object_repository.Bleenk;
import com.lanvaren.object_repository.Bleenker;
import com.lanvaren.object_repository.CardModel;
import com.lanvaren.object_repository.GalleryPicture;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Notification;
import com.lanvaren.object_repository.Profile;
import com.lanvaren.object_repository.UtilsDb;
import com.facebook.AppEventsLogger;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the drawer, card-swipe and tutorial callbacks so the drawer and CardSwipeFragment can
 * call back into it. Many fields are static, so they outlive this instance and are visible to any
 * code in the app.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerCallbacks, CardSwipeFragment.CardSwipingInterface, NavigationDrawerFragment.TutorialInterface {


    /**
     * True from onResumeFragments until onPause or onDestroy. startItAMatch and startLetsaFlirt
     * read it, together with the same flag of other activities, to decide whether a result screen
     * may be opened.
     */
    public static boolean active = false;
    //static variable used to analyse if the main user has been changed his/her profile picture or not.
    public static boolean isChangedUserProfile = false;
    /**
     * First item of the action-bar menu, kept static so checkPendingNotification and
     * startLanvarenNotification can show or hide it. It stays null until onCreateOptionsMenu has
     * run.
     */
    public static MenuItem bleenk;
    //boolean per evitare aperture multiple del popover menu
    public static boolean popOverIsOpened = false;
    /**
     * When true, the next onResumeFragments discards the current stack, reloads near-me from the
     * first page and then clears the flag. Nothing in this class ever sets it to true.
     */
    public static boolean changePreference = false;
    /**
     * Records whether a flirt is treated as available. checkAvailableFeuture sets it from the
     * available count. The POST_FLIRT branch reads it when the count is 0, to choose between going
     * on to the matches screen and showing an error toast.
     */
    public static boolean lastFlirt;

    //l'arrays di list che mi terrò per la notificazione dei matches, delle flirt e dei messaggi ancora da consultare
    private static List<Integer> flirt;
    /**
     * Rebuilt by each checkPendingNotification call. chat keeps the positions of unread chat
     * notifications within the fetched list, while match and flirt keep the match ids of their
     * unread notifications.
     */
    private static List<Integer> chat;
    private static List<Integer> match;

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private Toolbar mToolbar;
    private ImageView toolbarLogo;

    /**
     * Nearby bleenks not yet turned into cards, consumed from index 0 by addNewCard and
     * prepareMatchesInCards. A null value means no list has arrived for the current stack, which
     * makes refreshNearMe fetch again.
     */
    public List<Bleenk> listBleenks;

    /**
     * Set once the chat icon has been switched to its active picture, so that an empty
     * notification list restores the plain icon only when it had been highlighted.
     */
    private static boolean orangePendingIcon = false;

    public Location location;
    /**
     * Last location that passed the accuracy check in refreshNearMe. removeFragmentWarning removes
     * the no-position warning only once this is set.
     */
    private Location lastLocation = null;

    /**
     * Coordinates of the last location handed to refreshNearMe, sent as strings with the near-me
     * request.
     */
    private static double latitude, longitude;

    /**
     * firstTime tells the UPDATE_NEARME_DATA branch whether a reply starts a new stack, replacing
     * the list, or extends it, appending to the list. Every reset path sets it back to true. done
     * is only ever set to false in this class.
     */
    public boolean firstTime = true;
    public boolean done = false;

    /**
     * Kept from onCreateOptionsMenu so icons can be swapped later. The icon methods catch the
     * NullPointerException raised while it is still null.
     */
    private Menu mainMenu;

    private BroadcastReceiver logoutReceiver;
    private BroadcastReceiver refreshFromWarningReceiver;
    private BroadcastReceiver externalBleenkOrNopeReceiver;

    private boolean isRatingNow;

    //FRAGMENT
    public CardSwipeFragment cardSwipeFragment;
    /**
     * The three warnings are created once in instantiateAllUsefulFragments and added to or removed
     * from R.id.mainContainer as conditions change. Each add in this class is guarded by an
     * isAdded check.
     */
    private WarningFragment warningFragmentNoUsers;
    private WarningFragment warningFragmentConnection;
    private WarningFragment warningFragmentNoGPS;

    /**
     * Static adapter behind the card container. It is recreated in each onCreate and flushed
     * whenever the stack is reset. Index 0 is the card that the name-and-age line and the
     * long-click refer to.
     */
    public static SimpleCardStackAdapter simpleCardStackAdapter;

    /**
     * Copy of the near-me paging token, stored by setNextUUID after each list reply.
     */
    private String nextUUID;

    /**
     * The GPS manager is fetched again through GpsManager.getGpsManager before each use, so this
     * field only holds the latest instance.
     */
    private GpsManager gpsManager;
    private FlirtManager flirtManager;

    //VAR PER POP OVER
    public Notification bleenkNotification;
    /**
     * Set when an unread notification of type lanvaren exists. It drives the visibility of the
     * bleenk menu item and is cleared once the pop-over has been opened.
     */
    public static boolean lanvarenNotification;

    private SharedPreferences prefs;

    private FrameLayout locationOverlay;
    private FrameLayout tutorialLayout;
    private FrameLayout tutorialToolbarContent;
    /**
     * The last liked or disliked card, which putUndoRequest can put back on the stack. It is
     * cleared after one undo, so two undos need a swipe in between.
     */
    private CardModel possibleUndoCardModel;

    /**
     * matchID and profileId are written by the match and flirt branches of the receiver before a
     * PrepareProfile task starts. startItAMatch and startLetsaFlirt pass matchID on to the result
     * screen.
     */
    private int matchID;
    private int profileId;

    /**
     * Sets up the screen in a fixed order. The intent flag is read first, and the fragments are
     * created before the transaction that adds the card fragment. The four receivers registered
     * here must each be unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Reads the urlWasNull extra before anything else, so that setInitialData later knows
        // whether to fetch the user's own picture.
        checkIfUserHasMainImage();

        CrashlyticsLanvaren crashlyticsLanvaren = new CrashlyticsLanvaren();
        crashlyticsLanvaren.startFabric(getApplicationContext());
        //Analytics
        AnalyticsLanvaren mAnalyticsLanvaren = new AnalyticsLanvaren();
        mAnalyticsLanvaren.trakerView(getApplication(), getResources().getString(R.string.home_analytics));

        // Must run before the transaction below, which adds the cardSwipeFragment created here.
        instantiateAllUsefulFragments();

        //Set up cardSwipeFragment; a recreated activity gets its own back from the saved state
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mainContainer, cardSwipeFragment, "CardSwipeFragment");
            fragmentTransaction.commit();
        } else {
            cardSwipeFragment = (CardSwipeFragment) getFragmentManager().findFragmentByTag("CardSwipeFragment");
        }

        setToolbar();

        // These statics may still hold values from an earlier instance, so they are reset for the
        // new screen.
        popOverIsOpened = false;
        lanvarenNotification = false;
        isRatingNow = false;

        locationOverlay = (FrameLayout) findViewById(R.id.locationOverlay);
        tutorialLayout = (FrameLayout) findViewById(R.id.tutorialLayout);
        tutorialToolbarContent = (FrameLayout) findViewById(R.id.tutorialToolbarContent);

        // The drawer fragment comes from the layout, so it exists once setContentView has run. Its
        // setup needs the toolbar built by setToolbar just above.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.fragment_drawer);
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), mToolbar);

        //Listen to logout event in order to notify the user.
        setBroadcastReceiverToLogOut();
        //prepare broadcast to listen external bleenk and nope request.
        setExternalBleenkOrNopeActionBroadcast();
        //prepare broadcast to refresh nearme from the warning no users fragment
        setBroadcastToRefreshFromWarningNoUsers();
        //register broadcast
        registerBroadcast();

        // A fresh adapter replaces any adapter left in the static field by an earlier instance.
        simpleCardStackAdapter = new SimpleCardStackAdapter(getApplicationContext());
        //a new card stack starts from the first page of near me
        NearmeManager.getNearmeManager().getNearMe().setNextUUID("");
        hideKeyBoard();
        // FlirtManager is initialised with this activity before getFlirtManager returns the
        // instance used here. onDestroy later disposes of both the helper and the manager.
        FlirtManager.init(this);
        flirtManager = FlirtManager.getFlirtManager(this);
        flirtManager.setup();
        flirtManager.enableDebug();
    }

    //Remove fragments
    private void removeFragmentWarning() {
        // Removes each of the three warning fragments that is currently added, each in its own try
        // so one failure does not stop the others. executePendingTransactions first lets isAdded
        // see adds that were only committed. The no-position warning stays until a location has
        // been accepted. commitAllowingStateLoss avoids the exception a plain commit throws after
        // the state has been saved.
        getFragmentManager().executePendingTransactions();
        try {
            if (warningFragmentNoUsers.isAdded()) {
                Log.d(getClass().getSimpleName(), "removeFragmentWarning: users' warning fragment is going to ben removed");
                getFragmentManager().beginTransaction()
                        .remove(warningFragmentNoUsers).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if ((warningFragmentNoGPS.isAdded()) && lastLocation != null) {
                Log.d(getClass().getSimpleName(), "removeFragmentWarning: noGPS warning fragment is going to ben removed");
                getFragmentManager().beginTransaction()
                        .remove(warningFragmentNoGPS).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (warningFragmentConnection.isAdded()) {
                Log.d(getClass().getSimpleName(), "removeFragmentWarning: connection warning fragment is going to ben removed");
                getFragmentManager().beginTransaction()
                        .remove(warningFragmentConnection).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Called after onResume, once the fragments are resumed.
     */
    @Override
    protected void onResumeFragments() {
        // Runs each time the fragments resume. With changePreference set, it resets the whole
        // stack before checking the connection: flags, list, adapter, warnings and paging token.
        // Otherwise it only re-checks the connection, which re-reads the position and may fetch
        // near-me again.
        super.onResumeFragments();
        active = true;
        Log.d(getClass().getSimpleName(), "onResumeFragments: " + changePreference);
        Bundle b = getIntent().getExtras();
        Log.d(getClass().getSimpleName(), "onResumeFragments: test bundle " + (b == null));

        if (changePreference) {
            Log.d(getClass().getSimpleName(), "onResumeFragments: here from settings or not?");
            done = false;
            listBleenks = null;
            firstTime = true;
            showProgressWheel(true);

            try {
                simpleCardStackAdapter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

            removeFragmentWarning();

            // Reset before checkConnection, so the fetch it triggers builds a new stack from
            // scratch.
            NearmeManager.getNearmeManager().getNearMe().setNextUUID("");

            checkConnection();

            // Cleared only after the reset, so one settings change causes one reload.
            changePreference = false;
            // Blanks the name and age line until the first card of the new stack is shown.
            try {
                ((CardSwipeFragment) getFragmentManager()
                        .findFragmentByTag("CardSwipeFragment"))
                        .setInfoOnSwipe("", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            checkConnection();
        }
    }

    /**
     * This method register the Android OS Broad Cast in order to allow this implementation to comunicate with
     * local or remote resources.
     */
    private void registerBroadcast() {
        //Intialized Broadcast manager
        broadCastManager = new BroadCastManager(getApplicationContext());
        //Instanciato Intent Filter
        IntentFilter intentFilter = new IntentFilter(ConstantsBroadcats.UPDATE_NEARME_DATA);
        // Every action handled by broadcastReceiver is gathered on this one filter; an action left
        // out here never reaches its branch in onReceive. Registration passes
        // ConstantsBroadcats.PERMISSION, so only senders holding that permission are delivered.
        intentFilter.addAction(ConstantsBroadcats.GET_APP_FEATURES);
        intentFilter.addAction(ConstantsBroadcats.GET_MATCH_CONFIRMED);
        intentFilter.addAction(ConstantsBroadcats.GET_FLIRT_CONFIRMED);
        intentFilter.addAction(ConstantsBroadcats.POST_FLIRT);
        intentFilter.addAction(ConstantsBroadcats.POST_FLIRT_BUY);
        intentFilter.addAction(ConstantsBroadcats.GET_MESSAGE_FORWARD_FINISH);
        intentFilter.addAction(ConstantsBroadcats.GET_TOKEN);
        intentFilter.addAction(ConstantsBroadcats.GET_LOCATIONS);
        intentFilter.addAction(ConstantsBroadcats.YES_BLEENK);
        intentFilter.addAction(ConstantsBroadcats.GET_NOTIFICATION);
        intentFilter.addAction(ConstantsBroadcats.REFRESH_LOCATION);
        //Register broadcast
        this.registerReceiver(broadcastReceiver, intentFilter, ConstantsBroadcats.PERMISSION, null);
    }

    /**
     * checkNearMeProvider come from checkConnection() method when in this application GPS connectivity is available.
     * It reads the current position and refreshes the near me list, or shows the GPS warning.
     */
    private void checkNearMeProvider() {
        // Reads the current position from GpsManager. When the position can be read, the
        // no-position warning is removed and refreshNearMe is forced with the current location.
        // When location cannot be read at all, the warning is added instead. Every exception is
        // logged and swallowed, so callers carry on regardless.
        try {
            // check if GPS enabled
            gpsManager = GpsManager.getGpsManager(this);
            if (gpsManager.canGetLocation()) {
                double latitude = gpsManager.getLatitude();
                double longitude = gpsManager.getLongitude();
                location = gpsManager.getLocationVar();


                // Latitude and longitude both exactly 0 are taken as no position yet.
                // GetPositionTask then polls for one in the background.
                if ((latitude == 0) && (longitude == 0)) {
                    GetPositionTask getPositionTask = new GetPositionTask();
                    getPositionTask.execute(latitude, longitude);
                }
                // \n is for new line
                Log.v(getClass().getSimpleName(), "Your Location is - \nLat: " + latitude + "\nLong: " + longitude);

                // executePendingTransactions lets isAdded see a warning whose add was only
                // committed.
                getFragmentManager().executePendingTransactions();
                if (warningFragmentNoGPS.isAdded()) {
                    getFragmentManager().beginTransaction()
                            .remove(warningFragmentNoGPS).commitAllowingStateLoss();
                }

                // location may still be null here while GetPositionTask waits. That task's
                // REFRESH_LOCATION broadcast brings control back to this method.
                if (location != null)
                    refreshNearMe(location, true);

            } else if (!warningFragmentNoGPS.isAdded()) {
                try {
                    //se il fragment non è aggiunto
                    getFragmentManager().beginTransaction()
                            .add(R.id.mainContainer, warningFragmentNoGPS, "WarningFragment").commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName(), "checkNearMeProvider: " + e.toString());
        }
    }

    /**
     * Check if Internet is available: shows the connection warning when it is not,
     * otherwise goes on checking the position.
     */
    private void checkConnection() {
        // Entry point of the load chain. Without Internet it shows the connection warning and
        // stops. With Internet it removes that warning and goes on to checkNearMeProvider. Any
        // exception ends the chain with a log line only.
        try {
            if (!ConnectionManager.getConnectionManager().isConnectingToInternet(this)) {
                getFragmentManager().executePendingTransactions();
                if (!warningFragmentConnection.isAdded()) {
                    getFragmentManager().beginTransaction()
                            .add(R.id.mainContainer, warningFragmentConnection, "WarningFragment").commitAllowingStateLoss();
                }
            } else if (ConnectionManager.getConnectionManager().isConnectingToInternet(this)) {
                getFragmentManager().executePendingTransactions();
                if (warningFragmentConnection.isAdded()) {
                    getFragmentManager().beginTransaction()
                            .remove(warningFragmentConnection).commitAllowingStateLoss();
                }
                Log.d(getClass().getSimpleName(), "checkConnection: CONNESSIONE ABILITATA");
                checkNearMeProvider();
            }
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "checkConnection: Error connection!!");
        }
    }

    /**
     * Refresh nearme method when we have to get the bleenkers that are closed to the main user
     * otherwise we have to find next bleenkers using the next UUID token.
     *
     * @param location
     * @param forceRefresh (if true the list is requested regardless of the bleenks still available)
     */
    private void refreshNearMe(Location location, boolean forceRefresh) {

        // Stores the coordinates, then accepts the location only if it reports an accuracy within
        // the min_accuracy preference. Accepted locations are saved and may trigger a near-me
        // fetch. The tutorial check after the try always runs, even when the location was rejected
        // or an exception was caught.
        Log.d(getClass().getSimpleName(), "refreshNearMe: LOCATION NOT NULL");
        try {

            longitude = location.getLongitude();
            latitude = location.getLatitude();
            //Check if location is good enoght.
            String KEY_PREF = getResources().getString(R.string.my_preference);
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(KEY_PREF, MODE_PRIVATE);
            this.prefs = prefs;

            // The fix's accuracy is a radius: a larger one than the threshold is too coarse. A
            // threshold of 0 sets no limit.
            int minAccuracy = Integer.parseInt(prefs.getString(getResources().getString(R.string.min_accuracy), "0"));
            // Example: with the preference at 50, a location of 80 m accuracy is rejected and the
            // wheel hidden, while 30 m goes on. A location with no accuracy is always rejected. A
            // non-numeric preference makes parseInt throw, and the catch below logs it.
            if (!(location.hasAccuracy()) || (minAccuracy > 0 && location.getAccuracy() > minAccuracy)) {

                showProgressWheel(false);
                Log.d(getClass().getSimpleName(), "refreshNearMe: ATTIVA LA LOCALIZZAZIONE");
            } else {
                // Only accepted locations become lastLocation and are written as strings under
                // latitude and longitude in the same preferences.
                lastLocation = location;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("latitude", location.getLatitude() + "").apply();
                editor.putString("longitude", location.getLongitude() + "").apply();

                Log.d(getClass().getSimpleName(), "refreshNearMe: LASTLOCATION");

                getFragmentManager().executePendingTransactions();
                if ((warningFragmentNoGPS.isAdded())) {
                    getFragmentManager().beginTransaction()
                            .remove(warningFragmentNoGPS).commitAllowingStateLoss();
                }
                // A missing list or a forced refresh always fetches. Otherwise a fetch happens
                // only when five or fewer bleenks are left: 5 left fetches, 6 do not. Flirt
                // features are requested alongside each fetch.
                if (listBleenks == null || forceRefresh) {
                    NearmeManager.getNearmeManager().setContext(this);
                    NearmeManager.getNearmeManager().updateListBleenker(latitude + "", longitude + "");

                    flirtManager.getAppFeatureSync(this);

                    Log.d(getClass().getSimpleName(), "refreshNearMe: LIST BLEENK NULL");
                } else if (listBleenks.size() <= 5) {

                    NearmeManager.getNearmeManager().setContext(this);
                    NearmeManager.getNearmeManager().updateListBleenker(latitude + "", longitude + "");
                    flirtManager.getAppFeatureSync(this);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "refreshNearMe: " + e.toString());
        }
        // While the stored tutorial value is 0, the tutorial is started and an update is stored
        // with 1 and the current alert values. Each pass through here therefore checks the value
        // again before starting it.
        BleenkerManager bleenkerManager = new BleenkerManager(this);
        Bleenker bleenker = bleenkerManager.getUserBleenker();
        UtilsManager utilsManager = new UtilsManager(this);
        UtilsDb utils = utilsManager.getUtils();
        if (utils.getTutorial() == 0) {
            startTutorial(true);

            utilsManager.updateUtilsTutorial(new UtilsDb(bleenker.getProfile().getId(), 1,
                    utils.getAlertLike(), utils.getAlertDeleteFlirt()));
        }
    }

    /**
     * Un metodo dichiarato al di fuori dell'onCreate per gestire l'evento di check flirt button in questo caso. Ossia la presenza o meno del bottone
     * per la funzionalità di flirt sulla UI
     */
    private void checkFlirtButton() {
        // Called after each GET_APP_FEATURES reply, so the button follows the latest feature data.
        if (flirtManager.isFlirt()) {
            cardSwipeFragment.flirtVisible();
        } else {
            cardSwipeFragment.flirtInvisible();
        }
    }

    /**
     * Un metodo dichiarato al di fuori dell'onCreate per gestire l'evento di check undo button in questo caso. Ossia la presenza o meno del bottone
     * per la funzionalità di undo sulla UI
     */
    private void checkUndoButton() {
        // Called right after checkFlirtButton with the same fresh feature data.
        if (flirtManager.isUndo()) {
            cardSwipeFragment.undoVisible();
        } else {
            cardSwipeFragment.undoInvisible();
        }
    }

    //CUSTOM METHOD
    //Method to get if than a post flirt has been successful
    private void checkAvailablePostFlirt() {
        //First, we have to check if the fragment is active.
        if (cardSwipeFragment == null) {
            cardSwipeFragment = (CardSwipeFragment) getFragmentManager().findFragmentByTag("CardSwipeFragment");
        }
        // Runs after a flirt post is accepted: it flirts the current card and opens the matches
        // screen. It clears lastFlirt only when more than one flirt is still available; 3
        // available gives false, while 1 keeps what the caller set.
        cardSwipeFragment.flirtCurrentCardFromEx();
        Intent i = new Intent(MainActivity.this, MatchesActivity.class);
        startActivity(i);

        if (flirtManager.getAvailable() > 1) {
            lastFlirt = false;
        }
    }

    /**
     * Maps the available count to lastFlirt. -1 and 1 give true; 0 and every other value give
     * false. For example 3 gives false and -1 gives true.
     */
    private void checkAvailableFeuture() {
        switch (flirtManager.getAvailable()) {
            case -1:
                lastFlirt = true;
                break;
            case 0:
                lastFlirt = false;
                break;
            case 1:
                lastFlirt = true;
                break;
            default:
                lastFlirt = false;
                break;
        }
    }

    @Override
    public void onResume() {
        // Each resume asks NotificationManager to refresh the notifications, takes the current
        // FlirtManager instance and acts on the isChangedUserProfile flag.
        super.onResume();

        //Facebook Reaching
        try {
            // Exceptions from the event logger are caught so they cannot stop the screen from
            // resuming.
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            Log.d(getClass().getName(), "onResume: ERROR FACEBOOK ADS");
        }
        Log.d(getClass().getSimpleName(), "onResume: main " + changePreference);

        //create and call Notification Manager instance: check notification into server
        NotificationManager nMger = new NotificationManager(getApplicationContext());
        nMger.refreshNotification();

        //get Flirt Manager Instance
        flirtManager = FlirtManager.getFlirtManager(this);

        //check if main user has changed its profile picture.
        checkIfIsChangedMainUserProfile();
    }

    @Override
    public void onPause() {
        //record the pause state
        super.onPause();

        //SET AWARE THAT THE ACTIVITY IS STOPPED
        active = false;

        try {
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
            Log.d(getClass().getName(), "onPause: ERROR FACEBOOK ADS");
        }
        //serve per fermare Location tracking
        gpsManager = GpsManager.getGpsManager(this);
        gpsManager.stopUsingGPS();
    }

    @Override
    public void onDestroy() {
        // Each receiver registered in onCreate is unregistered here. Unregistering a receiver that
        // was never registered throws IllegalArgumentException, so the two lists must stay in
        // step. The flirt helper is disposed before the manager itself.
        super.onDestroy();
        active = false;

        //Unregister all broadcast receivers/
        unregisterReceiver(logoutReceiver);
        unregisterReceiver(refreshFromWarningReceiver);
        unregisterReceiver(externalBleenkOrNopeReceiver);
        unregisterReceiver(broadcastReceiver);
        //FLIRT
        flirtManager.disposeHelper();
        flirtManager.dispose();
        //GPS
        gpsManager = GpsManager.getGpsManager(this);
        gpsManager.stopUsingGPS();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //the following lines represent the code for rating the app.
        final UtilsManager utilsManager = new UtilsManager(this);
        final UtilsDb utils = utilsManager.getUtils();
        // The rating dialog appears on every start while the stored alertLike is 0 or 4. Positive,
        // or negative with the box ticked, stores -1; that matches neither value, so the dialog
        // stops appearing. The dialog cannot be dismissed by touching outside it.
        if ((utils.getAlertLike() == 0) || (utils.getAlertLike() == 4)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.rate_us, null);
            builder.setView(dialogView);
            builder.setTitle(getResources().getString(R.string.doYouLikeLanvaren));
            final CheckedTextView ckd = (CheckedTextView) dialogView.findViewById(R.id.checkBoxDoNotAgain);
            // A CheckedTextView does not toggle itself on click, so this listener flips its
            // checked state.
            ckd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ckd != null) {
                        if (ckd.isChecked()) {
                            ckd.setChecked(false);
                        } else {
                            ckd.setChecked(true);
                        }
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.negativeButtonRating), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (ckd != null) {
                        if (ckd.isChecked()) {
                            Log.d(getClass().getSimpleName(), "onClick: I'm in Negative button " + ckd.isChecked());
                            //respond to negative button press
                            UtilsDb tmp = utilsManager.getUtils();
                            tmp.setAlertLike(-1);
                            utilsManager.updateUtilsAlert(tmp);
                        } else {
                            Log.d(getClass().getSimpleName(), "onClick: I'm in Negative button " + ckd.isChecked());
                            UtilsDb tmp = utilsManager.getUtils();
                            // With the box unticked, 4 wraps to 1 and any other value is
                            // incremented. A first refusal at 0 therefore stores 1, and the dialog
                            // is not shown again until the value returns to 0 or 4.
                            int i = tmp.getAlertLike();
                            if (i == 4) {
                                tmp.setAlertLike(1);

                                utilsManager.updateUtilsAlert(tmp);
                            } else {
                                i++;
                                tmp.setAlertLike(i);
                            }
                            utilsManager.updateUtilsAlert(tmp);
                        }
                    }
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.positiveButtonRating), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // When you click on the positive button, you will be sent to Lanvaren in Play Store.

                    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                    // The market scheme opens the store app. If no activity can handle it,
                    // startActivity throws and the web page of the same listing is opened instead.
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                    }
                    // Whatever happened with the store, -1 is stored so the dialog is not offered
                    // again.
                    UtilsDb tmp = utilsManager.getUtils();
                    tmp.setAlertLike(-1);

                    utilsManager.updateUtilsAlert(tmp);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gives the in-app billing helper first chance at the result. Only results it reports as
        // not handled go to the superclass. When the helper is null, neither path runs.
        Log.d(getClass().getSimpleName(), "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        //funziona solamente se l'istanza è diversa da null, altrimenti no.

        if (flirtManager.getmHelper() != null) {
            if (!flirtManager.getmHelper().handleActivityResult(requestCode, resultCode, data)) {


                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(getClass().getSimpleName(), "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Relies on the order in menu_main: item 0 is the bleenk pop-over item and item 1 the chat
     * item. The bleenk item is visible only while a lanvaren notification is pending. Icons are
     * drawn from raw resources at 25 and 24 dp.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        bleenk = menu.getItem(0);
        MenuItem chat = menu.getItem(1);

        if (!lanvarenNotification) {

            bleenk.setVisible(false);

        } else {
            bleenk.setVisible(true);
        }


        //Set unique pictures for options.
        bleenk.setIcon(ImageUtility.getPictureDrawableFromResource(this, R.raw.icon_bleenk_navbar_active, ImageUtility.dpToPx(this, 25), ImageUtility.dpToPx(this, 25)));
        chat.setIcon(ImageUtility.getPictureDrawableFromResource(this, R.raw.icon_chat_navbar, ImageUtility.dpToPx(this, 24), ImageUtility.dpToPx(this, 24)));

        // Stored so that notification handling can change the chat icon later.
        mainMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    //////////////////////////////GESTISCO L'EVENTO DI CLICK///////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = true;
        // Chat opens the matches list and the bleenk item toggles the notification pop-over. Any
        // other item, including Home, goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_chat:
                Intent intent = new Intent(this, MatchesActivity.class);
                startActivity(intent);
                break;

            case R.id.menu_bleenk:
                startLanvarenNotification();

                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (this.mNavigationDrawerFragment.isDrawerOpen()) {
            this.mNavigationDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * This method set up the toolbar of the current activity.
     */
    private void setToolbar() {

        // The logo is drawn from a raw resource at 100 by 45 dp. The title is hidden so only the
        // centred logo shows, and the toolbar is given a software layer.
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbarLogo = (ImageView) findViewById(R.id.centeredLogoToolbar);
        toolbarLogo.setImageDrawable(ImageUtility.getPictureDrawableFromResource(this, R.raw.logo_lanvaren, ImageUtility.dpToPx(this, 100), ImageUtility.dpToPx(this, 45)));

        mToolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Here we set a broadcast receiver that, on logout, launches the login activity
     * in order to provide the new user sign up or login process, and finishes this one.
     */
    private void setBroadcastReceiverToLogOut() {
        // On the logout action, starts LoginActivity with disconnect set to true and finishes this
        // screen. The receiver stays registered until onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanvaren.ACTION_LOGOUT");

        this.logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getClass().getSimpleName(), "onReceive: Logout in progress");
                Intent logoutIntent = new Intent(getApplicationContext(), LoginActivity.class);

                Bundle mBundle = new Bundle();
                mBundle.putBoolean("disconnect", true);
                logoutIntent.putExtras(mBundle);

                startActivity(logoutIntent);
                finish();
            }
        };
        this.registerReceiver(logoutReceiver, intentFilter, ConstantsBroadcats.PERMISSION, null);
    }

    /**
     * Fired by the retry in the no-users warning. It removes that warning, resets the stack state
     * and paging token, and restarts the load chain through checkConnection.
     */
    private void setBroadcastToRefreshFromWarningNoUsers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanvaren.ACTION_NO_ONE_AROUND_YOU_REFRESH");

        this.refreshFromWarningReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getClass().getSimpleName(), "onReceive: You just tapped on Try button");

                if (warningFragmentNoUsers != null) {
                    getFragmentManager().executePendingTransactions();
                    if (warningFragmentNoUsers.isAdded()) {
                        getFragmentManager().beginTransaction()
                                .remove(warningFragmentNoUsers).commitAllowingStateLoss();
                        // The wheel is shown only when the warning was actually on screen.
                        showProgressWheel(true);
                    }
                }

                done = false;
                listBleenks = null;
                firstTime = true;
                try {
                    simpleCardStackAdapter.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //Svuoto le variabili della classe internal della classe Bleenker
                NearmeManager.getNearmeManager().getNearMe().setNextUUID("");
                checkConnection();
            }
        };
        this.registerReceiver(refreshFromWarningReceiver, intentFilter, ConstantsBroadcats.PERMISSION, null);
    }

    /**
     * This method takes the informations about the fist card in line
     * to be showed for the swipe choice!
     */
    public void retrieveInfosFromCardModel() {
        //First, we have to check if the fragment is active.
        if (cardSwipeFragment == null) {
            cardSwipeFragment = (CardSwipeFragment) getFragmentManager().findFragmentByTag("CardSwipeFragment");
        }
        // Copies the top card's name and age to the fragment, and asks for more profiles once
        // fewer than 7 bleenks wait in listBleenks; 6 left triggers checkForRemainingCards. A
        // NullPointerException, for instance when getCardModel returns no card, is treated as an
        // empty stack. The wheel is shown, the info line blanked, and somethingWentWrongReset
        // takes over.
        try {
            //Get the first card of the stack adapter.
            CardModel cardModel = simpleCardStackAdapter.getCardModel(0);
            Log.d(getClass().getSimpleName(), "retrieveInfosFromCardModel: " + cardModel.getUserName());
            Log.d(getClass().getSimpleName(), "retrieveInfosFromCardModel: " + cardModel.getUserAge());
            //Pass the info to the fragment.
            cardSwipeFragment.setInfoOnSwipe(cardModel.getUserName(), cardModel.getUserAge());

            if (listBleenks.size() < 7) {
                Log.d(getClass().getSimpleName(), "retrieveInfosFromCardModel: (listBleenks.size()) < 6 ----> CheckingForRemainingCards()");
                checkForRemainingCards();
            }

        } catch (NullPointerException npe) {
            Log.e(getClass().getSimpleName(), "retrieveInfosFromCardModel: SimpleStackAdapter is Empty.");

            showProgressWheel(true);

            cardSwipeFragment.setInfoOnSwipe("", 0);


            Log.d(getClass().getSimpleName(), "retrieveInfosFromCardModel: listBleenks size --> " + listBleenks.size() + " - simpleStackAdapter.getCount(): " + simpleCardStackAdapter.getCount());
            somethingWentWrongReset();
        }

    }

    /**
     * Resets the stack like the other reset paths, then chooses by paging token. A non-empty token
     * restarts the load chain to fetch the next page. An empty token adds the no-users warning if
     * it is not already shown.
     */
    private void somethingWentWrongReset() {
        Log.d(getClass().getSimpleName(), "somethingWentWrongReset: Something went wrong.");
        //Ripongo il flag "firstTime" a true
        // e riporto il flag "done" a false
        // e rimetto la lista "listBleenks" a null
        done = false;
        listBleenks = null;
        firstTime = true;

        showProgressWheel(true);
        //Svuoto gli adapter.
        try {
            simpleCardStackAdapter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!NearmeManager.getNearmeManager().getNearMe().getNextUUID().equals(""))
            checkConnection();
        else {
            listBleenks = null;
            firstTime = true;
            getFragmentManager().executePendingTransactions();
            if (!warningFragmentNoUsers.isAdded()) {
                try {
                    getFragmentManager().beginTransaction()
                            .add(R.id.mainContainer, warningFragmentNoUsers, "WarningFragment").commitAllowingStateLoss();
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "somethingWentWrongReset: WarningFragment loading error " + ex.toString());
                }
            }
        }
    }

    /**
     * METODO CHIAVI, ciò che fa questo metodo è andare a prendere dal listBleenks le card andandole ad inserire sopra
     * lo stack adapter. Da ricordare che quando si effettua la rimozione, l'indice del first eleme sul listBleenks
     * si decrementa di una unità.
     */
    // AGGIUNGO UNA NUOVA CARTA ////////////////////////////////////////////////////////////////////


    public void addNewCard() {
        // Tops the stack up by one card, only while it holds two or fewer and bleenks remain, so
        // after a swipe it returns to three. A profile id already in ids is removed from the list
        // with no card made. A NullPointerException while building the card is only logged, and
        // that bleenk stays at the head.
        if (!listBleenks.isEmpty() && simpleCardStackAdapter.getCount() <= 2) {
            Log.d(getClass().getSimpleName(), "AddNewCard: Just entered in addNewCard and listBleenks has size --> " + listBleenks.size());
            Profile tmpProfile = listBleenks.get(0).getBleenker().getProfile();
            try {
                if (!ids.contains(tmpProfile.getId())) {
                    ids.add(tmpProfile.getId());

                    Log.d(getClass().getSimpleName(), "AddNewCard: " + tmpProfile.toString());
                    Log.d(getClass().getSimpleName(), "AddNewCard: " + tmpProfile.getProfilePicture());
                    Log.d(getClass().getSimpleName(), "AddNewCard: " + tmpProfile.getId() + " - " + tmpProfile.getFirstName());
                    Log.d(getClass().getSimpleName(), "AddNewCard: " + tmpProfile.getBirthday());
                    Log.d(getClass().getSimpleName(), "AddNewCard: " + tmpProfile.getGender());
                    // Only the first ten characters of the birthday are passed to the age
                    // calculator, so the string must hold at least ten.
                    Log.d(getClass().getSimpleName(), "AddNewCard: " + Utils.AgeCalculator.calculateAgeFromDateOfBirth(tmpProfile.getBirthday().substring(0, 10)));

                    //Istanziate?? il Model card con le informazioni ottenute
                    CardModel bleenkModel =
                            new CardModel(tmpProfile.getId(), tmpProfile.getUuid(), tmpProfile.getFirstName(),
                                    Utils.AgeCalculator.calculateAgeFromDateOfBirth(tmpProfile.getBirthday().substring(0, 10)),
                                    tmpProfile.getProfilePicture(),
                                    listBleenks.get(0).getBleenkId(),
                                    tmpProfile.getGender()
                            );
                    //Metto un Long click listener per il profile
                    bleenkModel.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                            // Reads index 0 of the adapter at press time, the top card, rather
                            // than the card this listener was built for.
                            intent.putExtra("profileID", simpleCardStackAdapter.getCardModel(0).getProfileId());
                            intent.putExtra("uuid", simpleCardStackAdapter.getCardModel(0).getUuid());
                            Log.d(getClass().getSimpleName(), "onLongCLick: uuid: " + simpleCardStackAdapter.getCardModel(0).getUuid());
                            startActivity(intent);
                            // Returning false leaves the long press unconsumed.
                            return false;
                        }
                    });
                    //Set a dismissed listener
                    bleenkModel.setOnCardDimissedListener(new CardModel.OnCardDimissedListener() {
                        @Override
                        public void onLike(CardModel card) {
                            onLikeBody(card);
                        }

                        @Override
                        public void onDislike(CardModel card) {
                            onDislikeBody(card);
                        }

                        @Override
                        public void onFlirt(CardModel card) {
                            onFlirtBody();
                        }
                    });
                    //Aggiungi la carta
                    simpleCardStackAdapter.addLast(bleenkModel);
                    Log.d(getClass().getSimpleName(), "AddNewCard: I'm removing -> " + listBleenks.get(0).getBleenker().getProfile().getFirstName());
                    listBleenks.remove(0);

                } else {
                    listBleenks.remove(0);
                    Log.e(getClass().getSimpleName(), "addNewCard: We already know this id " + tmpProfile.getId() + " :/");
                    return;
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

            Log.d(getClass().getSimpleName(), "AddNewCard: I've just FINISHED AddNewCard");
        }
    }

    /**
     * Profile ids already turned into cards for the current stack. It is cleared only when a
     * first-time near-me reply starts a new stack, so a profile that comes back in a later page is
     * skipped.
     */
    private ArrayList<Integer> ids = new ArrayList<>();

    /**
     * Prepares Matches in Cards. Show Matches on card.
     */
    // SE SONO AL PRIMO TEMPO PREPARO LA PILA
    private void prepareMatchesInCards() {
        // Fills the stack up to three cards from the head of listBleenks, skipping known ids, then
        // attaches the adapter through setInitialData. Example: profile ids A, B, A, C, D give
        // cards A, B and C, and leave D in the list. If a NullPointerException occurs after an id
        // was recorded, the head stays; the next pass drops it as known, so the loop still moves
        // on.
        while ((simpleCardStackAdapter.getCount() < 3) && (!listBleenks.isEmpty())) {
            Profile tmpProfile = listBleenks.get(0).getBleenker().getProfile();
            try {
                if (!ids.contains(tmpProfile.getId())) {
                    ids.add(tmpProfile.getId());
                    Log.d(getClass().getSimpleName(), "PrepareMatchesInCards: " + tmpProfile.toString());
                    Log.d(getClass().getSimpleName(), "PrepareMatchesInCards: " + tmpProfile.getId() + " - " + tmpProfile.getFirstName());
                    Log.d(getClass().getSimpleName(), "PrepareMatchesInCards: " + tmpProfile.getBirthday());
                    Log.d(getClass().getSimpleName(), "PrepareMatchesInCards: " + tmpProfile.getUuid());
                    Log.d(getClass().getSimpleName(), "PrepareMatchesInCards: " + Utils.AgeCalculator.calculateAgeFromDateOfBirth(tmpProfile.getBirthday().substring(0, 10)));

                    //Istanziate?? il Model card con le informazioni ottenute
                    CardModel bleenkModel =
                            new CardModel(tmpProfile.getId(), tmpProfile.getUuid(), tmpProfile.getFirstName(),
                                    Utils.AgeCalculator.calculateAgeFromDateOfBirth(tmpProfile.getBirthday().substring(0, 10)),
                                    tmpProfile.getProfilePicture(),
                                    listBleenks.get(0).getBleenkId(),
                                    tmpProfile.getGender()
                            );
                    //Metto un Long click listener per il profile
                    bleenkModel.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                            intent.putExtra("profileID", simpleCardStackAdapter.getCardModel(0).getProfileId());
                            intent.putExtra("uuid", simpleCardStackAdapter.getCardModel(0).getUuid());
                            Log.d(getClass().getSimpleName(), "onLongClick: uuid: " + simpleCardStackAdapter.getCardModel(0).getUuid());
                            startActivity(intent);
                            return false;
                        }
                    });
                    bleenkModel.setOnCardDimissedListener(new CardModel.OnCardDimissedListener() {
                        @Override
                        public void onLike(CardModel card) {
                            onLikeBody(card);
                        }

                        @Override
                        public void onDislike(CardModel card) {
                            onDislikeBody(card);
                        }

                        @Override
                        public void onFlirt(CardModel card) {
                            onFlirtBody();
                        }
                    });
                    //Aggiungi la carta
                    simpleCardStackAdapter.addLast(bleenkModel);
                    Log.d(getClass().getSimpleName(), "PrepareMatchesInCards: I'm removing -> " + listBleenks.get(0).getBleenker().getProfile().getFirstName());
                    listBleenks.remove(0);
                } else {
                    listBleenks.remove(0);
                    Log.e(getClass().getSimpleName(), "addNewCard: We already know this id " + tmpProfile.getId() + " :/");
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
        Log.d(getClass().getSimpleName(), "PrepareMatchesInCards: I'm out of while statement ---> size is " + simpleCardStackAdapter.getCount() + " - listBleenks size(): " + listBleenks.size());
        setInitialData();
    }

    //CHECK for pending notifications
    private void activeMatchesIconToNotifyUser() {
        // Swaps the chat item to its active icon. Before the menu exists, mainMenu is null and the
        // NullPointerException is caught.
        try {
            MenuItem chatMenu = mainMenu.getItem(1);
            chatMenu.setIcon(ImageUtility.getPictureDrawableFromResource(this, R.raw.icon_chat_navbar_active, ImageUtility.dpToPx(this, 24), ImageUtility.dpToPx(this, 24)));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void restoreDeactiveIcon() {
        try {
            // Puts back the plain chat icon, hides the bleenk item and clears
            // lanvarenNotification.
            MenuItem chatMenu = mainMenu.getItem(1);
            chatMenu.setIcon(ImageUtility.getPictureDrawableFromResource(this, R.raw.icon_chat_navbar, ImageUtility.dpToPx(this, 24), ImageUtility.dpToPx(this, 24)));
            mainMenu.getItem(0).setVisible(false);
            lanvarenNotification = false;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void startItAMatch() {
        Log.d(getClass().getSimpleName(), "startItsaMatch: i'm here");
        // Opens MatchConfirmedActivity for matchID only while this screen or one of the listed
        // ones is active. With none of them active, a reply opens nothing.
        if (active || ChatActivity.active || MatchesActivity.active || MatchConfirmedActivity.active || ProfileActivity.active || SettingsActivity.active) {
            Intent intentActivity = new Intent(getApplicationContext(), MatchConfirmedActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putInt("matchId", matchID);//riceverò il matchId e attraverso una successiva chiamata ottenere tutte le informazioni sul match e sull'oggetto profile ad essa relativo
            mBundle.putString("notification", "match");
            intentActivity.putExtras(mBundle);
            startActivity(intentActivity);
        }
    }

    public void startLetsaFlirt() {
        // Same gate as startItAMatch, opening FlirtConfirmedActivity; the notification extra is
        // also set to match.
        if (active || ChatActivity.active || MatchesActivity.active || MatchConfirmedActivity.active || ProfileActivity.active || SettingsActivity.active) {
            Log.d(getClass().getSimpleName(), "startLetsaFlirt: i'm here");
            Intent intentActivity = new Intent(getApplicationContext(), FlirtConfirmedActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putInt("matchId", matchID);//riceverò il matchId e attraverso una successiva chiamata ottenere tutte le informazioni sul match e sull'oggetto profile ad essa relativo
            mBundle.putString("notification", "match");
            intentActivity.putExtras(mBundle);
            startActivity(intentActivity);
        }
    }

    @Override
    public void showLocationOverlay(boolean open) {
        // Passing true hides the location overlay. Passing false shows it and records an analytics
        // event for opening it.
        if (open) {
            locationOverlay.setVisibility(View.GONE);
        } else {
            AnalyticsLanvaren mAnalyticsLanvaren = new AnalyticsLanvaren();
            mAnalyticsLanvaren.trakerEventLabel(getApplication(), getString(R.string.home_analytics), getString(R.string.location_analytics), getString(R.string.open_analytics));
            Log.d(getClass().getSimpleName(), "showLocationOverlay: open overlay");
            locationOverlay.setVisibility(View.VISIBLE);
        }
    }

    //View Utilities
    public void showProgressWheel(boolean showState) {
        // Looks the card fragment up by tag when the field is null, then forwards the state.
        // Before the fragment is ready, the NullPointerException is only logged, so callers may
        // call this at any stage.
        try {
            if (cardSwipeFragment == null) {
                cardSwipeFragment = (CardSwipeFragment) getFragmentManager().findFragmentByTag("CardSwipeFragment");
            }
            cardSwipeFragment.showProgressWheel(showState);
        } catch (NullPointerException npe) {
            Log.e(getClass().getSimpleName(), "showProgressWheel: Not available yet.");
        }
    }

    private void checkForRemainingCards() {
        Log.d(getClass().getSimpleName(), "checkForRemainingCards: i'm here");
        // Re-runs checkNearMeProvider, which forces refreshNearMe to request more bleenks whenever
        // a location is available.
        checkNearMeProvider();
    }

    //CHECK for pending notifications
    private void checkPendingNotification(NotificationManager notificationManager) {
        // Rebuilds the lists and the pop-over notification from the unread notifications. Unread
        // chat always lights the chat icon. For match and flirt, only the first id is looked up
        // locally, and the icon lights when that lookup returns id 0. An empty list restores the
        // plain icon only if it had been lit.
        chat = new ArrayList<>();
        match = new ArrayList<>();
        flirt = new ArrayList<>();
        bleenkNotification = new Notification();

        MatchManager matchManager = new MatchManager(getApplicationContext());

        List<Notification> notifications = notificationManager.getNotificationNotRead();
        //in case where the notification list container is not empty
        if (!notifications.isEmpty()) {
            for (int i = 0; i < notifications.size(); i++) {
                if (notifications.get(i).getType().equals("chat")) {
                    chat.add(i);
                } else if (notifications.get(i).getType().equals("match")) {
                    match.add(notifications.get(i).getMatchId());
                } else if (notifications.get(i).getType().equals("flirt")) {
                    flirt.add(notifications.get(i).getMatchId());
                } else if (notifications.get(i).getType().equals("lanvaren")) {
                    // When several lanvaren notifications are unread, the last one in the list
                    // wins.
                    lanvarenNotification = true;
                    bleenkNotification = notifications.get(i);
                }
            }
            if (!chat.isEmpty()) {
                activeMatchesIconToNotifyUser();
                orangePendingIcon = true;
            }
            if (!match.isEmpty()) {
                Match m = new Match();
                m.setId(match.get(0));
                Match tmp = matchManager.getMatchByIdMatch(m.getId());
                if (tmp.getId() == 0) {
                    activeMatchesIconToNotifyUser();
                    orangePendingIcon = true;
                }
            }
            if (!flirt.isEmpty()) {
                Match m = new Match();
                m.setId(flirt.get(0));
                Match tmp = matchManager.getMatchByIdMatch(m.getId());
                if (tmp.getId() == 0) {
                    activeMatchesIconToNotifyUser();
                    orangePendingIcon = true;
                }
            }
            //gestione delle notifiche per il PopOverLanvaren


            if (lanvarenNotification) {
                parsingLanvarenText(bleenkNotification);
                // bleenk is the static item from onCreateOptionsMenu, so this step needs the menu
                // to have been created.
                bleenk.setVisible(true);
            } else
                bleenk.setVisible(false);


        } else {
            if (orangePendingIcon) {
                restoreDeactiveIcon();
            }
        }
    }

    ///// MULTIPLE CIRCLE FOR INTERTACE IMPLEMENTATION //////////////////////////////////////////////////////
    //set visibility to give the visualisation effect of the present interface to help the user to effect
    // the first comprehension tutorial best as possible.

    @Override
    public void showToolbarTutorial(boolean visible) {
        // Switches the tutorial overlay and its toolbar content together.
        if (visible) {
            tutorialLayout.setVisibility(View.VISIBLE);
            tutorialToolbarContent.setVisibility(View.VISIBLE);
        } else {
            tutorialLayout.setVisibility(View.GONE);
            tutorialToolbarContent.setVisibility(View.GONE);
        }
    }

    //here we have let open cardSwipeFragment.startTutorial() .
    @Override
    public void startTutorial(boolean show) {
        Log.d(getClass().getSimpleName(), "StartTutorial: i'm here");
        // Looks the card fragment up by tag rather than using the field, and only logs when it is
        // not attached yet. An IllegalStateException from the fragment is caught.
        try {
            CardSwipeFragment c = (CardSwipeFragment) getFragmentManager().findFragmentByTag("CardSwipeFragment");
            if (c != null) {
                c.startTutorial(show);
            } else {
                Log.d(getClass().getSimpleName(), "StartTuturial: cardswipefragment is null ._.");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    //from menu button
    public void startLanvarenNotification() {
        // Toggles the pop-over. The first call opens it and clears lanvarenNotification; the next
        // closes it and hides the bleenk item. popOverIsOpened holds the current state, and
        // onCreate resets it to closed.
        if (!popOverIsOpened) {
            cardSwipeFragment.startLanvarenNotification(true);
            popOverIsOpened = true;
            lanvarenNotification = false;
        } else {
            cardSwipeFragment.startLanvarenNotification(false);
            popOverIsOpened = false;
            bleenk.setVisible(false);
        }
    }

    /**
     * Retreve The information about the lanvaren notification.
     *
     * @param notification
     */
    public void parsingLanvarenText(Notification notification) {

        // Splits the message on # and wraps every second piece in a font tag with a fixed colour,
        // giving HTML for the pop-over. Example: "Hi #Anna# there" splits into "Hi ", "Anna" and "
        // there", and only "Anna" is tagged. String.split drops trailing empty pieces. A null
        // message or fragment is caught.
        try {
            String s = notification.getMessage();
            String[] arr = s.trim().split("#");
            String result = "";
            boolean black = true;
            for (String x : arr) {
                result += ((!black) ? (" <font color='#c20023'> " + x + " </font> ") : x);
                if (!black) {
                    black = true;
                } else {
                    black = false;
                }
            }
            cardSwipeFragment.setPopOverBlockInfos(result);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Delete Lanvaren Notification
     */
    public void deleteLanvarenNotification() {
        // Asks a new NotificationManager to delete the lanvaren notification; the menu item and
        // flags here are left as they are.
        NotificationManager nMger = new NotificationManager(getApplicationContext());
        nMger.deleteNotificationLanvaren();
    }

    //set up external broadcast to allow the extern user to bleenk or to nope about a specific bleenker.
    private void setExternalBleenkOrNopeActionBroadcast() {
        // Lets a like or nope that arrives as a broadcast act on the current card through
        // likeCurrentCardFromEx or dislikeCurrentCardFromEx. With no fragment, the action is
        // ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanvaren.ACTION_BLEENK_YES_EXTERNAL");
        intentFilter.addAction("com.lanvaren.ACTION_BLEENK_NO_EXTERNAL");

        this.externalBleenkOrNopeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("com.lanvaren.ACTION_BLEENK_YES_EXTERNAL")) {
                        Log.d(getClass().getSimpleName(), "onReceive: External BLEENK");
                        if (cardSwipeFragment != null) {
                            cardSwipeFragment.likeCurrentCardFromEx();
                        }
                    } else if (intent.getAction().equals("com.lanvaren.ACTION_BLEENK_NO_EXTERNAL")) {
                        Log.d(getClass().getSimpleName(), "onReceive: External NOPE");
                        if (cardSwipeFragment != null) {
                            cardSwipeFragment.dislikeCurrentCardFromEx();
                        }
                    }
                }
            }
        };
        this.registerReceiver(externalBleenkOrNopeReceiver, intentFilter, ConstantsBroadcats.PERMISSION, null);
    }

    //Broadcast: Comunication body

    private BroadCastManager broadCastManager;
    /**
     * Single receiver for every action in registerBroadcast, with one branch per action. A missing
     * RESULT extra counts as success, since the default is true. Any exception inside a branch is
     * printed and that broadcast dropped.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d(getClass().getName(), "onReceive: BroadCast Received --> " + (intent != null ? intent.getAction() : ""));
                MatchManager matchManager = new MatchManager(getApplicationContext());

                // Converts the reply and stores the new paging token. An empty list shows the
                // no-users warning only when the manager reports the update finished and no card
                // is left. If the update is not finished, the load chain runs again to fetch more.
                // The update lock is released at the end of this branch.
                if (intent.getAction().equals(ConstantsBroadcats.UPDATE_NEARME_DATA)) {
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                        String message = intent.getStringExtra(BroadCastManager.MESSAGE);
                        List<Bleenk> receivedList = NearmeManager.getNearmeManager().convertNearmeManager(message);
                        setNextUUID();
                        if (!receivedList.isEmpty()) {
                            Log.d(getClass().getName(), "UPDATE_NEARME_DATA: receivedList size --> " + receivedList.size());
                            if (firstTime) {
                                Log.d(getClass().getSimpleName(), "UPDATE_NEARME_DATA: This is the first time.");
                                getFragmentManager().executePendingTransactions();

                                if (warningFragmentNoUsers.isAdded())
                                    getFragmentManager().beginTransaction()
                                            .remove(warningFragmentNoUsers).commitAllowingStateLoss();

                                // The list from the manager becomes listBleenks itself, and later
                                // pages are appended to this same object.
                                listBleenks = receivedList;
                                //a new stack shows again everyone near me answers
                                ids.clear();
                                prepareMatchesInCards();
                                showProgressWheel(false);
                                // Cleared only after the cards are built, so later replies append
                                // instead of replacing.
                                firstTime = false;
                            } else {
                                Log.d(getClass().getSimpleName(), "UPDATE_NEARME_DATA: This is not the first time");
                                Log.d(getClass().getSimpleName(), "UPDATE_NEARME_DATA: listBleenks has size --> " + listBleenks.size());
                                // Appends the new page behind the bleenks still waiting; 4 waiting
                                // plus 10 received gives 14.
                                listBleenks.addAll(receivedList);
                                Log.d(getClass().getSimpleName(), "UPDATE_NEARME_DATA: and now --> " + listBleenks.size());
                            }
                        } else {
                            Log.d(getClass().getSimpleName(), "UPDATE_NEARME_DATA: list bleenks is null" + NearmeManager.getNearmeManager().getIsFinishUpdate());

                            if (NearmeManager.getNearmeManager().getIsFinishUpdate()) {
                                getFragmentManager().executePendingTransactions();
                                if (!warningFragmentNoUsers.isAdded()) {
                                    if (simpleCardStackAdapter.isEmpty()) {
                                        try {
                                            Log.d(getClass().getSimpleName(), "UPDATE_NEARME_DATA: is not added and i'm going to add it");
                                            getFragmentManager().beginTransaction()
                                                    .add(R.id.mainContainer, warningFragmentNoUsers, "WarningFragment").commitAllowingStateLoss();
                                        } catch (Exception ex) {
                                            Log.e(getClass().getSimpleName(), "UPDATE_NEARME_DATA: WarningFragment loading error " + ex.toString());
                                        }
                                    }
                                }
                            } else
                                checkConnection();
                        }
                        NearmeManager.getNearmeManager().setLockUpdate(false);
                    }
                } else if (intent.getAction().equals(ConstantsBroadcats.GET_APP_FEATURES)) {
                    Log.d(getClass().getSimpleName(), "GET_APP_FEATURE");
                    // Fresh feature data first updates lastFlirt, then the visibility of the flirt
                    // and undo buttons.
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                        String message = intent.getStringExtra(BroadCastManager.MESSAGE);
                        flirtManager = FlirtManager.getFlirtManager(context);
                        flirtManager.convertAppFeature(message);

                        checkAvailableFeuture();
                        checkFlirtButton();
                        checkUndoButton();
                        Log.v(getClass().getSimpleName(), "Available: " + flirtManager.getAvailable());
                    }
                } else if (intent.getAction().equals(ConstantsBroadcats.POST_FLIRT)) {
                    Log.d(getClass().getSimpleName(), "POST_FLIRT");
                    // Reads the reply both as a match and as feature data. With -1 or 1 available,
                    // lastFlirt becomes true and the flirt goes ahead. With 0, it goes ahead only
                    // if lastFlirt was already true; otherwise an error toast shows. Any other
                    // count goes ahead; for example 2 proceeds, and checkAvailablePostFlirt then
                    // sets lastFlirt to false.
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                        String message = intent.getStringExtra(BroadCastManager.MESSAGE);

                        flirtManager = FlirtManager.getFlirtManager(context);
                        matchManager.convertMatchManager(message);


                        flirtManager.convertAppFeature(message);
                        switch (flirtManager.getAvailable()) {
                            case -1:
                                lastFlirt = true;
                                checkAvailablePostFlirt();
                                break;
                            case 0:
                                if (lastFlirt) {
                                    checkAvailablePostFlirt();
                                } else Toast.makeText(context, R.string.error_flirt, Toast.LENGTH_LONG).show();
                                break;
                            case 1:
                                lastFlirt = true;
                                checkAvailablePostFlirt();
                                break;
                            default:
                                checkAvailablePostFlirt();
                                break;
                        }
                    }
                } else if (intent.getAction().equals(ConstantsBroadcats.POST_FLIRT_BUY)) {
                    Log.d(getClass().getSimpleName(), "POST_FLIRT_FLIRT");
                    // After a purchase reply, the features are refreshed and the purchase alert is
                    // shown for the card currently on top, if there is one.
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                        String message = intent.getStringExtra(BroadCastManager.MESSAGE);
                        flirtManager = FlirtManager.getFlirtManager(context);
                        flirtManager.convertFlirtBuy(message);
                        checkAvailableFeuture();

                        CardModel cardModel = cardSwipeFragment.cardContainer.getCurrentCardModel();
                        if (cardModel != null)
                            alertPurchase(cardModel);

                    }
                } else if (intent.getAction().equals(ConstantsBroadcats.GET_MATCH_CONFIRMED)) {
                    Log.d(getClass().getSimpleName(), "GET_MATCH_CONFIRMED: i'm here");
                    // Only the last confirmed match is used: its ids are stored, and its picture
                    // is prepared before the match screen opens. A null or empty list does
                    // nothing.
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                        String message = intent.getStringExtra(BroadCastManager.MESSAGE);
                        List<Match> matchList = matchManager.convertListMatchManagerConfirmed(message);
                        if ((matchList != null) && (matchList.size() != 0)) {

                            // size() - 1 picks the last entry, for example index 2 of three
                            // confirmed matches.
                            matchID = matchList.get(matchList.size() - 1).getId();
                            profileId = matchList.get(matchList.size() - 1).getBleenker().getProfile().getId();
                            matchManager.getMatchByIdMatch(matchID);

                            new PrepareProfileForItsAMatch(getApplicationContext(), matchList.get(matchList.size() - 1).getBleenker().getProfile()).execute();
                        }
                    }
                } else if (intent.getAction().equals(ConstantsBroadcats.GET_FLIRT_CONFIRMED)) {
                    Log.d(getClass().getSimpleName(), "GET_FLIRT_CONFIRMED: i'm here");
                    // Same steps for a single flirt match, with a feature refresh added.
                    // PrepareProfileForLetsaFlirt then opens the flirt screen.
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                        String message = intent.getStringExtra(BroadCastManager.MESSAGE);
                        Match match = matchManager.convertMatchManager(message);

                        flirtManager = FlirtManager.getFlirtManager(context);
                        flirtManager.convertAppFeature(message);
                        matchID = match.getId();
                        profileId = match.getBleenker().getProfile().getId();
                        matchManager.getMatchByIdMatch(matchID);
                        new PrepareProfileForLetsaFlirt(getApplicationContext(), match.getBleenker().getProfile()).execute();
                    }

                } else if (intent.getAction().equals(ConstantsBroadcats.REFRESH_LOCATION)) {
                    // GetPositionTask sends this once it obtains a location. The position check
                    // runs again and can now refresh near-me.
                    checkNearMeProvider();
                } else if (intent.getAction().equals(ConstantsBroadcats.YES_BLEENK)) {
                    // A like reply that converts to a match starts the match flow; a null
                    // conversion is ignored.
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                        String message = intent.getStringExtra(BroadCastManager.MESSAGE);
                        Log.d(getClass().getSimpleName(), "YES_BLEENK: result " + message);

                        Match match = matchManager.convertMatchManagerObject(message);

                        if (match != null) {
                            matchID = match.getId();
                            //Save new Match picture on internal storage.
                            profileId = match.getBleenker().getProfile().getId();
                            new PrepareProfileForItsAMatch(getApplicationContext(), match.getBleenker().getProfile()).execute();
                        }
                    }
                } else if (intent.getAction().equals(ConstantsBroadcats.GET_TOKEN)) {
                    // The token reply is processed only when this activity was started with
                    // extras.
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {
                        String message = intent.getStringExtra(BroadCastManager.MESSAGE);

                        Bundle b = getIntent().getExtras();
                        if (b != null) {
                            Log.d(getClass().getSimpleName(), "GET_TOKEN: " + message);
                            TokenManager tokenManager = new TokenManager(getApplicationContext());
                            tokenManager.convertTokenManager(message, null);
                        }
                    }
                } else if (intent.getAction().equals(ConstantsBroadcats.GET_NOTIFICATION)) {
                    // Stores the notifications through a new NotificationManager.
                    // checkPendingNotification then reads the unread ones from that same instance.
                    if (intent.getBooleanExtra(BroadCastManager.RESULT, true)) {

                        String message = intent.getStringExtra(BroadCastManager.MESSAGE);

                        NotificationManager nMger = new NotificationManager(getApplicationContext());
                        nMger.convertListNotificationManager(message);

                        checkPendingNotification(nMger);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set from the urlWasNull extra in onCreate. When true, setInitialData starts
     * CheckAgainBleenkerPicture.
     */
    private boolean needToDownloadProfilePicture = false;

    @Override
    public void alertPurchase(CardModel cardModel) {

        flirtManager = FlirtManager.getFlirtManager(getApplicationContext());
        flirtManager.alertPurchase(cardModel);
    }

    @Override
    public void putUndoRequest() {

        // Puts the last liked or disliked card back: the adapter gets it again, the container
        // undoes its last move and the info line is refreshed. The saved card is cleared, so a
        // second undo shows the toast. The server is told only when the card carries a bleenk
        // UUID.
        if (possibleUndoCardModel != null) {
            String undoBleenkUUID = possibleUndoCardModel.getBleenkUUID();
            if (simpleCardStackAdapter != null) {


                cardSwipeFragment.cardContainer.isUndoActiveTEST = true;
                simpleCardStackAdapter.add(possibleUndoCardModel);
                cardSwipeFragment.cardContainer.undoCardModel();
                retrieveInfosFromCardModel();
                possibleUndoCardModel = null;
                if ((undoBleenkUUID != null) && (!undoBleenkUUID.isEmpty())) {
                    new PutUndoRequest(getApplicationContext(), undoBleenkUUID).execute();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "No card to undo.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pops the top card first, so the count drops to two and addNewCard, which only adds at two or
     * fewer, refills it to three. The new top card's info is then shown, and the like is posted
     * through BleenkManager. The swiped card is kept for a possible undo.
     */
    private void onLikeBody(CardModel cardModel) {
        if (!simpleCardStackAdapter.isEmpty()) {
            simpleCardStackAdapter.pop();
            possibleUndoCardModel = cardModel;
            addNewCard();
            retrieveInfosFromCardModel();

            BleenkManager.getBleenkManager().postYesBleenk(getApplicationContext(), cardModel.getBleenkUUID(), null);

            Log.d(getClass().getSimpleName(), "onLikeBody: " + cardModel.getProfileId() + " - " + cardModel.getUserName());
            Log.d(getClass().getSimpleName(), "onLikeBody: Card has been Liked");
        }
    }

    /**
     * Same steps as onLikeBody, posting a nope instead.
     */
    private void onDislikeBody(CardModel cardModel) {
        if (!simpleCardStackAdapter.isEmpty()) {
            simpleCardStackAdapter.pop();
            possibleUndoCardModel = cardModel;
            addNewCard();
            retrieveInfosFromCardModel();
            Log.d(getClass().getSimpleName(), "onDislikeBody: Card has been disliked");
            BleenkManager.getBleenkManager().postNoBleenk(getApplicationContext(), cardModel.getBleenkUUID(), null); //Responce not valutated.
            Log.d(getClass().getSimpleName(), "onDislikeBody: " + cardModel.getProfileId() + " - " + cardModel.getUserName());

        }
    }

    /**
     * Removes and replaces the card like the other swipes, but leaves possibleUndoCardModel
     * unchanged and posts nothing from this method.
     */
    private void onFlirtBody() {
        if (!simpleCardStackAdapter.isEmpty()) {
            simpleCardStackAdapter.pop();
            addNewCard();
            retrieveInfosFromCardModel();
        }
    }

    private void setInitialData() {
        // Attaches the adapter once the card fragment is really added and clears any leftover like
        // or nope in progress. It then shows the top card and starts the own-picture check
        // requested in onCreate.
        Log.d(getClass().getSimpleName(), "I'm in setInitialData");
        if (cardSwipeFragment == null) {
            cardSwipeFragment = (CardSwipeFragment) getFragmentManager().findFragmentByTag("CardSwipeFragment");
        }

        // Flushes the add committed in onCreate, so isAdded is already true on the first load.
        getFragmentManager().executePendingTransactions();
        if (cardSwipeFragment.isAdded() && !cardSwipeFragment.isRemoving()) {

            if (cardSwipeFragment.cardContainer != null) {
                cardSwipeFragment.cardContainer.setAdapter(simpleCardStackAdapter);
                showProgressWheel(false);
            }

            if (CardSwipeFragment.bleenkInProgress || CardSwipeFragment.nopeInProgress) {
                CardSwipeFragment.bleenkInProgress = false;
                CardSwipeFragment.nopeInProgress = false;
            }

            retrieveInfosFromCardModel();
        }
        //here check if the user need to update the main profile image.
        checkIfMainUserNeedHisProfileImage();
    }

    private void setNextUUID() {
        // Copies the paging token from the near-me data; a missing near-me object is caught.
        try {
            nextUUID = NearmeManager.getNearmeManager().getNearMe().getNextUUID();
            Log.d(getClass().getSimpleName(), nextUUID);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to check once login finished the information used as main user profile,
     * in case the main user has no rofile picture.
     */
    private void checkIfMainUserNeedHisProfileImage() {
        if (needToDownloadProfilePicture)
            new CheckAgainBleenkerPicture(getApplicationContext()).execute();
    }

    /**
     * Analyse if user has main picture to be visualized.
     */
    private void checkIfUserHasMainImage() {
        // A missing extra leaves the flag false, because Bundle.getBoolean returns false by
        // default.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                needToDownloadProfilePicture = getIntent().getExtras()
                        .getBoolean("urlWasNull");
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method initilize all the Fragment instances in order to use them when needed.
     */
    private void instantiateAllUsefulFragments() {

        // The three warnings and the card fragment are created once here and reused; showing or
        // hiding a warning never recreates it.
        warningFragmentNoUsers = WarningFragment.newInstance(4);
        warningFragmentConnection = WarningFragment.newInstance(3);
        warningFragmentNoGPS = WarningFragment.newInstance(1);
        cardSwipeFragment = new CardSwipeFragment();
    }

    /**
     * This method keeps the soft keyboard hidden when the user interface is shown.
     */
    private void hideKeyBoard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * This method serves to check and update, in case of authorization given by the user of the current main
     * user's information regarding profile picture change.
     */
    private void checkIfIsChangedMainUserProfile(){
        if (MainActivity.isChangedUserProfile) {
            //reset the boolean flag.
            MainActivity.isChangedUserProfile = false;
            //here we have to update the current main user profile picture.
            new CheckAgainBleenkerPicture(getApplicationContext()).execute();
        }
    }

    //inizio definizione classi//

    public class CheckAgainBleenkerPicture extends io.fabric.sdk.android.services.concurrency.AsyncTask<Void, String, String> {

        private Context context;


        CheckAgainBleenkerPicture(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Looks in the user's own gallery for the picture at position 0 and returns its URL. A
            // null gallery, or one with no picture at position 0, gives null.
            ProfileManager profileManager = new ProfileManager(context);
            String pictureUrl = null;
            ArrayList<GalleryPicture> pic = profileManager.getOwnGallery();
            if (pic != null)
                for (GalleryPicture galleryPicture : pic) {
                    if (galleryPicture.getPosition() == 0) {
                        pictureUrl = galleryPicture.getUrl();
                        break;
                    }
                }
            else
                return null;

            return pictureUrl;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
            int bleenkerId = bleenkerManager.getUserBleenker().getProfile().getId();

            // The stored URL and the drawer header are updated only for a known user id other than
            // 0 and a non-empty URL.
            if ((bleenkerId != 0) && (url != null) && !url.isEmpty()) {
                bleenkerManager.updateBleenkerPictureUrl(url, bleenkerId);
                if (mNavigationDrawerFragment == null) {
                    mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.fragment_drawer);
                }
                mNavigationDrawerFragment.updateMenuTopBar();
            }
        }
    }

    /**
     * Waits up to ten seconds for a position, then asks for a location refresh or shows the GPS warning.
     */
    class GetPositionTask extends io.fabric.sdk.android.services.concurrency.AsyncTask<Double, Void, Location> {

        @Override
        protected Location doInBackground(Double... params) {

            // Polls gpsManager once a second for up to ten tries while the shared location field
            // is null, so the wait lasts at most about ten seconds. If location is already set,
            // the loop is skipped. With no location, the no-position warning is added. With one,
            // REFRESH_LOCATION is broadcast and the receiver re-runs checkNearMeProvider.
            int attempt = 0;
            while ((location == null) && (attempt < 10)) {
                try {
                    Thread.sleep(1000L);
                    location = gpsManager.getLocation();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                attempt++;
            }
            if (location == null) {
                if (!warningFragmentNoGPS.isAdded()) {
                    try {
                        //se il fragment non è aggiunto
                        getFragmentManager().beginTransaction()
                                .add(R.id.mainContainer, warningFragmentNoGPS, "WarningFragment").commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Intent i = new Intent();
                i.setAction(ConstantsBroadcats.REFRESH_LOCATION);
                BroadCastManager.sendBrodcast(MainActivity.this, null, true, i.getAction());
            }
            return location;
        }
    }

    /**
     * Saves the matched profile picture on internal storage, then opens the match screen.
     */
    public class PrepareProfileForItsAMatch extends io.fabric.sdk.android.services.concurrency.AsyncTask<Void, Void, Void> {

        Bitmap b;
        Profile profile;
        Context context;

        public PrepareProfileForItsAMatch(Context context, Profile profile) {
            this.context = context;
            this.profile = profile;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Picasso's get downloads the picture synchronously, which is why it runs in
                // doInBackground. On an IOException, a 50 dp placeholder is chosen by gender: M
                // and null give the man picture, F the woman one.
                b = Picasso.with(context).load(profile.getProfilePicture()).get();
            } catch (IOException e1) {
                e1.printStackTrace();
                String gender = profile.getGender();
                if (gender != null) {
                    if (gender.equals("M"))
                        b = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.man_placeholder, ImageUtility.dpToPx(getApplicationContext(), 50), ImageUtility.dpToPx(getApplicationContext(), 50));
                    else if (gender.equals("F"))
                        b = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.woman_placeholder, ImageUtility.dpToPx(getApplicationContext(), 50), ImageUtility.dpToPx(getApplicationContext(), 50));
                } else
                    b = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.man_placeholder, ImageUtility.dpToPx(getApplicationContext(), 50), ImageUtility.dpToPx(getApplicationContext(), 50));
            }
            //Change dimension
            String path = Utils.saveMatchPicToInternalSorage(context, b, "match_large_" + profile.getId(), "jpg") + "/match_large_" + profile.getId() + ".jpg";
            // The large copy is saved first; its path is rebuilt from the returned string so it
            // can be read back and sampled to 120 dp as the medium copy. For profile 42 the names
            // are match_large_42 and match_medium_42, both jpg.
            Bitmap bitmapSmall = ImageUtility.sampleMyBitmap(path, ImageUtility.dpToPx(getApplicationContext(), 120), ImageUtility.dpToPx(getApplicationContext(), 120));
            Utils.saveMatchPicToInternalSorage(getApplicationContext(), bitmapSmall, "match_medium_" + profile.getId(), "jpg");

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Once both files are written, startItAMatch opens the match screen, subject to its
            // active-screen check.
            super.onPostExecute(v);

            //chiamo la classe che apre il layout dove indicarti il it's a match e poi il button send message Or Come back and keep playing.
            startItAMatch();
        }
    }

    /**
     * Saves the flirting profile picture on internal storage, then opens the flirt screen.
     */
    public class PrepareProfileForLetsaFlirt extends io.fabric.sdk.android.services.concurrency.AsyncTask<Void, Void, Void> {

        Bitmap b;
        Profile profile;
        Context context;

        public PrepareProfileForLetsaFlirt(Context context, Profile profile) {
            this.context = context;
            this.profile = profile;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Same download, placeholder choice and two saved sizes as PrepareProfileForItsAMatch,
            // under the same match_ file names. Afterwards the flirt screen is opened.
            try {
                b = Picasso.with(context).load(profile.getProfilePicture()).get();
            } catch (IOException e1) {
                e1.printStackTrace();
                String gender = profile.getGender();
                if (gender != null) {
                    if (gender.equals("M"))
                        b = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.man_placeholder, ImageUtility.dpToPx(getApplicationContext(), 50), ImageUtility.dpToPx(getApplicationContext(), 50));
                    else if (gender.equals("F"))
                        b = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.woman_placeholder, ImageUtility.dpToPx(getApplicationContext(), 50), ImageUtility.dpToPx(getApplicationContext(), 50));
                } else
                    b = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.man_placeholder, ImageUtility.dpToPx(getApplicationContext(), 50), ImageUtility.dpToPx(getApplicationContext(), 50));
            }
            //Change dimension
            String path = Utils.saveMatchPicToInternalSorage(context, b, "match_large_" + profile.getId(), "jpg") + "/match_large_" + profile.getId() + ".jpg";
            Bitmap bitmapSmall = ImageUtility.sampleMyBitmap(path, ImageUtility.dpToPx(getApplicationContext(), 120), ImageUtility.dpToPx(getApplicationContext(), 120));
            Utils.saveMatchPicToInternalSorage(getApplicationContext(), bitmapSmall, "match_medium_" + profile.getId(), "jpg");

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            //chiamo la classe che apre il layout dove indicarti il it's a match e poi il button send message Or Come back and keep playing.
            startLetsaFlirt();
        }
    }

    /**
     * Sends the undo for one bleenk UUID through BleenkManager on a background thread. Nothing is
     * done with the outcome, as onPostExecute only calls super.
     */
    public class PutUndoRequest extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String bleenkId;

        PutUndoRequest(Context context, String bleenkId) {
            this.context = context;
            this.bleenkId = bleenkId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            BleenkManager bleenkManager = BleenkManager.getBleenkManager();
            bleenkManager.putUndo(context, bleenkId);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }
    }

}
