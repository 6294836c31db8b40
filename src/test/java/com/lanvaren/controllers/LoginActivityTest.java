/*
 * Drives the login screen from launch. Host.launch and Host.next give the LoginActivity, whose
 * tutorial pager is paged through, and Host.openFacebookSession signs in with a token. A profile
 * without a picture first shows a warning dialog, then MainActivity with the "urlWasNull" extra
 * set. Afterwards the stored profile, the server's settings for the stored token and the first
 * push routed to the device's registration id are checked. A token the server refuses leaves the
 * login screen open, with the button back and a toast.
 */
package com.lanvaren.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import com.lanvaren.R;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;
import com.lanvaren.manager.APIGateway;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.TokenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J2: Facebook login, with and without a profile picture. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void loginWithoutAProfilePictureWarnsThenShowsTheMainScreen() throws Exception {
        Host.launch();
        LoginActivity login = Host.next();
        ViewPager tutorial = login.findViewById(R.id.pager);
        assertTrue(Screens.texts(login).contains("Like people nearby, anonymously"));
        // Each page change is settled before the screen's texts are read, so the new page's text
        // is there.
        tutorial.setCurrentItem(1);
        Host.settle();
        assertTrue(Screens.texts(login).contains("When they like you back, it's a match"));
        tutorial.setCurrentItem(2);
        Host.settle();
        assertTrue(Screens.texts(login).contains("Chat with your matches"));

        Host.openFacebookSession(login, "fb-token-luca");
        // The dialog appears only after the login's work finishes, so the test waits for it; until
        // hands back the dialog it found.
        AlertDialog noPicture = Host.until(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Screens.texts(noPicture.getWindow().getDecorView()).contains(
                "Your Facebook profile has no picture. Add one from your profile so that others can see you."));
        // The neutral button is the one that carries on to the main screen.
        noPicture.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        MainActivity main = Host.next();
        // The extra marks the no-picture path; the false default means an absent extra reads as
        // false, which is what the picture case asserts.
        assertTrue(main.getIntent().getBooleanExtra("urlWasNull", false));
        assertEquals("Luca", new BleenkerManager(main).getUserBleenker().getProfile().getFirstName());
        TokenManager tokens = new TokenManager(main);
        // The settings JSON is matched as text, so "maxAge":38 must appear exactly, with no space
        // after the colon.
        assertTrue(new APIGateway().settingsGet(tokens.getToken().getId()).contains("\"maxAge\":38"));
        // The replacement routes this user's pushes (its welcome first) to this device's GCM registration.
        assertEquals("lanvaren", Host.backend.takePushes(tokens.getRegistrationIdChat()).get(0).get("type"));
    }

    @Test
    public void loginWithAProfilePictureGoesStraightToTheMainScreen() throws Exception {
        Host.launch();
        LoginActivity login = Host.next();
        Host.openFacebookSession(login, "fb-token-sofia");

        MainActivity main = Host.next();
        // With a picture, no dialog of any kind is shown on the way to the main screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.getIntent().getBooleanExtra("urlWasNull", false));
        assertEquals("Sofia", new BleenkerManager(main).getUserBleenker().getProfile().getFirstName());
    }

    @Test
    public void aLoginTheServerRefusesShowsTheButtonAgainAndSaysSo() throws Exception {
        Host.launch();
        LoginActivity login = Host.next();
        Host.openFacebookSession(login, "fb-token-nobody-knows");

        // The toast comes after the server's refusal, so the test waits for its exact text.
        Host.until(() -> "Something was wrong downloading your data. Please, retry.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.authButton).isShown());
        assertFalse(login.findViewById(R.id.loginLoading).isShown());
        // The activity stays alive with the button shown again, so the user can retry.
        assertFalse(login.isFinishing());
    }
}
