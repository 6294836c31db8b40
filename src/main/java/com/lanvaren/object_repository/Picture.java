/*
 * Describes one picture by id, creation string, URL and origin, plus an isAnonymous flag that
 * starts false. Every field is package-private with plain accessors, and the boolean getter is
 * named getIsAnonymous.
 */
package com.lanvaren.object_repository;

public class Picture {

    int id;

    String created;

    String url;

    String origin;

    boolean isAnonymous = false;

    public int getId() {
        return this.id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getCreated() {
        return this.created;
    }

    public void setCreated(String value) {
        this.created = value;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getOrigin() {
        return this.origin;
    }

    public void setOrigin(String value) {
        this.origin = value;
    }

    public boolean getIsAnonymous() { return this.isAnonymous; }

    public void setIsAnonymous(boolean value) {
        this.isAnonymous = value;
    }

}
