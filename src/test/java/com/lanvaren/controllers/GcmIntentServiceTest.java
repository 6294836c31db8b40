/*
 * Tests how other people's actions reach Giulia's phone as pushes. setUp signs her in and clicks
 * the tutorial away. Luca and Marco then sign in elsewhere and act through Server.api(), and
 * Host.deliverPushes hands the queued pushes to the app. After Host.home, results are read from
 * the NotificationManager shadow under GcmIntentService.NOTIFICATION_ID, and a tap is simulated by
 * sending the notification's content intent. With the app on screen, pushes open their screens
 * instead. The preference switches decide which kinds of push are held back.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.Switch;

import com.lanvaren.R;
import com.lanvaren.gcm.GcmIntentService;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7, pushes: what Luca (a like, then a message), Marco (a flirt) and Lanvaren (the welcome) do reaches Giulia's phone
 * as GCM messages; with the app away the system notification shows them and its tap opens their screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private static final String WELCOME = "Welcome to Lanvaren! Swipe right on the people you like.";

    private MainActivity main;
    /**
     * Holds Luca's token once lucaLikesHer has run; lucaWrites relies on it, so it must run after
     * lucaLikesHer.
     */
    private String luca;

    @Before
    public void setUp() throws Exception {
        Host.start();
        main = Host.signIn("fb-token-giulia");
        main.findViewById(R.id.overlayTutorial).performClick();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Luca, from his phone, likes Giulia back: a match. */
    private void lucaLikesHer() throws Exception {
        luca = Host.signInElsewhere("fb-token-luca");
        Server.api().bleenkYes(luca, Server.uuid(), null);
    }

    private static void marcoFlirts() throws Exception {
        Server.api().flirtPost(Host.signInElsewhere("fb-token-marco"), Server.uuid(), "Ciao Giulia");
    }

    private void lucaWrites(String text) throws Exception {
        // The message goes to Luca's first match, which after lucaLikesHer is the one with Giulia;
        // the concatenation turns the int id into the String messagePost takes.
        Server.api().messagePost(luca, "" + Server.firstMatchId(luca), text);
    }

    /** Title and text of the system notification the app shows, or null when none shows. */
    private static List<String> shown() {
        Notification shown = posted();
        // The result is [title, text]; null means nothing is posted under the app's notification
        // id, which is what the assertNull checks rely on.
        return shown == null ? null : Arrays.asList(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static Notification posted() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only this one id is looked at, so each check sees whatever the app last posted under it.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /** The user taps the system notification: Android starts what it holds. */
    private static <T extends Activity> T tapNotification() throws Exception {
        // Sending the PendingIntent starts what the notification holds, as a user's tap would;
        // Host.next returns the activity that was started.
        posted().contentIntent.send();
        return Host.next();
    }

    /** Giulia opens her preferences from the drawer. */
    private SettingsActivity preferences() throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // The drawer was opened without animation just before, so the "Preferences" row can be
        // tapped at once.
        Screens.tap(main, "Preferences");
        return Host.next();
    }

    /** Giulia turns a notification switch of the preferences ("New matches", "Chat messages") off and goes back. */
    private void switchOff(int notifications) throws Exception {
        SettingsActivity settings = preferences();
        Switch toggle = settings.findViewById(notifications);
        // The switch must start on, so that performClick turns it off rather than on.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Leaves the preferences through the toolbar's navigation button, back to the cards.
        Screens.tapNavigation(settings);
    }

    @Test
    public void j7_aMessageWhileAwayIsNotifiedAndItsTapOpensTheChat() throws Exception {
        Host.home();
        lucaLikesHer();
        lucaWrites("Ciao Giulia!");
        Host.deliverPushes();

        assertEquals(Arrays.asList("Luca", "Ciao Giulia!"), shown());
        ChatActivity chat = tapNotification();
        assertTrue(Screens.texts(chat).containsAll(Arrays.asList("Luca", "Ciao Giulia!")));
        // Opening the chat from the notification leaves no notification posted under the app's id.
        assertNull(shown());
    }

    @Test
    public void aSendErrorFromGcmWhileAwayIsHandledWithoutANotification() throws Exception {
        Host.home();
        // The broadcast is shaped like a GCM delivery to the app, with the package as its category
        // and a send_error type instead of a payload.
        Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.lanvaren")
                .putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        Host.settle();
        // The error is taken in without posting anything.
        assertNull(posted());
    }

    @Test
    public void aMatchWhileAwayOpensItsAMatchWithHim() throws Exception {
        Host.home();
        lucaLikesHer();
        Host.deliverPushes();

        assertEquals(Arrays.asList("It's a match!", "You and Luca like each other"), shown());
        MatchConfirmedActivity match = tapNotification();
        assertTrue(Screens.texts(match).containsAll(Arrays.asList("It's a match!", "Luca liked you back!")));
    }

    @Test
    public void aFlirtWhileAwayOpensLetsFlirtWithItsText() throws Exception {
        Host.home();
        marcoFlirts();
        Host.deliverPushes();

        assertEquals(Arrays.asList("Marco flirts with you", "Ciao Giulia"), shown());
        FlirtConfirmedActivity flirt = tapNotification();
        assertTrue(Screens.texts(flirt).containsAll(Arrays.asList("Let's flirt!", "Ciao Giulia")));
    }

    @Test
    public void aLanvarenNoticeWhileAwayFromThePrivacyPageOpensTheCardsWithItsPopOver() throws Exception {
        // The privacy page is opened before going home, so the app is away from a screen other
        // than the cards. The welcome, queued at sign-in, is delivered only now.
        Screens.tap(preferences(), "Privacy policy");
        Host.next();
        Host.home();
        Host.deliverPushes();

        assertEquals(Arrays.asList("Lanvaren", WELCOME), shown());
        MainActivity cards = tapNotification();
        Menu menu = shadowOf(cards).getOptionsMenu();
        // The menu item becomes visible only later, so the test waits for it before clicking. Its
        // click then shows the welcome as a pop-over on the cards.
        Host.until(() -> menu.findItem(R.id.menu_bleenk).isVisible());
        shadowOf(cards).clickMenuItem(R.id.menu_bleenk);
        Host.settle();
        assertTrue(Screens.texts(cards).contains(WELCOME));
    }

    @Test
    public void chatMessagesOffHoldsBackTheMessageButNotTheMatch() throws Exception {
        switchOff(R.id.chatMessagesSwitch);
        // away from "Let's flirt!", which a flirt opened over the cards
        marcoFlirts();
        Host.deliverPushes();
        // On screen, the flirt opens its screen directly rather than posting a notification.
        assertTrue(Host.next() instanceof FlirtConfirmedActivity);
        Host.home();
        lucaLikesHer();
        Host.deliverPushes();
        // The match posts its notification, because only chat messages are switched off.
        assertEquals(Arrays.asList("It's a match!", "You and Luca like each other"), shown());

        lucaWrites("Ciao Giulia!");
        Host.deliverPushes();
        // The held-back message leaves the match notification in place, unchanged.
        assertEquals(Arrays.asList("It's a match!", "You and Luca like each other"), shown());
    }

    @Test
    public void newMatchesOffHoldsBackTheMatchAndTheNoticeButNotTheMessage() throws Exception {
        // The switch id is used with its spelling as it stands.
        switchOff(R.id.newMactchesSwitch);
        Host.home();
        lucaLikesHer();
        Host.deliverPushes();
        // With new matches off, the match posts nothing.
        assertNull(shown());

        lucaWrites("Ciao Giulia!");
        Host.deliverPushes();
        assertEquals(Arrays.asList("Luca", "Ciao Giulia!"), shown());
    }

    @Test
    public void onScreenAMatchOpensItsScreenThenAwayAFlirtIsNotifiedAndAMessageShowsInTheMatchesListWithoutANotification() throws Exception {
        lucaLikesHer();
        Host.deliverPushes();
        // On screen, a match opens its screen and no notification is posted.
        assertTrue(Host.next() instanceof MatchConfirmedActivity);
        assertNull(shown());

        // away from "It's a match!": a flirt is notified, and "Keep playing" on its screen shows the cards
        Host.home();
        marcoFlirts();
        Host.deliverPushes();
        assertEquals(Arrays.asList("Marco flirts with you", "Ciao Giulia"), shown());
        // The flirt notification opens "Let's flirt!", and its keep-playing button leads back to
        // the cards.
        tapNotification().findViewById(R.id.keepPlayingFlirtButton).performClick();
        MainActivity cards = Host.next();
        shadowOf(cards).clickMenuItem(R.id.menu_chat);
        MatchesActivity matches = Host.next();
        lucaWrites("Ciao Giulia!");
        Host.deliverPushes();
        // The open list takes the message in later, so the test waits for its row text; no
        // notification is posted while the list shows.
        Host.until(() -> Screens.texts(matches).contains("Ciao Giulia!"));
        assertNull(shown());
    }
}
