package com.lanvaren;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvaren.controllers.LoginActivity;
import com.lanvaren.controllers.MainActivity;
import com.lanvaren.controllers.SplashScreenActivity;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start: the app launched the way Android would (SplashScreenActivity, the launcher) against the backend
 * replacement, with the host's parts played until it rests on its main screen: the Facebook session opened
 * with a token from the replacement's data (-Dlanvaren.person, default the first person), the sync manager,
 * and a location fix where that person is. Each screen is saved under target/screens/ and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void startsFromTheSplashThroughLoginToTheCards() throws Exception {
        String person = System.getProperty("lanvaren.person", Host.backend.firstAccessToken());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Screens.show(splash, "1-splash");

        LoginActivity login = Host.next();
        Screens.show(login, "2-login");
        Host.openFacebookSession(login, person);
        Host.until(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog noPicture = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (noPicture != null && noPicture.isShowing()) {
            noPicture.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }

        MainActivity main = Host.next();
        double[] position = Host.backend.position(person);
        Host.locationFix(position[0], position[1]);
        Host.until(() -> MainActivity.simpleCardStackAdapter != null && MainActivity.simpleCardStackAdapter.getCount() > 0);
        Host.settle();
        Screens.show(main, "3-main");

        assertFalse(Screens.texts(main).isEmpty());
        assertTrue(MainActivity.simpleCardStackAdapter.getCount() > 0);
    }
}
