/*
 * Tests Luca's matches list. setUp signs him in and clicks the tutorial away. Giulia becomes a
 * match by his like on the cards followed by keep playing, and Francesca by a flirt from her own
 * phone. The list opens from the chat menu item or from the drawer. Its rows are read from the
 * RecyclerView's children as lists of texts, and each row is found by the first name that starts
 * it. Searching goes through the toolbar's search field and Host.newIntent, and deleting goes
 * through a long press and the confirm dialog. Every outcome is checked on screen and against
 * Server.matches(), which marks flirts with "(flirt)".
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanvaren.R;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;
import com.makeramen.RoundedImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18-J20, Luca's matches: the list (from the chat icon or the drawer), its search by first name and the delete of
 * a match. His matches: Giulia (she said yes to him; he likes her from his cards) and Francesca (she flirts with him
 * from her phone).
 */
@RunWith(RobolectricTestRunner.class)
public class MatchesActivityTest {

    private static final String NO_MATCHES = "No matches yet: keep playing to find someone.";
    /**
     * Built from today's date with a two-digit day and the short month name, as the row of a match
     * with no message shows it.
     */
    private static final String MATCHED_TODAY = "Matched on " + new SimpleDateFormat("dd MMM").format(new Date());

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        main = Host.signIn("fb-token-luca");
        main.findViewById(R.id.overlayTutorial).performClick();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static int age(String birthday) {
        // Whole years between the birthday and today, so the expected age matches the row's on any
        // day.
        return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
    }

    /** Luca likes the top card, Giulia, and keeps playing on the cards that then come. */
    private void likeGiulia() throws Exception {
        Finger.tap(CardSwipeFragment.buttonBleenk);
        MatchConfirmedActivity match = Host.next();
        match.findViewById(R.id.keepPlayingButton).performClick();
        // Keep playing returns to the cards, and main is set to that activity so chatIcon clicks
        // its menu.
        main = Host.next();
    }

    private static void francescaFlirts(String text) throws Exception {
        String francesca = Host.signInElsewhere("fb-token-francesca");
        Server.api().flirtPost(francesca, Server.uuid(), text);
    }

    private MatchesActivity chatIcon() throws Exception {
        // Opens the list through the options menu's chat item.
        shadowOf(main).clickMenuItem(R.id.menu_chat);
        return Host.next();
    }

    /** Giulia and Francesca in Luca's list. */
    private MatchesActivity twoMatches() throws Exception {
        likeGiulia();
        francescaFlirts("Ciao bello");
        MatchesActivity matches = chatIcon();
        // The list fills in later, so the test waits until both rows are there.
        Host.until(() -> rows(matches).size() == 2);
        return matches;
    }

