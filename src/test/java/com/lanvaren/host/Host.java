package com.lanvaren.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.lanvaren.backend.Backend;
import com.lanvaren.controllers.LoginActivity;
import com.lanvaren.controllers.MainActivity;
import com.lanvaren.controllers.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's parts that Android, the device and the outside world play for the app, shared by the start and
 * the job tests: a new app process, the backend replacement on 127.0.0.1 that the setting points at, a main
 * looper that runs until the app rests, the Facebook session, GCM delivery, a location fix and the camera or
 * gallery handing back an image. The sync manager is HostSyncManager.
 */
public final class Host {

    /** Statics that a new process of the app starts without (singletons holding the last process's context, screens' flags). */
    private static final String[][] PROCESS_STATE = {
            {"com.lanvaren.dbsmanager.LanvarenDbHelper", "mInstance"},
            {"com.lanvaren.manager.LocationsManager", "locationsManager"},
            {"com.lanvaren.manager.GpsManager", "gpsManager"},
            {"com.lanvaren.sync_adapter.LanvarenSyncService", "sLanvarenSyncAdapter"},
            {"com.facebook.Session", "activeSession"},
            {"com.facebook.Session", "staticContext"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {"com.lanvaren.manager.NearmeManager", "nearmeManager"},
            {"com.lanvaren.manager.NearmeManager", "lockUpdate"},
            {"com.lanvaren.manager.FlirtManager", "flirtManager"},
            {"com.lanvaren.manager.BleenkManager", "bleenkManager"},
            {"com.lanvaren.controllers.MainActivity", "active"},
            {"com.lanvaren.controllers.MainActivity", "changePreference"},
            {"com.lanvaren.controllers.SettingsActivity", "active"},
            {"com.lanvaren.controllers.ChatActivity", "active"},
            {"com.lanvaren.controllers.MatchesActivity", "active"},
            {"com.lanvaren.controllers.MatchConfirmedActivity", "active"},
            {"com.lanvaren.controllers.FlirtConfirmedActivity", "active"},
            {"com.lanvaren.controllers.ProfileActivity", "active"},
    };

    /** The app's activities as Android keeps them, the one on top first; it is resumed while the app is in front. */
    private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private static boolean inFront;

    public static Backend backend;

    private Host() {
    }

    /** A new process of the app, with the backend replacement running and the app pointed at it. */
    public static Backend start() throws Exception {
        for (String[] state : PROCESS_STATE) {
            try {
                Field field = Class.forName(state[0]).getDeclaredField(state[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                throw new IllegalStateException(e);
            }
        }
        activities.clear();
        inFront = false;
        backend = new Backend();
        backend.start(0);
        System.setProperty("lanvaren.api", backend.getBaseUrl());
        return backend;
    }

    public static void stop() {
        settle();
        if (backend != null) {
            backend.stop();
        }
        System.clearProperty("lanvaren.api");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and the services the app starts until no sync, no task and no message is left. */
    public static void settle() {
        long quietSince = -1;
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            boolean worked = step();
            if (worked || HostSyncManager.busy()) {
                quietSince = -1;
            } else if (quietSince < 0) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 150) {
                return;
            }
            SystemClock.sleep(10);
        }
    }

    /** Settles until the condition holds; fails after 30 s. */
    public static <T> T until(Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            step();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            SystemClock.sleep(10);
        }
        throw new AssertionError("the app did not get there in time");
    }

    /**
     * One turn of the app's main thread: its looper, the services it started and the activities that finished,
     * taken between syncs (LanvarenDbHelper closes the shared database after each call, so they must not overlap).
     */
    private static boolean step() {
        HostSyncManager.turn.lock();
        try {
            return runMainLooper() | startRequestedServices() | closeFinished();
        } finally {
            HostSyncManager.turn.unlock();
        }
    }

    private static boolean runMainLooper() {
        boolean worked = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return worked;
    }

    /** Android starts the services the app asks for (GcmIntentService, ...); Robolectric only records them. */
    @SuppressWarnings("unchecked")
    private static boolean startRequestedServices() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                if (service instanceof IntentService) {
                    // Its worker is done before the main looper runs again, so it does not share the database
                    // with the syncs it asks for (LanvarenDbHelper closes the shared database after each call).
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
                started = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }

    /** Android starts the activity the app asked for last, as the user then sees it. */
    public static <T extends Activity> T next() throws Exception {
        Intent intent = until(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(app()).getNextStartedActivity();
            }
        });
        return show(intent);
    }

    /** The user opens the app from the launcher. */
    public static SplashScreenActivity launch() throws Exception {
        return show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashScreenActivity.class));
    }

    /** The user leaves the app (Home): the activity on top pauses and stops. */
    public static void home() {
        HostSyncManager.turn.lock();
        try {
            if (inFront && !activities.isEmpty()) {
                activities.peek().pause().stop();
            }
        } finally {
            HostSyncManager.turn.unlock();
        }
        inFront = false;
        settle();
    }

    /** The activity comes to the front: the one it covers pauses, and stops once the new one is resumed. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T show(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = inFront ? activities.peek() : null;
        ActivityController<T> shown;
        HostSyncManager.turn.lock();
        try {
            if (below != null) {
                below.pause();
            }
            shown = Robolectric.buildActivity(type, intent).setup();
            activities.push(shown);
            inFront = true;
            if (below != null) {
                below.stop();
            }
        } finally {
            HostSyncManager.turn.unlock();
        }
        settle();
        return shown.get();
    }

    /** Android destroys the activities that finished; when the top one goes, the one below it comes back. */
    private static boolean closeFinished() {
        ActivityController<? extends Activity> top = activities.peek();
        boolean closed = false;
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                if (controller == top && inFront) {
                    controller.pause().stop();
                }
                controller.destroy();
                it.remove();
                closed = true;
            }
        }
        if (closed && inFront && activities.peek() != null && activities.peek() != top) {
            activities.peek().restart().resume();
        }
        return closed;
    }

    /** What the start shows of each screen it reaches. */
    public interface ScreenWatcher {
        void reached(Activity screen, String name) throws Exception;
    }

    /**
     * The start path: SplashScreenActivity (the launcher), the login with a Facebook session for this access token
     * (the no-picture alert answered), and the main screen given a location fix where that person is, until its
     * cards are there.
     */
    public static MainActivity signIn(String accessToken, ScreenWatcher watcher) throws Exception {
        SplashScreenActivity splash = launch();
        watcher.reached(splash, "1-splash");
        final LoginActivity login = next();
        watcher.reached(login, "2-login");
        openFacebookSession(login, accessToken);
        until(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog noPicture = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (noPicture != null && noPicture.isShowing()) {
            noPicture.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }
        MainActivity main = next();
        double[] position = backend.position(accessToken);
        locationFix(position[0], position[1]);
        until(() -> MainActivity.simpleCardStackAdapter != null && MainActivity.simpleCardStackAdapter.getCount() > 0);
        settle();
        watcher.reached(main, "3-main");
        return main;
    }

    public static MainActivity signIn(String accessToken) throws Exception {
        return signIn(accessToken, (screen, name) -> { });
    }

    /** Facebook's part in sign-in: a session opened with an access token from the replacement's Facebook data. */
    public static Session openFacebookSession(Context context, String token) {
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null);
        Session session = Session.openActiveSessionWithAccessToken(context, accessToken, null);
        settle();
        return session;
    }

    /** GCM's part: what the replacement pushed to this device arrives as c2dm RECEIVE broadcasts. */
    public static int deliverPushes(String cloudToken) {
        settle();
        int delivered = 0;
        for (Map<String, String> extras : backend.takePushes(cloudToken)) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.lanvaren");
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
            app().sendBroadcast(intent);
            delivered++;
        }
        settle();
        return delivered;
    }

    /** The device's location: a fix from the GPS provider. */
    public static void locationFix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        settle();
    }

    /** The camera or gallery: the activity that asked gets an image file back in onActivityResult. */
    public static void returnImage(Activity activity, File image) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle();
    }
}
