package com.lanvaren.manager;

/**
 * Manager broadcasts string constant,
 * to not have repetition.
 */

public class ConstantsBroadcats {

    /**
     * Each key's value equals its own name, so a Bundle key written with a constant is read back
     * with the same constant. Only REGISTRATION_CHAT and PERMISSION are final, so the others must
     * always be read through this class rather than copied as literals.
     */
    public static final String REGISTRATION_CHAT ="REGISTRATION_CHAT";
    /**
     * The app's own signature permission: its broadcasts are sent with it and its receivers are
     * registered with it, so no other app can send them or receive them.
     */
    public static final String PERMISSION = "com.lanvaren.permission.BROADCAST";
    /**
     * Bundle key whose value picks the request. FlirtManager and LocationsManager put one of the
     * constants below under it before calling LanvarenSyncAdapter.syncImmediately.
     */
    public static String SYNC_ADAPTER ="SYNC_ADAPTER";
    public static String LATITUDE="LATITUDE";
    public static String LONGITUDE="LONGITUDE";
    public static String NEXTUUID="NEXTUUID";
    public static String IMAGE="IMAGE";
    public static String BLEENK_ID="BLEENK_ID";
    public static String BLEENKER_ID="BLEENKER_ID";
    public static String BLEENKER_UUID="BLEENKER_UUID";
    public static String LOCATION_ID="LOCATION_ID";
    public static String MATCH_ID="MATCH_ID";
    public static String TEXT_MESSAGE="TEXT_MESSAGE";
    public static String PATH_IMAGE_MESSAGE="PATH_IMAGE_MESSAGE";
    public static String ERROR="ERROR";

//  CALL TO THE API
    public static String UPDATE_NEARME_DATA ="UPDATE_NEARME_DATA";
    public static String GET_TOKEN ="GET_TOKEN";
    public static String YES_BLEENK ="YES_BLEENK";
    public static String NO_BLEENK ="NO_BLEENK";
    public static String GET_MATCH ="GET_MATCH";
    public static String POST_FLIRT ="POST_FLIRT";
    public static String POST_FLIRT_BUY ="POST_FLIRT_BUY";
    public static String GET_FLIRT ="GET_FLIRT";
    /**
     * ORIGINAL_JSON and SIGNATURE carry the store purchase data sent with POST_FLIRT_BUY.
     */
    public static String ORIGINAL_JSON ="ORIGINAL_JSON";
    public static String SIGNATURE ="SIGNATURE";
    public static String GET_FLIRT_CONFIRMED ="GET_FLIRT_CONFIRMED";
    public static String GET_MESSAGE_BACKWARD_START = "GET_MESSAGE_BACKWARD_START";
    public static String GET_MESSAGE_BACKWARD_FINISH = "GET_MESSAGE_BACKWARD_FINISH";
    public static String MIN_ID ="MIN_ID";
    public static String MAX_ID ="MAX_ID";
    public static String GET_MESSAGE_FORWARD_START = "GET_MESSAGE_FOWARD_START";
    public static String GET_MESSAGE_FORWARD_FINISH = "GET_MESSAGE_FORWARD_FINISH";
    public static String GET_MATCH_CONFIRMED = "GET_MATCH_CONFIRMED";
    public static String GET_NOTIFICATION = "GET_NOTIFICATION";
    public static String POST_MESSAGE = "POST_MESSAGE";
    public static String POST_MESSAGE_IMAGE = "POST_MESSAGE_IMAGE";
    public static String LOGOUT = "LOGOUT";
    public static String GET_SETTINGS = "GET_SETTINGS";
    public static String PUT_SETTINGS = "PUT_SETTINGS";
    public static String GET_APP = "GET_APP";
    public static String GET_APP_FEATURES = "GET_APP_FEATURES";
    public static String POST_INSTALLATION = "POST_INSTALLATION";
    public static String GET_LOCATIONS = "GET_LOCATIONS";
    public static String GET_PICTURE = "GET_PICTURE";
    public static String POST_PICTURE = "POST_PICTURE";
    public static String POST_PICTURE_FACEBOOK = "POST_PICTURE_FACEBOOK";
    public static String DELETE_BLEENKER = "DELETE_BLEENKER";
    public static String DELETE_MATCH = "DELETE_MATCH";
    public static String REPORT = "REPORT";
    public static String REFRESH_LOCATION = "REFRESH_LOCATION";

}
