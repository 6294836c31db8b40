/*
 * Holds the SQLite schema for a local store of six tables as string constants, built entirely by
 * concatenation when the classes load. Each nested entry class gives one table's name, its column
 * names, a prefixed alias for every column, a CREATE TABLE statement and a statement that empties
 * the table. The private type and constraint fragments below are shared by all six CREATE
 * statements, so changing one changes every table that uses it. Most tables pair a local integer
 * primary key with a separate unique id column whose conflict clause decides what a repeated
 * insert does.
 */
package com.lanvaren.dbsmanager;

import android.provider.BaseColumns;

/**
 * Definition of the entries belonging to the tables
 */
public abstract class DbTableDefinitions {

    /**
     * No spaces around the comma, because each type fragment supplies its own leading space; the
     * last column of every CREATE statement is appended without it, so a column added at the end
     * also needs this separator added after the column that used to be last.
     */
    private static final String COMMA_SEP = ",";
    /**
     * Each type and attribute fragment starts with a space so it can be appended straight after a
     * column name, as in "id" + INTEGER_TYPE giving "id INTEGER".
     */
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String UNIQUE_ATTR = " UNIQUE";
    /**
     * Conflict clauses attached to a UNIQUE constraint: with REPLACE, SQLite deletes the existing
     * row with the same value and then inserts the new one; with IGNORE, it drops the new row and
     * keeps the old one, and neither raises an error.
     */
    private static final String REPLACE = " ON CONFLICT REPLACE";
    private static final String IGNORE = " ON CONFLICT IGNORE";
    /**
     * SQLite has no native boolean storage; a column declared BOOLEAN gets NUMERIC affinity, so
     * values are normally stored as the integers 0 and 1.
     */
    private static final String BOOLEAN_TYPE = " BOOLEAN";

    /**
     * Abstract and holding only static constants, so it is used by name and never instantiated;
     * BaseColumns adds the _ID and _COUNT names, although the CREATE statement below defines no
     * "_id" column.
     */
    public static abstract class BleenkerEntry implements BaseColumns {
        /**
         * A string, not a number, and every entry class in this file carries the same "5".
         */
        public static final String VERSION = "5";
        public static final String TABLE_NAME = "bleenker_table";
        public static final String COLUMN_ID = "id";
        /**
         * Each alias is the table prefix plus the column name, here "bleenker_id", which keeps
         * same-named columns such as "id" or "created" apart when several tables appear in one
         * result.
         */
        public static final String COLUMN_ALIAS_ID = "bleenker_" + COLUMN_ID;
        /**
         * Declared INTEGER PRIMARY KEY, so SQLite makes it the rowid and assigns a value when an
         * insert leaves it null.
         */
        public static final String COLUMN_ID_BLEENKER_DB = "id_bleenker_db";
        public static final String COLUMN_ALIAS_ID_BLEENKER_DB = "bleenker_" + COLUMN_ID_BLEENKER_DB;
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_ALIAS_UUID = "bleenker_" + COLUMN_UUID;
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_ALIAS_EMAIL = "bleenker_" + COLUMN_EMAIL;
        public static final String COLUMN_FIRST_NAME = "firstName";
        public static final String COLUMN_ALIAS_FIRST_NAME = "bleenker_" + COLUMN_FIRST_NAME;
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_ALIAS_GENDER = "bleenker_" + COLUMN_GENDER;
        public static final String COLUMN_BIRTHDAY = "birthday";
        public static final String COLUMN_ALIAS_BIRTHDAY = "bleenker_" + COLUMN_BIRTHDAY;
        public static final String COLUMN_MIN_AGE = "minAge";
        public static final String COLUMN_ALIAS_MIN_AGE = "bleenker_" + COLUMN_MIN_AGE;
        public static final String COLUMN_MAX_AGE = "maxAge";
        public static final String COLUMN_ALIAS_MAX_AGE = "bleenker_" + COLUMN_MAX_AGE;
        public static final String COLUMN_MAX_DISTANCE = "maxDistance";
        public static final String COLUMN_ALIAS_MAX_DISTANCE = "bleenker_" + COLUMN_MAX_DISTANCE;
        public static final String COLUMN_RELATIONSHIP_STATUS = "relationshipStatus";
        public static final String COLUMN_ALIAS_RELATIONSHIP_STATUS = "bleenker_" + COLUMN_RELATIONSHIP_STATUS;
        public static final String COLUMN_PROFILE_PICTURE = "profilePicture";
        public static final String COLUMN_ALIAS_PROFILE_PICTURE = "bleenker_" + COLUMN_PROFILE_PICTURE;
        public static final String COLUMN_LOCALE = "locale";
        public static final String COLUMN_ALIAS_LOCALE = "bleenker_" + COLUMN_LOCALE;
        public static final String COLUMN_TIMEZONE = "timezone";
        public static final String COLUMN_ALIAS_TIMEZONE = "bleenker_" + COLUMN_TIMEZONE;
        public static final String COLUMN_LIKE_MALE = "likeMale";
        public static final String COLUMN_ALIAS_LIKE_MALE = "bleenker_" + COLUMN_LIKE_MALE;
        public static final String COLUMN_LIKE_FEMALE = "likeFenale";
        public static final String COLUMN_ALIAS_LIKE_FEMALE = "bleenker_" + COLUMN_LIKE_FEMALE;
        public static final String COLUMN_NOTIFY_MATCH = "notifyMatch";
        public static final String COLUMN_ALIAS_NOTIFY_MATCH = "bleenker_" + COLUMN_NOTIFY_MATCH;
        public static final String COLUMN_NOTIFY_CHAT = "notifyChat";
        public static final String COLUMN_ALIAS_NOTIFY_CHAT = "bleenker_" + COLUMN_NOTIFY_CHAT;
        public static final String COLUMN_MASTER_USER = "master_user";
        public static final String COLUMN_ALIAS_MASTER_USER = "bleenker_" + COLUMN_MASTER_USER;


