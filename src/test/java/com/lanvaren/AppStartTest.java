package com.lanvaren;

import com.lanvaren.controllers.MainActivity;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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

        MainActivity main = Host.signIn(person, Screens::show);

        String topCard = MainActivity.simpleCardStackAdapter.getCardModel(0).getUserName();
        assertTrue(Screens.texts(main).contains(topCard.trim() + ","));
    }
}
