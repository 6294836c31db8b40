/*
 * Checks two first-run features of the main screen across repeated starts of the app by one
 * signed-in user. The tutorial overlay shows only on the first run and comes back from the
 * drawer's tutorial row. The rate-us prompt shows on the third start, and after Not now or Back it
 * shows again three starts later, until it is rated. Each reopen presses Back, launches from the
 * launcher and keeps the MainActivity that follows, and the counter is read back from the local
 * database through UtilsManager.
 */
package com.lanvaren.controllers;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.lanvaren.R;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;
import com.lanvaren.manager.UtilsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: the main screen's tutorial overlay and the rate-us prompt, whose counter (UtilsDb) each start of the app moves. */
@RunWith(RobolectricTestRunner.class)
public class TutorialRateUsTest {

    /**
     * The overlay's text, used to tell whether the tutorial is on screen.
     */
    private static final String TUTORIAL = "These are the people near your location: tap a card to see the profile";

    /**
     * Each start creates a new MainActivity, so reopen replaces this field with it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The user leaves with Back and opens the app again from the launcher. */
    private void reopen() throws Exception {
        main.onBackPressed();
        Host.launch();
        // For a signed-in user, the splash goes on to the main screen, which next waits for and
        // shows.
        main = Host.next();
    }

    /** The rate-us prompt, if it is showing. */
    private static AlertDialog prompt() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Returns null rather than failing, so tests can assert the prompt is absent; the latest
        // dialog may be another one, or an earlier one that was dismissed.
        boolean shown = dialog != null && dialog.isShowing() && Screens.texts(dialog.getWindow().getDecorView()).contains("Do you like Lanvaren?");
        return shown ? dialog : null;
    }

    private static int rateUsCounter() {
        // Read from the database on each call, so it reflects what the last answer stored.
        return new UtilsManager(Host.app()).getUtils().getAlertLike();
    }

    @Test
    public void j17_theTutorialShowsOnTheFirstRunOnlyAndAgainFromTheDrawersTutorialRow() throws Exception {
        main = Host.signIn("fb-token-luca");
        assertTrue(Screens.texts(main).containsAll(java.util.Arrays.asList(TUTORIAL, "Your matches and chats are here")));
        main.findViewById(R.id.overlayTutorial).performClick();
        assertFalse(Screens.texts(main).contains(TUTORIAL));

        reopen();
        // A card name showing means the second start has loaded its cards, yet the tutorial stays
        // hidden.
        assertTrue(Screens.texts(main).contains("Giulia,"));
        assertFalse(Screens.texts(main).contains(TUTORIAL));

        Toolbar toolbar = main.findViewById(R.id.toolbar_actionbar);
        // The toolbar's ImageButton opens the start drawer; drawUntil then confirms it is open.
        for (View touchable : toolbar.getTouchables()) {
            if (touchable instanceof ImageButton) {
                touchable.performClick();
            }
        }
        DrawerLayout drawers = main.findViewById(R.id.drawer);
        // The drawer slides open only as frames are drawn, so frames are drawn with advancing time
        // until it is open.
        Host.drawUntil(main, () -> drawers.isDrawerOpen(Gravity.START));
        main.findViewById(R.id.infoContainer).performClick();
        Host.settle();
        assertTrue(Screens.texts(main).contains(TUTORIAL));
    }

    @Test
    public void j17_theRateUsPromptComesOnTheThirdStartAgainAfterNotNowOrBackAndStopsOnceRated() throws Exception {
        main = Host.signIn("fb-token-luca");
        assertNull(prompt());
        reopen();
        assertNull(prompt());
        reopen();
        AlertDialog rateUs = prompt();
        assertNotNull(rateUs);
        rateUs.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        // After Not now the counter reads 1; the next two starts show nothing and the third shows
        // the prompt again.
        assertEquals(1, rateUsCounter());

        reopen();
        reopen();
        assertNull(prompt());
        reopen();
        rateUs = prompt();
        assertNotNull(rateUs);
        // Dismissing with Back counts like Not now: by the next start the counter is 2.
        rateUs.onBackPressed();

        reopen();
        assertEquals(2, rateUsCounter());
        reopen();
        reopen();
        rateUs = prompt();
        assertNotNull(rateUs);
        rateUs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.lanvaren", store.getDataString());
        // Rating stores -1, and the store intent uses the market scheme.
        assertEquals(-1, rateUsCounter());
    }
}
