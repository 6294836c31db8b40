/*
 * Exercises LanvarenDbHelper directly, as the managers call it, on Robolectric's application
 * context. setUp and tearDown clear the static mInstance by reflection so each test starts from a
 * new helper, and forgetInstance within a test plays a restart of the app over the same database.
 * tables() lists the app's tables from sqlite_master and closes the database itself, as the helper
 * does after each call. The tests cover table creation and an upgrade that keeps rows, the user
 * profile saved again with new settings, tokens that arrive without a registration id, the
 * placeholder user when none is stored, and a location's two logo URLs.
 */
package com.lanvaren.dbsmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvaren.object_repository.Bleenker;
import com.lanvaren.object_repository.Location;
import com.lanvaren.object_repository.Picture;
import com.lanvaren.object_repository.Profile;
import com.lanvaren.object_repository.Settings;
import com.lanvaren.object_repository.Token;
import com.lanvaren.object_repository.UtilsDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local database as the managers use it: the singleton helper, opened and closed around each call.
 */
@RunWith(RobolectricTestRunner.class)
public class LanvarenDbHelperTest {

    /**
     * Alphabetical, because tables() orders by name; only names ending in _table are compared.
     */
    private static final List<String> TABLES = Arrays.asList("bleenker_table", "location_table", "match_table",
            "message_table", "notification_table", "token_table", "utils_table");

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        forgetInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Closing before forgetting keeps the old helper from holding the database open into the
        // next test.
        LanvarenDbHelper.getInstance(context).close();
        forgetInstance();
    }

    /** A new process: the next getInstance builds a new helper over the same files. */
    private static void forgetInstance() throws Exception {
        // Reflection on the private static field; renaming mInstance makes this throw
        // NoSuchFieldException.
        Field instance = LanvarenDbHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private List<String> tables() {
        SQLiteDatabase db = LanvarenDbHelper.getInstance(context).getReadableDatabase();
        List<String> names = new ArrayList<>();
        // sqlite_master also lists Android's own android_metadata table, which the name filter
        // leaves out.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE '%_table' ORDER BY name", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return names;
    }

    @Test
    public void firstOpenCreatesEveryTableAndLaterOpensKeepTheData() throws Exception {
        // As SplashScreenActivity.setDataBase opens it on the first start.
        LanvarenDbHelper helper = LanvarenDbHelper.getInstance(context);
        // The first open runs onCreate, which builds the tables.
        helper.getReadableDatabase();
        helper.close();
        assertEquals(TABLES, tables());

        Token token = new Token();
        token.setId("session-1");
        token.setTokenFB("fb-token");
        helper.addToken(token);
        // Read back below as bleenkerId 42 and, after the upgrade, tutorial 1.
        helper.initUtils(new UtilsDb(42, 1, 2, 0));

        // The next start of the app.
        forgetInstance();
        // The new helper must find the rows the old one wrote.
        helper = LanvarenDbHelper.getInstance(context);
        assertEquals("session-1", helper.getToken().getId());
        assertEquals(42, helper.getUtils().getBleenkerId());

        // A new database version reruns the table set-up; the tables recorded at the current
        // version are kept with their rows.
        SQLiteDatabase db = helper.getWritableDatabase();
        // Calls onUpgrade directly to go one version up, without changing the version stored in
        // the file.
        helper.onUpgrade(db, LanvarenDbHelper.DATABASE_VERSION, LanvarenDbHelper.DATABASE_VERSION + 1);
        db.close();
        assertEquals(TABLES, tables());
        assertEquals("session-1", helper.getToken().getId());
        assertEquals("fb-token", helper.getToken().getTokenFB());
        assertEquals(1, helper.getUtils().getTutorial());
    }

    @Test
    public void userPictureSurvivesASettingsSave() {
        LanvarenDbHelper helper = LanvarenDbHelper.getInstance(context);
        Profile profile = new Profile();
        profile.setId(7);
        profile.setFirstName("Ana");
        profile.setGender("F");
        Picture picture = new Picture();
        picture.setUrl("http://127.0.0.1/pictures/7.jpg");
        profile.setPicture(picture);
        Bleenker user = new Bleenker();
        user.setProfile(profile);
        user.setSettings(new Settings());
        helper.addUserBleenker(user);

        // As BleenkerManager.putSettings saves the settings page.
        Settings settings = new Settings();
        settings.setMaxDistance(100);
        settings.setLikeMale(true);
        // Read, change only the settings, and save the whole user again, so any field the helper
        // drops on saving would show up below.
        Bleenker stored = helper.getUserBleenker();
        stored.setSettings(settings);
        helper.addUserBleenker(stored);

        Bleenker saved = helper.getUserBleenker();
        assertEquals(100, saved.getSettings().getMaxDistance());
        // The drawer header reads both forms of the URL.
        assertEquals("http://127.0.0.1/pictures/7.jpg", saved.getProfile().getPicture().getUrl());
        // getProfilePicture must match the picture object's URL after the second save.
        assertEquals("http://127.0.0.1/pictures/7.jpg", saved.getProfile().getProfilePicture());
    }

    @Test
    public void aTokenThatComesWithoutARegistrationIdIsStoredAndKeepsTheStoredOne() {
        LanvarenDbHelper helper = LanvarenDbHelper.getInstance(context);
        Token first = new Token();
        first.setId("session-1");
        first.setTokenFB("fb-token");
        first.setRegId("gcm-1");
        helper.addToken(first);

        // As LoginActivity stores the new Facebook token of a sign-in.
        Token next = new Token();
        next.setId("session-2");
        next.setTokenFB("fb-token-2");
        // This token has no registration id set.
        helper.addToken(next);

        assertEquals("session-2", helper.getToken().getId());
        assertEquals("fb-token-2", helper.getToken().getTokenFB());
        // The stored registration id from the first token is kept, while the id and Facebook token
        // are replaced.
        assertEquals("gcm-1", helper.getToken().getRegId());
    }

    @Test
    public void withoutAStoredUserTheUserIsAPlaceholderProfile() {
        // With an empty table the helper returns a placeholder user instead of null, here id 0 and
        // name NO_USER.
        Profile profile = LanvarenDbHelper.getInstance(context).getUserBleenker().getProfile();
        assertEquals(0, profile.getId());
        assertEquals("NO_USER", profile.getFirstName());
    }

    @Test
    public void aLocationKeepsBothItsLogos() {
        LanvarenDbHelper helper = LanvarenDbHelper.getInstance(context);
        Location location = new Location();
        location.setId(3);
        location.setName("Navigli");
        location.setLogoBright("http://127.0.0.1/img/logo_bright.png");
        location.setLogoDark("http://127.0.0.1/img/logo_dark.png");
        helper.addLocation(location);

        // Looked up by the id given to addLocation.
        Location stored = helper.getLocation(3);
        assertEquals("http://127.0.0.1/img/logo_bright.png", stored.getLogoBright());
        assertEquals("http://127.0.0.1/img/logo_dark.png", stored.getLogoDark());
    }
}
