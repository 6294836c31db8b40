/*
 * Drives ChatActivity under Robolectric from Luca's side against the backend replacement. Most
 * tests sign Luca in, like Giulia from the cards, and then either open the chat from the match
 * screen or keep playing and reach it through matches or a push. Giulia acts directly through
 * Server.api() with her own session. herMessages fills giulia and matchId, which later steps and
 * stored() reuse, so it must run before either is read. Assertions read the screen texts, the
 * list's messages, the replacement's stored messages, the notification manager and started
 * intents.
 */
package com.lanvaren.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.lanvaren.R;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;
import com.lanvaren.object_repository.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21-J24, the chat: Luca likes Giulia (who said yes to him) and opens the chat from "It's a match"; Giulia writes
 * from a phone of her own, and what she sends reaches Luca's app as a push.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Giulia's session and her first match id. Both stay unset until herMessages runs.
     */
    private String giulia;
    private int matchId;

    @Before
    public void setUp() throws Exception {
        // Paired with Host.stop in tearDown, which JUnit runs even when a test fails.
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void j21_aTextSentShowsAsMineWithItsTimeAndReachesHer() throws Exception {
        ChatActivity chat = chatWithGiulia();
        write(chat, "Ciao Giulia!");
        // The row must show both the text and its time "now" before the avatar and server checks
        // run.
        Host.until(() -> Screens.texts(chat).containsAll(Arrays.asList("Ciao Giulia!", "now")));
        assertTrue(row(chat, "Ciao Giulia!").findViewById(R.id.avatarSMSright).isShown());
        // Reading back from the replacement proves the send reached the server with Luca as the
        // sender.
        assertEquals(Collections.singletonList("Luca: Ciao Giulia!"), stored());
    }

    @Test
    public void j21_herMessageArrivesWhileTheChatIsOpenWithoutASystemNotification() throws Exception {
        ChatActivity chat = chatWithGiulia();
        // Giulia posts straight to the API, and deliverPushes brings the result to Luca's app.
        // With the chat open, it must show in the list and leave the notification manager empty.
        Server.api().messagePost(giulia, "" + matchId, "Ciao Luca");
        Host.deliverPushes();
        Host.until(() -> Screens.texts(chat).containsAll(Arrays.asList("Ciao Luca", "now")));
        assertTrue(row(chat, "Ciao Luca").findViewById(R.id.avatarSMSleft).isShown());
        assertEquals(0, notifications().size());
    }

    @Test
    public void j21_fromHerRowOnlyTheLastMessageIsThereAndPullingBringsTheOlderPage() throws Exception {
        MainActivity cards = lucaKeepsPlayingAfterTheMatch();
        // Twenty-five texts, "Message 1" to "Message 25".
        List<String> hers = IntStream.rangeClosed(1, 25).mapToObj(i -> "Message " + i).collect(Collectors.toList());
        herMessages(hers.toArray(new String[0]));
        shadowOf(cards).clickMenuItem(R.id.menu_chat);
        MatchesActivity matches = Host.next();
        Screens.tap(matches, "Message 25");
        ChatActivity chat = Host.next();
        // subList(24, 25) is only "Message 25": tapping the matches row opens a chat holding just
        // the last message.
        assertEquals(hers.subList(24, 25), rows(chat));

        pull(chat, () -> rows(chat).size() > 1);
        // After one pull the list holds subList(4, 25), messages 5 to 25. That is 21 entries, so
        // the older page added 20.
        assertEquals(hers.subList(4, 25), rows(chat));
    }

    @Test
    public void j21_aPictureSentShowsInTheChatAndReachesHer() throws Exception {
        ChatActivity chat = chatWithGiulia();
        chat.findViewById(R.id.photoButton).performClick();
        // Hands the chat the generated 300x200 JPEG as the picked image after the photo button was
        // clicked.
        Host.returnImage(chat, jpeg("picked.jpg"));
        Host.until(() -> pictureShown(chat) != null);
        // The picture row has no text, so it is located by its "now" time label.
        assertTrue(row(chat, "now").findViewById(R.id.avatarSMSright).isShown());
        assertEquals(Collections.singletonList("Luca: [picture]"), stored());
    }

    @Test
    public void j22_herPictureOpensInTheViewerWithSenderAndDate() throws Exception {
        ChatActivity chat = chatWithGiulia();
        Server.api().messagePostImage(giulia, "" + matchId, jpeg("hers.jpg").getPath());
        Host.deliverPushes();
        Host.until(() -> pictureShown(chat)).performClick();
        ImageViewerActivity viewer = Host.next();
        // The expected year is the first four characters of the created field of the chat's first
        // stored message, Giulia's picture. This keeps the check independent of any fixed date.
        String year = new JSONArray(Server.api().messageChatForward(giulia, "" + matchId, "0"))
                .getJSONObject(0).getString("created").substring(0, 4);
        // Two spaces: "Sent from " followed by the sender " Giulia", which the viewer test below
        // also passes with a leading space.
        assertTrue(Screens.texts(viewer).contains("Sent from  Giulia"));
        assertTrue(((TextView) viewer.findViewById(R.id.timestamp)).getText().toString().endsWith(year));
        Host.until(() -> ((ImageView) viewer.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void j23_theDateAndDriveTabsShowTheirCouponsAndTheMapTheDatePlacesWithDirections() throws Exception {
        ChatActivity chat = chatWithGiulia();
        turnPage(chat);
        ExpandableListView dates = chat.findViewById(R.id.dateExpandListView);
        // Expands the first date group so its coupon's texts are laid out and readable from the
        // list's parent.
        dates.performItemClick(dates.getChildAt(0), 0, 0);
        Host.settle();
        assertTrue(Screens.texts((View) dates.getParent()).containsAll(Arrays.asList(
                "A drink for two by the water", "Bar Darsena", "Viale Gorizia 1", "Milano")));
        turnPage(chat);
        assertTrue(Screens.texts((View) chat.findViewById(R.id.driveExpandListView).getParent()).containsAll(Arrays.asList(
                "Park free for the evening", "Parking Darsena", "Piazza XXIV Maggio")));

        turnPage(chat);
        GoogleMap map = ((MapView) chat.findViewById(R.id.mapview)).getMap();
        View place = (View) chat.findViewById(R.id.locationName).getParent();
        // Two markers for the two date places. Clicking the second one switches the place panel
        // from Bar Darsena to Osteria del Naviglio.
        assertEquals(2, map.getMarkers().size());
        assertEquals(Arrays.asList("Bar Darsena", "Viale Gorizia 1"), Screens.texts(place));
        map.clickMarker(map.getMarkers().get(1));
        assertEquals(Arrays.asList("Osteria del Naviglio", "Alzaia Naviglio Grande 8"), Screens.texts(place));
        chat.findViewById(R.id.indicationsIcon).performClick();
        Intent directions = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions intent carries the clicked marker's coordinates and name, not the first
        // place's.
        assertEquals("http://maps.google.com/maps?q=loc:45.451,9.173 (Osteria del Naviglio)", directions.getDataString());
    }

    @Test
    public void j24_herAvatarOpensHerProfile() throws Exception {
        ChatActivity chat = chatWithGiulia("Ciao Luca");
        Host.until(() -> Screens.texts(chat).contains("Ciao Luca"));
        row(chat, "Ciao Luca").findViewById(R.id.avatarSMSleft).performClick();
        ProfileActivity profile = Host.next();
        assertTrue(Screens.texts(profile).containsAll(Arrays.asList("Giulia", "Architect, coffee addict.")));
    }

    // The rules and branches the chat rests on

    @Test
    public void j23_theMapShowsWhereTheUserIsAgainAfterTheChatWasLeft() throws Exception {
        // Three page turns reach the map tab, past the date and drive tabs.
        ChatActivity chat = chatWithGiulia();
        turnPage(chat);
        turnPage(chat);
        turnPage(chat);
        GoogleMap map = ((MapView) chat.findViewById(R.id.mapview)).getMap();
        Host.leaveAndReturn(chat);
        // After leaving and returning, the map's private myLocationEnabled field, read by
        // reflection, must be true again.
        assertTrue((Boolean) ReflectionHelpers.getField(map, "myLocationEnabled"));
    }

    @Test
    public void j22_aPictureTimeWithoutFractionOfASecondStillShowsInTheViewer() throws Exception {
        // Opens the viewer directly from an intent whose timestamp has no fractional seconds,
        // without any chat.
        ImageViewerActivity viewer = Host.show(new Intent(Host.app(), ImageViewerActivity.class)
                .putExtra("url", Host.backend.getBaseUrl() + "/img/date.jpg")
                .putExtra("timestamp", "2026-07-01T10:00:00Z").putExtra("sentFrom", " Giulia"));
        assertTrue(Screens.texts(viewer).contains("Sent from  Giulia"));
        // Only the year suffix is checked: 2026, taken from the given timestamp.
        assertTrue(((TextView) viewer.findViewById(R.id.timestamp)).getText().toString().endsWith("2026"));
    }

    @Test
    public void j21_herPushOpensTheChatWhoseBackGoesToTheCards() throws Exception {
        lucaKeepsPlayingAfterTheMatch();
        herMessages("Are you there?");
        Host.deliverPushes();
        // Fires the notification's content intent the way a tap on it would.
        notifications().get(0).contentIntent.send();
        ChatActivity chat = Host.next();
        Host.until(() -> Screens.texts(chat).contains("Are you there?"));
        // Navigating up from a chat opened by the push must land on MainActivity.
        Screens.tapNavigation(chat);
        assertTrue(Host.next() instanceof MainActivity);
    }

    @Test
    public void j21_aBlankTextIsNotSent() throws Exception {
        ChatActivity chat = chatWithGiulia();
        // Three spaces: nothing is added to the list and nothing reaches the server.
        write(chat, "   ");
        assertEquals(Collections.emptyList(), rows(chat));
        assertEquals(Collections.emptyList(), stored());
    }

    @Test
    public void j21_openedWithoutNetworkItsSendAndPictureButtonsDoNothing() throws Exception {
        MatchConfirmedActivity match = lucaLikesGiulia();
        // Clearing the active network before the chat opens. The send must then keep the text in
        // the field and add no row, and the photo button must start no activity.
        shadowOf((ConnectivityManager) match.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        match.findViewById(R.id.startChatButton).performClick();
        ChatActivity chat = Host.next();
        write(chat, "Ciao Giulia!");
        Finger.tap(chat.findViewById(R.id.photoButton));
        assertEquals("Ciao Giulia!", ((EditText) chat.findViewById(R.id.text)).getText().toString());
        assertEquals(Collections.emptyList(), rows(chat));
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    /** Luca, at his cards, likes Giulia, who said yes to him. */
    private static MatchConfirmedActivity lucaLikesGiulia() throws Exception {
        // Clicking the tutorial overlay clears it, so the like button underneath takes the tap.
        // Liking Giulia then opens MatchConfirmedActivity.
        Host.signIn("fb-token-luca").findViewById(R.id.overlayTutorial).performClick();
        Finger.tap(CardSwipeFragment.buttonBleenk);
        return Host.next();
    }

    private static MainActivity lucaKeepsPlayingAfterTheMatch() throws Exception {
        // Keep playing returns to the cards instead of opening the chat, so the chat is reached
        // later by other paths.
        lucaLikesGiulia().findViewById(R.id.keepPlayingButton).performClick();
        return Host.next();
    }

    /** Giulia writes these first from her phone, and Luca opens the chat from "It's a match". */
    private ChatActivity chatWithGiulia(String... hersFirst) throws Exception {
        MatchConfirmedActivity match = lucaLikesGiulia();
        herMessages(hersFirst);
        match.findViewById(R.id.startChatButton).performClick();
        return Host.next();
    }

    /** Giulia writes these from her phone. */
    private void herMessages(String... texts) throws Exception {
        // Signs Giulia in on her own device on every call, then takes her first match, which these
        // tests treat as the one with Luca.
        giulia = Host.signInElsewhere("fb-token-giulia");
        matchId = Server.firstMatchId(giulia);
        for (String text : texts) {
            // The match id is sent as a string, so it is concatenated onto an empty string.
            Server.api().messagePost(giulia, "" + matchId, text);
        }
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void write(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.text)).setText(text);
        Finger.tap(chat.findViewById(R.id.sendButton));
    }

    /** The chat's messages, oldest first, as its list holds them (a picture as "[picture]"). */
    private static List<String> rows(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.list_chat);
        List<String> rows = new ArrayList<>();
        // A list without an adapter yet counts as having no rows instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Message message = (Message) list.getAdapter().getItem(i);
            rows.add(message.getAttachedPicture() != null ? "[picture]" : message.getText());
        }
        return rows;
    }

    /** The row on the screen that shows this text. */
    private static View row(ChatActivity chat, String text) {
        ListView list = chat.findViewById(R.id.list_chat);
        // Unlike rows(), only children currently laid out on screen are searched, so an off-screen
        // message fails with AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A picture the chat shows, once it has loaded and takes taps. */
    private static View pictureShown(ChatActivity chat) {
        View picture = chat.findViewById(R.id.message_image_view);
        // Null until the image view exists, is shown and has a click listener. This lets
        // Host.until wait on it and then hand back the view, as the viewer test does before
        // clicking it.
        return picture != null && picture.isShown() && picture.hasOnClickListeners() ? picture : null;
    }

    /** The match's messages as the replacement keeps them, "Sender: text" (a picture as "[picture]"), oldest first. */
    private List<String> stored() throws Exception {
        // Luca's id is the bleenker of Giulia's first match, used to label each stored message's
        // sender.
        int luca = new JSONArray(Server.api().match(giulia, "")).getJSONObject(0).getJSONObject("bleenker").getInt("id");
        JSONArray all = new JSONArray(Server.api().messageChatForward(giulia, "" + matchId, "0"));
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            // A message with attachedPicture counts as "[picture]" whatever its text. Any sender
            // other than Luca is labelled Giulia.
            messages.add((message.getInt("senderId") == luca ? "Luca: " : "Giulia: ")
                    + (message.has("attachedPicture") ? "[picture]" : message.getString("text")));
        }
        return messages;
    }

    /** A finger swipes the chat's pager to the next tab, which the display then scrolls into view. */
    private static void turnPage(ChatActivity chat) throws Exception {
        ViewPager pager = chat.findViewById(R.id.chatPager);
        // A swipe with -1 moves to the next tab. The wait ends when scrollX equals the current
        // page's offset, for example page 2 at width 480 scrolled to 960.
        Finger.swipe(pager, -1);
        Host.drawUntil(chat, () -> pager.getScrollX() == pager.getCurrentItem() * pager.getWidth());
    }

    /**
     * The user scrolls the chat to its top and pulls it down; the display draws the frames (the spinner's view
     * animation, whose end starts the refresh) until the condition holds.
     */
    private static void pull(ChatActivity chat, Callable<Boolean> condition) throws Exception {
        ((ListView) chat.findViewById(R.id.list_chat)).setSelection(0);
        // Settling after setSelection(0) lets the list reach its top, which the pull gesture
        // needs.
        Host.settle();
        View layout = chat.findViewById(R.id.swipyrefreshlayout);
        // The gesture goes down at y 10, moves to y 100 after 50 ms and lifts at y 600 after 200
        // ms, a 590-pixel drag down, centred horizontally.
        long at = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Real view animations are on only for this gesture and reset in finally, so the static
        // switch does not outlast the pull even when the wait fails.
        ShadowView.setUseRealViewAnimations(true);
        try {
            layout.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, 10, 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_MOVE, x, 100, 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(at, at + 200, MotionEvent.ACTION_UP, x, 600, 0));
            Host.drawUntil(chat, condition);
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    private static File jpeg(String name) throws Exception {
        // Draws a 300x200 magenta bitmap and writes it as a quality-90 JPEG into the app's cache
        // directory under the given name. The stream is closed before the file is returned.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        File file = new File(Host.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
