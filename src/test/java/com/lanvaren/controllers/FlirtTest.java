/*
 * Tests the flirt button on the top card from Luca's side. Each test signs him in, clicks the
 * tutorial overlay away and touches the flirt button, then works with the latest alert dialog
 * Robolectric recorded. With credits, the compose dialog has to refuse an empty message while
 * staying open, and a sent flirt leads to the matches screen; the server's matches and credit
 * count are checked after it. The buy tests first swap the backend for one whose data holds zero
 * flirts. An unpaid store must then fail and change nothing, while the PaidBilling shadow must
 * credit the flirts and open the compose dialog.
 */
package com.lanvaren.controllers;

import android.app.AlertDialog;
import android.widget.EditText;

import com.lanvaren.R;
import com.lanvaren.backend.Backend;
import com.lanvaren.host.Host;
import com.lanvaren.host.PaidBilling;
import com.lanvaren.host.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J13 and J14: Luca flirts with the top card (Giulia) from his credits (3 in the replacement's data), and buys
 * flirts when he has none; the store's billing is unpaid unless the test sets it paid (PaidBilling).
 */
@RunWith(RobolectricTestRunner.class)
public class FlirtTest {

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

    /** The replacement as it is once nobody has flirt credits left. */
    private static void noFlirtsLeft() throws Exception {
        // The running backend is stopped before its zero-credit replacement is built and started,
        // so the app never talks to the old one.
        Host.backend.stop();
        JSONObject data;
        try (InputStream in = Backend.class.getClassLoader().getResourceAsStream("backend/facebook.json")) {
            // The bundled data is read as UTF-8, and its "flirts" value is then overwritten with 0
            // by put before the JSON is turned back into a string.
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Host.backend = new Backend(data.put("flirts", 0).toString());
        Host.backend.start(0);
        // The app is pointed at the new backend through this property, so noFlirtsLeft has to run
        // before flirt() signs in, as both j14 tests do.
        System.setProperty("lanvaren.api", Host.backend.getBaseUrl());
    }

    /** Luca at his cards (past the tutorial) taps the flirt button; the dialog it opens. */
    private AlertDialog flirt() throws Exception {
        main = Host.signIn(LUCA);
        main.findViewById(R.id.overlayTutorial).performClick();
        Finger.tap(main.findViewById(R.id.flirtButton));
        // The result is cast without a null check, so a dialog that never opened fails at its
        // first use in texts or press.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> texts(AlertDialog dialog) {
        // The decor view holds the whole dialog, so button labels such as "Buy" are in the list
        // along with the message.
        return Screens.texts(dialog.getWindow().getDecorView());
    }

    private static void press(AlertDialog dialog, int button) {
        // Whether the dialog closes is up to its own handler: j13 shows the positive button
        // leaving it open when the message is empty.
        dialog.getButton(button).performClick();
        Host.settle();
    }

    @Test
    public void j13_aFlirtWithCreditsGoesToTheTopCardWhichLeavesAndTheMatchesOpen() throws Exception {
        AlertDialog compose = flirt();
        assertTrue(texts(compose).contains("You have 3 flirts left. Write something to Giulia :"));

        press(compose, AlertDialog.BUTTON_POSITIVE);
        // With an empty message the only outcome is the toast, and the isShowing check proves the
        // dialog stayed open for a second try.
        assertEquals("Write a message first", ShadowToast.getTextOfLatestToast());
        assertTrue(compose.isShowing());

        ((EditText) compose.findViewById(R.id.alert_flirt_message)).setText("Ciao Giulia, un caffè?");
        press(compose, AlertDialog.BUTTON_POSITIVE);
        // Sending leads to the matches screen, and the cards behind it moved on from Giulia to
        // Sofia.
        assertTrue(Host.next() instanceof MatchesActivity);
        assertTrue(Screens.texts(main).contains("Sofia,"));
        assertEquals(Collections.singletonList("Giulia (flirt)"), Server.matches());
        // The credit count traces 3 before the flirt to 2 after it, and the server records the
        // match as "Giulia (flirt)".
        assertEquals(2, Server.flirtsAvailable());
    }

    @Test
    public void j14_withNoFlirtsLeftTheBuyDialogOpensAndTheUnpaidStoreGivesTheError() throws Exception {
        noFlirtsLeft();
        AlertDialog buy = flirt();
        assertTrue(texts(buy).containsAll(Arrays.asList("You have no flirts left. Buy more flirts to keep flirting.", "Buy")));

        press(buy, AlertDialog.BUTTON_POSITIVE);
        // The unpaid store ends in this toast, with the credits still at 0 and Giulia still the
        // top card, since nothing was sent.
        assertEquals("The purchase could not be completed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Server.flirtsAvailable());
        assertTrue(Screens.texts(main).contains("Giulia,"));
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void j14_aPaidPurchaseIsConsumedCreditedAndTheComposeDialogShows() throws Exception {
        noFlirtsLeft();
        AlertDialog buy = flirt();
        press(buy, AlertDialog.BUTTON_POSITIVE);

        AlertDialog compose = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(compose.isShowing());
        // The credits go from 0 to 4 after the consumed purchase, and the dialog and the server
        // agree on that number.
        assertTrue(texts(compose).contains("You have 4 flirts left. Write something to Giulia :"));
        assertEquals(4, Server.flirtsAvailable());
    }
}
