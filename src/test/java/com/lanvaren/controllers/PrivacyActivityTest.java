/*
 * Drives the privacy page opened from the login screen under Robolectric. Each test sets the
 * default locale, launches the app through Host and taps the login screen's privacy entry. It then
 * checks the URL the page's WebView last loaded, whose lang parameter follows that locale. Host is
 * started before and stopped after every test, and the default locale is put back so one test's
 * choice does not leak into the next.
 */
package com.lanvaren.controllers;

import android.webkit.WebView;

import com.lanvaren.R;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: the privacy page from the login screen (from the settings: SettingsActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can
     * restore it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        Host.stop();
    }

    private static PrivacyActivity openFromTheLoginScreen() throws Exception {
        Host.launch();
        LoginActivity login = Host.next();
        Screens.tap(login, "Privacy policy");
        return Host.next();
    }

    private static String loadedUrl(PrivacyActivity privacy) {
        // Robolectric's WebView shadow records the requested URL instead of fetching it, so the
        // test reads it back without any network.
        return shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void privacyPageLoadsThePolicyAndItsUpArrowClosesIt() throws Exception {
        Locale.setDefault(Locale.UK);
        PrivacyActivity privacy = openFromTheLoginScreen();
        assertTrue(Screens.texts(privacy).contains("Privacy"));
        assertEquals("http://www.app-host.example/privacy_app.php?lang=en", loadedUrl(privacy));

        // The up arrow must close the page outright: the activity ends destroyed, not merely
        // paused.
        Screens.tapNavigation(privacy);
        assertTrue(privacy.isDestroyed());
    }

    @Test
    public void italianDevicesGetTheItalianPolicy() throws Exception {
        Locale.setDefault(Locale.ITALY);
        assertEquals("http://www.app-host.example/privacy_app.php?lang=it", loadedUrl(openFromTheLoginScreen()));
    }
}
