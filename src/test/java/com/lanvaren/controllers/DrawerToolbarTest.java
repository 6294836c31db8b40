/*
 * Checks the main screen's navigation drawer and toolbar menu after sign-in. It covers the drawer
 * opened from the toolbar's image buttons, its header and rows, and the notice and chat icons as
 * pushes arrive. cards() stores the signed-in MainActivity in main, which tapRow and the tests
 * read, so it must run first. Icons are compared by rendering both drawables to bitmaps and
 * comparing their pixels.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the drawer (header and rows) and the toolbar's icons, which follow the notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerToolbarTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private MainActivity cards(String person) throws Exception {
        main = Host.signIn(person);
        // Clicking the tutorial overlay clears it so the toolbar, drawer and cards take input.
        main.findViewById(R.id.overlayTutorial).performClick();
        return main;
    }

    private static String started() {
        // Each call consumes the application's next started intent and returns its short class
        // name, so the calls must follow the clicks in order.
        return shadowOf(Host.app()).getNextStartedActivity().getComponent().getShortClassName();
    }

    private void tapRow(String label) {
        // Rows are found by contained text among the drawer list's touchables. The first match is
        // clicked and the host settled before returning.
        for (View row : main.findViewById(R.id.drawerList).getTouchables()) {
            if (Screens.texts(row).contains(label)) {
                row.performClick();
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static Bitmap drawn(Drawable icon) {
        // Renders at the drawable's intrinsic size, so two icons compare equal only when both
        // their size and every pixel match.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether the toolbar's chat icon is drawn as this raw picture. */
    private static boolean chatIconIs(Activity activity, Menu menu, int picture) {
        Drawable shown = menu.findItem(R.id.menu_chat).getIcon();
        // The expected icon is the raw picture rendered at 24dp square, as the toolbar shows it.
        Drawable expected = ImageUtility.getPictureDrawableFromResource(activity, picture, ImageUtility.dpToPx(activity, 24), ImageUtility.dpToPx(activity, 24));
        return drawn(shown).sameAs(drawn(expected));
    }

    @Test
    public void j16_theDrawerShowsWhoIsSignedInAndItsRowsOpenProfilePreferencesAndMatches() throws Exception {
        cards("fb-token-giulia");
        Toolbar toolbar = main.findViewById(R.id.toolbar_actionbar);
        // Every image button in the toolbar is clicked, so the drawer toggle is hit whichever
        // button it is. Frames are then drawn until the start drawer reports open.
        for (View touchable : toolbar.getTouchables()) {
            if (touchable instanceof ImageButton) {
                touchable.performClick();
            }
        }
        DrawerLayout drawers = main.findViewById(R.id.drawer);
        Host.drawUntil(main, () -> drawers.isDrawerOpen(Gravity.START));
        View drawer = main.findViewById(R.id.fragment_drawer);
        assertTrue(Screens.texts(drawer).containsAll(Arrays.asList("Giulia", "My profile", "Preferences", "Matches")));
        assertNotNull(((ImageView) drawer.findViewById(R.id.profileRound)).getDrawable());
        assertNotNull(((ImageView) drawer.findViewById(R.id.menuTopMainBG)).getDrawable());

        tapRow("My profile");
        // Each row starts its own activity, and the toolbar's chat item also leads to matches.
        assertEquals(".controllers.ProfileActivity", started());
        tapRow("Preferences");
        assertEquals(".controllers.SettingsActivity", started());
        tapRow("Matches");
        assertEquals(".controllers.MatchesActivity", started());
        shadowOf(main).clickMenuItem(R.id.menu_chat);
        assertEquals(".controllers.MatchesActivity", started());
    }

    @Test
    public void j16_aLanvarenNoticeShowsItsPopOverAndAnUnreadChatLightsTheChatIcon() throws Exception {
        cards("fb-token-luca");
        // The first delivery makes the notice item visible. Opening it shows the welcome pop-over,
        // and OK must hide both the pop-over and the item.
        Host.deliverPushes();
        Menu menu = shadowOf(main).getOptionsMenu();
        Host.until(() -> menu.findItem(R.id.menu_bleenk).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_bleenk);
        Host.settle();
        assertTrue(Screens.texts(main).contains("Welcome to Lanvaren! Swipe right on the people you like."));
        main.findViewById(R.id.okButton).performClick();
        Host.settle();
        assertFalse(main.findViewById(R.id.popoverBlock).isShown());
        assertFalse(menu.findItem(R.id.menu_bleenk).isVisible());

        Finger.tap(CardSwipeFragment.buttonBleenk);
        Host.next().findViewById(R.id.keepPlayingButton).performClick();
        // Right after the match the chat icon is the plain picture. Giulia's message, once pushed,
        // must switch it to the active one.
        assertTrue(chatIconIs(main, menu, R.raw.icon_chat_navbar));
        String giulia = Host.signInElsewhere("fb-token-giulia");
        int match = Server.firstMatchId(giulia);
        Server.api().messagePost(giulia, "" + match, "Ciao Luca!");
        Host.deliverPushes();
        Host.until(() -> chatIconIs(main, menu, R.raw.icon_chat_navbar_active));
    }
}
