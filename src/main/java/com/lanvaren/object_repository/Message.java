/*
 * Holds one chat message: id, text, created and delivered strings, sender and match ids, an
 * optional picture and an isMine flag. Each constructor fills a different subset and leaves the
 * rest at Java defaults, null for strings and 0 for ints. compareTo orders by id alone, so sorting
 * puts lower ids first, and two messages with the same id compare as 0 even when their text
 * differs.
 */
package com.lanvaren.object_repository;

public class Message implements Comparable {

    String attachedPicture;
    int id;

    String text;

    String created;

    String delivered;

    int senderId;

    int matchId;

    int x = 0;

    boolean isMine;

    public Message(){}

    public Message(int id, String text, String created, String delivered, int senderId, int matchId,
                   String attachedPicture, boolean isMine) {

        this.id = id;
        this.text = text;
        this.created = created;
        this.delivered = delivered;
        this.senderId = senderId;
        this.matchId = matchId;
        this.isMine = isMine;
        this.attachedPicture = attachedPicture;

    }

    //Instancia o objeto que recebeu imagem.
    public Message(String text, String attachedPicture, boolean isMine){
        this.text = text;
        this.attachedPicture = attachedPicture;
        this.isMine = isMine;
    }


    public Message(String text, boolean isMine) {
        this.text = text;
        this.isMine = isMine;
    }

    /**
     * The date argument goes into delivered, not created.
     */
    public Message(String text, boolean isMine, String date) {
        this.text = text;
        this.isMine = isMine;
        this.delivered = date;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public String getCreated() {
        return this.created;
    }

    public void setCreated(String value) {
        this.created = value;
    }

    public String getDelivered() {
        return this.delivered;
    }

    public void setDelivered(String value) {
        this.delivered = value;
    }

    public int getSenderId() {
        return this.senderId;
    }

    public void setSenderId(int value) {
        this.senderId = value;
    }

    public int getMatchId() {
        return this.matchId;
    }

    public void setMatchId(int value) {
        this.matchId = value;
    }

    public String getAttachedPicture() {return this.attachedPicture;}

    public void setAttachedPicture(String attachedPicture) {this.attachedPicture = attachedPicture; }

    public boolean isMine() { return isMine; }

    public void setMine(boolean isMine) { this.isMine = isMine; }

    @Override
    public int compareTo(Object another) {
        // Compares ids only: ids 5 and 9 give -1, 9 and 5 give 1, and equal ids give 0. The
        // argument is cast to Message, so passing any other type throws ClassCastException.
        return (this.id == ((Message)another).id ? 0 : (this.id> ((Message) another).id?1:-1));
    }
}
