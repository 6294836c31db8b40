/*
 * Holds extended profile details: city, about text, friend and interest lists, their shared
 * counterparts, a gallery and a favourite location id. Every setter replaces its field except
 * setInterests, which appends. Lists are kept by reference, so later changes a caller makes to a
 * passed list show up here.
 */
package com.lanvaren.object_repository;

import java.util.ArrayList;

/**
 * Objeto de perfil
 */
public class Profile_v2 {

    private String city;

    private String about;

    private ArrayList<FacebookFriend> friends;

    private ArrayList<FacebookFriend> sharedFriends;

    private ArrayList<FacebookInterest> interests;

    private ArrayList<FacebookInterest> sharedLikes;

    private ArrayList<GalleryPicture> gallery;

    private int favouriteLocationId;

    public Profile_v2(){

    }

    public void setFavouriteLocationId(int favouriteLocationId) { this.favouriteLocationId = favouriteLocationId;}

    public ArrayList<GalleryPicture> getGallery() { return gallery; }

    public void setGallery(ArrayList<GalleryPicture> gallery) { this.gallery = gallery; }

    public int getFavouriteLocationId() { return favouriteLocationId; }

    public String getAbout() { return about; }

    public String getCity() { return city; }
    public void setAbout(String about) { this.about = about; }
    public void setCity(String city) { this.city = city; }

    public void setFriends(ArrayList<FacebookFriend> friends) {
        this.friends = friends;
    }

    public ArrayList<FacebookFriend> getFriends() {
        return this.friends;
    }

    /**
     * Replaces the list when the current one is null (caught as NullPointerException) or empty,
     * otherwise appends. Example: held [a] and argument [b, c] give [a, b, c]. Passing null while
     * a non-empty list is held makes addAll throw, and the catch then sets the list to null.
     */
    public void setInterests(ArrayList<FacebookInterest> interests) {
        try{
            if(this.interests.isEmpty()){
                this.interests = interests;
            }else{
                // Appends into the held list, which may be the very list an earlier caller passed
                // in, so that caller's list grows too.
                this.interests.addAll(interests);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            this.interests = interests;
        }
    }

    public ArrayList<FacebookInterest> getInterests() {
        return this.interests;
    }

    public void setSharedFriends(ArrayList<FacebookFriend> sharedFriends) {
        this.sharedFriends = sharedFriends;
    }

    public void setSharedLikes(ArrayList<FacebookInterest> sharedLikes) {
        this.sharedLikes = sharedLikes;
    }

    public ArrayList<FacebookFriend> getSharedFriends() {
        return this.sharedFriends;
    }

    public ArrayList<FacebookInterest> getSharedLikes() {
        return this.sharedLikes;
    }

}
