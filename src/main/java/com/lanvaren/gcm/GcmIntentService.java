package com.lanvaren.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.lanvaren.R;
import com.lanvaren.controllers.ChatActivity;
import com.lanvaren.controllers.FlirtConfirmedActivity;
import com.lanvaren.controllers.MainActivity;
import com.lanvaren.controllers.MatchConfirmedActivity;
import com.lanvaren.controllers.MatchesActivity;
import com.lanvaren.controllers.ProfileActivity;
import com.lanvaren.controllers.SettingsActivity;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.FlirtManager;
import com.lanvaren.manager.MatchManager;
import com.lanvaren.manager.MessageManager;
import com.lanvaren.manager.NotificationManager;
import com.lanvaren.object_repository.Bleenker;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Notification;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 *
 * This service intercept GCM notification and build type of notification appropriate
 *
 */
public class GcmIntentService extends IntentService {

    /**
     * Every posted notification uses this one ID, so each new one replaces whatever this service
     * showed before.
     */
    public static final int NOTIFICATION_ID = 1;

    String TAG = "GCM";

    Uri uriSound;

    Notification notification;

    //region required constructors for extending IntentService
    public GcmIntentService() {
        // The name is used for the worker thread; intents are handled one at a time on it.
        super("GcmIntentService");
    }
    //endregion

    /**
     * Receives json message and builds notification type appropriate.
     * @param intent received GCM intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // An empty bundle skips all handling, but the wake lock below is still released.
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                /**
                 * Filter messages based on message type. Since it is likely that GCM will be
                 * extended in the future with new message types, just ignore any message types you're
                 * not interested in, or that you don't recognize.
                 */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    sendNotification("Send error: " + extras.toString(), 0, "error", "error");
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    sendNotification("Deleted messagesFragment on server: " + extras.toString(), 0, "error", "error");
                    // If it's a regular GCM message, do some work.
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    // notifications received
                    Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                    // Post notification of received message.
                    Log.i(TAG, "Received: " + extras.toString());
                    //get bundle from message push notification

                    try {
                        NotificationManager notificationManager = new NotificationManager(getApplicationContext());
                        // If conversion throws, the field is reset to null, so no earlier message is
                        // handled again.
                        notification = notificationManager.convertNotificationManager(extras);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notification = null;
                    }


                    //here we know what type of notification to expect
                    Log.i(TAG, "NOTIFICATION : " + (notification != null ? notification.getType() : null));

                    try {

                        // A null notification or type throws here and ends up in the catch below, so
                        // none of the refresh calls run for it.
                        if (notification.getType().equals("chat")) {
                            Match match = new Match();
                            match.setId(notification.getMatchId());
                            //refresh notification
                            NotificationManager notificationManager = new NotificationManager(getApplicationContext());
                            notificationManager.refreshNotification();

                            //update match to forward doing call back to API
                            MatchManager matchManager = new MatchManager(getApplicationContext());
                            matchManager.updateNotificationMatch(match);

                            //get message forward
                            MessageManager messageManager = new MessageManager(getApplicationContext());
                            messageManager.getMessageForward(match);
                        }
                        // These are separate ifs rather than else-ifs, but a type equals at most one
                        // literal, so only one branch runs.
                        if (notification.getType().equals("match")) {
                            Match match = new Match();
                            match.setId(notification.getMatchId());

                            //refresh notification
                            NotificationManager notificationManager = new NotificationManager(getApplicationContext());
                            notificationManager.refreshNotification();

                            MatchManager matchManager = new MatchManager(getApplicationContext());
                            matchManager.getMatchConfirmedSync(match);
                        }
                        if (notification.getType().equals("flirt")) {
                            Match match = new Match();
                            match.setId(notification.getMatchId());

                            //refresh notification
                            NotificationManager notificationManager = new NotificationManager(getApplicationContext());
                            notificationManager.refreshNotification();

                            // Flirts go through a shared manager instance, while the other managers
                            // are created fresh for each message.
                            FlirtManager flirtManager = FlirtManager.getFlirtManager(getApplicationContext());
                            flirtManager.getFlirtConfirmedSync(match);
                        }
                        if (notification.getType().equals("lanvaren")) {
                            //refresh notification
                            NotificationManager notificationManager = new NotificationManager(getApplicationContext());
                            notificationManager.refreshNotification();
                        }
                    } catch (NullPointerException e) {
                        Log.v(getClass().getSimpleName(), e.toString());
                    }

                    //get settings user to show notification
                    //get user to check if notification is turn on
                    BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
                    // These settings gate every branch below; when they are null, nothing is shown.
                    Bleenker bleenker = bleenkerManager.getUserBleenker();

                    //match
                    //If not activity is active then notify
                    if (!MainActivity.active
                            && !ChatActivity.active
                            && !MatchesActivity.active
                            && !MatchConfirmedActivity.active
                            && !ProfileActivity.active
                            && !SettingsActivity.active) {

                        // A match is shown only when none of the six listed activities is in the
                        // foreground and the user enabled match notifications.
                        if (notification != null
                                && bleenker != null
                                && notification.getType().equals("match")
                                && bleenker.getSettings().getNotifyMatch() == true
                                && !MatchConfirmedActivity.active && !MainActivity.active) {
                            sendNotification(notification.getTitle(), notification.getMatchId(), notification.getType(), notification.getBody());
                        }
                    }



