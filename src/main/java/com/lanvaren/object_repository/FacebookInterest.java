package com.lanvaren.object_repository;

/**
 * A Facebook like shown on a profile (interests and common likes). id is 0 and the strings are
 * null until set.
 */
public class FacebookInterest {

    int id;

    String name;

    String firstName;

    String url;

    public void setId(int value) {
        this.id = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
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
