/*
 * Tests the main screen's card stack from Luca's side. cards() signs him in and clicks the
 * tutorial away. Actions are touches through Finger, either on CardSwipeFragment's static buttons
 * or on its card container. Results are read from the screen texts and from Server's near-me list,
 * matches and settings. The network and location providers are switched through shadows, and
 * Host.leaveAndReturn reopens the screen so it sees the change. Match screens are checked both
 * through Host.next and through the application's queue of started intents.
 */
package com.lanvaren.controllers;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lanvaren.R;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8-J12, the card stack of the main screen: Luca (likes women within 25 km) sees Giulia and Sofia on the first
 * near-me page and Francesca on the next; Giulia already said yes to him; Elena is 45 km away.
 */
@RunWith(RobolectricTestRunner.class)
public class MainCardsTest {

    private static final String LUCA = "fb-token-luca";

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Luca at his cards, past the first-run tutorial. */
    private MainActivity cards() throws Exception {
        main = Host.signIn(LUCA);
        main.findViewById(R.id.overlayTutorial).performClick();
        return main;
    }

    private List<String> texts() {
        return Screens.texts(main);
    }

    @Test
    public void j8_cardsComePageByPageThenNobodyAroundSearchesOneStepFarther() throws Exception {
        cards();
        // Period.getYears counts only whole years, so the expected age goes up on the birthday
        // itself, as the card's should.
        int age = Period.between(LocalDate.parse("1995-02-20"), LocalDate.now()).getYears();
        assertTrue(texts().containsAll(Arrays.asList("Giulia,", "" + age)));

        Finger.tap(CardSwipeFragment.buttonNope);
        assertTrue(texts().contains("Sofia,"));
        Finger.tap(CardSwipeFragment.buttonNope);
        assertTrue(texts().contains("Francesca,"));
        Finger.tap(CardSwipeFragment.buttonNope);
        // The whole screen text is exactly the warning and its button, which proves no card is
        // left.
        assertEquals(Arrays.asList("Nobody around you right now.", "Search farther"), texts());
        assertEquals(Collections.emptyList(), Server.nearMe(LUCA));

        main.findViewById(R.id.warningButton).performClick();
        Host.until(() -> texts().contains("Elena,"));
        // Searching farther doubles the distance, from 25 km to 50. Elena, at 45 km, now falls
        // inside it and shows up.
        assertEquals(50, new org.json.JSONObject(Server.api().settingsGet(Server.token())).getInt("maxDistance"));
    }

    @Test
    public void j8_offlineOrWithoutLocationTheMainScreenSaysWhy() throws Exception {
        cards();
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored before the location check, which then
        // runs online.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.leaveAndReturn(main);
        assertTrue(texts().containsAll(Arrays.asList("No connection.", "Check your internet connection and try again.")));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        LocationManager location = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers are turned off; the location warning is asserted only with neither one
        // enabled.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host.leaveAndReturn(main);
        assertTrue(texts().contains("Location is off: turn it on to see the people near you."));
        main.findViewById(R.id.warningButton).performClick();
        // The warning button opens the system's location settings, read back as the next intent
        // the application started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void j8_aMainScreenAndroidRecreatesKeepsOneCardStack() throws Exception {
        cards();
        // Recreation gives a new activity, so main is reassigned and texts() reads the new one.
        main = Host.recreate(main);

        Host.until(() -> texts().contains("Giulia,"));
        // A count of two would mean a second stack was added on top of the restored one.
        assertEquals(1, main.getFragmentManager().getFragments().stream().filter(f -> f instanceof CardSwipeFragment).count());
    }

    @Test
    public void j8_reopenedTheAppStartsTheCardsFromTheFirstPageAgain() throws Exception {
        cards();
        Finger.tap(CardSwipeFragment.buttonNope);
        main.onBackPressed();
        Host.launch();
        main = Host.next();
        // Giulia was noped before leaving, so the first page that is loaded again starts at Sofia.
        assertTrue(texts().contains("Sofia,"));
    }

