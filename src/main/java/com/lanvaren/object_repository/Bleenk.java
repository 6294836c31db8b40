/*
 * Ties an id string to a Bleenker and a Location. The fields are package-private, so other classes
 * in object_repository can change them without the accessors.
 */
package com.lanvaren.object_repository;

public class Bleenk {

    String idBleenk;

    Bleenker bleenker;

    Location location;

    public String getBleenkId() {
        return this.idBleenk;
    }

    public void setBleenkId(String value) {
        this.idBleenk = value;
    }

    public Bleenker getBleenker() {
        return this.bleenker;
    }

    public void setBleenker(Bleenker value) {
        this.bleenker = value;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location value) {
        this.location = value;
    }
}
