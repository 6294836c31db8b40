/*
 * Binds a list of chat messages to rows of the sms_row layout, one row per message, and mirrors
 * the row for the user's own messages versus the match's. getView reuses rows through a ViewHolder
 * stored as the row's tag, so each branch must reset every property the other branch changes. The
 * message list is the caller's ArrayList held by reference, so getCount and getItem always read
 * its current contents. Both avatars come from setMainUserPicture and setUserPicture, and attached
 * pictures load through Picasso behind a progress wheel. Every timestamp is formatted against one
 * reference time captured when the adapter is built.
 */
package com.lanvaren.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.auxiliary_components.Utils;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Message;
import com.lanvaren.object_repository.Profile;
import com.makeramen.RoundedImageView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static com.lanvaren.auxiliary_components.ImageUtility.dpToPx;
import static com.lanvaren.auxiliary_components.ImageUtility.sampleMyBitmapFromResource;

public class ChatAdapter extends ArrayAdapter {

    /**
     * The caller keeps this same list object and refills it in place; the adapter only reads it.
     */
    private ArrayList<Message> mMessages;
    private int matchUserID;
    private int matchId;
    private Context mContext;
    /**
     * Captured once in the constructor and never updated, so every row's timestamp is formatted
     * against construction time, not the moment the row is drawn.
     */
    private Date now;
    /**
     * May be null; both setUserPicture and the image viewer's sender name check for that before
     * using it.
     */
    private Match match;
    private String uuid;

    public ChatAdapter(Context context, ArrayList<Message> messages,Match match,int matchUserID,int matchId ,String uuid) {
        // Resource id 0 because getView inflates its own layout; the superclass's own item list
        // stays empty, which is why getCount and getItem are overridden to read mMessages.
        super(context, 0);
        mContext = context;
        mMessages = messages;
        this.matchUserID=matchUserID;
        this.matchId=matchId;
        this.match=match;
        this.now=new Date();
        this.uuid=uuid;
    }

    @Override
    public int getCount() {
        // A null list passed to the constructor would throw here on the first layout pass.
        return mMessages.size();
    }

    @Override
    public Message getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final Message message = getItem(position);
        ViewHolder holder;

        // Inflation and the findViewById lookups happen only for a fresh row; a recycled row
        // already carries its holder as its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sms_row, parent, false);
            holder.containerSMS = (LinearLayout) convertView.findViewById(R.id.containerSMS);
            // dateText and timestamp look up the same id, R.id.timestamp, so both fields point at
            // one TextView.
            holder.dateText = (TextView) convertView.findViewById(R.id.timestamp);
            holder.avatarLeft = (RoundedImageView) convertView.findViewById(R.id.avatarSMSleft);
            holder.avatarRight = (RoundedImageView) convertView.findViewById(R.id.avatarSMSright);
            holder.message = (LinearLayout) convertView.findViewById(R.id.message_text);
            holder.messageBody = (TextView) convertView.findViewById(R.id.messageBody);
            holder.chatMessageLayout = (FrameLayout) convertView.findViewById(R.id.chatMessageLayout);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.messageBubble = (LinearLayout) convertView.findViewById(R.id.messageBubble);