        /**
         * Produces one statement beginning "CREATE TABLE bleenker_table ( id_bleenker_db INTEGER
         * PRIMARY KEY,id INTEGER UNIQUE ON CONFLICT REPLACE,..." with the columns in the order
         * listed here, not the order of the constants above. Because of REPLACE, inserting a row
         * whose "id" already exists removes the old row first, so the stored row can receive a new
         * id_bleenker_db.
         */
        public static final String SQL_CREATE_BLEENKER_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COLUMN_ID_BLEENKER_DB + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_ID + INTEGER_TYPE + UNIQUE_ATTR + REPLACE + COMMA_SEP +
                        COLUMN_MASTER_USER + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_FIRST_NAME + TEXT_TYPE + COMMA_SEP +
                        COLUMN_UUID + TEXT_TYPE + COMMA_SEP +
                        COLUMN_GENDER + TEXT_TYPE + COMMA_SEP +
                        COLUMN_BIRTHDAY + TEXT_TYPE + COMMA_SEP +
                        COLUMN_RELATIONSHIP_STATUS + TEXT_TYPE + COMMA_SEP +
                        COLUMN_TIMEZONE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_EMAIL + TEXT_TYPE + COMMA_SEP +
                        COLUMN_LOCALE + TEXT_TYPE + COMMA_SEP +
                        COLUMN_PROFILE_PICTURE + TEXT_TYPE + COMMA_SEP +
                        COLUMN_MIN_AGE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_MAX_AGE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_MAX_DISTANCE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_LIKE_MALE + BOOLEAN_TYPE + COMMA_SEP +
                        COLUMN_LIKE_FEMALE + BOOLEAN_TYPE + COMMA_SEP +
                        COLUMN_NOTIFY_CHAT + BOOLEAN_TYPE + COMMA_SEP +
                        COLUMN_NOTIFY_MATCH + BOOLEAN_TYPE +
                        " )";


        /**
         * DELETE with no WHERE clause removes every row but keeps the table and its schema, unlike
         * DROP TABLE; the leading space does not affect execution.
         */
        public static final String SQL_DELETE_OVERALL_BLEENKER_TABLE =
                " DELETE FROM " + TABLE_NAME;
    }


    /**
     * Same layout as the other entries, with the prefix "location_" for every alias.
     */
    public static abstract class LocationEntry implements BaseColumns{
        public static final String VERSION = "5";
        public static final String TABLE_NAME = "location_table";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_ALIAS_ID = "location_" + COLUMN_ID;
        public static final String COLUMN_ID_LOCATION_DB = "id_location_db";
        public static final String COLUMN_ALIAS_ID_LOCATION_DB = "location_" + COLUMN_ID_LOCATION_DB;
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ALIAS_NAME = "location_" + COLUMN_NAME;
        public static final String COLUMN_LOGO_DARK = "logoDark";
        public static final String COLUMN_ALIAS_LOGO_DARK = "location_" + COLUMN_LOGO_DARK;
        public static final String COLUMN_LOGO_BRIGHT = "logoBright";
        public static final String COLUMN_ALIAS_LOGO_BRIGHT = "location_" + COLUMN_LOGO_BRIGHT;