    @Test
    public void j9_swipingRightOnGiuliaWhoLikesLucaOpensItsAMatch() throws Exception {
        cards();
        // A direction of 1 swipes right, which is a like.
        Finger.swipe(main.cardSwipeFragment.cardContainer, 1);

        MatchConfirmedActivity match = Host.next();
        assertTrue(Screens.texts(match).containsAll(Arrays.asList("It's a match!", "Giulia liked you back!")));
        assertEquals(Collections.singletonList("Giulia"), Server.matches());
    }

    @Test
    public void j9_backOnTheCardsEachMutualLikeOpensItsAMatchOnceAndKeepPlayingReturnsToTheOneCardScreen() throws Exception {
        cards();
        // Sofia now says yes to Luca, and the screen is reopened, so both top cards like him back.
        Server.api().bleenkYes(Host.signInElsewhere("fb-token-sofia"), Server.uuid(), null);
        Host.leaveAndReturn(main);
        for (String her : Arrays.asList("Giulia", "Sofia")) {
            Finger.tap(CardSwipeFragment.buttonBleenk);
            Intent asked = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(MatchConfirmedActivity.class.getName(), asked.getComponent().getClassName());
            // getNextStartedActivity removes what it returns, so a null here proves each like
            // asked for exactly one match screen.
            assertNull(shadowOf(Host.app()).getNextStartedActivity());
            // The recorded intent is started through Host.show, so the match screen is the one the
            // like asked for.
            MatchConfirmedActivity match = Host.show(asked);
            assertTrue(Screens.texts(match).contains(her + " liked you back!"));
            match.findViewById(R.id.keepPlayingButton).performClick();
            // Keep playing must return to the same card screen, not a new one.
            assertSame(main, Host.next());
        }
        main.onBackPressed();
        Host.settle();
        // Back from the cards leaves no activity on top.
        assertNull(Host.top());
    }

    @Test
    public void j10_nopeByButtonOrSwipeLeftTellsTheServerAndTheCardLeaves() throws Exception {
        cards();
        Finger.tap(CardSwipeFragment.buttonNope);
        assertTrue(texts().contains("Sofia,"));
        // A direction of -1 swipes left, which is a nope.
        Finger.swipe(main.cardSwipeFragment.cardContainer, -1);
        assertTrue(texts().contains("Francesca,"));

        // After one nope by button and one by swipe, only Francesca is left on the server's
        // near-me list.
        assertEquals(Collections.singletonList("Francesca"), Server.nearMe(LUCA));
        assertEquals(Collections.emptyList(), Server.matches());
    }

    @Test
    public void j11_undoBringsTheLastCardBackAndTheServerTakesTheAnswerBack() throws Exception {
        cards();
        Finger.tap(main.findViewById(R.id.undoButton));
        // With no answer yet, undo only shows this toast.
        assertEquals("No card to undo.", ShadowToast.getTextOfLatestToast());

        Finger.tap(CardSwipeFragment.buttonNope);
        assertTrue(texts().contains("Sofia,"));
        Finger.tap(main.findViewById(R.id.undoButton));
        // The card comes back only later, so the test waits for it; Giulia is then back in the
        // server's near-me list as well.
        Host.until(() -> texts().contains("Giulia,"));
        assertTrue(Server.nearMe(LUCA).contains("Giulia"));
    }

    @Test
    public void j12_theTopCardOpensHerProfileWhoseButtonsAnswerTheCard() throws Exception {
        cards();
        // A tap on the top card, rather than a swipe, opens her profile.
        Finger.tap(main.cardSwipeFragment.cardContainer);
        ProfileActivity giulia = Host.next();
        assertTrue(Screens.texts(giulia).contains("Giulia"));
        giulia.findViewById(R.id.nopeButtonTopBar).performClick();
        Host.settle();
        // Answering from the profile closes it, and the card stack moves to the next card.
        assertTrue(giulia.isFinishing());
        assertTrue(texts().contains("Sofia,"));

        Finger.tap(main.cardSwipeFragment.cardContainer);
        ProfileActivity sofia = Host.next();
        assertTrue(Screens.texts(sofia).contains("Sofia"));
        sofia.findViewById(R.id.bleenkButtonTopBar).performClick();
        Host.settle();
        assertTrue(texts().contains("Francesca,"));
        // a one-sided like: no match screen
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(Collections.singletonList("Francesca"), Server.nearMe(LUCA));
        assertEquals(Collections.emptyList(), Server.matches());
    }
}