                    //flirt
                    //If not activity is active then notify
                    if (!MainActivity.active
                            && !ChatActivity.active
                            && !MatchesActivity.active
                            && !MatchConfirmedActivity.active
                            && !ProfileActivity.active
                            && !SettingsActivity.active) {
                        // Flirts are gated by the match setting, since there is no separate flirt
                        // flag. FlirtConfirmedActivity is not in the list, so it does not suppress the
                        // notification.
                        if (notification != null
                                && bleenker != null
                                && notification.getType().equals("flirt")
                                && bleenker.getSettings().getNotifyMatch() == true
                                && !MatchConfirmedActivity.active) {
                            sendNotification(notification.getTitle(), notification.getMatchId(), notification.getType(), notification.getBody());
                        }
                    }


                    //chat
                    //If chat and matches activities are not active then notify
                    if (notification != null && bleenker!= null && notification.getType().equals("chat") && bleenker.getSettings().getNotifyChat() == true && !ChatActivity.active && !MatchesActivity.active) {
                        // Chat is not inside the six-activity guard, so only ChatActivity and
                        // MatchesActivity suppress it. It can still appear while, for example,
                        // ProfileActivity is open.
                        sendNotification(notification.getTitle(), notification.getMatchId(), notification.getType(), notification.getBody());
                    }

                    //lanvaren
                    //If not activity is active then notify
                    if (!MainActivity.active
                            && !ChatActivity.active
                            && !MatchesActivity.active
                            && !MatchConfirmedActivity.active
                            && !ProfileActivity.active
                            && !SettingsActivity.active) {
                        // Lanvaren messages are also gated by the match setting.
                        if (notification != null
                                && bleenker != null
                                && notification.getType().equals("lanvaren")
                                && bleenker.getSettings().getNotifyMatch() == true
                                && !MainActivity.active) {
                            sendNotification(notification.getTitle(), notification.getMatchId(), notification.getType(), notification.getBody());
                        }
                    }
                }
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver, also after an error.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String title, int matchId, String type, String body) {
        // Sound of notification
        uriSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.message);
        // Chat uses the message sound and every other type uses the notify sound, which overrides
        // the default set just above.
        if (type.equals("chat")) {
            uriSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.message);
        } else {
            uriSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notify);
        }

        // The vibrate pattern {500, 500} means wait 500 ms, then vibrate for 500 ms. The lights
        // blink magenta, on for 3000 ms and off for 3000 ms.
        NotificationCompat.Builder mBuilder= new NotificationCompat.Builder(this)
                // small icon first
                .setSmallIcon(R.mipmap.notify_icon)
                        //title
                .setContentTitle(title)
                        //body message
                .setContentText(body)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.flatRed))
                .setVibrate(new long[]{500, 500})
                .setSound(uriSound)
                .setLights(Color.MAGENTA, 3000, 3000);


        Intent resultIntent = null;

        //send data
        Bundle mBundle = new Bundle();
        // The match id is always attached, including for lanvaren, where it just carries whatever
        // the message held.
        mBundle.putInt("matchId", matchId);
        if (type.equals("chat")) {
            mBundle.putString("notification", "chat");
            //Activity to forward
            resultIntent= new Intent(this, ChatActivity.class);
        } else if(type.equals("match")) {
            mBundle.putString("notification", "match");
            // Match and flirt screens get sound=false; chat and lanvaren intents carry no sound
            // key.
            mBundle.putBoolean("sound" ,false);
            //Activity to forward
            resultIntent= new Intent(this, MatchConfirmedActivity.class);
        } else if(type.equals("flirt")) {
            mBundle.putString("notification", "flirt");
            mBundle.putBoolean("sound" ,false);
            //Activity to forward
            resultIntent= new Intent(this, FlirtConfirmedActivity.class);
        } else if(type.equals("lanvaren")) {
            mBundle.putString("notification", "lanvaren");
            //Activity to forward
            resultIntent= new Intent(this, MainActivity.class);
        } else {
            // Any other type, such as "error", opens the main screen.
            resultIntent= new Intent(this, MainActivity.class);
        }
        //bundle to forward as a extras
        resultIntent.putExtras(mBundle);

        // Build the pending intent that opens the target activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The stack holds only the target activity, so Back from it leaves the app.
        stackBuilder.addNextIntent(resultIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later notification for the same activity
        // class reuses this PendingIntent and overwrites its extras. Different target classes get
        // separate PendingIntents.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent( 0,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        android.app.NotificationManager mNotificationManager =
                (android.app.NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
        // The settings are read again here, so the preference checks below repeat the ones made in
        // onHandleIntent.
        Bleenker bleenker = bleenkerManager.getUserBleenker();

        Log.i(TAG, "NOTIFICATION CHAT : " + bleenker.getSettings().getNotifyChat());

        // Each type is posted only when its own setting is on. Flirt and lanvaren both follow the
        // match setting.
        if (bleenker.getSettings().getNotifyChat() == true && type.equals("chat")) {
            // Reusing NOTIFICATION_ID replaces any earlier notification rather than stacking a new
            // one.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        Log.i(TAG, "NOTIFICATION MATCH : " + bleenker.getSettings().getNotifyMatch());

        if (bleenker.getSettings().getNotifyMatch() == true && type.equals("match")) {
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        Log.i(TAG, "NOTIFICATION FLIRT : " + bleenker.getSettings().getNotifyMatch());

        if (bleenker.getSettings().getNotifyMatch() == true && type.equals("flirt")) {
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        Log.i(TAG, "NOTIFICATION LANVAREN");

        if (bleenker.getSettings().getNotifyMatch() == true && type.equals("lanvaren")) {
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}