        /**
         * Traced through the fragments, this yields "CREATE TABLE location_table ( id_location_db
         * INTEGER PRIMARY KEY,id INTEGER UNIQUE ON CONFLICT REPLACE,name TEXT,logoBright
         * TEXT,logoDark TEXT )". A repeated "id" therefore overwrites the earlier location row.
         */
        public static final String SQL_CREATE_LOCATION_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COLUMN_ID_LOCATION_DB + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_ID + INTEGER_TYPE + UNIQUE_ATTR + REPLACE + COMMA_SEP +
                        COLUMN_NAME + TEXT_TYPE + COMMA_SEP +
                        COLUMN_LOGO_BRIGHT + TEXT_TYPE + COMMA_SEP +
                        COLUMN_LOGO_DARK + TEXT_TYPE +
                        " )";


        public static final String SQL_DELETE_LOCATION_TABLE =
                " DELETE FROM " + TABLE_NAME;
    }
    /**
     * Rows here carry plain integer references in id_bleenker, id_message and id_location; no
     * FOREIGN KEY clause is declared, so SQLite does not check that those ids exist.
     */
    public static abstract class MatchEntry implements BaseColumns{
        public static final String VERSION = "5";
        public static final String TABLE_NAME = "match_table";
        public static final String COLUMN_ID = "id";
        /**
         * With the "match_" prefix, this alias becomes "match_id", the same text as the real
         * match_id column in the notification and message tables.
         */
        public static final String COLUMN_ALIAS_ID = "match_" + COLUMN_ID;
        public static final String COLUMN_ID_MATCH_DB = "id_match_db";
        public static final String COLUMN_ALIAS_ID_MATCH_DB = "match_" + COLUMN_ID_MATCH_DB;
        public static final String COLUMN_ID_BLEENKER = "id_bleenker";
        public static final String COLUMN_ALIAS_ID_BLEENKER = "match_" + COLUMN_ID_BLEENKER;
        public static final String COLUMN_CREATED = "created";
        public static final String COLUMN_ALIAS_CREATED = "match_" + COLUMN_CREATED;
        public static final String COLUMN_FLIRT = "flirt";
        public static final String COLUMN_ALIAS_FLIRT = "match_" + COLUMN_FLIRT;
        public static final String COLUMN_ID_MESSAGE= "id_message";
        public static final String COLUMN_ALIAS_ID_MESSAGE = "match_" + COLUMN_ID_MESSAGE;
        public static final String COLUMN_ID_LOCATION = "id_location";
        public static final String COLUMN_ALIAS_ID_LOCATION = "match_" + COLUMN_ID_LOCATION;
        public static final String COLUMN_TEXT = "text";
        public static final String COLUMN_ALIAS_TEXT = "match_" + COLUMN_TEXT;

        /**
         * flirt is the only column in the file with a DEFAULT, so an insert that omits it stores 0
         * rather than null.
         */
        public static final String SQL_CREATE_MATCH_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COLUMN_ID_MATCH_DB + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_ID + INTEGER_TYPE + UNIQUE_ATTR + REPLACE + COMMA_SEP +
                        COLUMN_CREATED + TEXT_TYPE + COMMA_SEP +
                        COLUMN_FLIRT + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_ID_BLEENKER + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_ID_MESSAGE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_ID_LOCATION + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_TEXT + TEXT_TYPE +
                        " )";


