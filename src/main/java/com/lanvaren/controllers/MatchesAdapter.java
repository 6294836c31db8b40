package com.lanvaren.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.LanvarenDialog;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Notification;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Binds one row per Match; the notifications list only decides which notice icon a row shows. Both
 * lists are handed in together through setMatchesAndNotice, and until then the list is empty.
 */
public class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.ViewHolder> {

    private List<Match> matches;
    private List<Notification> notifications;
    private MatchesUtils mCallback;
    private Context context;


    /**
     * Application context, used only for the analytics events; the activity context is used for
     * views, resources, dialogs and starting activities.
     */
    private Context application;

    public MatchesAdapter(Context context, Context application) {

        this.context = context;
        this.application = application;


    }


    //newView created
    @Override
    public  ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_match_user, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);            //Inflate the layout

        return viewHolder;
    }

    //Replace contents of the view
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        //binding the fields
        setNoticeIcon(holder, matches.get(position));
        setUserInfo(holder, matches.get(position));
        setProfilePicture(holder, matches.get(position));

        //binding the OnClickListener to the holder so i can request a callback to the Activity onclick
        holder.setListener(new ViewHolder.viewHolderClicks() {
            @Override
            public void onClick(View v, int pos) {


                //taking the ID of the match clicked
                int matchId = getItem(pos).getId();
                Intent intent = new Intent(context, ChatActivity.class);
                Bundle mBundle = new Bundle();

                //put the id of the row clicked
                intent.putExtra("matchId", matchId);
                intent.putExtras(mBundle);
                //starting the ChatActivity
                context.startActivity(intent);
                // mCallback must have been set through setCallback before any row is clicked.
                mCallback.startTracker(matchId);


             }



            @Override
            public void onLongClick(View v, int pos) {

                setDeleteAlert(pos);

            }
        });


    }

    @Override
    public int getItemCount() {
        // Returns 0 until the first setMatchesAndNotice, so no row is bound while matches is still
        // null.
        return matches != null ? matches.size() : 0;
    }

    public Match getItem(int position) {
        return matches.get(position);
    }


    /**
     * Keeps the caller's list references rather than copies. On later calls the previously held
     * matches list is cleared first, so a list handed in earlier ends up empty.
     */
    public void setMatchesAndNotice(List<Match> matches, List<Notification> notifications) {

        if (this.matches != null && this.notifications != null) {

            this.matches.clear();
            this.matches = matches;
            this.notifications = notifications;

            notifyDataSetChanged();


        }
        else{//first Set

            this.matches = matches;
            this.notifications = notifications;
            notifyDataSetChanged();

        }
    }


    /**
     * Requires notifications to be non-null. Every branch sets both icons and the border width, so
     * a recycled row never keeps the previous match's state.
     */
    public void setNoticeIcon(ViewHolder holder, Match match){



        if (match.isFlirt()) {//this match is a flirt

            //set notice icon invisible
            holder.getNoticeOrange().setVisibility(View.GONE);

            //changing border color to gold
            holder.getCircleProfile().setBorderColor(context.getResources().getColor(R.color.flirt_color));
            // A flirt gets a 5-pixel border in flirt_color; a regular match is reset to 0 below.
            holder.getCircleProfile().setBorderWidth(5.0F);


            if(!notifications.isEmpty()){//this user already have a list of friend ID that bleenk him

                //special user to test if this matching user have already bleenked me
                Notification tempNotification = null;

                //checking if there's a user that bleenk me that match ID one of the matching user
                for(Notification n: notifications){

                    if (n.getMatchId() == match.getId()){

                        //this is the one
                        tempNotification = n;

                    }


                }

                // tempNotification stays null when no notification has this match ID.
                // contains(null) is then false unless the list holds a null entry. Only presence
                // matters, so if several notifications share the ID, which one is kept makes no
                // difference.
                if (notifications.contains(tempNotification)) {//the user bleenked me show gold star

                    holder.getNoticeFlirt().setVisibility(View.VISIBLE);

                } else {//the user didn't bleenked me hide the gold star or this is a flirt with me

                    holder.getNoticeFlirt().setVisibility(View.GONE);

                }
            }else{//no notifications, rely on the message id

                // This message ID check is used only when there are no notifications at all.
                if (match.getMessage().getId() == 0){//this is a flirt with me

                    holder.getNoticeFlirt().setVisibility(View.VISIBLE);

                }else{//this flirt is not with me

                    holder.getNoticeFlirt().setVisibility(View.GONE);

                }

            }

        } else {//this match it a regular match

            //set flirt icon invisible
            holder.getNoticeFlirt().setVisibility(View.GONE);

            //changing border color to none
            holder.getCircleProfile().setBorderWidth(0.0F);


            if(!notifications.isEmpty()){//this user already have a list of friend ID that bleenk him

                //special user to test if this matching user have already bleenked me
                Notification tempNotification = null;

                //checking if there's a user that bleenk me that match ID one of the matching user
                for(Notification n: notifications){

                    if (n.getMatchId() == match.getId()){

                        //this is the one
                        tempNotification = n;

                    }


                }

                // Unlike the flirt branch, a message ID of 0 shows the icon even when
                // notifications exist.
                if (notifications.contains(tempNotification) || match.getMessage().getId() == 0) {//the user bleenked me show red notice icon

                    holder.getNoticeOrange().setVisibility(View.VISIBLE);

                } else {//the user didn't bleenked me hide the red notice icon

                    holder.getNoticeOrange().setVisibility(View.GONE);
                }
            }else{//no notifications, rely on the message id

                if (match.getMessage().getId() == 0) {

                    holder.getNoticeOrange().setVisibility(View.VISIBLE);

                } else {

                    holder.getNoticeOrange().setVisibility(View.GONE);

                }

            }


        }




    }


    /**
     * Shows, for example, "FirstName, 25", or the first name alone when age is 0. The status line
     * is the match's message text.
     */
    public void setUserInfo(ViewHolder holder, Match match){
        /**
         * First name and age.
         * If age is 0 only first name
         */
        if(match.getBleenker().getProfile().getAge()!= 0){

            holder.getUserNameAndAge().setText(match.getBleenker().getProfile().getFirstName() + ", " + match.getBleenker().getProfile().getAge());

        }else{

            holder.getUserNameAndAge().setText(match.getBleenker().getProfile().getFirstName());

        }


        /**
         *Setting status
         */

        holder.getStatus().setText(match.getMessage().getText());

    }



    /**
     * Here we take the url of the picture from the server and we put it on the ImageView.
     * If the picture returned from the server are null it's gonna call a default icon that we have
     * in our res folder
     * @param holder
     * @param match
     */

    public void setProfilePicture(ViewHolder holder, final Match match){

        String url = match.getBleenker().getProfile().getProfilePicture();
        String userGender = match.getBleenker().getProfile().getGender();

        //placeHolderRes is the default profile pic resource
        int placeHolderRes = R.mipmap.man_roundsquare_xx;


        //check if the user set the gender
        if (userGender != null){

            // Only "F" selects the woman placeholder; any other value, or null, keeps the man one.
            if(userGender.equals("F")){
                //female users get the female placeholder
                placeHolderRes = R.mipmap.woman_roundsquare_xx;
            }
        }

        // A null URL skips Picasso and sets the decoded placeholder at once. Otherwise the
        // placeholder resource shows while loading, and the decoded bitmap is used on error.
        if (url != null){

            Picasso picasso = Picasso.with(context);

            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, with no alpha channel.
            picasso.load(url)
                    .fit().centerInside()
                    .config(Bitmap.Config.RGB_565)
                    .noFade()
                    .placeholder(placeHolderRes)
                    .into(holder.getCircleProfile(), new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {

                            setPlaceholder(match, holder.getCircleProfile());
                        }
                    });

        }else{

            // A recycled row may still be loading the previous match's picture.
            Picasso.with(context).cancelRequest(holder.getCircleProfile());
            setPlaceholder(match, holder.getCircleProfile());

        }

    }


    //if the url is not good or the profile pic is not set
    private void setPlaceholder(Match matchingUser, RoundedImageView viewToPlace) {

        String userGender = matchingUser.getBleenker().getProfile().getGender();
        // The resource is decoded down to 50dp on each side, converted to pixels for this device.
        // The man image is decoded first and replaced when the gender is "F".
        Bitmap b = ImageUtility.sampleMyBitmapFromResource(context.getResources(), R.mipmap.man_roundsquare_xx, ImageUtility.dpToPx(context, 50), ImageUtility.dpToPx(context, 50));

        /**
         * check if the user set the gender (on sign up it's set)
         */
        if (userGender != null) {
            if (userGender.equals("F")) {

                b = ImageUtility.sampleMyBitmapFromResource(context.getResources(), R.mipmap.woman_roundsquare_xx, ImageUtility.dpToPx(context, 50), ImageUtility.dpToPx(context, 50));
            }
        }

        viewToPlace.setImageBitmap(b);

    }


    /**
     * The holder is itself the click and long-click listener for the whole row. It forwards each
     * event with getAdapterPosition(), which is RecyclerView.NO_POSITION while a pending adapter
     * change hides the item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


        //declaring the fields in the holder
        private RoundedImageView circleProfile;
        private TextView userNameAndAge;
        private TextView status;
        private ImageView noticeOrange;
        private ImageView noticeFlirt;
        private viewHolderClicks listener;



        public ViewHolder(View v) {
            super(v);

            //binding the fields in the holder
            circleProfile = (RoundedImageView) v.findViewById(R.id.viewCircle);
            userNameAndAge = (TextView) v.findViewById(R.id.userNameAndAge);
            status = (TextView) v.findViewById(R.id.userStatus);
            noticeOrange = (ImageView) v.findViewById(R.id.noticeOrange);
            noticeFlirt = (ImageView) v.findViewById(R.id.noticeFlirt);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

        }

        public void setListener(viewHolderClicks listener){
            this.listener = listener;
        }

        public RoundedImageView getCircleProfile(){
            return circleProfile;
        }

        public TextView getUserNameAndAge(){
            return userNameAndAge;
        }

        public TextView getStatus(){
            return status;
        }

        public ImageView getNoticeOrange(){
            return noticeOrange;
        }

        public ImageView getNoticeFlirt(){
            return noticeFlirt;
        }

        @Override
        public void onClick(View v){
            // listener is set in onBindViewHolder, so it is in place before the row can be
            // clicked. While an adapter change is pending the row has no position, and the tap
            // is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v){
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onLongClick(v, getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }


        public static interface viewHolderClicks {
            public void onClick(View caller, int position);
            public void onLongClick(View caller, int position);
        }

    }

    /**
     * Implemented by the hosting activity. The adapter only requests removal; the activity does
     * the removal.
     */
    public static interface MatchesUtils {
        public void requestToRemoveItem(int position);

        public void startTracker(int matchId);
    }


    public void setCallback(Activity activity) {

        // Throws ClassCastException if the activity does not implement MatchesUtils.
        mCallback = (MatchesUtils) activity;

    }


    /**
     * Logs the opening of the menu, then asks for confirmation before the removal is requested.
     */
    public void setDeleteAlert(final int position) {

        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
        analyticsLanvaren.trakerEventLabel(application, context.getString(R.string.match_analytics), context.getString(R.string.open_context_menu_analytics), "");
        /**
         * Dialog to ask you if u really wanna delete the match
         */

        final LanvarenDialog lanvarenDialog = new LanvarenDialog(context, context.getResources().getString(R.string.delete_match), context.getResources().getString(R.string.delete_match_confirm), R.mipmap.ic_alert, context.getResources().getString(android.R.string.yes), context.getResources().getString(android.R.string.no), null, null);
        lanvarenDialog.createAlertPosNeg();
        DialogInterface.OnShowListener deleteListener = new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // The buttons are reached in onShow, once the dialog is shown. Replacing their
                // click listeners drops the default dismiss, so each handler calls dismiss itself.
                Button pos = lanvarenDialog.getDialogYesNo().getButton(DialogInterface.BUTTON_POSITIVE);
                pos.setTextColor(context.getResources().getColor(R.color.flirt_color));
                pos.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Removal is requested first; the delete event is logged and the dialog
                        // closed afterwards.
                        mCallback.requestToRemoveItem(position);

                        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                        analyticsLanvaren.trakerEventLabel(application, context.getString(R.string.match_analytics), context.getString(R.string.delete_analytics), "");
                        dialog.dismiss();

                    }
                });
                Button neg = lanvarenDialog.getDialogYesNo().getButton(DialogInterface.BUTTON_NEGATIVE);
                neg.setTextColor(context.getResources().getColor(R.color.keepPlayingItsAMatch));
                neg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {


                        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                        analyticsLanvaren.trakerEventLabel(application, context.getString(R.string.match_analytics), context.getString(R.string.cancel_context_menu_analytics), "");
                        dialog.dismiss();


                    }
                });

            }
        };
        lanvarenDialog.setShowListener(deleteListener);
        lanvarenDialog.showAlertPosNeg();
    }


}
