package com.lanvaren.object_repository;

/**
 * One picture of a profile's gallery; position 0 is the main picture. Ints are 0 and url null until
 * set.
 */
public class GalleryPicture {

    int id;

    int position;

    String url;

    public int getId() {
        return this.id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int value) {
        this.position = value;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String value) {
        this.url = value;
    }
}
