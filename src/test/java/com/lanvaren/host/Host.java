package com.lanvaren.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.lanvaren.backend.Backend;
import com.lanvaren.controllers.LoginActivity;
import com.lanvaren.controllers.MainActivity;
import com.lanvaren.controllers.SplashScreenActivity;
import com.lanvaren.manager.TokenManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's parts that Android, the device and the outside world play for the app, shared by the start and
 * the job tests: a new app process, the backend replacement on 127.0.0.1 that the setting points at, a main
 * looper that runs until the app rests, the Facebook session, GCM delivery, a location fix and the camera or
 * gallery handing back an image. The sync manager is HostSyncManager.
 */
public final class Host {

    /**
     * Statics that a new process of the app starts without (singletons holding the last process's context, and the
     * state the screens and managers keep in statics), set back to null, false or 0.
     */
    private static final String[][] PROCESS_STATE = {
            {"com.lanvaren.dbsmanager.LanvarenDbHelper", "mInstance"},
            {"com.lanvaren.manager.LocationsManager", "locationsManager"},
            {"com.lanvaren.manager.GpsManager", "gpsManager"},
            {"com.lanvaren.sync_adapter.LanvarenSyncService", "sLanvarenSyncAdapter"},
            {"com.facebook.Session", "activeSession", "staticContext"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {"com.lanvaren.manager.NearmeManager", "nearmeManager", "lockUpdate"},
            {"com.lanvaren.manager.FlirtManager", "flirtManager"},
            {"com.lanvaren.manager.BleenkManager", "bleenkManager"},
            {"com.lanvaren.controllers.MainActivity", "active", "isChangedUserProfile", "bleenk", "popOverIsOpened",
                    "changePreference", "lastFlirt", "orangePendingIcon", "simpleCardStackAdapter", "lanvarenNotification"},
            {"com.lanvaren.controllers.CardSwipeFragment", "bleenkInProgress", "nopeInProgress", "flirtInProgress",
                    "undoInProgress", "buttonBleenk", "buttonNope"},
            {"com.lanvaren.controllers.CardContainer", "bleenkButtonIsScaledIn", "nopeButtonIsScaledIn"},
            {"com.lanvaren.controllers.MatchConfirmedActivity", "active", "notification", "profile", "matchID"},
            {"com.lanvaren.controllers.FlirtConfirmedActivity", "active", "notification", "profile", "matchID", "message"},
            {"com.lanvaren.controllers.ChatActivity", "active", "pagRefresh", "allCouponsContainer", "couponsMatchId"},
            {"com.lanvaren.controllers.MatchesActivity", "active"},
            {"com.lanvaren.controllers.ProfileActivity", "active"},
            {"com.lanvaren.controllers.SettingsActivity", "active"},
    };

    /** The app's activities as Android keeps them, the one on top first; it is resumed while the app is in front. */
    private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private static boolean inFront;

    public static Backend backend;

    private Host() {
    }

    /**
     * A new process of the app on a device with a camera app and a media provider, the backend replacement running
     * and the app pointed at it.
     */
    public static Backend start() throws Exception {
        for (String[] state : PROCESS_STATE) {
            for (int i = 1; i < state.length; i++) {
                try {
                    Field field = Class.forName(state[0]).getDeclaredField(state[i]);
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    field.set(null, type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null);
                } catch (ClassNotFoundException | NoSuchFieldException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        activities.clear();
        inFront = false;
        // The device plays the app's tones (MediaPlayer.create on its raw sounds).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(HostMediaProvider.class, MediaStore.AUTHORITY);
        backend = new Backend();
        backend.start(0);
        System.setProperty("lanvaren.api", backend.getBaseUrl());
        return backend;
    }

    /**
     * The process ends once the app's background work (its AsyncTasks and syncs) is done, so that none of it reaches
     * the next process's database singleton.
     */
    public static void stop() {
        long deadline = System.currentTimeMillis() + 30000;
        do {
            settle();
        } while (backgroundWorkRuns() && System.currentTimeMillis() < deadline);
        if (backend != null) {
            backend.stop();
        }
        System.clearProperty("lanvaren.api");
    }

    private static boolean backgroundWorkRuns() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Deque<?> serial = ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks");
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !serial.isEmpty() || HostSyncManager.busy();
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
        // Robolectric hands back the last ask first; earlier asks (e.g. the splash's, whose receiver a device would
        // have paused) are covered by it.
        Intent earlier;
        do {
            earlier = shadowOf(app()).getNextStartedActivity();
        } while (earlier != null);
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

    /** The activity on top of the app's task, or null when no activity is left. */
    public static Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /**
     * The activity comes to the front as the intent's flags and its launch mode in the manifest say: a new one covers
     * the one on top, which pauses, and stops once the new one is resumed; FLAG_ACTIVITY_CLEAR_TASK first closes the
     * whole task; a singleTask activity already in the task comes back instead, gets the intent in onNewIntent, and
     * the ones above it close.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T show(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        boolean singleTask = app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        ActivityController<? extends Activity> below = inFront ? activities.peek() : null;
        ActivityController<? extends Activity> shown = null;
        List<ActivityController<? extends Activity>> closed = new ArrayList<>();
        HostSyncManager.turn.lock();
        try {
            if (below != null) {
                below.pause();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                closed.addAll(activities);
                activities.clear();
            }
            for (ActivityController<? extends Activity> controller : activities) {
                if (singleTask && controller.get().getClass() == type) {
                    shown = controller;
                    break;
                }
            }
            while (shown != null && activities.peek() != shown) {
                closed.add(activities.pop());
            }
            if (shown == null) {
                shown = Robolectric.buildActivity(type, intent).setup();
                activities.push(shown);
            } else if (shown == below) {
                shown.newIntent(intent).resume();
            } else {
                shown.newIntent(intent).restart().resume();
            }
            inFront = true;
            if (below != null && below != shown) {
                below.stop();
            }
            for (ActivityController<? extends Activity> controller : closed) {
                controller.destroy();
            }
        } finally {
            HostSyncManager.turn.unlock();
        }
        settle();
        return (T) shown.get();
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

    /** The user leaves the activity (Android pauses and stops it) and comes back to it (restarts and resumes it). */
    public static void leaveAndReturn(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                HostSyncManager.turn.lock();
                try {
                    controller.pause().stop();
                } finally {
                    HostSyncManager.turn.unlock();
                }
                settle();
                HostSyncManager.turn.lock();
                try {
                    controller.restart().resume().postResume();
                } finally {
                    HostSyncManager.turn.unlock();
                }
                settle();
                return;
            }
        }
        throw new IllegalArgumentException(activity + " is not shown");
    }

    /** Android recreates the activity (e.g. the screen turns): its state is saved and a new one is made from it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                HostSyncManager.turn.lock();
                try {
                    controller.recreate();
                } finally {
                    HostSyncManager.turn.unlock();
                }
                settle();
                return (T) controller.get();
            }
        }
        throw new IllegalArgumentException(activity + " is not shown");
    }

    /**
     * The display draws the activity's window frame after frame (views that move as they are drawn, e.g. an opening
     * drawer, or run a view animation) until the condition holds; each frame carries its time, as Android's does.
     */
    public static void drawUntil(Activity activity, Callable<Boolean> condition) throws Exception {
        View root = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        until(() -> {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(new Canvas(frame));
            return condition.call();
        });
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

    /** Another person's phone signs in to the replacement (a device of its own); the replacement's access token. */
    public static String signInElsewhere(String accessToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + "/bleenker/login/facebook").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("accessToken=" + accessToken + "&platform=Android&deviceUUID=phone-of-" + accessToken
                + "&cloudToken=gcm-of-" + accessToken).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("token").getString("id");
        }
    }

    /** GCM's part: what the replacement pushed to this device (the cloud token the app registered) arrives as c2dm RECEIVE broadcasts. */
    public static int deliverPushes() {
        settle();
        int delivered = 0;
        for (Map<String, String> extras : backend.takePushes(new TokenManager(app()).getRegistrationIdChat())) {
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

    /**
     * The camera, gallery or crop screen: the activity that asked for a result gets an image file back in
     * onActivityResult; where the request names a file to write (MediaStore.EXTRA_OUTPUT), the image is written there.
     */
    public static void returnImage(Activity activity, File image) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request.requestCode < 0);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = app().getContentResolver().openOutputStream(output, "wt")) {
                Files.copy(image.toPath(), out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle();
    }

    /**
     * The user long-presses a view and drops it in the middle of another: Android's drag events to the window
     * (started and ended to every view, location and drop where the target is). Robolectric's window has no surface
     * for the drag that the long press starts, so the pressed view travels as the drag's local state, as the app
     * hands it to startDrag.
     */
    public static void drag(View source, View target) {
        source.performLongClick();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        View window = source.getRootView();
        window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, x, y, source).build());
        window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_LOCATION, x, y, source).build());
        boolean dropped = window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, x, y, source).build());
        window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, x, y, source).setResult(dropped).build());
        settle();
    }

    private static DragEventBuilder dragEvent(int action, float x, float y, Object localState) {
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(localState);
    }

    /**
     * Android hands the intent the app started last to the activity on top, which its launch mode (singleTop) keeps
     * in front: the activity pauses, gets it in onNewIntent and resumes.
     */
    public static void newIntent() throws Exception {
        Intent intent = until(() -> shadowOf(app()).getNextStartedActivity());
        ActivityController<? extends Activity> top = activities.peek();
        if (top == null || !intent.getComponent().getClassName().equals(top.get().getClass().getName())) {
            throw new AssertionError(intent + " is not for the activity on top");
        }
        HostSyncManager.turn.lock();
        try {
            top.pause().newIntent(intent).resume();
        } finally {
            HostSyncManager.turn.unlock();
        }
        settle();
    }
}
