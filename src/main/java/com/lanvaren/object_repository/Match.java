/*
 * Describes one match: its id, a flirt flag, a Bleenker and a latest Message, plus an optional
 * Location, creation string and text. The four-argument constructor leaves created, location and
 * text null, and the no-argument one leaves every field at its default for setter-based filling.
 */
package com.lanvaren.object_repository;

public class Match {

    private String created;

    private int id;

    private boolean flirt;

    private Bleenker bleenker;

    private Message message;

    private Location location;

    private String text;

    public Match(){}

    /**
     * The last_message argument is stored as message, so getMessage returns exactly what was
     * passed here.
     */
    public Match(int id_match, boolean flirt, Bleenker bleenker, Message last_message) {

        this.bleenker = bleenker;
        this.id = id_match;
        this.message = last_message;
        this.flirt = flirt;

    }

    public String getCreated() {
        return this.created;
    }

    public void setCreated(String value) {
        this.created = value;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public Bleenker getBleenker() {
        return this.bleenker;
    }

    public void setBleenker(Bleenker value) {
        this.bleenker = value;
    }

    public Message getMessage() {
        return this.message;
    }

    public void setMessage(Message value) {
        this.message = value;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location value) {
        this.location = value;
    }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public boolean isFlirt() { return flirt; }

    public void setFlirt(boolean flirt) { this.flirt = flirt; }
}
