/*
 * Drives the app's start through the Host harness, where each test runs as a fresh process of the
 * app with its own backend replacement. Each test sets the replacement's minimum and current app
 * versions or the network state, then reopens the app from the launcher and checks what follows:
 * the update dialog and its buttons, the activity Android is asked to start, a renewed session
 * token, or the no-connection message.
 */
package com.lanvaren.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;
import com.lanvaren.manager.APIGateway;
import com.lanvaren.manager.TokenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the start and its version gate (the replacement's minVersion and currentVersion; the app is 1.0). */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clears the app's static singletons and screen state by reflection, starts the backend
        // replacement and points the lanvaren.api property at it.
        Host.start();
    }

    @After
    public void tearDown() {
        // Settles for up to 30 s until AsyncTasks and syncs are done, so none of them writes into
        // the next test's database singleton.
        Host.stop();
    }

    /** The signed-in user leaves the cards with Back and opens the app again from the launcher. */
    private static void reopen(MainActivity main) throws Exception {
        main.onBackPressed();
        // Settling lets Host destroy what Back finished before launch puts a new
        // SplashScreenActivity on top.
        Host.settle();
        Host.launch();
    }

    private static AlertDialog shownDialog(String message) {
        // Only the latest dialog is checked; the asserts fail the test when it is hidden or lacks
        // the message, so callers can chain a button click.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains(message));
        return dialog;
    }

    @Test
    public void declinedOptionalUpdateGoesOnToTheCards() throws Exception {
        MainActivity main = Host.signIn("fb-token-luca");
        // Minimum 1.0 is met by the app's 1.0 but current 1.1 is newer, so the update is optional
        // and the dialog can be declined.
        Host.backend.setAppVersions("1.0", "1.1");
        reopen(main);

        shownDialog("A new version of Lanvaren is available. Do you want to update now?")
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Host.next shows the last activity the app asked for and drops the earlier asks.
        MainActivity again = Host.next();
        // The cards load asynchronously into the static adapter; until steps the looper for up to
        // 30 s until one is there.
        Host.until(() -> MainActivity.simpleCardStackAdapter.getCount() > 0);
        assertTrue(Screens.texts(again).contains(MainActivity.simpleCardStackAdapter.getCardModel(0).getUserName() + ","));
    }

    @Test
    public void mandatoryUpdateOnlyLetsTheUserUpdateOrLeave() throws Exception {
        // Minimum 1.1 is above the app's 1.0, so the update is mandatory.
        Host.backend.setAppVersions("1.1", "1.1");
        Host.launch();
        String message = "This version of Lanvaren is no longer supported. Please update to the latest version to keep using it.";
        AlertDialog update = shownDialog(message);
        // Not cancelable, so Back cannot dismiss it; only its two buttons end it.
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://market.android.com/details?id=com.lanvaren", store.getDataString());

        // A second start, this time to answer the same dialog with the negative button.
        SplashScreenActivity splash = Host.launch();
        shownDialog(message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(splash.isFinishing());
        // Leaving starts nothing else, neither the login nor the main screen.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void signedInUserWithTheCurrentVersionGetsANewSessionOnTheWayToTheCards() throws Exception {
        MainActivity main = Host.signIn("fb-token-luca");
        String before = new TokenManager(main).getToken().getId();
        reopen(main);

        MainActivity again = Host.next();
        String after = new TokenManager(again).getToken().getId();
        // Reopening must replace the stored session id, not reuse the one from sign-in.
        assertNotEquals(before, after);
        // The new id is accepted by the backend, whose settings reply carries maxDistance 25.
        assertTrue(new APIGateway().settingsGet(after).contains("\"maxDistance\":25"));
    }

    @Test
    public void withoutNetworkASignedInUserGoesStraightToTheMainScreenWhichSaysSo() throws Exception {
        MainActivity main = Host.signIn("fb-token-luca");
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        reopen(main);

        MainActivity again = Host.next();
        assertTrue(Screens.texts(again).contains("No connection."));
    }
}