            holder.messageImage=(ImageView)convertView.findViewById(R.id.message_image_view);
            holder.messageImageContainer=(FrameLayout)convertView.findViewById(R.id.message_image_container);
            holder.spinnerImage=(ProgressWheel)convertView.findViewById(R.id.spinner_send_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.messageBody.setText(message.getText());
        // These params objects are changed in place below; only the message container's params are
        // passed back through setLayoutParams, while the others are edited without being set
        // again.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.message.getLayoutParams();
        LinearLayout.LayoutParams avatarLeftParams = (LinearLayout.LayoutParams) holder.avatarLeft.getLayoutParams();
        LinearLayout.LayoutParams avatarRightParams = (LinearLayout.LayoutParams) holder.avatarRight.getLayoutParams();
        FrameLayout.LayoutParams messageBubbleLP = (FrameLayout.LayoutParams) holder.messageBubble.getLayoutParams();
        LinearLayout.LayoutParams containerSMSParams=(LinearLayout.LayoutParams) holder.containerSMS.getLayoutParams();

        // Both avatars are loaded on every bind, even though only one stays visible for a given
        // message.
        setMainUserPicture(holder);
        setUserPicture(holder);
        // Check if it is main user's message or match one
        if (message.isMine()) {
            holder.avatarLeft.setVisibility(View.GONE);
            holder.avatarRight.setVisibility(View.VISIBLE);
            holder.chatMessageLayout.setBackgroundResource(R.mipmap.msg_out);
            holder.spinnerImage.setBarColor(getContext().getResources().getColor(R.color.mainWhite));

            // An id of 0 is treated as not yet sent: the bubble fades to 0.7 alpha and the
            // timestamp shows message_not_send_temp instead of a time; any other id restores full
            // opacity.
            if (message.getId()!=0){holder.chatMessageLayout.animate().alpha(1f).setDuration(500);}
            else {holder.chatMessageLayout.animate().alpha(0.7f).setDuration(500);}
            holder.chatMessageLayout.setVisibility(View.VISIBLE);
            holder.messageBody.setTextColor(Color.WHITE);
            holder.timestamp.setTextColor(Color.WHITE);
            lp.gravity = Gravity.RIGHT;
            avatarRightParams.gravity = Gravity.RIGHT;
            avatarLeftParams.gravity = Gravity.RIGHT;
            containerSMSParams.gravity=Gravity.RIGHT;
            // Margins are swapped between the two branches: 8dp left and 18dp right for own
            // messages, 18dp left and 8dp right for the match's.
            messageBubbleLP.leftMargin=ImageUtility.dpToPx(mContext,8);
            messageBubbleLP.rightMargin=ImageUtility.dpToPx(mContext,18);
            // Format date and show it
            String time;
            // When the reference time falls in daylight time for the default zone, the zone's DST
            // savings are subtracted before formatting; with savings of 3,600,000 ms the reference
            // moves one hour earlier.
            if (Calendar.getInstance().getTimeZone().inDaylightTime(now)) {
                long offset= Calendar.getInstance().getTimeZone().
                        getDSTSavings();
                long milliSec=now.getTime()-offset;
                String dateToConvert = message.getCreated();
                time = Utils.dateFormatter(dateToConvert, milliSec, mContext);
            }
            else {
                long milliSec=now.getTime();
                String dateToConvert = message.getCreated();
                time = Utils.dateFormatter(dateToConvert, milliSec, mContext);
            }

            if (message.getId()!=0) {
            holder.dateText.setText(time);}
            else {
                holder.dateText.setText(R.string.message_not_send_temp);
            }



        } else {
            holder.avatarRight.setVisibility(View.GONE);
            holder.avatarLeft.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind, so a recycled row never opens the wrong
            // profile; a NullPointerException while starting the activity is only printed.
            holder.avatarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent;
                        intent=new Intent(mContext,ProfileActivity.class);
                        intent.putExtra("Profile ID",matchUserID);
                        intent.putExtra("matchId",matchId);
                        intent.putExtra("uuid",uuid);
                        mContext.startActivity(intent);}
                    catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }
            });
            holder.chatMessageLayout.setBackgroundResource(R.mipmap.msg_in);
            holder.spinnerImage.setBarColor(getContext().getResources().getColor(R.color.flatRed));
            // A recycled row may have dimmed an unsent message of mine.
            holder.chatMessageLayout.animate().alpha(1f).setDuration(500);

            holder.messageBody.setTextColor(Color.BLACK);
            holder.timestamp.setTextColor(Color.BLACK);

            lp.gravity = Gravity.LEFT;
            avatarLeftParams.gravity = Gravity.LEFT;
            avatarRightParams.gravity = Gravity.LEFT;
            containerSMSParams.gravity=Gravity.LEFT;
            messageBubbleLP.leftMargin=ImageUtility.dpToPx(mContext,18);
            messageBubbleLP.rightMargin=ImageUtility.dpToPx(mContext,8);
            String time;
            if (Calendar.getInstance().getTimeZone().inDaylightTime(now)) {
                long offset= Calendar.getInstance().getTimeZone().
                        getDSTSavings();
                long milliSec=now.getTime()-offset;
                String dateToConvert = message.getCreated();
                time = Utils.dateFormatter(dateToConvert, milliSec, mContext);
            }
            else {
                long milliSec=now.getTime();
                String dateToConvert = message.getCreated();
                time = Utils.dateFormatter(dateToConvert, milliSec, mContext);

            }
            holder.dateText.setText(time);
        }

        // Passing the params back applies the gravity changed above.
        holder.message.setLayoutParams(lp);
        // check if there is a picture message in the text section of the row or if it is a text
        if (message.getAttachedPicture()!=null){

            // The wheel stays visible until onSuccess hides it; on error it remains shown and only
            // a toast appears.
            holder.spinnerImage.setVisibility(View.VISIBLE);

            holder.messageImageContainer.setVisibility(View.VISIBLE);
            // A final copy is needed so the anonymous Callback can reach the holder.
            final ViewHolder finalHolder = holder;
            // A recycled row's listener would open the previous message's picture until this one
            // has loaded.
            holder.messageImage.setOnClickListener(null);
            // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, and the image is resized
            // to 170x190 dp before display.
            Picasso.with(mContext).load(Uri.parse(message.getAttachedPicture()))
                    .config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getContext(),170),ImageUtility.dpToPx(getContext(),190)).into(holder.messageImage, new Callback() {
                @Override
                public void onSuccess() {
                    finalHolder.spinnerImage.setVisibility(View.GONE);
                    // Set on click listener on each picture to view it in full screen
                    finalHolder.messageImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(mContext, ImageViewerActivity.class);

                            Bundle b = new Bundle();
                            // The viewer receives the picture URL, the raw creation string and a
                            // sender label padded with spaces.
                            b.putString("url", message.getAttachedPicture());
                            b.putString("timestamp",message.getCreated());
                            if (message.isMine()) {
                                b.putString("sentFrom"," me ");
                            }else {
                                // Without a match, as in setUserPicture, no name is known.
                                b.putString("sentFrom"," "+ (match != null ? match.getBleenker().getProfile().getFirstName() : ""));
                            }
                            i.putExtras(b);
                            mContext.startActivity(i);
                        }
                    });


                }

                @Override
                public void onError() {
                    Toast.makeText(getContext(), R.string.error_during_loading_imageviewer,Toast.LENGTH_SHORT).show();
                }
            });

            // Picture messages show only the image container; the text body is hidden.
            holder.messageBody.setVisibility(View.GONE);

        }else{

            holder.messageBody.setVisibility(View.VISIBLE);
            holder.messageBody.setText(message.getText());

            // Text rows hide the image container, which a recycled picture row may have left
            // visible.
            holder.messageImageContainer.setVisibility(View.GONE);
        }




        return convertView;

    }

    // View holder initialization
    private static class ViewHolder {

        ImageView messageImage;
        FrameLayout messageImageContainer;
        LinearLayout messageBubble;
        ProgressWheel spinnerImage;
        RoundedImageView avatarLeft;
        LinearLayout message;
        TextView messageBody;
        RoundedImageView avatarRight;
        FrameLayout chatMessageLayout;
        TextView timestamp;
        TextView dateText;
        LinearLayout containerSMS;
    }
    // Loading the match image
    private void setUserPicture(final ViewHolder holder){
        String matchImageProfile=null;
        String matchGender=null;
        if (match!=null) {
            matchImageProfile = match.getBleenker().getProfile().getProfilePicture();
            matchGender = match.getBleenker().getProfile().getGender();
        }

        if (matchImageProfile!=null) {
            final String finalMatchGender = matchGender;
            final RoundedImageView avatarLeft=holder.avatarLeft;
            // fit() waits until the view has been measured and then scales the image to its
            // bounds, cropped to the center.
            Picasso.with(mContext).load(matchImageProfile).fit().centerCrop().into(holder.avatarLeft, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    Log.e(getClass().getSimpleName(), "Error during loading user image");
                    if (finalMatchGender != null && finalMatchGender.equals("F")) {
                        // Placeholders are decoded from resources, sampled to 50x50 dp.
                        avatarLeft.setImageBitmap(sampleMyBitmapFromResource(mContext.getResources(), R.mipmap.woman_roundsquare_xx, dpToPx(mContext, 50), dpToPx(mContext, 50)));
                    } else {
                        avatarLeft.setImageBitmap(sampleMyBitmapFromResource(mContext.getResources(), R.mipmap.man_roundsquare_xx, dpToPx(mContext, 50), dpToPx(mContext, 50)));
                    }
                }
            });
        } else {
            holder.avatarLeft.setImageBitmap(sampleMyBitmapFromResource(mContext.getResources(), R.mipmap.man_roundsquare_xx,dpToPx(mContext,50),dpToPx(mContext,50)));
        }
    }
    // Loading the user image
    private void setMainUserPicture(final ViewHolder holder) {
        String userImageProfile=null;
        String userGender=null;
        // A new manager is built on each call, which means once per row bind.
        BleenkerManager bleenkerManager=new BleenkerManager(mContext);
        Profile p=bleenkerManager.getUserBleenker().getProfile();
        if (p!=null) {
            if (p.getProfilePicture()!=null){
                userImageProfile=p.getProfilePicture();
            }
            userGender=p.getGender();
        }


        if (userImageProfile==null || userImageProfile.isEmpty()){
            // The null check is on userGender, but the comparison reads p.getGender() again; both
            // hold the same value, since p is non-null whenever userGender is set.
            if (userGender!=null && p.getGender().equals("F")) {
                holder.avatarRight.setImageBitmap(sampleMyBitmapFromResource(mContext.getResources(), R.mipmap.woman_roundsquare_xx,dpToPx(mContext,50),dpToPx(mContext,50)));
            }
            else {
                holder.avatarRight.setImageBitmap(sampleMyBitmapFromResource(mContext.getResources(), R.mipmap.man_roundsquare_xx,dpToPx(mContext,50),dpToPx(mContext,50)));
            }
        }
        else {
            final String finalUserGender = userGender;
            final RoundedImageView avatarRight=holder.avatarRight;
            Picasso.with(mContext).load(userImageProfile).fit().centerCrop().into(holder.avatarRight, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    Log.e(getClass().getSimpleName(),"Error during loading user image");
                    if (finalUserGender !=null && finalUserGender.equals("F")) {
                        avatarRight.setImageBitmap(sampleMyBitmapFromResource(mContext.getResources(), R.mipmap.woman_roundsquare_xx, dpToPx(mContext, 50), dpToPx(mContext, 50)));
                    } else {
                        avatarRight.setImageBitmap(sampleMyBitmapFromResource(mContext.getResources(), R.mipmap.man_roundsquare_xx, dpToPx(mContext, 50), dpToPx(mContext, 50)));
                    }
                }
            });
        }

    }
}
