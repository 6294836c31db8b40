/*
 * Keeps the app's local SQLite copy of user profiles, matches, messages, locations, notifications,
 * the push token and a few app flags, behind one helper shared across the process. Table setup
 * runs from the platform's create and upgrade callbacks: Db_Manager's config file and its stored
 * per-table versions decide which tables are dropped before each is created again. Each operation
 * opens the writable database into the shared db field, runs its statements, copies results into
 * plain objects and closes the handle before returning. Reads build their SELECT lists from alias
 * helpers that prefix every column with its table's name, so the same parse helper can read a
 * single-table cursor or a row of the four-table match join. Errors are logged and swallowed, so
 * callers get empty objects, placeholder profiles or empty lists instead of exceptions.
 */
package com.lanvaren.dbsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.lanvaren.dbsmanager.DbTableDefinitions.BleenkerEntry;
import com.lanvaren.dbsmanager.DbTableDefinitions.LocationEntry;
import com.lanvaren.dbsmanager.DbTableDefinitions.MatchEntry;
import com.lanvaren.dbsmanager.DbTableDefinitions.MessageEntry;
import com.lanvaren.dbsmanager.DbTableDefinitions.NotificationEntry;
import com.lanvaren.dbsmanager.DbTableDefinitions.TokenEntry;
import com.lanvaren.dbsmanager.DbTableDefinitions.UtilsEntry;

import com.lanvaren.object_repository.Bleenker;
import com.lanvaren.object_repository.Location;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Message;
import com.lanvaren.object_repository.Notification;
import com.lanvaren.object_repository.Picture;
import com.lanvaren.object_repository.Profile;
import com.lanvaren.object_repository.Settings;
import com.lanvaren.object_repository.Token;
import com.lanvaren.object_repository.UtilsDb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Callers obtain the single instance through getInstance, since the constructor is private.
 * Inserts and updates pass values through ContentValues. Every WHERE clause and SELECT, however,
 * is built by concatenating ints or strings into the SQL text rather than binding arguments, so
 * callers control what ends up in those clauses.
 */
public class LanvarenDbHelper extends SQLiteOpenHelper {

    /**
     * Joined to the external storage root to form DATABASE_LOCATION_EXTERNAL; this class opens its
     * database by DATABASE_NAME, not by that path.
     */
    public static final String DATABASE_FILE_PATH = "/Lanvaren/ExData";

    /**
     * Same file name as DATABASE_NAME.
     */
    public static final String DATABASE_LOCATION_LOCAL = "lanvaren.db";
    /**
     * Passed to the superclass constructor. Changing it makes the helper open a different, empty
     * file and run onCreate, while the old file stays on disk untouched.
     */
    public static final String DATABASE_NAME = "lanvaren.db";
    /**
     * Raising this makes the platform call onUpgrade, which reruns createLanvarenTables. Whether a
     * table is dropped is decided by the per-table version "5" kept by Db_Manager, not by this
     * number.
     */
    public static final int DATABASE_VERSION = 4;

    /**
     * Computed once when the class loads, giving <external storage>/Lanvaren/ExData/lanvaren.db.
     * SQLiteOpenHelper itself opens DATABASE_NAME in the app's own database directory.
     */
    public static final String DATABASE_LOCATION_EXTERNAL = Environment.getExternalStorageDirectory() + DATABASE_FILE_PATH + File.separator + DATABASE_NAME;

    /**
     * Set lazily by getInstance and never reset, so once created every later call returns this
     * object, whatever context it is given.
     */
    private static LanvarenDbHelper mInstance = null;

    // Each method that opens the shared database closes it when done, so those methods are synchronized: the main
    // thread, a sync and a task's doInBackground share this helper, and one's close would end another's query.
    private SQLiteDatabase db;

    /**
     * Application context taken from getInstance; createLanvarenTables hands it to
     * Db_Manager.getTableVersion for each table.
     */
    private Context ctx_db = null;

