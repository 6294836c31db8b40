/*
 * Exercises the profile screen end to end under Robolectric with native graphics. Tests sign a
 * fixture account in through Host, then open their own profile from the drawer's first row or
 * another person's from the top card. They drive toolbar items, dialogs, touch gestures and
 * returned images. Results are checked on screen, by text and by the colour drawn at a view's
 * centre, and on the backend, by fetching the profile through the app's own gateway and parser
 * with the token signIn saved. Helpers call Host.settle or Host.until after each action, so
 * pending work finishes before anything is asserted.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanvaren.R;
import com.lanvaren.host.Host;
import com.lanvaren.host.Screens;
import com.lanvaren.dbsmanager.LanvarenDbHelper;
import com.lanvaren.manager.APIGateway;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.ProfileManager;
import com.lanvaren.object_repository.GalleryPicture;
import com.lanvaren.object_repository.Profile_v2;
import com.lanvaren.object_repository.Token;
import com.soundcloud.android.crop.Crop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25-J28: the own profile, reporting a person, editing about and favourite place, and the pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest {

    /**
     * Indexes of the items in the picture-source dialog that choose clicks by position, so their
     * order must match the dialog's list.
     */
    private static final int TAKE_PICTURE = 0, FROM_GALLERY = 1, FROM_FACEBOOK = 2;

    /**
     * Session token captured by signIn. stored and pictureAt read the backend through it, so
     * signIn must run first in any test that uses them.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void ownProfileFromTheDrawer() throws Exception {
        ProfileActivity profile = openOwnProfile(signIn("fb-token-giulia"));

        List<String> texts = Screens.texts(profile);
        assertTrue(texts.containsAll(Arrays.asList("My profile", "Giulia,", "Milano", "About", "Architect, coffee addict.",
                "My interests (2)", "Jazz", "Design", "Friends on Lanvaren (2)", "Paolo", "Sofia")));
        // The seeded account has exactly one picture, so the gallery pager holds one page.
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.galleryViewPager)).getAdapter().getCount());
        // On the user's own profile edit is shown and report is hidden; another person's profile
        // shows the reverse, tested below.
        assertTrue(menu(profile).findItem(R.id.action_edit).isVisible());
        assertFalse(menu(profile).findItem(R.id.action_report).isVisible());
    }

    @Test
    public void theHeaderZoomsOnlyWithinItsPullBandAndSettlesBackOnRelease() throws Exception {
        ProfileActivity profile = openOwnProfile(signIn("fb-token-giulia"));
        View scroll = profile.findViewById(R.id.scrollViewContainer);
        View header = profile.findViewById(R.id.galleryShowCaseToZoom);

        // A short 100 px pull that is released at once leaves the header at scale 1.
        pull(scroll, 100, false);
        assertEquals(1f, header.getScaleX(), 0.01f);
        // A 344 px pull that is held scales the header to 1.5 on both axes, within 0.02. Releasing
        // it then settles the header back to 1.
        pull(scroll, 344, true);
        assertEquals(1.5f, header.getScaleX(), 0.02f);
        assertEquals(1.5f, header.getScaleY(), 0.02f);
        release(scroll);
        assertEquals(1f, header.getScaleX(), 0.01f);
    }

    @Test
    public void myProfileWithoutNetworkSaysSoAndStaysOnTheCards() throws Exception {
        MainActivity main = signIn("fb-token-giulia");
        // Clearing the active network info makes the connectivity service report no network, so
        // the drawer tap must not start the profile.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        drawerRow(main, 0).performClick();
        Host.settle();

        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity is null when nothing was started, which shows the app stayed on
        // the cards.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void reportsThePersonWhoseProfileIsOpen() throws Exception {
        MainActivity main = signIn("fb-token-luca");
        // The id is read before the tap, so the assertion names whoever was on top at that moment.
        int shown = MainActivity.simpleCardStackAdapter.getCardModel(0).getProfileId();
        ProfileActivity profile = openTopCard(main);

        tapMenu(profile, R.id.action_report);
        answer(DialogInterface.BUTTON_POSITIVE);

        // The backend lists the profile ids reported under this access token: exactly one, the top
        // card's.
        assertEquals(Collections.singletonList(shown), Host.backend.reportedBy("fb-token-luca"));
    }

    @Test
    public void anotherPersonsProfileCannotBeEditedAndNoOnTheReportSendsNothing() throws Exception {
        ProfileActivity profile = openTopCard(signIn("fb-token-luca"));

        assertFalse(menu(profile).findItem(R.id.action_edit).isVisible());
        tapMenu(profile, R.id.action_report);
        answer(DialogInterface.BUTTON_NEGATIVE);

        // Answering no must leave the backend's report list for this token empty.
        assertEquals(Collections.emptyList(), Host.backend.reportedBy("fb-token-luca"));
    }

    @Test
    public void editsAboutAndFavouritePlace() throws Exception {
        ProfileActivity profile = openOwnProfile(signIn("fb-token-luca"));
        // This account starts with no About section, so its appearance afterwards can only come
        // from the edit.
        assertFalse(Screens.texts(profile).contains("About"));
        View edit = edit(profile);
        EditText about = (EditText) edit.findViewById(R.id.aboutUserText);
        about.setText("Sailing and jazz");
        RecyclerView places = (RecyclerView) edit.findViewById(R.id.recyclerLocations);
        // The location list fills asynchronously, so the test waits for both rows before tapping
        // the second.
        Host.until(() -> places.getChildCount() == 2);
        tap(places.getChildAt(1).findViewById(R.id.friendProfilePic));
        Host.settle();
        tapMenu(profile, R.id.action_done);

        // The saved edit must show on the profile, with the first place no longer shown. The
        // backend copy must then hold the new text and favourite location id 2, which belongs to
        // the tapped second row.
        Host.until(() -> Screens.texts(profile).containsAll(Arrays.asList("About", "Sailing and jazz", "Favourite place", "Brera")));
        assertFalse(Screens.texts(profile).contains("Navigli"));
        Profile_v2 stored = stored();
        assertEquals("Sailing and jazz", stored.getAbout());
        assertEquals(2, stored.getFavouriteLocationId());
    }

    @Test
    public void addsPicturesFromCameraAndGalleryThroughTheCrop() throws Exception {
        ProfileActivity profile = openOwnProfile(signIn("fb-token-luca"));
        View edit = edit(profile);

        // Each source goes from picture to crop. The returned full-size image must trigger a 3:4
        // crop request, and the 90x120 crop result is what gets shown and uploaded. Source and
        // crop use different colours so the centre checks can tell them apart.
        edit.findViewById(R.id.picture0).performClick();
        choose(TAKE_PICTURE);
        Host.returnImage(profile, jpeg("photo.jpg", 400, 300, Color.RED));
        assertCropAsked(profile);
        Host.returnImage(profile, jpeg("cropped.jpg", 90, 120, Color.GREEN));
        edit.findViewById(R.id.picture1).performClick();
        choose(FROM_GALLERY);
        Host.returnImage(profile, jpeg("picked.jpg", 400, 300, Color.YELLOW));
        assertCropAsked(profile);
        Host.returnImage(profile, jpeg("cropped2.jpg", 90, 120, Color.BLUE));

        // The slots redraw asynchronously. The test waits until each shows its crop's colour, not
        // the source's.
        Host.until(() -> similar(Color.GREEN, centre(edit.findViewById(R.id.picture0)))
                && similar(Color.BLUE, centre(edit.findViewById(R.id.picture1))));
        // Both backend positions must hold the cropped size, not the 400x300 source.
        for (int position = 0; position <= 1; position++) {
            Bitmap uploaded = served(pictureAt(position).getUrl());
            assertEquals(90, uploaded.getWidth());
            assertEquals(120, uploaded.getHeight());
        }
    }

    @Test
    public void theDrawerHeaderFollowsANewMainPicture() throws Exception {
        MainActivity main = signIn("fb-token-luca");
        View avatar = main.findViewById(R.id.profileRound);
        // Colour at the drawer avatar's centre before the change, so the test can show later that
        // it really changed.
        int before = centre(avatar);
        ProfileActivity profile = openOwnProfile(main);
        View picture0 = edit(profile).findViewById(R.id.picture0);
        picture0.performClick();
        choose(FROM_FACEBOOK);
        // No image is returned for this source, so the test polls the backend until a picture
        // occupies position 0.
        Host.until(() -> pictureAt(0) != null);
        String mainPicture = pictureAt(0).getUrl();
        Bitmap served = served(mainPicture);
        // The centre pixel of the image as the backend serves it is the colour the screen is
        // expected to show.
        int shown = served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
        Host.until(() -> similar(shown, centre(picture0)));

        // After leaving by the up arrow, the drawer avatar must show the new main picture and the
        // locally stored profile must point at its URL.
        up(profile);

        Host.until(() -> similar(shown, centre(avatar)));
        assertFalse(similar(shown, before));
        Host.settle();
        assertEquals(mainPicture, new BleenkerManager(main).getUserBleenker().getProfile().getProfilePicture());
    }

    @Test
    public void facebookPictureThenSwapByDragAndDeleteWhileTheMainSlotKeepsNoDeleteButton() throws Exception {
        ProfileActivity profile = openOwnProfile(signIn("fb-token-giulia"));
        View edit = edit(profile);
        // Id of the account's seeded picture, which sits in the main slot at position 0.
        int seeded = pictureAt(0).getId();

        edit.findViewById(R.id.picture1).performClick();
        choose(FROM_FACEBOOK);
        View delete0 = edit.findViewById(R.id.actionPic0), delete1 = edit.findViewById(R.id.actionPic1);
        // Position 0 is the main slot, so its delete button stays gone. Slot 1 gains a delete
        // button once its new picture arrives.
        Host.until(() -> delete0.getVisibility() == View.GONE && delete1.getBackground() != null);
        int facebook = pictureAt(1).getId();

        // Dropping slot 0 onto its own container must change nothing.
        Host.drag(edit.findViewById(R.id.picture0), edit.findViewById(R.id.dropContainer0));
        assertEquals(seeded, pictureAt(0).getId());
        // Dropping slot 1 onto slot 0's container swaps the two pictures on the backend.
        Host.drag(edit.findViewById(R.id.picture1), edit.findViewById(R.id.dropContainer0));
        Host.until(() -> pictureAt(0).getId() == facebook);
        assertEquals(seeded, pictureAt(1).getId());

        // After the swap, slot 1 holds the seeded picture. Confirming its delete empties that
        // position and leaves the new picture as the main one.
        delete1.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> pictureAt(1) == null);
        assertEquals(facebook, pictureAt(0).getId());
    }

    @Test
    public void aFailedOrCancelledCropUploadsNothingAndAFailureSaysWhy() throws Exception {
        ProfileActivity profile = openOwnProfile(signIn("fb-token-luca"));
        View edit = edit(profile);

        edit.findViewById(R.id.picture0).performClick();
        choose(TAKE_PICTURE);
        Host.returnImage(profile, jpeg("photo.jpg", 400, 300, Color.RED));
        // The crop request is taken from the queue and answered by hand, first with an error
        // result carrying an OutOfMemoryError.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(crop.intent, Crop.RESULT_ERROR, new Intent().putExtra("error", new OutOfMemoryError("no room")));
        Host.settle();
        // Two toasts must appear: a fixed low-memory message, followed by the error's own message
        // as the latest one.
        assertTrue(ShadowToast.showedToast("Low memory on your phone. Try later or use a smaller image."));
        assertEquals("no room", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.picture0).performClick();
        choose(FROM_GALLERY);
        Host.returnImage(profile, jpeg("picked.jpg", 400, 300, Color.YELLOW));
        crop = shadowOf(profile).getNextStartedActivityForResult();
        // The second attempt is a cancelled crop with no data.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        Host.settle();

        // Neither the failed nor the cancelled crop may upload anything.
        assertTrue(stored().getGallery().isEmpty());
    }

    /** The start path, then the session token the app keeps, to ask the replacement what it holds as the app would. */
    private MainActivity signIn(String person) throws Exception {
        MainActivity main = Host.signIn(person);
        // The token row is written after sign-in, so the lambda returns null until it exists.
        // Host.until here yields the lambda's value once it is non-null.
        token = Host.until(() -> {
            Token stored = LanvarenDbHelper.getInstance(Host.app()).getToken();
            return stored == null ? null : stored.getId();
        });
        return main;
    }

    /** The user's profile as the replacement holds it, through the app's gateway and parser. */
    private Profile_v2 stored() {
        APIGateway api = new APIGateway();
        api.setAPIGateway(Host.app());
        return new ProfileManager(Host.app()).convertProfileFromJSON(api.getProfile(token, ""));
    }

    /** What the replacement holds at this position of the user's gallery. */
    private GalleryPicture pictureAt(int position) {
        // Linear search by position. It returns null when no picture occupies that slot, which
        // tests use to wait for a delete or an upload.
        for (GalleryPicture picture : stored().getGallery()) {
            if (picture.getPosition() == position) {
                return picture;
            }
        }
        return null;
    }

    private static ProfileActivity openOwnProfile(MainActivity main) throws Exception {
        // Drawer row 0 opens the user's own profile.
        drawerRow(main, 0).performClick();
        return loaded(Host.next());
    }

    /** The profile once its loading overlay is gone. */
    private static ProfileActivity loaded(ProfileActivity profile) throws Exception {
        // Callers read the screen only after this overlay is gone.
        Host.until(() -> profile.findViewById(R.id.profileLoadingTraslucent).getVisibility() == View.GONE);
        return profile;
    }

    private static View drawerRow(MainActivity main, int row) {
        // getChildAt indexes only laid-out children, so the row must be on screen; it returns null
        // otherwise.
        return ((RecyclerView) main.findViewById(R.id.drawerList)).getChildAt(row);
    }

    /** A tap on the top card opens that person's profile. */
    private static ProfileActivity openTopCard(MainActivity main) throws Exception {
        tap(main.findViewById(R.id.cardContainerLayout));
        return loaded(Host.next());
    }

    /** The toolbar's up arrow. */
    private static void up(ProfileActivity profile) {
        Toolbar toolbar = (Toolbar) profile.findViewById(R.id.toolbar_actionbar);
        // The up arrow is the toolbar's ImageButton child, and every ImageButton found is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Host.settle();
    }

    private static Menu menu(ProfileActivity profile) {
        return ((Toolbar) profile.findViewById(R.id.toolbar_actionbar)).getMenu();
    }

    /** A tap on a toolbar item, which the user sees only when it is visible. */
    private static void tapMenu(ProfileActivity profile, int item) {
        // Fails the test if the item is hidden, so the test cannot trigger an action a user could
        // not reach.
        assertTrue(menu(profile).findItem(item).isVisible());
        menu(profile).performIdentifierAction(item, 0);
        Host.settle();
    }

    /** The menu's edit item: the edit session's view. */
    private static View edit(ProfileActivity profile) {
        tapMenu(profile, R.id.action_edit);
        // The edit screen is a fragment added under the tag editFragment. Its root view is
        // returned so callers can look up the slots and fields.
        return profile.getFragmentManager().findFragmentByTag("editFragment").getView();
    }

    private static void choose(int item) {
        // Settling before lets the dialog appear; settling after lets the chosen item's work
        // complete.
        Host.settle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.settle();
    }

    private static void answer(int button) {
        Host.settle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        Host.settle();
    }

    private static void assertCropAsked(ProfileActivity profile) {
        Intent crop = shadowOf(profile).peekNextStartedActivityForResult().intent;
        // The crop must target the crop library's activity with a 3:4 aspect, which matches the
        // 90x120 crops the tests return.
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        assertEquals(3, crop.getIntExtra("aspect_x", 0));
        assertEquals(4, crop.getIntExtra("aspect_y", 0));
    }

    private static void tap(View view) {
        // A down and an up 50 ms apart at the view's centre, delivered as real touch events rather
        // than a performClick.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Sends a down at (100,100), then four moves each a quarter of the distance further down. For
     * 344 the y values are 186, 272, 358 and 444. With hold set, the gesture stays open so the
     * caller can inspect mid-pull and call release.
     */
    private static void pull(View view, int distance, boolean hold) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, MotionEvent.ACTION_MOVE, 100, 100 + distance * step / 4f, 0));
        }
        if (!hold) {
            release(view);
        }
    }

    private static void release(View view) {
        long now = SystemClock.uptimeMillis();
        // An up at the start point ends the gesture, and settling lets the header animate back.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        Host.settle();
    }

    private static File jpeg(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(Host.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a solid-colour JPEG at quality 90 into the app's cache dir. The colour shifts
            // only slightly, within what similar tolerates.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Bitmap served(String url) throws Exception {
        // Downloads the URL the backend reports and decodes it. decodeStream returns null if the
        // bytes are not an image.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The colour a user sees in the middle of the view. */
    private static int centre(View view) {
        // Renders the view offscreen into a bitmap of its own size. The view must be laid out with
        // a non-zero size, because createBitmap rejects 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static boolean similar(int expected, int actual) {
        // Compares each colour channel separately with a tolerance below 24 and ignores alpha. For
        // example, red 255 against 236 passes, but 255 against 231 fails.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }
}
