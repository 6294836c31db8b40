/*
 * Holds integer longitude and latitude plus a nextUUID string that starts empty, so it is never
 * null unless a caller sets it to null.
 */
package com.lanvaren.object_repository;

public class NearMe {

    int longitude;

    int latitude;

    String nextUUID = "";

    public int getLatitude() {
        return this.latitude;
    }

    public void setLatitude(int value) {
        this.latitude = value;
    }

    public int getLongitude() {
        return this.longitude;
    }

    public void setLongitude(int value) {
        this.longitude = value;
    }

    public String getNextUUID() {
        return this.nextUUID;
    }

    public void setNextUUID(String value) {
        this.nextUUID = value;
    }
}
