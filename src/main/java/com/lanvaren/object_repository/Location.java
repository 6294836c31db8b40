package com.lanvaren.object_repository;

/**
 * A place a match can be linked to (favourite location, match location). id is 0 and the strings
 * are null until set.
 */
public class Location {

    int id;

    String name;

    String logoBright;

    String logoDark;

    String text;

    public int getId() {
        return this.id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getLogoBright() {
        return this.logoBright;
    }

    public void setLogoBright(String value) {
        this.logoBright = value;
    }

    public String getLogoDark() {
        return this.logoDark;
    }

    public void setLogoDark(String value) {
        this.logoDark = value;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String value) {
        this.text = value;
    }
}
