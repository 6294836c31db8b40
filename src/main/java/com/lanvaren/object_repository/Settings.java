/*
 * Holds age bounds, a maximum distance, two gender-interest flags and two notification flags as
 * plain values. No setter checks ranges, so minAge can exceed maxAge. getProgressDistance maps
 * maxDistance onto a seekbar step from 0 to 7.
 */
package com.lanvaren.object_repository;

/**
 * Objetos de confgurações que variam em seus valores. Ex: distance, ProfileAge,ProfileGender.
 */
public class Settings {

    int minAge;

    int maxAge;

    int maxDistance;

    boolean likeMale;

    boolean likeFemale;

    boolean notifyChat;

    boolean notifyMatch;

    public int getMinAge() {
        return this.minAge;
    }

    public void setMinAge(int value) {
        this.minAge = value;
    }

    public int getMaxAge() {
        return this.maxAge;
    }

    public void setMaxAge(int value) {
        this.maxAge = value;
    }

    public int getMaxDistance() {
        return this.maxDistance;
    }

    public void setMaxDistance(int value) {
        this.maxDistance = value;
    }

    public boolean getLikeMale() {
        return this.likeMale;
    }

    public void setLikeMale(boolean value) {
        this.likeMale = value;
    }

    public boolean getLikeFemale() {
        return this.likeFemale;
    }

    public void setLikeFemale(boolean value) {
        this.likeFemale = value;
    }

    public boolean getNotifyChat() {
        return this.notifyChat;
    }

    public void setNotifyChat(boolean value) {
        this.notifyChat = value;
    }

    public boolean getNotifyMatch() {
        return this.notifyMatch;
    }

    public void setNotifyMatch(boolean value) {
        this.notifyMatch = value;
    }

    /**
     * Obtem o progresso da distancia para ser exibida nos settings em forma de seekbar.
     * @return retorn o progresso int.
     */
    public int getProgressDistance(){
        // Any distance that is not one of the seven listed values, such as 0 or 30, keeps this
        // default and maps to step 7, one past 1000.
        int progress = 7;

        // Only exact matches count: 250 gives 4, but 26 does not round to 25.
        switch (this.maxDistance){
            case 10: progress = 0;
                break;
            case 25: progress = 1;
                break;
            case 50: progress = 2;
                break;
            case 100: progress = 3;
                break;
            case 250: progress = 4;
                break;
            case 500: progress = 5;
                break;
            case 1000: progress = 6;
                break;
            default: break;
        }
        return progress;
    }

}