    private static List<View> rowViews(Activity matches) {
        // Only children the RecyclerView has laid out are collected, so the list reflects what is
        // on screen.
        RecyclerView list = matches.findViewById(R.id.fragment_matches_recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<List<String>> rows(Activity matches) {
        List<List<String>> rows = new ArrayList<>();
        // Each row's texts start with "Name, age", then the last message or the "Matched on" line.
        rowViews(matches).forEach(row -> rows.add(Screens.texts(row)));
        return rows;
    }

    private static View row(Activity matches, String name) {
        // Matching the name followed by a comma picks the row by its first name; get() throws when
        // no row matches, which fails the test.
        return rowViews(matches).stream().filter(row -> Screens.texts(row).get(0).startsWith(name + ",")).findFirst().get();
    }

    /** The user types into the toolbar's search (opening it first); each change is a search intent to the list. */
    private static void search(Activity matches, String text) throws Exception {
        // The field exists only once the search is expanded, so the first call clicks the search
        // action, and later calls type straight away.
        if (matches.findViewById(R.id.search_src_text) == null) {
            matches.findViewById(R.id.action_search).performClick();
            Host.settle();
        }
        ((EditText) matches.findViewById(R.id.search_src_text)).setText(text);
        // After the text changes, Host.newIntent is called so the list takes in the query before
        // the rows are read.
        Host.newIntent();
    }

    /** The arrow at the toolbar's start: it closes an open search, else it is the up button. */
    private static void arrow(Activity matches) {
        ViewGroup toolbar = matches.findViewById(R.id.toolbar_actionbar);
        int i = 0;
        // Skips the toolbar's children up to the first ImageButton, the arrow, whatever comes
        // before it.
        while (!(toolbar.getChildAt(i) instanceof ImageButton)) {
            i++;
        }
        toolbar.getChildAt(i).performClick();
        Host.settle();
    }

    /** Long press on the row, then the confirm's yes or no. */
    private static void delete(Activity matches, String name, boolean yes) {
        row(matches, name).performLongClick();
        Host.settle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Screens.texts(confirm.getWindow().getDecorView()).contains("Do you want to delete this match?"));
        // A yes presses the positive button and a no the negative one; the confirm text is checked
        // first, so it is the delete dialog being answered.
        confirm.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
    }

    @Test
    public void j18_theChatIconListsTheMatchesWithNameAgeAndLastMessageOrMatchedOn() throws Exception {
        MatchesActivity matches = twoMatches();

        // Giulia has no message, so her row shows the matched-on date, while Francesca's shows her
        // flirt's text.
        assertEquals(Arrays.asList(
                Arrays.asList("Giulia, " + age("1995-02-20"), MATCHED_TODAY),
                Arrays.asList("Francesca, " + age("2000-12-01"), "Ciao bello")), rows(matches));
        // The server lists both, with Francesca's marked as a flirt.
        assertEquals(Arrays.asList("Giulia", "Francesca (flirt)"), Server.matches());
    }

    @Test
    public void j19_aFirstNameSearchKeepsItsRowsAndTheArrowsBringAllBack() throws Exception {
        MatchesActivity matches = twoMatches();

        search(matches, "fra");
        // The lowercase "fra" finds Francesca, so the search ignores case.
        Host.until(() -> rows(matches).equals(Collections.singletonList(Arrays.asList("Francesca, " + age("2000-12-01"), "Ciao bello"))));
        arrow(matches); // closes the search
        arrow(matches); // the whole list again, still on the matches
        // After both arrows the list holds both rows again.
        assertEquals(2, rows(matches).size());
        assertFalse(matches.isFinishing());
    }

    @Test
    public void j20_longPressAndConfirmDeletesTheMatchOnTheServerAndFromTheList() throws Exception {
        MatchesActivity matches = twoMatches();

        delete(matches, "Giulia", true);
        // The row leaves the list only later, so the test waits for it.
        Host.until(() -> rows(matches).size() == 1);
        assertEquals("Francesca, " + age("2000-12-01"), rows(matches).get(0).get(0));
        assertEquals(Collections.singletonList("Francesca (flirt)"), Server.matches());
    }

    @Test
    public void withoutMatchesTheDrawerRowShowsTheWarningWhoseButtonGoesBackToTheCards() throws Exception {
        Screens.tapNavigation(main);
        DrawerLayout drawers = main.findViewById(R.id.drawer);
        // The drawer opens with an animation, so the screen is drawn until it is fully open before
        // its row is tapped.
        Host.drawUntil(main, () -> drawers.isDrawerOpen(Gravity.START));
        Screens.tap(main.findViewById(R.id.drawerList), "Matches");
        MatchesActivity matches = Host.next();
        Host.until(() -> Screens.texts(matches).contains(NO_MATCHES));

        // This button closes the list, which leaves the cards underneath.
        Screens.tap(matches, "Back to the cards");
        assertTrue(matches.isFinishing());
    }

    @Test
    public void theConfirmsNoKeepsTheMatchAndDeletingTheLastOneShowsTheWarning() throws Exception {
        likeGiulia();
        MatchesActivity matches = chatIcon();

        delete(matches, "Giulia", false);
        assertEquals(1, rows(matches).size());
        // The no keeps the match, both in the list and on the server.
        assertEquals(Collections.singletonList("Giulia"), Server.matches());

        delete(matches, "Giulia", true);
        // Deleting the only match shows the empty-list warning.
        Host.until(() -> Screens.texts(matches).contains(NO_MATCHES));
        assertEquals(Collections.emptyList(), Server.matches());
    }

    @Test
    public void aSearchThatFindsNoOneEmptiesTheListAndTheNextOneFillsIt() throws Exception {
        MatchesActivity matches = twoMatches();

        search(matches, "xyz");
        // A search that finds no one empties the list at once, with no wait.
        assertEquals(Collections.emptyList(), rows(matches));
        search(matches, "GI");
        // The uppercase "GI" still finds Giulia, and the list fills again.
        Host.until(() -> rows(matches).equals(Collections.singletonList(Arrays.asList("Giulia, " + age("1995-02-20"),
                MATCHED_TODAY))));
    }

    @Test
    public void aTapOnARowWhileTheListIsChangingOpensNothing() throws Exception {
        MatchesActivity matches = twoMatches();
        // The row is taken before the change, so the click lands on a view whose place in the list
        // is pending.
        View giulia = row(matches, "Giulia");
        // A change the list has not laid out yet, as right after a delete refreshes it.
        ((RecyclerView) matches.findViewById(R.id.fragment_matches_recyclerView)).getAdapter().notifyDataSetChanged();
        giulia.performClick();
        Host.settle();
        // Nothing is started, not even Giulia's chat.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void theFlirtScreenOfADeletedFlirtShowsNothingOfTheLastFlirt() throws Exception {
        String francesca = Host.signInElsewhere("fb-token-francesca");
        Server.api().flirtPost(francesca, Server.uuid(), "Ciao bello");
        // The match's id, seen from Francesca's side, is kept for the intent built after the
        // delete.
        int match = Server.firstMatchId(francesca);
        Host.deliverPushes();
        FlirtConfirmedActivity flirt = Host.next();
        // Luca is on the cards, so the flirt opens its screen directly; back then leaves it.
        assertTrue(Screens.texts(flirt).contains("Ciao bello"));
        flirt.onBackPressed();
        Host.settle();
        delete(chatIcon(), "Francesca", true);

        // The flirt's notification, posted while the app was away, is tapped after the delete.
        flirt = Host.show(new Intent(Host.app(), FlirtConfirmedActivity.class)
                .putExtra("matchId", match).putExtra("notification", "flirt").putExtra("sound", false));
        // The intent carries the extras a flirt notification's tap would, but for the deleted
        // match, so the screen must not show the old text.
        assertFalse(Screens.texts(flirt).contains("Ciao bello"));
    }

    @Test
    public void deletingARowFoundBySearchDeletesThatMatch() throws Exception {
        MatchesActivity matches = twoMatches();

        search(matches, "fra");
        // The row is found by name in the filtered list, so the delete has to remove Francesca and
        // keep Giulia.
        delete(matches, "Francesca", true);
        assertEquals(Collections.singletonList("Giulia"), Server.matches());
        Host.until(() -> rows(matches).size() == 1 && rows(matches).get(0).get(0).startsWith("Giulia,"));
    }

    @Test
    public void whileTheListIsOpenAMessageShowsWithItsUnreadMarkAndAFlirtWithItsBorderAndMark() throws Exception {
        likeGiulia();
        MatchesActivity matches = chatIcon();
        String giulia = Host.signInElsewhere("fb-token-giulia");
        int match = Server.firstMatchId(giulia);
        Server.api().messagePost(giulia, "" + match, "Ciao Luca!");
        Host.deliverPushes();
        // The message reaches the open list only later, so the test waits for it in Giulia's row.
        Host.until(() -> rows(matches).get(0).contains("Ciao Luca!"));
        assertTrue(row(matches, "Giulia").findViewById(R.id.noticeOrange).isShown());
        // A plain match's picture has no border; the zero delta makes the float comparison exact.
        assertEquals(0, ((RoundedImageView) row(matches, "Giulia").findViewById(R.id.viewCircle)).getBorderWidth(), 0);

        francescaFlirts("Ciao bello");
        Host.deliverPushes();
        FlirtConfirmedActivity flirt = Host.next();
        // Back from the flirt screen returns to the list, which then gets Francesca's row.
        flirt.onBackPressed();
        Host.until(() -> rows(matches).size() == 2);
        View francesca = row(matches, "Francesca");
        assertTrue(francesca.findViewById(R.id.noticeFlirt).isShown());
        assertFalse(francesca.findViewById(R.id.noticeOrange).isShown());
        // A flirt's row shows the flirt mark instead of the unread one, with a border width of 5.
        assertEquals(5, ((RoundedImageView) francesca.findViewById(R.id.viewCircle)).getBorderWidth(), 0);
    }
}
