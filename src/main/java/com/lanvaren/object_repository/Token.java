package com.lanvaren.object_repository;

/**
 * Session token of the user, as stored in token_table. id is the server's session token, tokenFB
 * the Facebook access token and regId the GCM registration id; ints are 0 and strings null until
 * set.
 */
public class Token {

    String id;

    int ttl;

    String created;

    int userId;

    String tokenFB;

    String regId;

    public String getId() {
        return this.id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public int getTtl() {
        return this.ttl;
    }

    public void setTtl(int value) {
        this.ttl = value;
    }

    public String getCreated() {
        return this.created;
    }

    public void setCreated(String value) {
        this.created = value;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int value) {
        this.userId = value;
    }

    public String getTokenFB() {
        return this.tokenFB;
    }

    public void setTokenFB(String value) {
        this.tokenFB = value;
    }

    public String getRegId() {
        return this.regId;
    }

    public void setRegId(String value) {
        this.regId = value;
    }
}
