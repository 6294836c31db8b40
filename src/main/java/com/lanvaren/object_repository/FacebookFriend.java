package com.lanvaren.object_repository;

/**
 * A Facebook friend shown on a profile (friends and shared friends). id is 0 and the strings are
 * null until set.
 */
public class FacebookFriend {

    int id;

    String name;

    String firstName;

    String url;

    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String value) {
        this.url = value;
    }
}
