/*
 * Mutable data holder with one plain getter and setter per field and no checks. Any value,
 * including null or a type outside the listed ones, is stored as given.
 */
package com.lanvaren.object_repository;

/**
 * A push or server notification (type "chat", "match", "flirt" or "lanvaren"), as stored in
 * notification_table. Ints are 0, strings null and read false until set.
 */
public class Notification {

    int id;

    String type;

    /**
     * Kept as the text given; no date parsing happens here.
     */
    String created;

    /**
     * 0 is the unset value here, the same as an int field's default.
     */
    int matchId;

    int messageId;

    String title;

    String body;

    String message;

    /**
     * A primitive, so getRead never gives null; a notification whose flag was never set reads as
     * unread (false).
     */
    boolean read;

    public int getId() {
        return this.id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getCreated() {
        return this.created;
    }

    public void setCreated(String value) {
        this.created = value;
    }

    public int getMatchId() {
        return this.matchId;
    }

    public void setMatchId(int value) {
        this.matchId = value;
    }

    public int getMessageId() {
        return this.messageId;
    }

    public void setMessageId(int value) {
        this.messageId = value;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String value) {
        this.body = value;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public boolean getRead() {
        return this.read;
    }

    public void setRead(boolean value) {
        this.read = value;
    }
}
