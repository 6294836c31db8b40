package com.lanvaren.object_repository;

/**
 * A date or drive coupon offered in the chat: a place with its link, address and images. The
 * latitude keeps the accessor names setLatidude/getLatidude its callers use. Numbers are 0 and
 * strings null until set; 0 coordinates mean no place on the map.
 */
public class Coupon {

    int id;

    String name;

    String url;

    String address;

    String city;

    double latitude;

    double longitude;

    String headerImage;

    String contentImage;

    public void setId(int value) {
        this.id = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public double getLatidude() {
        return this.latitude;
    }

    public void setLatidude(double value) {
        this.latitude = value;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double value) {
        this.longitude = value;
    }

    public String getHeaderImage() {
        return this.headerImage;
    }

    public void setHeaderImage(String value) {
        this.headerImage = value;
    }

    public String getContentImage() {
        return this.contentImage;
    }

    public void setContentImage(String value) {
        this.contentImage = value;
    }
}