    /**
     * The version passed here is what the platform compares against the file's stored version on
     * first open to choose onCreate, onUpgrade or neither.
     */
    private LanvarenDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx_db = context;
    }

    /**
     * Static and synchronized, so two threads calling at once cannot both see null and build two
     * helpers. The application context is kept rather than ctx itself, so an Activity passed in is
     * not held alive by the singleton.
     */
    public static synchronized LanvarenDbHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new LanvarenDbHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }


    /**
     * Triggered by the first getWritableDatabase call on a new file, which can be any method
     * below. Table creation is shared with onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(getClass().getSimpleName(),"ON CREATE DB");
        createLanvarenTables(db);
    }

    /**
     * Both version numbers are ignored, so an upgrade from any earlier version goes through
     * exactly the same path as a first create.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(getClass().getSimpleName(),"ON UPDATE DB");
        createLanvarenTables(db);
    }

    /**
     * Works through seven tables in a fixed order, each inside its own try, so a failure on one
     * table is logged and the remaining tables are still processed. Statements run on the db the
     * platform passes in, not on the shared field, because this runs while the platform is still
     * opening the database.
     */
    private void createLanvarenTables(SQLiteDatabase db){

        // Set only when the config file had to be created. It then forces every table below to be
        // dropped, whatever version Db_Manager reports for it.
        boolean CFG_FILE_NOT_PRESENT = false;

        Db_Manager database_manager = new Db_Manager();
        // The returned status is compared only against "not_found"; any other value leaves the
        // flag false and tables are judged by version alone.
        String configuration_file_status = database_manager.VerifyCfg_File();

        if(configuration_file_status.equals("not_found")) {
            try {
                // If creating the config throws, the flag stays false, so no table is dropped on
                // account of the missing file.
                Db_Manager.CreateXML_config();
                CFG_FILE_NOT_PRESENT = true;
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "createLanvarenTables: " + e.toString());
            }
        }

        try{

            // Drops when the stored version differs from the one this build declares. Example:
            // stored 4 against a declared 5 drops bleenker_table and all its rows before the
            // create below. If getTableVersion itself throws, the catch skips the drop, the create
            // and the version write for this table.
            if(!database_manager.getTableVersion(BleenkerEntry.TABLE_NAME, ctx_db).equals(BleenkerEntry.VERSION) || CFG_FILE_NOT_PRESENT){
                String DROP_TABLE = "DROP TABLE IF EXISTS " + BleenkerEntry.TABLE_NAME;
                db.execSQL(DROP_TABLE);
            }

            // Runs whether or not the table was dropped. If it throws, the version write below is
            // skipped, so the next create or upgrade compares against the older stored version
            // again.
            db.execSQL(BleenkerEntry.SQL_CREATE_BLEENKER_TABLE);
            // Written only after a successful create, so the next run skips the drop for as long
            // as VERSION stays unchanged.
            database_manager.modifyTableVersion(BleenkerEntry.TABLE_NAME, BleenkerEntry.VERSION);
        }catch (Exception e){
            Log.e("NEW_BLEENKER_TABLE_ERROR",e.toString());
        }
        try{
            // Same drop, create and record sequence as the bleenker table, keyed by
            // LocationEntry's own version constant.
            if(!database_manager.getTableVersion(LocationEntry.TABLE_NAME, ctx_db).equals(LocationEntry.VERSION) || CFG_FILE_NOT_PRESENT){
                String DROP_TABLE = "DROP TABLE IF EXISTS " + LocationEntry.TABLE_NAME;
                db.execSQL(DROP_TABLE);
            }
            db.execSQL(LocationEntry.SQL_CREATE_LOCATION_TABLE);
            database_manager.modifyTableVersion(LocationEntry.TABLE_NAME, LocationEntry.VERSION);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(),"createLanvarenTables: " + ex.toString());
        }
        try{
            // Match rows hold bleenker, location and message ids, but each table is versioned on
            // its own here. Dropping one of them leaves the others' rows in place, and the match
            // join then finds no partner rows.
            if(!database_manager.getTableVersion(MatchEntry.TABLE_NAME, ctx_db).equals(MatchEntry.VERSION) || CFG_FILE_NOT_PRESENT){
                String DROP_TABLE = "DROP TABLE IF EXISTS " + MatchEntry.TABLE_NAME;
                db.execSQL(DROP_TABLE);
            }
            db.execSQL(MatchEntry.SQL_CREATE_MATCH_TABLE);
            database_manager.modifyTableVersion(MatchEntry.TABLE_NAME, MatchEntry.VERSION);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(),"createLanvarenTables: " + ex.toString());
        }
        try{
            // Dropping message_table removes the rows getMessageList pages through, while matches
            // that point at them are kept unless their own version changed.
            if(!database_manager.getTableVersion(MessageEntry.TABLE_NAME, ctx_db).equals(MessageEntry.VERSION) || CFG_FILE_NOT_PRESENT){
                String DROP_TABLE = "DROP TABLE IF EXISTS " + MessageEntry.TABLE_NAME;
                db.execSQL(DROP_TABLE);
            }
            db.execSQL(MessageEntry.SQL_CREATE_MESSAGE_TABLE);
            database_manager.modifyTableVersion(MessageEntry.TABLE_NAME, MessageEntry.VERSION);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(),"createLanvarenTables: " + ex.toString());
        }
        try{
            // As with the other tables, the drop also runs when the config file was just created,
            // which discards every stored notification and its read flag.
            if(!database_manager.getTableVersion(NotificationEntry.TABLE_NAME, ctx_db).equals(NotificationEntry.VERSION) || CFG_FILE_NOT_PRESENT){
                String DROP_TABLE = "DROP TABLE IF EXISTS " + NotificationEntry.TABLE_NAME;
                db.execSQL(DROP_TABLE);
            }
            // ON CONFLICT IGNORE, unlike the other tables: inserting a notification id that is
            // already stored keeps the old row, so a notification already marked read stays read.
            // type has INTEGER affinity, yet a non-numeric text such as 'lanvaren' is kept as text,
            // which is what deleteLanvarenNotification compares against.
            db.execSQL(NotificationEntry.SQL_CREATE_NOTIFICATION_TABLE);
            database_manager.modifyTableVersion(NotificationEntry.TABLE_NAME, NotificationEntry.VERSION);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(),"createLanvarenTables: " + ex.toString());
        }
        try{
            // Dropping token_table also loses the stored token_fb and reg_id that addToken would
            // otherwise carry over into the next token row.
            if(!database_manager.getTableVersion(TokenEntry.TABLE_NAME, ctx_db).equals(TokenEntry.VERSION) || CFG_FILE_NOT_PRESENT){
                String DROP_TABLE = "DROP TABLE IF EXISTS " + TokenEntry.TABLE_NAME;
                db.execSQL(DROP_TABLE);
            }
            db.execSQL(TokenEntry.SQL_CREATE_TOKEN_TABLE);
            database_manager.modifyTableVersion(TokenEntry.TABLE_NAME, TokenEntry.VERSION);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(),"createLanvarenTables: " + ex.toString());
        }
        try{
            // Apart from initUtils, this drop is the only path in this class that empties
            // utils_table, because clearLanvarenTables leaves it alone.
            if(!database_manager.getTableVersion(UtilsEntry.TABLE_NAME, ctx_db).equals(UtilsEntry.VERSION) || CFG_FILE_NOT_PRESENT){
                String DROP_TABLE = "DROP TABLE IF EXISTS " + UtilsEntry.TABLE_NAME;
                db.execSQL(DROP_TABLE);
            }
            db.execSQL(UtilsEntry.SQL_CREATE_UTILS_TABLE);
            database_manager.modifyTableVersion(UtilsEntry.TABLE_NAME, UtilsEntry.VERSION);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(),"createLanvarenTables: " + ex.toString());
        }


    }
    //Erase from db by column and value
    private synchronized void delete(String table, String column_name, String value){
        // The value is pasted into the WHERE clause as written, with no binding. A text value must
        // therefore arrive already quoted, as deleteLanvarenNotification does with "'lanvaren'";
        // numeric ids can be passed bare.
        String DELETE_QUERY = column_name + " = " + value;
        // Opens, deletes and closes in one call, so each delete is its own write. Example:
        // delete("match_table", "id", "17") removes the rows whose id is 17. Any failure is logged
        // and the caller gets no signal.
        try {
            db = this.getWritableDatabase();
            db.delete(table, DELETE_QUERY, null);
            db.close();
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "delete: " + ex.toString());
        }
    }

    //Erase from db by 2 columns and value
    private synchronized void deleteMore(String table,String column1, String column2, String value1,String value2){
        // Both conditions must hold for a row to go. Example: table notification_table with id 42
        // and read 1 gives id = 42 AND read = 1, so an unread row with that id survives. As with
        // delete, text values must arrive quoted.
        String DELETE_QUERY = column1 + " = " + value1 + " AND " + column2 + " = " + value2;
        try {
            db = this.getWritableDatabase();
            db.delete(table, DELETE_QUERY, null);
            db.close();
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "deleteMore: " + ex.toString());
        }
    }

    //Erase from db all entries with ids different from those indicated in the list
    private synchronized void deleteNotId(String table, String column_name, List<Integer> arrays) {

        // Builds a parenthesised, comma-separated list. Example: [3, 8, 11] gives (3, 8, 11), so
        // rows whose column is 3, 8 or 11 are kept and all others are deleted.
        StringBuilder inQuery = new StringBuilder();
        inQuery.append("(");
        boolean first = true;
        for (Integer item : arrays) {
            if (first) {
                first = false;
                inQuery.append("").append(item).append("");
            }
            else
                inQuery.append(", ").append(item).append("");
        }
        // An empty list yields (), which SQLite accepts as an empty set. NOT IN () is then true
        // for every row, so the whole table is emptied.
        inQuery.append(")");

        try {
            db = this.getWritableDatabase();
            // A row whose column is NULL makes NOT IN against a non-empty list evaluate to NULL,
            // so such rows are not deleted.
            db.delete(table, column_name + " NOT IN " + inQuery.toString(), null);
            db.close();
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "deleteNotId: " + ex.toString());
        }
    }

    //Cleaning tables, except utils
    public synchronized void clearLanvarenTables(){
        // Empties the bleenker, location, match, message, notification and token tables but leaves
        // utils_table, so app flags survive. Each statement gets its own open, try and close, so a
        // failure on one table does not stop the next from being cleared.
        try {
            db = this.getWritableDatabase();
            try {
                db = this.getWritableDatabase();
                db.execSQL(BleenkerEntry.SQL_DELETE_OVERALL_BLEENKER_TABLE);
                db.close();
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "clearLanvarenTables: " + ex.toString());
            }
            try {
                db = this.getWritableDatabase();
                db.execSQL(LocationEntry.SQL_DELETE_LOCATION_TABLE);
                db.close();
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "clearLanvarenTables: " + ex.toString());
            }
            try {
                db = this.getWritableDatabase();
                db.execSQL(MatchEntry.SQL_DELETE_MATCH_TABLE);
                db.close();
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "clearLanvarenTables: " + ex.toString());
            }
            try {
                db = this.getWritableDatabase();
                db.execSQL(MessageEntry.SQL_DELETE_MESSAGE_TABLE);
                db.close();
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "clearLanvarenTables: " + ex.toString());
            }
            try {
                db = this.getWritableDatabase();
                db.execSQL(NotificationEntry.SQL_DELETE_NOTIFICATION_TABLE);
                db.close();
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "clearLanvarenTables: " + ex.toString());
            }
            try {
                db = this.getWritableDatabase();
                db.execSQL(TokenEntry.SQL_DELETE_TOKEN_TABLE);
                db.close();
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "clearLanvarenTables: " + ex.toString());
            }
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "clearLanvarenTables: " + ex.toString());
        }
    }

    //Erase tables token
    private void clearTokenTable(SQLiteDatabase db){
        // The db parameter is not used; a local handle is opened, so the shared field is left
        // alone. The method is not synchronized itself, but its only caller, addToken, already
        // holds the helper's lock.
        try {
            SQLiteDatabase this_db = this.getWritableDatabase();
            this_db.execSQL(TokenEntry.SQL_DELETE_TOKEN_TABLE);
            this_db.close();
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "clearTokenTables: " + ex.toString());
        }
    }

    //Erase tables utils
    private void clearUtilsTable(SQLiteDatabase db){
        // Same pattern as clearTokenTable: a local handle and the parameter unused. Its only
        // caller, initUtils, holds the helper's lock while this runs.
        try {
            SQLiteDatabase this_db = this.getWritableDatabase();
            this_db.execSQL(UtilsEntry.SQL_DELETE_UTILS_TABLE);
            this_db.close();
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "clearUtilsTables: " + ex.toString());
        }
    }

    //Adding a generic Bleenker
    public synchronized void addGenericBleenker(Bleenker bleenker_in) {

        // Each column is put in its own try, so a null profile or a failing getter drops only that
        // column and the row is still inserted. Example: if getProfile() returns null, every
        // profile put throws and the row holds only master_user 0 plus whatever defaults the table
        // declares.
        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            try{values.put("id", bleenker_in.getProfile().getId());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            // 0 marks the row as one that getUserBleenker, which searches for master_user 1, does
            // not return.
            try{values.put("master_user", 0);}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            try{values.put("firstName", bleenker_in.getProfile().getFirstName());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            try{values.put("uuid", bleenker_in.getProfile().getUuid());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            try{values.put("gender", bleenker_in.getProfile().getGender());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            try{values.put("birthday", bleenker_in.getProfile().getBirthday());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            try{values.put("relationshipStatus", bleenker_in.getProfile().getRelationshipStatus());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            try{values.put("timezone", bleenker_in.getProfile().getTimezone());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            try{values.put("email", bleenker_in.getProfile().getEmail());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            try{values.put("locale", bleenker_in.getProfile().getLocale());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}
            // Takes the plain profilePicture string, unlike addUserBleenker, which reads the URL
            // through the Picture object.
            try{values.put("profilePicture", bleenker_in.getProfile().getProfilePicture());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());}

            // No settings columns are written for these rows. SQLiteDatabase.insert reports a
            // rejected row, such as a constraint clash, by returning -1 instead of throwing. That
            // result is not checked, so the catch below only sees errors from opening the database
            // or building the values.
            db.insert("bleenker_table", null, values);

        }catch(Exception ex){
            Log.e(getClass().getSimpleName(), "addGenericBleenker: " + ex.toString());
        }finally {
            // Closes the handle whether or not the insert succeeded.
            if(db!=null)
                db.close();
        }
    }

    //Adding User Bleenker
    public synchronized void addUserBleenker(Bleenker bleenker_in) {

        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            try{values.put("id", bleenker_in.getProfile().getId());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            // 1 flags the row that getUserBleenker reads back and the only row
            // updateBleenkerPictureUrl may change.
            try{values.put("master_user", 1);}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("firstName", bleenker_in.getProfile().getFirstName());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("uuid", bleenker_in.getProfile().getUuid());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("gender", bleenker_in.getProfile().getGender());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("birthday", bleenker_in.getProfile().getBirthday());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("relationshipStatus", bleenker_in.getProfile().getRelationshipStatus());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("timezone", bleenker_in.getProfile().getTimezone());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("email", bleenker_in.getProfile().getEmail());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("locale", bleenker_in.getProfile().getLocale());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            // Reads the URL through getPicture(). If the profile has no Picture, the put throws
            // and profilePicture is left out of the row.
            try{values.put("profilePicture", bleenker_in.getProfile().getPicture().getUrl());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            // Settings columns are written only for this row type. parseUserBleenker reads the
            // flags back as ints and treats any value above 0 as true.
            try{values.put("minAge", bleenker_in.getSettings().getMinAge());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("maxAge", bleenker_in.getSettings().getMaxAge());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("maxDistance", bleenker_in.getSettings().getMaxDistance());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("likeMale", bleenker_in.getSettings().getLikeMale());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            // The column name likeFenale must stay identical here, in the table definition and in
            // the bleenker_likeFenale alias, or the flag is lost on the way in or out.
            try{values.put("likeFenale", bleenker_in.getSettings().getLikeFemale());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("notifyChat", bleenker_in.getSettings().getNotifyChat());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}
            try{values.put("notifyMatch", bleenker_in.getSettings().getNotifyMatch());}catch(Exception ex){Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());}

            db.insert("bleenker_table", null, values);

        }catch(Exception ex){
            Log.e(getClass().getSimpleName(), "addUserBleenker: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
    }

    //Aliases used in Bleenker
    private String aliasesBleenker() {

        // Renames each bleenker_table column to a bleenker_ prefixed alias, which are the names
        // parseBleenker and parseUserBleenker look up. Example: firstName becomes
        // bleenker_firstName. The last entry has no trailing comma, so the string can sit directly
        // before FROM.
        StringBuilder alias_bleenker = new StringBuilder();

        alias_bleenker.append("id_bleenker_db").append(" AS ").append("bleenker_id_bleenker_db").append(", ");
        alias_bleenker.append("id").append(" AS ").append("bleenker_id").append(", ");
        alias_bleenker.append("master_user").append(" AS ").append("bleenker_master_user").append(", ");
        alias_bleenker.append("firstName").append(" AS ").append("bleenker_firstName").append(", ");
        alias_bleenker.append("uuid").append(" AS ").append("bleenker_uuid").append(", ");
        alias_bleenker.append("gender").append(" AS ").append("bleenker_gender").append(", ");
        alias_bleenker.append("birthday").append(" AS ").append("bleenker_birthday").append(", ");
        alias_bleenker.append("relationshipStatus").append(" AS ").append("bleenker_relationshipStatus").append(", ");
        alias_bleenker.append("timezone").append(" AS ").append("bleenker_timezone").append(", ");
        alias_bleenker.append("email").append(" AS ").append("bleenker_email").append(", ");
        alias_bleenker.append("locale").append(" AS ").append("bleenker_locale").append(", ");
        alias_bleenker.append("profilePicture").append(" AS ").append("bleenker_profilePicture").append(", ");
        alias_bleenker.append("minAge").append(" AS ").append("bleenker_minAge").append(", ");
        alias_bleenker.append("maxAge").append(" AS ").append("bleenker_maxAge").append(", ");
        alias_bleenker.append("maxDistance").append(" AS ").append("bleenker_maxDistance").append(", ");
        alias_bleenker.append("likeMale").append(" AS ").append("bleenker_likeMale").append(", ");
        alias_bleenker.append("likeFenale").append(" AS ").append("bleenker_likeFenale").append(", ");
        alias_bleenker.append("notifyChat").append(" AS ").append("bleenker_notifyChat").append(", ");
        alias_bleenker.append("notifyMatch").append(" AS ").append("bleenker_notifyMatch");

        return alias_bleenker.toString();
    }

    //Db Bleenker to Class Bleenker
    private Bleenker parseBleenker(Cursor cursor){
        // Copies one cursor row into a new Profile and Settings, each field in its own try, so a
        // missing or unreadable column leaves only that field unset. A missing id falls back to 0
        // and a missing first name to "NO_USER", the same markers getBleenker uses for an absent
        // user.
        Profile profile_out = new Profile();
        Settings settings_out = new Settings();
        try {
            profile_out.setId(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_id")));
        }catch (Exception ex){
            profile_out.setId(0);
        }
        try {
            profile_out.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_uuid")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_firstName")));
        }catch (Exception ex){
            profile_out.setFirstName("NO_USER");
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setBirthday(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_birthday")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_email")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setGender(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_gender")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setLocale(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_locale")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setProfilePicture(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_profilePicture")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setRelationshipStatus(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_relationshipStatus")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setTimezone(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_timezone")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            // Settings aliases are checked with getColumnIndex first because the match join
            // selects no settings columns. For those cursors the settings are skipped without
            // logging an error for each. Stored flags are read as ints, any value above 0 meaning
            // true.
            if(cursor.getColumnIndex("bleenker_likeFenale")!=-1)
                settings_out.setLikeFemale(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_likeFenale"))>0);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_likeMale")!=-1)
                settings_out.setLikeMale(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_likeMale"))> 0);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_notifyChat")!=-1)
                settings_out.setNotifyChat(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_notifyChat")) > 0);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_notifyMatch")!=-1)
                settings_out.setNotifyMatch(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_notifyMatch")) > 0);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_maxAge")!=-1)
                settings_out.setMaxAge(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_maxAge")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_minAge")!=-1)
                settings_out.setMinAge(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_minAge")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_maxDistance")!=-1)
                settings_out.setMaxDistance(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_maxDistance")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }

        // The Bleenker is assembled only at the end, so this never returns null even when every
        // column failed.
        Bleenker bleenker = new Bleenker();

        try{
            bleenker.setProfile(profile_out);
            bleenker.setSettings(settings_out);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        return bleenker;
    }

    //Db User Bleenker to Class Bleenker
    private Bleenker parseUserBleenker(Cursor cursor){
        // Same field-by-field copy as parseBleenker, used for the row getUserBleenker reads. It
        // differs in also building a Picture from the stored URL.
        Profile profile_out = new Profile();
        Settings settings_out = new Settings();
        try {
            profile_out.setId(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_id")));
        }catch (Exception ex){
            profile_out.setId(0);
        }
        try {
            profile_out.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_uuid")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_firstName")));
        }catch (Exception ex){
            profile_out.setFirstName("NO_USER");
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setBirthday(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_birthday")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_email")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setGender(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_gender")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setLocale(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_locale")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            // Besides profilePicture, the stored URL is wrapped in a Picture, the form
            // addUserBleenker reads it from with getPicture().getUrl().
            Picture picture = new Picture();
            picture.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_profilePicture")));
            profile_out.setPicture(picture);
            profile_out.setProfilePicture(picture.getUrl());
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setRelationshipStatus(cursor.getString(cursor.getColumnIndexOrThrow("bleenker_relationshipStatus")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try {
            profile_out.setTimezone(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_timezone")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_likeFenale")!=-1)
                settings_out.setLikeFemale(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_likeFenale"))>0);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_likeMale")!=-1)
                settings_out.setLikeMale(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_likeMale"))> 0);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_notifyChat")!=-1)
                settings_out.setNotifyChat(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_notifyChat")) > 0);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_notifyMatch")!=-1)
                settings_out.setNotifyMatch(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_notifyMatch")) > 0);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_maxAge")!=-1)
                settings_out.setMaxAge(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_maxAge")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_minAge")!=-1)
                settings_out.setMinAge(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_minAge")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        try{
            if(cursor.getColumnIndex("bleenker_maxDistance")!=-1)
                settings_out.setMaxDistance(cursor.getInt(cursor.getColumnIndexOrThrow("bleenker_maxDistance")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }

        Bleenker bleenker = new Bleenker();

        try{
            bleenker.setProfile(profile_out);
            bleenker.setSettings(settings_out);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        return bleenker;
    }

    //Get Bleenker base on Id Bleenker
    public synchronized Bleenker getBleenker(int user_id) {

        // user_id is concatenated into the SQL as a number. The WHERE refers to the bleenker_id
        // alias, which SQLite resolves to the id column. Example: user_id 57 selects the row whose
        // id is 57, whether or not it is the user's own row.
        String SELECT_QUERY_BLEENKER = "SELECT " + aliasesBleenker() + " FROM bleenker_table" +
                                        " WHERE " +
                                        "bleenker_id=" + user_id;

        Bleenker bleenker_out = new Bleenker();
        Profile profile_out = new Profile();
        Settings settings_out = new Settings();
        // Tells the code after the finally whether bleenker_out came from a row or still needs the
        // placeholder.
        boolean found = false;

        try{
            db = this.getWritableDatabase();
            Cursor cursor_bleenker = db.rawQuery(SELECT_QUERY_BLEENKER, null);
            // Only the first matching row is parsed, so a second row with the same id is ignored.
            if(cursor_bleenker!=null && cursor_bleenker.moveToFirst()){
                bleenker_out = parseBleenker(cursor_bleenker);
                found = true;
            }else{
                // No row found: the placeholder gets id 0 and first name "NO_USER", and it is
                // attached to bleenker_out after the finally.
                profile_out.setId(0);
                profile_out.setFirstName("NO_USER");
            }

        }catch (Exception ex){
            profile_out.setId(0);
            profile_out.setFirstName("NO_USER");
            Log.e(getClass().getSimpleName(), "getBleenker: " + ex.toString());
        }finally {
            // The row has already been copied into plain objects, so closing the database here
            // loses no data.
            if(db!=null)
                db.close();
        }
        //Fall back to the placeholder profile when no bleenker was read
        if(!found){
            try{
                bleenker_out.setProfile(profile_out);
                bleenker_out.setSettings(settings_out);
            }catch (Exception ex){
                Log.e(getClass().getSimpleName(), "getBleenker: " + ex.toString());
            }
        }

        return bleenker_out;
    }

    //Get User Bleenker
    public synchronized Bleenker getUserBleenker() {

        // Reads the row flagged master_user = 1. If several exist, only the first row the cursor
        // returns is used. No such row, or a failed query, returns a profile with id 0 and first
        // name "NO_USER".
        String SELECT_QUERY_BLEENKER = "SELECT " + aliasesBleenker() + " " +
                " FROM bleenker_table" +
                " WHERE bleenker_master_user=" + 1;

        // On the no-row and error paths only the placeholder profile is attached. Unlike
        // getBleenker, no Settings object is set there.
        Bleenker bleenker_out = new Bleenker();
        Profile profile_err = new Profile();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_bleenker = db.rawQuery(SELECT_QUERY_BLEENKER, null);
            if(cursor_bleenker!=null && cursor_bleenker.moveToFirst()){
                bleenker_out = parseUserBleenker(cursor_bleenker);
            }else{
                profile_err.setId(0);
                profile_err.setFirstName("NO_USER");
                bleenker_out.setProfile(profile_err);
            }

        }catch (Exception ex){
            profile_err.setId(0);
            profile_err.setFirstName("NO_USER");
            bleenker_out.setProfile(profile_err);
            Log.e(getClass().getSimpleName(), "getUserBleenker: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return bleenker_out;
    }

    //Update Picture Url of User
    public synchronized void updateBleenkerPictureUrl(String url,int bleenkerId) {

        // A null or empty URL skips the update entirely, so this method never blanks an existing
        // picture URL.
        if(url!=null && !url.isEmpty()){
            try{

                db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("profilePicture",url);
                // Matches only the row that has master_user 1 and this id. Example: with
                // bleenkerId 57, a row for id 57 with master_user 0 is left as is, and the update
                // changes zero rows without any report.
                db.update("bleenker_table", values, "master_user= 1 AND id= " + bleenkerId, null);

            }catch (Exception ex){
                Log.e(getClass().getSimpleName(), "updateBleenkerPictureUrl: " +  ex.toString());
            }finally {
                if(db!=null)
                    db.close();
            }
            db.close();
        }
    }

    //Add a Location
    public synchronized void addLocation(Location location_in) {

        // Unlike the bleenker inserts, these puts are not wrapped one by one. A null location_in,
        // or any failing getter, aborts the whole insert and is only logged.
        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", location_in.getId());
            values.put("name", location_in.getName());
            values.put("logoBright", location_in.getLogoBright());
            values.put("logoDark", location_in.getLogoDark());

            db.insert("location_table", null, values);

        }catch(Exception ex){
            Log.e(getClass().getSimpleName(), "addLocation: " +  ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
    }

    //Aliases Locations
    private String aliasesLocation() {

        // Same aliasing scheme as aliasesBleenker with a location_ prefix. These names must match
        // both parseLocation and the location columns in aliasesMatch.
        StringBuilder alias_location = new StringBuilder();

        alias_location.append("id_location_db").append(" AS ").append("location_id_location_db").append(", ");
        alias_location.append("id").append(" AS ").append("location_id").append(", ");
        alias_location.append("name").append(" AS ").append("location_name").append(", ");
        alias_location.append("logoBright").append(" AS ").append("location_logoBright").append(", ");
        alias_location.append("logoDark").append(" AS ").append("location_logoDark");

        return alias_location.toString();
    }

    //Db Locations to Class Locations
    private Location parseLocation(Cursor cursor){
        // Reads the four location_ aliases; an unreadable column leaves that field at the Location
        // default. getLocation and parseMatch both use it, so the aliases from both select lists
        // must agree.
        Location location_out = new Location();
        try{
            location_out.setId(cursor.getInt(cursor.getColumnIndexOrThrow("location_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseLocation: " + ex.toString());
        }
        try{
            location_out.setName(cursor.getString(cursor.getColumnIndexOrThrow("location_name")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseLocation: " + ex.toString());
        }
        try{
            location_out.setLogoBright(cursor.getString(cursor.getColumnIndexOrThrow("location_logoBright")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseLocation: " + ex.toString());
        }
        try{
            location_out.setLogoDark(cursor.getString(cursor.getColumnIndexOrThrow("location_logoDark")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseBleenker: " + ex.toString());
        }
        return location_out;
    }

    //Get Location base on Location_ID
    public synchronized Location getLocation(int location_id){

        // location_id is the alias for id, so this selects by the id column, not by
        // id_location_db.
        String SELECT_QUERY_LOCATION = "SELECT " + aliasesLocation() + " FROM location_table" +
                " WHERE " +
                "location_id=" +
                 location_id;

        // Returned unchanged when no row matches or the query fails, so callers get an empty
        // Location rather than null.
        Location location_out = new Location();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_location = db.rawQuery(SELECT_QUERY_LOCATION, null);
            if(cursor_location!=null){
                if (cursor_location.moveToFirst()) {
                    location_out = parseLocation(cursor_location);
                }
            }
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "getLocation: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return location_out;
    }

    //Add a Match
    public synchronized void addMatch(Match match_in, Bleenker bleenker,Location location, Message message){

        // All of match_in, bleenker, location and message are dereferenced below. A null one
        // throws, which skips the whole insert and only logs it.
        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", match_in.getId());
            values.put("created", match_in.getCreated());
            // flirt is written only when true. Otherwise the column keeps the table's default, and
            // parseMatch treats anything other than 1 as false.
            if(match_in.isFlirt())
                values.put("flirt", 1);
            // Only the ids of the related bleenker, location and message are stored. Their rows
            // are added by their own methods, and getMatchFromId joins them back by these ids.
            values.put("id_bleenker", bleenker.getProfile().getId());
            values.put("id_location", location.getId());
            values.put("id_message", message.getId());
            values.put("text", match_in.getText());

            db.insert("match_table", null, values);

        }catch(Exception ex){
            Log.e(getClass().getSimpleName(), "addMatch: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        db.close();
    }

    //Update Match
    public synchronized void updateMatch(Match match_in) {

        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id",match_in.getId());
            db.update("match_table", values, "id=" + match_in.getId(), null);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "updateMatch: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        db.close();
    }

    //Aliases Match
    private String aliasesMatch(){
        // Builds the select list for the four-table join. Each column is qualified by its table,
        // so same-named columns such as id, text and created do not clash, and each is renamed
        // with the prefix the parse helpers read. Bleenker settings columns are left out, which is
        // why parseBleenker probes for them.
        StringBuilder alias_match = new StringBuilder();

        alias_match.append("match_table.id_match_db").append(" AS ").append("match_id_match_db").append(", ");
        alias_match.append("match_table.id").append(" AS ").append("match_id").append(", ");
        alias_match.append("match_table.created").append(" AS ").append("match_created").append(", ");
        alias_match.append("match_table.flirt").append(" AS ").append("match_flirt").append(", ");
        alias_match.append("match_table.id_bleenker").append(" AS ").append("match_id_bleenker").append(", ");
        alias_match.append("match_table.id_message").append(" AS ").append("match_id_message").append(", ");
        alias_match.append("match_table.id_location").append(" AS ").append("match_id_location").append(", ");
        alias_match.append("match_table.text").append(" AS ").append("match_text").append(", ");

        alias_match.append("bleenker_table.id_bleenker_db").append(" AS ").append("bleenker_id_bleenker_db").append(", ");
        alias_match.append("bleenker_table.id").append(" AS ").append("bleenker_id").append(", ");
        alias_match.append("bleenker_table.master_user").append(" AS ").append("bleenker_master_user").append(", ");
        alias_match.append("bleenker_table.firstName").append(" AS ").append("bleenker_firstName").append(", ");
        alias_match.append("bleenker_table.uuid").append(" AS ").append("bleenker_uuid").append(", ");
        alias_match.append("bleenker_table.gender").append(" AS ").append("bleenker_gender").append(", ");
        alias_match.append("bleenker_table.birthday").append(" AS ").append("bleenker_birthday").append(", ");
        alias_match.append("bleenker_table.relationshipStatus").append(" AS ").append("bleenker_relationshipStatus").append(", ");
        alias_match.append("bleenker_table.timezone").append(" AS ").append("bleenker_timezone").append(", ");
        alias_match.append("bleenker_table.email").append(" AS ").append("bleenker_email").append(", ");
        alias_match.append("bleenker_table.locale").append(" AS ").append("bleenker_locale").append(", ");
        alias_match.append("bleenker_table.profilePicture").append(" AS ").append("bleenker_profilePicture").append(", ");

        alias_match.append("location_table.id_location_db").append(" AS ").append("location_id_location_db").append(", ");
        alias_match.append("location_table.id").append(" AS ").append("location_id").append(", ");
        alias_match.append("location_table.name").append(" AS ").append("location_name").append(", ");
        alias_match.append("location_table.logoBright").append(" AS ").append("location_logoBright").append(", ");
        alias_match.append("location_table.logoDark").append(" AS ").append("location_logoDark").append(", ");

        alias_match.append("message_table.id_message_db").append(" AS ").append("message_id_message_db").append(", ");
        alias_match.append("message_table.id").append(" AS ").append("message_id").append(", ");
        alias_match.append("message_table.text").append(" AS ").append("message_text").append(", ");
        alias_match.append("message_table.created").append(" AS ").append("message_created").append(", ");
        alias_match.append("message_table.delivered").append(" AS ").append("message_delivered").append(", ");
        alias_match.append("message_table.sender_id").append(" AS ").append("message_sender_id").append(", ");
        alias_match.append("message_table.match_id").append(" AS ").append("message_match_id").append(", ");
        alias_match.append("message_table.attached_picture").append(" AS ").append("message_attached_picture");

        return alias_match.toString();
    }

    // Db Match to Class Match
    private Match parseMatch(Cursor cursor){


        // Fills the match's own fields, then runs parseBleenker, parseLocation and parseMessage on
        // the same cursor row. This works because aliasesMatch gives each joined table the same
        // prefixed names those helpers read.
        Match match_out = new Match();
        try{
            match_out.setId(cursor.getInt(cursor.getColumnIndexOrThrow("match_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMatch: " + ex.toString());
        }
        try{
            match_out.setCreated(cursor.getString(cursor.getColumnIndexOrThrow("match_created")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMatch: " + ex.toString());
        }
        try{
            // Only exactly 1 counts as a flirt; any other stored value gives false.
            int flirt = cursor.getInt(cursor.getColumnIndexOrThrow("match_flirt"));
            if(flirt==1){
                match_out.setFlirt(true);
            }else{
                match_out.setFlirt(false);
            }
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMatch: " + ex.toString());
        }
        try{
            match_out.setBleenker(parseBleenker(cursor));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMatch: " + ex.toString());
        }
        try{
            match_out.setLocation(parseLocation(cursor));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMatch: " + ex.toString());
        }
        try{
            match_out.setMessage(parseMessage(cursor));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMatch: " + ex.toString());
        }
        try{
            match_out.setText(cursor.getString(cursor.getColumnIndexOrThrow("match_text")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMatch: " + ex.toString());
        }

        return match_out;
    }

    //Get Match class from Id Match
    public synchronized Match getMatchFromId(int match_id){

        // LEFT JOIN keeps the match even when its bleenker, location or message row is missing.
        // Those columns then come back NULL, and the nested parse helpers leave the affected
        // fields unset or null. Example: match_id 12 returns that match with a null first name if
        // its bleenker row was deleted.
        String SELECT_QUERY_MATCH = "SELECT " + aliasesMatch() + " FROM match_table" +
                " LEFT JOIN bleenker_table ON match_id_bleenker = bleenker_id" +
                " LEFT JOIN location_table ON match_id_location = location_id" +
                " LEFT JOIN message_table ON match_id_message = message_id" +
                " WHERE match_table.id = " + match_id;

                Log.v(getClass().getSimpleName(), "getMatchFromId: " + SELECT_QUERY_MATCH);

        // Returned as a bare Match when no row is found or the query fails. Failures here go to
        // printStackTrace rather than Log.
        Match match_out = new Match();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_match = db.rawQuery(SELECT_QUERY_MATCH, null);
            if(cursor_match!=null){
                if (cursor_match.moveToFirst()) {
                    match_out = parseMatch(cursor_match);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if(db!=null)
                db.close();
        }
        return match_out;
    }

    //Get List Matches
    public synchronized ArrayList<Match> getMatchList(){
        // Same join without a WHERE, so every stored match is returned. There is no ORDER BY, so
        // the order is whatever SQLite produces.
        String SELECT_QUERY_MATCH = "SELECT " + aliasesMatch() + " FROM match_table" +
                " LEFT JOIN bleenker_table ON match_id_bleenker = bleenker_id" +
                " LEFT JOIN location_table ON match_id_location = location_id" +
                " LEFT JOIN message_table ON match_id_message = message_id";

        ArrayList<Match> match_list = new ArrayList<>();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_match = db.rawQuery(SELECT_QUERY_MATCH, null);
            if(cursor_match!=null){
                // moveToNext from the cursor's starting position visits every row including the
                // first. An empty result leaves the list empty.
                while (cursor_match.moveToNext()) {
                    match_list.add(parseMatch(cursor_match));
                }
            }
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMatch: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return match_list;
    }

    //Delete Match
    public void deleteMatchFromId(Match match){
        // Removes the match's messages first, then the other user's row, then the match itself.
        // Each delete is a separate synchronized call with its own open and close, so another
        // thread can run between them and nothing rolls back if a later step fails. A null
        // bleenker throws out of this method after the messages are already gone.
        delete("message_table","match_id",String.valueOf(match.getId()));
        delete("bleenker_table","id",String.valueOf(match.getBleenker().getProfile().getId()));
        delete("match_table","id",String.valueOf(match.getId()));
    }

    //Delete Matches, Messages and Bleenkers that are not in the given lists
    public void deleteSyncMatch(List<Integer> listMatchId,List<Integer> listBleenkerId){
        // Keeps only rows whose ids appear in the lists and deletes all others; messages are
        // judged by their match_id. The user's own row also sits in bleenker_table, so it is
        // removed unless its id is in listBleenkerId. An empty list empties the corresponding
        // tables.
        deleteNotId("message_table","match_id",listMatchId);
        deleteNotId("bleenker_table","id",listBleenkerId);
        deleteNotId("match_table","id",listMatchId);
    }

    //Add a Message
    public synchronized void addMessage(Message message_in){

        // Every column except attached_picture is written unconditionally. A null message_in
        // throws before the insert and is only logged.
        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id",message_in.getId());
            values.put("text",message_in.getText());
            values.put("created",message_in.getCreated());
            values.put("delivered",message_in.getDelivered());
            values.put("sender_id",message_in.getSenderId());
            values.put("match_id",message_in.getMatchId());
            // Skips both a null picture and the literal text "null", so either case leaves
            // attached_picture at the table default.
            if((message_in.getAttachedPicture()!=null) && (!message_in.getAttachedPicture().equals("null")))
                values.put("attached_picture",message_in.getAttachedPicture());
            // As with the other inserts, a rejected row makes insert return -1, which is not
            // checked.
            db.insert("message_table", null, values);

        }catch(Exception ex){
            Log.e(getClass().getSimpleName(), "addMessage: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }

    }

    //Aliases Message
    private String aliasesMessage(){
        // Unqualified message column names with the message_ prefix, for single-table queries on
        // message_table. aliasesMatch repeats them table-qualified for the join.
        StringBuilder alias_message = new StringBuilder();

        alias_message.append("id_message_db").append(" AS ").append("message_id_message_db").append(", ");
        alias_message.append("id").append(" AS ").append("message_id").append(", ");
        alias_message.append("text").append(" AS ").append("message_text").append(", ");
        alias_message.append("created").append(" AS ").append("message_created").append(", ");
        alias_message.append("delivered").append(" AS ").append("message_delivered").append(", ");
        alias_message.append("sender_id").append(" AS ").append("message_sender_id").append(", ");
        alias_message.append("match_id").append(" AS ").append("message_match_id").append(", ");
        alias_message.append("attached_picture").append(" AS ").append("message_attached_picture");

        return alias_message.toString();
    }

    //Db to Class Message
    private Message parseMessage(Cursor cursor){

        // Reads the seven message_ aliases, each in its own try. It serves both the message
        // queries and the match join, where a missing message row yields NULL columns.
        Message message_out = new Message();
        try{
            message_out.setId(cursor.getInt(cursor.getColumnIndexOrThrow("message_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMessage: " + ex.toString());
        }
        try{
            message_out.setText(cursor.getString(cursor.getColumnIndexOrThrow("message_text")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMessage: " + ex.toString());
        }
        try{
            message_out.setCreated(cursor.getString(cursor.getColumnIndexOrThrow("message_created")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMessage: " + ex.toString());
        }
        try{
            message_out.setDelivered(cursor.getString(cursor.getColumnIndexOrThrow("message_delivered")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMessage: " + ex.toString());
        }
        try{
            message_out.setSenderId(cursor.getInt(cursor.getColumnIndexOrThrow("message_sender_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMessage: " + ex.toString());
        }
        try{
            message_out.setMatchId(cursor.getInt(cursor.getColumnIndexOrThrow("message_match_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMessage: " + ex.toString());
        }
        try{
            message_out.setAttachedPicture(cursor.getString(cursor.getColumnIndexOrThrow("message_attached_picture")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseMessage: " + ex.toString());
        }

        return message_out;
    }

    /**
     * Returns one page of a match's messages, highest id first. Example: limit 20 and offset 40
     * skip the 40 highest ids and return the next 20, so paging back means raising offset by
     * limit. SQLite treats a negative limit as no limit.
     */
    public synchronized ArrayList<Message> getMessageList(int matchId,int limit, int offset){

        ArrayList<Message> message_list = new ArrayList<>();

        String SELECT_QUERY_MESSAGE = "SELECT " + aliasesMessage() + " FROM message_table" +
                " WHERE message_match_id=" + matchId +
                " ORDER BY message_id" +
                " DESC" +
                " LIMIT "+limit+" OFFSET "+offset;

        try{
            db = this.getWritableDatabase();
            Cursor cursor_message = db.rawQuery(SELECT_QUERY_MESSAGE, null);

            if(cursor_message!=null){
                while (cursor_message.moveToNext()) {
                    message_list.add(parseMessage(cursor_message));
                }
            }

        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "getMessageList: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }

        return message_list;
    }

    //get Message base on Id Message
    public synchronized Message getMessage(int messageId){

        String SELECT_QUERY_MESSAGE = "SELECT " + aliasesMessage() + " " +
                " FROM message_table" +
                " WHERE message_id=" + messageId ;


        Message message_out = new Message();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_message = db.rawQuery(SELECT_QUERY_MESSAGE, null);

            // An id of 0 is never parsed, so it always returns an empty Message even if a row with
            // id 0 exists. The query still runs first.
            if(cursor_message!=null && messageId!=0){
                if (cursor_message.moveToFirst()) {
                    message_out = parseMessage(cursor_message);
                }
            }

        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "getMessage: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return message_out;
    }

    //Add a Notification
    public synchronized void addNotification(Notification notification){

        // Each column is put in its own try, as in addGenericBleenker, so a failing getter drops
        // only that column.
        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            try{values.put("id",notification.getId());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());}
            try{values.put("type",notification.getType());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());}
            try{values.put("created",notification.getCreated());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());}
            try{values.put("match_id",notification.getMatchId());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());}
            try{values.put("message_id",notification.getMessageId());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());}
            try{values.put("title",notification.getTitle());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());}
            try{values.put("body",notification.getBody());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());}
            try{values.put("message",notification.getMessage());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());}
            try{values.put("read",notification.getRead());}catch (Exception ex){Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());}
            // An id of 0 skips the insert, so notifications without an id are never stored. A null
            // notification gets past the puts but throws here and is only logged.
            if(notification.getId()!=0)
                db.insert("notification_table", null, values);
        }catch(Exception ex){
            Log.e(getClass().getSimpleName(), "addNotification: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        db.close();
    }

    //Aliases Notification
    private String aliasesNotification(){
        // Includes the read column, which getNotificationRead and getNotificationNotRead filter
        // through its notification_read alias.
        StringBuilder alias_notification = new StringBuilder();

        alias_notification.append("id_notification_db").append(" AS ").append("notification_id_notification_db").append(", ");
        alias_notification.append("id").append(" AS ").append("notification_id").append(", ");
        alias_notification.append("type").append(" AS ").append("notification_type").append(", ");
        alias_notification.append("created").append(" AS ").append("notification_created").append(", ");
        alias_notification.append("match_id").append(" AS ").append("notification_match_id").append(", ");
        alias_notification.append("message_id").append(" AS ").append("notification_message_id").append(", ");
        alias_notification.append("title").append(" AS ").append("notification_title").append(", ");
        alias_notification.append("body").append(" AS ").append("notification_body").append(", ");
        alias_notification.append("message").append(" AS ").append("notification_message").append(", ");
        alias_notification.append("read").append(" AS ").append("notification_read");

        return alias_notification.toString();
    }

    //Db to Class Notification
    private Notification parseNotification(Cursor cursor){
        // Reads the nine notification_ aliases. type is read as a string, so text types such as
        // the one deleteLanvarenNotification targets come back as stored.
        Notification notification_out = new Notification();
        try{
            notification_out.setId(cursor.getInt(cursor.getColumnIndexOrThrow("notification_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseNotification: " + ex.toString());
        }
        try{
            notification_out.setType(cursor.getString(cursor.getColumnIndexOrThrow("notification_type")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseNotification: " + ex.toString());
        }
        try{
            notification_out.setCreated(cursor.getString(cursor.getColumnIndexOrThrow("notification_created")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseNotification: " + ex.toString());
        }
        try{
            notification_out.setMatchId(cursor.getInt(cursor.getColumnIndexOrThrow("notification_match_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseNotification: " + ex.toString());
        }
        try{
            notification_out.setMessageId(cursor.getInt(cursor.getColumnIndexOrThrow("notification_message_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseNotification: " + ex.toString());
        }
        try{
            notification_out.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("notification_title")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseNotification: " + ex.toString());
        }
        try{
            notification_out.setBody(cursor.getString(cursor.getColumnIndexOrThrow("notification_body")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseNotification: " + ex.toString());
        }
        try{
            notification_out.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("notification_message")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseNotification: " + ex.toString());
        }
        try{
            //The read flag is stored as 0/1
            notification_out.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("notification_read")) > 0);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseNotification: " + ex.toString());
        }

        return notification_out;
    }

    //Get Notification base on Id Notification
    public synchronized Notification getNotificationFromId(int notification_id){

        // Only the first row is parsed. With no match an empty Notification is returned.
        String SELECT_QUERY_NOTIFICATION = "SELECT " + aliasesNotification() + " FROM notification_table" +
                " WHERE notification_id=" +notification_id;

        Notification notification_out = new Notification();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_notification = db.rawQuery(SELECT_QUERY_NOTIFICATION, null);
            if(cursor_notification!=null ){
                if (cursor_notification.moveToFirst()) {
                    notification_out = parseNotification(cursor_notification);
                }
            }
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "getNotificationFromId: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return notification_out;
    }

    //Get Notificaion Read
    public synchronized ArrayList<Notification> getNotificationRead(){

        // Selects rows whose read column equals 1, which is the value updateNotificationMessage
        // and updateNotificationMatch store when they put true.
        String SELECT_QUERY_NOTIFICATION = "SELECT " + aliasesNotification() + " FROM notification_table" +
                " WHERE notification_read = " + 1;

        ArrayList<Notification> notification_read = new ArrayList<>();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_notification = db.rawQuery(SELECT_QUERY_NOTIFICATION, null);
            if(cursor_notification!=null){
                while (cursor_notification.moveToNext()) {
                    notification_read.add(parseNotification(cursor_notification));
                }
            }
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "getNotificationRead: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return notification_read;
    }

    //Get Notificaion not Read
    public synchronized ArrayList<Notification> getNotificationNotRead(){

        // Only rows equal to 0 count as unread. A NULL read column falls into neither this list
        // nor getNotificationRead.
        String SELECT_QUERY_NOTIFICATION = "SELECT " + aliasesNotification() + " " +
                " FROM notification_table" +
                " WHERE notification_read = " +0;

        ArrayList<Notification> notification_not_read = new ArrayList<>();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_notification = db.rawQuery(SELECT_QUERY_NOTIFICATION, null);

            if(cursor_notification!=null){
                while (cursor_notification.moveToNext()) {
                    notification_not_read.add(parseNotification(cursor_notification));
                }
            }
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "getNotificationRead: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return notification_not_read;
    }

    //Update Notification as read base on Id Message
    public synchronized void updateNotificationMessage(int message_id){

        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // A Boolean in ContentValues is bound as 1, so updated rows then match the read = 1
            // filter in getNotificationRead.
            values.put("read",true);
            // Every notification with this message_id is marked, not only one.
            db.update("notification_table", values, "message_id=" + message_id, null);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "updateNotificationMessage: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        db.close();
    }

    //Update Notification as read base on Id Match
    public synchronized void updateNotificationMatch(int match_id){

        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("read",true);
            // Marks every notification whose match_id equals the argument, whatever its type.
            db.update("notification_table", values, "match_id=" + match_id, null);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "updateNotificationMatch: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        db.close();
    }

    //Delete Notification if it is read
    public void deleteNotificationReadFromDb(Notification notification){
        // Goes through deleteMore with read 1, so the row is removed only if it is already marked
        // read.
        deleteMore("notification_table","id","read",String.valueOf(notification.getId()),String.valueOf(1));
    }

    //Delete Notifications of lanvaren type
    public void deleteLanvarenNotification(){
        // Removes every row of that type, read or not.
        delete("notification_table","type","'lanvaren'");
    }

    //Add a Token
    public synchronized void addToken(Token token_in) {

        // Reads the stored token before clearing the table, so the new row can inherit the
        // token_fb and reg_id the caller did not supply. getToken is synchronized too, but Java
        // monitors are reentrant, so calling it while holding this method's lock does not block.
        String regIdtemp = (getToken().getRegId());
        String tokenFB = (getToken().getTokenFB());
        // Empties token_table before the insert, so afterwards the table holds only the row
        // written below. If that insert then fails, the table is left empty and the old values are
        // gone.
        clearTokenTable(db);
        try{

            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", token_in.getId());
            values.put("created", token_in.getCreated());
            values.put("ttl", token_in.getTtl());
            values.put("user_id", token_in.getUserId());
            // A null incoming token_fb keeps the stored one, and a non-null one replaces it.
            // Example: stored "x" with an incoming null writes "x" again.
            if (token_in.getTokenFB() == null)
                values.put("token_fb", tokenFB);
            else
                values.put("token_fb", token_in.getTokenFB());
            // When a reg_id was stored before, the incoming one is written if it is non-null and
            // differs, and the stored one is kept otherwise. With nothing stored, the incoming
            // reg_id is written only if it is non-null; otherwise the column stays NULL.
            if (regIdtemp != null ) {
                if(token_in.getRegId() != null && !token_in.getRegId().equals(regIdtemp))
                    values.put("reg_id", token_in.getRegId());
                else
                    values.put("reg_id", regIdtemp);
            }else if(token_in.getRegId() != null)
                values.put("reg_id", token_in.getRegId());

            // The insert result is not checked, so a rejected row leaves token_table empty after
            // the clear above.
            db.insert("token_table", null, values);
        }catch(Exception ex){
            Log.e(getClass().getSimpleName(), "addToken: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
    }

    //Aliases Token
    private String aliasesToken(){

        // Same prefix scheme as the other alias helpers. The doubled token_ in token_token_fb
        // comes from prefixing the token_fb column.
        StringBuilder alias_token = new StringBuilder();

        alias_token.append("id_token_db").append(" AS ").append("token_id_token_db").append(", ");
        alias_token.append("id").append(" AS ").append("token_id").append(", ");
        alias_token.append("ttl").append(" AS ").append("token_ttl").append(", ");
        alias_token.append("created").append(" AS ").append("token_created").append(", ");
        alias_token.append("user_id").append(" AS ").append("token_user_id").append(", ");
        alias_token.append("token_fb").append(" AS ").append("token_token_fb").append(", ");
        alias_token.append("reg_id").append(" AS ").append("token_reg_id");

        return alias_token.toString();
    }

    //Db Token to Class Token
    private Token parseToken(Cursor cursor){

        // id is taken with getString, unlike the int ids in the other parse helpers. ttl and
        // user_id are read as ints.
        Token token_out = new Token();

        try{
            token_out.setId(cursor.getString(cursor.getColumnIndexOrThrow("token_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseToken: " + ex.toString());
        }
        try{
            token_out.setCreated(cursor.getString(cursor.getColumnIndexOrThrow("token_created")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseToken: " + ex.toString());
        }
        try{
            token_out.setTtl(cursor.getInt(cursor.getColumnIndexOrThrow("token_ttl")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseToken: " + ex.toString());
        }
        try{
            token_out.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow("token_user_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseToken: " + ex.toString());
        }
        try{
            token_out.setTokenFB(cursor.getString(cursor.getColumnIndexOrThrow("token_token_fb")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseToken: " + ex.toString());
        }
        try{
            token_out.setRegId(cursor.getString(cursor.getColumnIndexOrThrow("token_reg_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseToken: " + ex.toString());
        }

        return token_out;
    }

    //Get Token from db
    public synchronized Token getToken(){

        // No WHERE and no ORDER BY: the first row returned is used, and addToken keeps that as the
        // only row. An empty table or a failed query gives a fresh Token.
        String SELECT_QUERY_TOKEN = "SELECT " + aliasesToken() +
                " FROM token_table";

        Token token_out = new Token();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_token = db.rawQuery(SELECT_QUERY_TOKEN, null);

            if(cursor_token!=null){
                if (cursor_token.moveToFirst()) {
                    token_out = parseToken(cursor_token);
                }
            }

        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "getToken: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return token_out;
    }

    //Add Utils on db
    public synchronized void initUtils(UtilsDb utils_in) {

       // Clears utils_table first, so at most one row holds the flags afterwards. The id column
       // stores the bleenker id, which the update methods below use in their WHERE.
       clearUtilsTable(db);

        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", utils_in.getBleenkerId());
            values.put("tutorial", utils_in.getTutorial());
            values.put("alertLike", utils_in.getAlertLike());
            values.put("alert_delete_flirt", utils_in.getAlertDeleteFlirt());

            // A rejected insert leaves utils_table empty after the clear, and later updates then
            // change nothing.
            db.insert("utils_table", null, values);

        }catch(Exception ex){
            Log.e(getClass().getSimpleName(), "initUtils: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }

    }

    //Aliases Utils
    private String aliasesUtils(){

        // Same prefix scheme with utils_; these names must match the lookups in parseUtils.
        StringBuilder alias_utils = new StringBuilder();

        alias_utils.append("id_utils_db").append(" AS ").append("utils_id_utils_db").append(", ");
        alias_utils.append("id").append(" AS ").append("utils_id").append(", ");
        alias_utils.append("tutorial").append(" AS ").append("utils_tutorial").append(", ");
        alias_utils.append("alertLike").append(" AS ").append("utils_alertLike").append(", ");
        alias_utils.append("alert_delete_flirt").append(" AS ").append("utils_alert_delete_flirt");

        return alias_utils.toString();
    }

    // Db Utils to Class Utils
    private UtilsDb parseUtils(Cursor cursor){

        // Reads the four values as ints. The id alias fills bleenkerId, the key that the updates
        // below match on.
        UtilsDb utils_out = new UtilsDb();

        try{
            utils_out.setBleenkerId(cursor.getInt(cursor.getColumnIndexOrThrow("utils_id")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseUtils: " + ex.toString());
        }

        try{
            utils_out.setAlertLike(cursor.getInt(cursor.getColumnIndexOrThrow("utils_alertLike")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseUtils: " + ex.toString());
        }

        try{
            utils_out.setTutorial(cursor.getInt(cursor.getColumnIndexOrThrow("utils_tutorial")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseUtils: " + ex.toString());
        }

        try{
            utils_out.setAlertDeleteFlirt(cursor.getInt(cursor.getColumnIndexOrThrow("utils_alert_delete_flirt")));
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "parseUtils: " + ex.toString());
        }
        return utils_out;
    }

    //Get Utils from db
    public synchronized UtilsDb getUtils(){

        // Like getToken, reads only the first row, which initUtils keeps as the only one. An empty
        // table yields a fresh UtilsDb.
        String SELECT_QUERY_UTILS = "SELECT " + aliasesUtils() + " FROM utils_table";

        UtilsDb utils_out = new UtilsDb();

        try{
            db = this.getWritableDatabase();
            Cursor cursor_utils = db.rawQuery(SELECT_QUERY_UTILS, null);
            if(cursor_utils!=null){
                if (cursor_utils.moveToFirst()) {
                    utils_out = parseUtils(cursor_utils);
                }
            }
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "getUtils: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return utils_out;
    }

    //Update Utils tutorial
    public synchronized void updateUtilsTutorial(UtilsDb utils_in) {

        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("tutorial",utils_in.getTutorial());
            // Updates only when the stored id equals utils_in's bleenker id. Example: a row stored
            // for id 57 and a call with 58 change zero rows, and nothing reports it.
            db.update("utils_table", values, "id=" + utils_in.getBleenkerId(), null);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "updateUtilsTutorial: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        db.close();
    }

    //Update Utils alertLike
    public synchronized void updateUtilsAlert(UtilsDb utils_in) {

        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Writes alertLike only; the other flags keep their stored values.
            values.put("alertLike",utils_in.getAlertLike());
            db.update("utils_table", values, "id=" + utils_in.getBleenkerId(), null);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "updateUtilsAlert: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        db.close();
    }

    //Update Utils alertdelete
    public synchronized void updateDeleteFlirtAlert(UtilsDb utils_in) {

        try{
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Writes alert_delete_flirt only, keyed by the same bleenker id as the other utils
            // updates.
            values.put("alert_delete_flirt",utils_in.getAlertDeleteFlirt());
            db.update("utils_table", values, "id=" + utils_in.getBleenkerId(), null);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "updateUtilsAlertDeleteFlirt: " + ex.toString());
        }finally {
            if(db!=null)
                db.close();
        }
    }

}