        public static final String SQL_DELETE_MATCH_TABLE =
                " DELETE FROM " + TABLE_NAME;
    }
    /**
     * Uses the prefix "notification_" for aliases; its match_id and message_id columns share their
     * names with columns and aliases in other tables.
     */
    public static abstract class NotificationEntry implements BaseColumns{
        public static final String VERSION = "5";
        public static final String TABLE_NAME = "notification_table";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_ALIAS_ID = "notification_" + COLUMN_ID;
        public static final String COLUMN_ID_NOTIFICATION_DB = "id_notification_db";
        public static final String COLUMN_ALIAS_ID_NOTIFICATION_DB = "notification_" + COLUMN_ID_NOTIFICATION_DB;
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_ALIAS_TYPE = "notification_" + COLUMN_TYPE;
        public static final String COLUMN_CREATED = "created";
        public static final String COLUMN_ALIAS_CREATED = "notification_" + COLUMN_CREATED;
        public static final String COLUMN_MATCH_ID = "match_id";
        public static final String COLUMN_ALIAS_MATCH_ID = "notification_" + COLUMN_MATCH_ID;
        public static final String COLUMN_MESSAGE_ID = "message_id";
        public static final String COLUMN_ALIAS_MESSAGE_ID = "notification_" + COLUMN_MESSAGE_ID;
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_ALIAS_TITLE = "notification_" + COLUMN_TITLE;
        public static final String COLUMN_BODY = "body";
        public static final String COLUMN_ALIAS_BODY = "notification_" + COLUMN_BODY;
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_ALIAS_MESSAGE = "notification_" + COLUMN_MESSAGE;
        public static final String COLUMN_READ = "read";
        public static final String COLUMN_ALIAS_READ = "notification_" + COLUMN_READ;

        /**
         * Unlike the other tables, "id" uses ON CONFLICT IGNORE, so a second insert with an
         * existing id is silently dropped and the first stored notification, including its read
         * flag, stays unchanged.
         */
        public static final String SQL_CREATE_NOTIFICATION_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COLUMN_ID_NOTIFICATION_DB + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_ID + INTEGER_TYPE + UNIQUE_ATTR + IGNORE + COMMA_SEP +
                        COLUMN_TYPE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_CREATED + TEXT_TYPE + COMMA_SEP +
                        COLUMN_MATCH_ID + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_MESSAGE_ID + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_TITLE + TEXT_TYPE + COMMA_SEP +
                        COLUMN_BODY + TEXT_TYPE + COMMA_SEP +
                        COLUMN_MESSAGE + TEXT_TYPE + COMMA_SEP +
                        COLUMN_READ + BOOLEAN_TYPE +
                        " )";

        public static final String SQL_DELETE_NOTIFICATION_TABLE =
                " DELETE FROM " + TABLE_NAME;
    }
    /**
     * The alias of "id" here is "message_id", which is the same text as the message_id column of
     * the notification table.
     */
    public static abstract class MessageEntry implements BaseColumns{
        public static final String VERSION = "5";
        public static final String TABLE_NAME = "message_table";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_ALIAS_ID = "message_" + COLUMN_ID;
        public static final String COLUMN_ID_MESSAGE_DB = "id_message_db";
        public static final String COLUMN_ALIAS_ID_MESSAGE_DB = "message_" + COLUMN_ID_MESSAGE_DB;
        public static final String COLUMN_TEXT = "text";
        public static final String COLUMN_ALIAS_TEXT = "message_" + COLUMN_TEXT;
        public static final String COLUMN_CREATED = "created";
        public static final String COLUMN_ALIAS_CREATED = "message_" + COLUMN_CREATED;
        public static final String COLUMN_DELIVERED = "delivered";
        public static final String COLUMN_ALIAS_DELIVERED = "message_" + COLUMN_DELIVERED;
        public static final String COLUMN_SENDER_ID = "sender_id";
        public static final String COLUMN_ALIAS_SENDER_ID = "message_" + COLUMN_SENDER_ID;
        public static final String COLUMN_MATCH_ID = "match_id";
        public static final String COLUMN_ALIAS_MATCH_ID = "message_" + COLUMN_MATCH_ID;
        public static final String COLUMN_ATTACHED_PICTURE = "attached_picture";
        public static final String COLUMN_ALIAS_ATTACHED_PICTURE = "message_" + COLUMN_ATTACHED_PICTURE;


        /**
         * attached_picture is appended with no type fragment, so SQLite gives it BLOB (no)
         * affinity and stores each value in whatever type it was bound with; it is the last
         * column, so it also has no trailing separator.
         */
        public static final String SQL_CREATE_MESSAGE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COLUMN_ID_MESSAGE_DB + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_ID + INTEGER_TYPE + UNIQUE_ATTR + REPLACE + COMMA_SEP +
                        COLUMN_TEXT + TEXT_TYPE + COMMA_SEP +
                        COLUMN_CREATED + TEXT_TYPE + COMMA_SEP +
                        COLUMN_DELIVERED + TEXT_TYPE + COMMA_SEP +
                        COLUMN_SENDER_ID + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_MATCH_ID + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_ATTACHED_PICTURE +
                        " )";

