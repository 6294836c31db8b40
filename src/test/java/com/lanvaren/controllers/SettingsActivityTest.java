/*
 * Tests the settings screen opened from the drawer, plus logout and account deletion from it, with
 * a fixture account signed in by setUp. setUp keeps the session token so savedSettings can read
 * what the backend holds after the app acts. After a logout or delete, that same read returns code
 * 401, which shows the session is gone. Leaving settings by the navigation arrow saves them and
 * reloads the cards; tests detect the reload by waiting for a particular card's name.
 */
package com.lanvaren.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.facebook.Session;
import com.lanvaren.R;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;
import com.lanvaren.manager.APIGateway;
import com.lanvaren.manager.TokenManager;

import org.json.JSONObject;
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
import static org.robolectric.Shadows.shadowOf;

/** J4 settings, J5 logout, J6 delete account: from the drawer's "Preferences" (Luca: women, 20-38, 25 km). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Signed-in main screen, on which the tests later wait for reloaded cards.
     */
    private MainActivity main;
    /**
     * Session token read at setup. It stays valid for savedSettings until a logout or delete ends
     * it.
     */
    private String session;

    @Before
    public void setUp() throws Exception {
        Host.start();
        main = Host.signIn("fb-token-luca");
        session = new TokenManager(main).getToken().getId();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The user opens the drawer (at once: no frames are drawn here to slide it) and taps "Preferences". */
    private SettingsActivity openPreferences() throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        Screens.tap(main, "Preferences");
        return Host.next();
    }

    /** The settings the replacement holds for the session. */
    private JSONObject savedSettings() throws Exception {
        // Once the session has ended, the same read returns a body carrying a code field instead
        // of settings.
        return new JSONObject(new APIGateway().settingsGet(session));
    }

    /** The user is on the login screen with the session closed and the app's tables cleared. */
    private static void loggedOut(LoginActivity login) {
        // The social-login session must be closed and the app's stored access token gone.
        assertTrue(Session.getActiveSession().isClosed());
        assertNull(new TokenManager(login).getTokenFacebook());
    }

    @Test
    public void preferencesShowTheStoredSettingsAndLeavingSavesThemAndReloadsTheCards() throws Exception {
        SettingsActivity settings = openPreferences();
        assertTrue(Screens.texts(settings).containsAll(java.util.Arrays.asList("20-38", "25km", "Version 1.0-1")));

        // Turning off the only gender shown turns the other on.
        Screens.tap(settings, "Women");
        ((SeekBar) settings.findViewById(R.id.seekDistance)).setProgress(2);
        // Progress 2 on the distance bar shows 50 km and is saved as maxDistance 50.
        assertTrue(Screens.texts(settings).contains("50km"));
        Screens.tapNavigation(settings);

        JSONObject saved = savedSettings();
        // Turning women off switched men on, so only men remain liked.
        assertEquals(1, saved.getInt("likeMale"));
        assertEquals(0, saved.getInt("likeFemale"));
        assertEquals(50, saved.getInt("maxDistance"));
        // The reloaded cards apply the new filter and put a different person on top, which the
        // test waits for.
        Host.until(() -> Screens.texts(main).contains("Marco,"));
    }

    @Test
    public void distanceThatDoesNotMatterIsSavedAsNoLimitAndTheReloadedCardsStartAgainFromTheFirst() throws Exception {
        SettingsActivity settings = openPreferences();
        ((SeekBar) settings.findViewById(R.id.seekDistance)).setProgress(7);
        Screens.tapNavigation(settings);

        assertEquals(0, savedSettings().getInt("maxDistance"));
        // After the reload, the cards start again from the first person.
        Host.until(() -> Screens.texts(main).contains("Giulia,"));
        assertTrue(Screens.texts(openPreferences()).contains("Doesn't matter"));
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheLogin() throws Exception {
        SettingsActivity settings = openPreferences();
        Screens.tap(settings, "Log out");

        loggedOut(Host.next());
        // The session token no longer works, so the settings read is refused with 401.
        assertEquals(401, savedSettings().getInt("code"));
    }

    @Test
    public void aLogoutTheServerDoesNotAnswerStopsTheWheelAndSaysSo() throws Exception {
        SettingsActivity settings = openPreferences();
        // With the backend stopped, the logout request gets no answer.
        Host.backend.stop();
        Screens.tap(settings, "Log out");

        Host.until(() -> "Logout Error! Please retry later.".equals(ShadowToast.getTextOfLatestToast()));
        // The loading layout is hidden again and the screen stays open for a retry.
        assertFalse(settings.findViewById(R.id.logoutLoadingLayOut).isShown());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void preferencesRestoredInANewProcessShowTheStoredSettingsOnce() throws Exception {
        SettingsActivity settings = openPreferences();
        // The new process has none of the last one's statics.
        SettingsFragment.settings = null;
        // Recreating the activity after clearing the static mimics a restore in a fresh process.
        // The stored values must show again, and the fragment container must hold exactly one
        // child, not a duplicate fragment.
        settings = Host.recreate(settings);

        assertTrue(Screens.texts(settings).containsAll(java.util.Arrays.asList("20-38", "25km")));
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.fragmentGoesHere)).getChildCount());
    }

    @Test
    public void logoutAfterVisitingThePrivacyPageStillCompletes() throws Exception {
        SettingsActivity settings = openPreferences();
        Screens.tap(settings, "Privacy policy");
        PrivacyActivity privacy = Host.next();
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl().startsWith("http://www.app-host.example/privacy_app.php"));
        // After returning from the privacy page, logout must still reach the login screen.
        Screens.tapNavigation(privacy);

        Screens.tap(settings, "Log out");
        loggedOut(Host.next());
    }

    @Test
    public void deletingTheAccountAfterConfirmingRemovesItAndShowsTheLogin() throws Exception {
        SettingsActivity settings = openPreferences();
        Screens.tap(settings, "Delete account");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The warning text is checked before the deletion is confirmed.
        assertTrue(Screens.texts(confirm.getWindow().getDecorView()).contains(
                "Do you really want to delete your account? This cannot be undone."));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        loggedOut(Host.next());
        assertEquals(401, savedSettings().getInt("code"));
    }

    @Test
    public void declinedDeleteKeepsTheAccount() throws Exception {
        SettingsActivity settings = openPreferences();
        Screens.tap(settings, "Delete account");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();

        assertFalse(settings.isFinishing());
        // maxAge 38 is still readable, so the session is alive and the settings are untouched.
        assertEquals(38, savedSettings().getInt("maxAge"));
    }
}
