package com.lanvaren.controllers;

import android.app.AlertDialog;

import com.lanvaren.R;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J15, the "It's a match" and "Let's flirt" screens: after Luca's like of Giulia (who said yes to him), and on
 * Giulia's phone when Luca's like or Marco's flirt arrives as a push.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchScreensTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Giulia at her cards; what another person then does from a phone of their own reaches hers as a push. */
    private static MainActivity giulia() throws Exception {
        MainActivity main = Host.signIn("fb-token-giulia");
        main.findViewById(R.id.overlayTutorial).performClick();
        return main;
    }

    @Test
    public void j15_sendAMessageFromItsAMatchOpensTheChatWithHer() throws Exception {
        MainActivity main = Host.signIn("fb-token-luca");
        main.findViewById(R.id.overlayTutorial).performClick();
        Finger.tap(CardSwipeFragment.buttonBleenk);
        MatchConfirmedActivity match = Host.next();

        match.findViewById(R.id.startChatButton).performClick();
        assertTrue(match.isFinishing());
        ChatActivity chat = Host.next();
        assertTrue(Screens.texts(chat).contains("Giulia"));

        // Back from the chat: the one card screen, which Back then leaves
        chat.onBackPressed();
        assertSame(main, Host.next());
        main.onBackPressed();
        Host.settle();
        assertNull(Host.top());
    }

    @Test
    public void j15_keepPlayingAfterAMatchPushReturnsToTheCards() throws Exception {
        giulia();
        String luca = Host.signInElsewhere("fb-token-luca");
        Server.api().bleenkYes(luca, Server.uuid(), null);
        Host.deliverPushes();

        MatchConfirmedActivity match = Host.next();
        assertTrue(Screens.texts(match).containsAll(Arrays.asList("It's a match!", "Luca liked you back!")));
        match.findViewById(R.id.keepPlayingButton).performClick();
        assertTrue(match.isFinishing());
        MainActivity cards = Host.next();
        assertTrue(Screens.texts(cards).contains("Marco,"));
    }

    @Test
    public void j15_aFlirtShowsItsTextAndItsTrashDeletesItAfterAFirstTimeConfirm() throws Exception {
        giulia();
        String marco = Host.signInElsewhere("fb-token-marco");
        Server.api().flirtPost(marco, Server.uuid(), "Ciao Giulia");
        Host.deliverPushes();

        FlirtConfirmedActivity flirt = Host.next();
        assertTrue(Screens.texts(flirt).containsAll(Arrays.asList("Let's flirt!", "Ciao Giulia")));
        Finger.tap(flirt.findViewById(R.id.trashButton));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Screens.texts(confirm.getWindow().getDecorView()).contains("Do you want to delete this flirt?"));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertFalse(flirt.isFinishing());
        assertEquals(Collections.singletonList("Marco (flirt)"), Server.matches());

        // asked once: the trash now deletes at once
        Finger.tap(flirt.findViewById(R.id.trashButton));
        assertTrue(flirt.isFinishing());
        assertEquals(Collections.emptyList(), Server.matches());
    }
}
