/*
 * Holds the data for one profile card (profile id, uuid, name, age, picture URL, a second UUID and
 * gender) plus three listener slots filled after construction. The data fields have no setters, so
 * a card's content is fixed once built and only the listeners can be replaced. The listeners start
 * null, so code that fires them must check first.
 */
package com.lanvaren.object_repository;

import android.view.View;

/**
 * Dados de um cartão de perfil e seus listeners.
 */
public class CardModel {
    private String userName;

    private int userAge;

    private String profilePicURL;

    private String bleenkUUID;

    private String uuid;

    private String userGender;

    private int profileId;

    /**
     * Receives like, dislike and flirt decisions for a card; this class only stores it and never
     * invokes it.
     */
    private OnCardDimissedListener mOnCardDimissedListener = null;

    private OnClickListener mOnClickListener = null;

    private View.OnLongClickListener mOnLongClickListener = null;

    public interface OnCardDimissedListener {
        void onLike(CardModel card);

        void onDislike(CardModel card);

        void onFlirt(CardModel Card);
    }

    /**
     * This is the nested CardModel interface, not View.OnClickListener, while the long-click slot
     * uses View.OnLongClickListener directly.
     */
    public interface OnClickListener {
        void OnClickListener();
        void OnLongClickListener();
    }

    /**
     * Argument order differs from field order: bleenkerUUID, the sixth argument, is stored in
     * bleenkUUID, and gender, the last, in userGender.
     */
    public CardModel(int profileId, String uuid, String userName,
                     int userAge, String profilePicURL, String bleenkerUUID, String gender) {
        this.profileId = profileId;
        this.userAge = userAge;
        this.userName = userName;
        this.profilePicURL = profilePicURL;
        this.bleenkUUID = bleenkerUUID;
        this.uuid = uuid;
        this.userGender = gender;
    }

    public CardModel() {
        // Numeric fields become 0 and every string becomes empty rather than null, so getters on a
        // default card never return null strings.
        this(0, "", "",  0, "", "", "");
    }

    public void setOnCardDimissedListener(OnCardDimissedListener listener) {
        this.mOnCardDimissedListener = listener;
    }

    public OnCardDimissedListener getOnCardDimissedListener() {
        return this.mOnCardDimissedListener;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        mOnLongClickListener = longClickListener;
    }

    public OnClickListener getOnClickListener() {
        return this.mOnClickListener;
    }

    public View.OnLongClickListener getOnLongClickListener() {
        return this.mOnLongClickListener;
    }

    public int getProfileId() {
        return profileId;
    }

    public String getUserName() {
        return userName;
    }

    public int getUserAge() {
        return userAge;
    }

    public String getProfilePicURL() {
        return profilePicURL;
    }

    public String getBleenkUUID() {
        return bleenkUUID;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUserGender() {
        return userGender;
    }
}