        public static final String SQL_DELETE_MESSAGE_TABLE =
                " DELETE FROM " + TABLE_NAME;
    }
    /**
     * Uses the prefix "token_" for aliases, which turns token_fb into the alias "token_token_fb".
     */
    public static abstract class TokenEntry implements BaseColumns{
        public static final String VERSION = "5";
        public static final String TABLE_NAME = "token_table";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_ALIAS_ID = "token_" + COLUMN_ID;
        public static final String COLUMN_ID_TOKEN_DB = "id_token_db";
        public static final String COLUMN_ALIAS_ID_TOKEN_DB = "token_" + COLUMN_ID_TOKEN_DB;
        public static final String COLUMN_TTL = "ttl";
        public static final String COLUMN_ALIAS_TTL = "token_" + COLUMN_TTL;
        public static final String COLUMN_CREATED = "created";
        public static final String COLUMN_ALIAS_CREATED = "token_" + COLUMN_CREATED;
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_ALIAS_USER_ID = "token_" + COLUMN_USER_ID;
        public static final String COLUMN_TOKEN_FB = "token_fb";
        public static final String COLUMN_ALIAS_TOKEN_FB = "token_" + COLUMN_TOKEN_FB;
        public static final String COLUMN_REG_ID = "reg_id";
        public static final String COLUMN_ALIAS_REG_ID = "token_" + COLUMN_REG_ID;


        /**
         * Here "id" is TEXT with no UNIQUE constraint or conflict clause, so inserting the same id
         * twice keeps both rows and each gets its own id_token_db.
         */
        public static final String SQL_CREATE_TOKEN_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COLUMN_ID_TOKEN_DB + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_ID + TEXT_TYPE + COMMA_SEP +
                        COLUMN_TTL + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_CREATED + TEXT_TYPE + COMMA_SEP +
                        COLUMN_USER_ID + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_TOKEN_FB + TEXT_TYPE + COMMA_SEP +
                        COLUMN_REG_ID  + TEXT_TYPE +
                        " )";

        public static final String SQL_DELETE_TOKEN_TABLE =
                " DELETE FROM " + TABLE_NAME;
    }

    /**
     * Unlike the other entries, this one defines no COLUMN_ID; its "id" column is reached through
     * COLUMN_ID_BLEENKER.
     */
    public static abstract class UtilsEntry implements BaseColumns {
        public static final String VERSION = "5";
        public static final String TABLE_NAME = "utils_table";
        /**
         * The constant name differs from its value, so the stored column is "id" and its alias is
         * "utils_id".
         */
        public static final String COLUMN_ID_BLEENKER = "id";
        public static final String COLUMN_ALIAS_ID_BLEENKER = "utils_" + COLUMN_ID_BLEENKER;
        public static final String COLUMN_ID_UTILS_DB = "id_utils_db";
        public static final String COLUMN_ALIAS_ID_UTILS_DB = "utils_" + COLUMN_ID_UTILS_DB;
        public static final String COLUMN_ALERT_LIKE = "alertLike";
        public static final String COLUMN_ALIAS_ALERT_LIKE = "utils_" + COLUMN_ALERT_LIKE;
        public static final String COLUMN_ALERT_DELETE_FLIRT = "alert_delete_flirt";
        public static final String COLUMN_ALIAS_ALERT_DELETE_FLIRT = "utils_" + COLUMN_ALERT_DELETE_FLIRT;
        public static final String COLUMN_TUTORIAL = "tutorial";
        public static final String COLUMN_ALIAS_TUTORIAL = "utils_" + COLUMN_TUTORIAL;

        /**
         * Every column is INTEGER, and none is UNIQUE, so repeated inserts for the same "id" add
         * further rows instead of replacing one.
         */
        public static final String SQL_CREATE_UTILS_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COLUMN_ID_UTILS_DB + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_ID_BLEENKER + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_TUTORIAL + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_ALERT_LIKE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_ALERT_DELETE_FLIRT + INTEGER_TYPE +
                        " )";

        /**
         * Empties utils_table the same way the other delete statements empty their tables, leaving
         * the table itself in place.
         */
        public static final String SQL_DELETE_UTILS_TABLE =
                " DELETE FROM " + TABLE_NAME;
    }

}
