/*
 * Shows a screen for a newly confirmed match. onCreate reads the match id from the intent extras,
 * loads the match and the other user's profile, may play a sound, adds the fragment, and puts the
 * matched user's picture behind it as a blurred background. The nested fragment shows both users'
 * round avatars, with gender placeholders when a picture is missing or fails to load. Its two
 * buttons mark the match notification read, then either open the chat or leave. Data reaches the
 * fragment only through the static fields matchID, profile and notification, so onCreate must
 * assign them before the fragment's view is created.
 */
package com.lanvaren.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.GlassView;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.CrashlyticsLanvaren;
import com.lanvaren.manager.MatchManager;
import com.lanvaren.manager.NotificationManager;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Bleenker;
import com.lanvaren.object_repository.Profile;
import com.facebook.AppEventsLogger;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

public class MatchConfirmedActivity extends AppCompatActivity {


    private GlassView top_glass_view;

    private FrameLayout container;

    /**
     * True only when the extras carry "notification" equal to "match". The fragment then forwards
     * "chat" to the chat screen, or sends Keep Playing to MainActivity instead of only finishing.
     */
    static boolean notification;

    private boolean sound;

    public ImageView blurBG;

    public Match match;

    /**
     * Static so the static nested fragment can read it without holding a reference to the
     * activity. onCreate clears it and sets it before committing the fragment, so setRoundedViews
     * sees the current match's profile.
     */
    public static Profile profile;

    private static int profileID;

    /**
     * Written by the fragment's lifecycle callbacks: true in onResume, false in onPause and
     * onDestroy.
     */
    public static boolean active = false;

    /**
     * Static for the same reason. onCreate resets it, and assigns it when the extras carry
     * "matchId".
     */
    private static int matchID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_confirmed);

        MainActivity.active=true;
        
        CrashlyticsLanvaren crashlyticsLanvaren= new CrashlyticsLanvaren();
        crashlyticsLanvaren.startFabric(getApplicationContext());

        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
        analyticsLanvaren.trakerView(getApplication(), getResources().getString(R.string.new_match_analytics));

        notification = false;
        sound = false;
        // Nothing of the match this screen showed before is used for this one.
        matchID = 0;
        profile = null;
        // These managers are created before the try block. Each call on them and on their results
        // sits inside it, so a null anywhere in the chain lands in the NullPointerException catch.
        MatchManager matchManager = new MatchManager(getApplicationContext());
        BleenkerManager bleenkerManager =  new BleenkerManager(getApplicationContext());
        try {

            Bundle b;

            b = getIntent().getExtras();

            // Without extras or "matchId", matchID stays 0. No sound plays, and the lookup below
            // still runs with id 0.
            if(b!=null && b.containsKey("matchId")){

                matchID = b.getInt("matchId");

                // If getUserBleenker() or its profile is null, the exception skips everything
                // after this line. The notification check, the sound and the match lookup are all
                // lost, and profile stays null.
                profileID = bleenkerManager.getUserBleenker().getProfile().getId();


                if(b.containsKey("notification") && b.getString("notification").equals("match"))
                    notification = true;

                // The sound plays only when the caller did not put a "sound" key in the extras,
                // whatever its value.
                if(!b.containsKey("sound")){
                    MediaPlayer mp= MediaPlayer.create(this, R.raw.match);
                    // Releases the player once playback ends, since no field keeps a reference to
                    // it.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();

                }
            }

           match = matchManager.getMatchByIdMatch(matchID);

            // If the lookup returns no match, this throws and profile stays null. The blurred
            // background below is then skipped entirely.
            profile = match.getBleenker().getProfile();

        }catch (NullPointerException e){
            e.printStackTrace();
        }

        // Committed after profile, matchID and notification are set, so the fragment reads the
        // values for this match.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new MatchConfirmedFragment()).commit();

        blurBG = (ImageView)findViewById(R.id.blurMainBG);
        top_glass_view = (GlassView)findViewById(R.id.top_glass_view);

        container= (FrameLayout)findViewById(R.id.container);


        // With no profile, or if either view is missing from the layout, the background is left as
        // the layout defines it.
        if(profile!= null && blurBG != null && top_glass_view!=null) {
            String url = profile.getProfilePicture();

            if (url != null && container!=null) {

                // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory of a
                // full-screen image. fit() waits for blurBG to be measured and scales the picture
                // to its size.
                Picasso.with(getApplicationContext()).load(url).config(Bitmap.Config.RGB_565).fit()
                        .centerCrop().into(blurBG, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // The glass view is blurred only after the picture is in place. A failed
                        // load falls back to the same translucent color as a missing URL.
                        top_glass_view.setBlurRadius(16);
                    }

                    @Override
                    public void onError() {

                        container.setBackgroundColor(getResources().getColor(R.color.mainTranslucentBackground));
                    }
                });
            }else {

                container.setBackgroundColor(getResources().getColor(R.color.mainTranslucentBackground));
            }
        }
        
    }


    public static class MatchConfirmedFragment extends Fragment{


        private RoundedImageView mainUser, matchingUser;

        private TextView userName;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_match_confirmed, container, false);

            RelativeLayout startChat = (RelativeLayout)view.findViewById(R.id.startChatButton);

            RelativeLayout keepPlaying = (RelativeLayout) view.findViewById(R.id.keepPlayingButton);


            this.mainUser = (RoundedImageView) view.findViewById(R.id.profilePicRoundLeft);

            this.matchingUser = (RoundedImageView)view.findViewById(R.id.profilePicRoundRight);

            this.userName = (TextView)view.findViewById(R.id.userNameMatchConfirm);


            startChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Start Chat
                    AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                    analyticsLanvaren.trakerEventLabel(getActivity().getApplication(), getString(R.string.new_match_analytics), getString(R.string.start_chat_analytics),"");

                    // Both buttons mark the notification read through a fresh Match carrying only
                    // the id. No other field of the loaded match is passed.
                    NotificationManager notificationManager = new NotificationManager(getActivity());

                    Match match = new Match();
                    match.setId(matchID);

                    notificationManager.setReadNotificationMatch(match);




                    Intent intentChat = new Intent(getActivity(), ChatActivity.class);

                    Bundle mBundle = new Bundle();

                    // Tells ChatActivity the flow began from a notification by forwarding "chat"
                    // in place of "match".
                    if(notification) {
                        mBundle.putString("notification", "chat");
                    }

                    mBundle.putInt("matchId", matchID);
                    intentChat.putExtras(mBundle);
                   startActivity(intentChat);
                    // Finishing removes this screen, so Back from the chat does not return here.
                    getActivity().finish();
                }
            });

            keepPlaying.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                    analyticsLanvaren.trakerEventLabel(getActivity().getApplication(), getString(R.string.new_match_analytics), getString(R.string.keep_playing_analytics),"");


                    NotificationManager notificationManager = new NotificationManager(getActivity());

                    Match match = new Match();
                    match.setId(matchID);

                    notificationManager.setReadNotificationMatch(match);

                    // The flag is cleared before leaving. After a notification launch,
                    // MainActivity is started explicitly before finishing. Otherwise the screen
                    // only finishes.
                    if(notification) {
                        notification = false;
                        //Return to the Main Activity
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }else
                       getActivity().finish();
                }
            });


            setRoundedViews();

            return view;
        }

        /**
         * The matched user's picture comes from the static profile, and the signed-in user's
         * picture comes from BleenkerManager. Each goes into its own round view.
         */
        private void setRoundedViews(){

            Picasso picasso = Picasso.with(getActivity());

            String matchingUserURL = null;
            String mainUserURL = null;
            String userGender=null;
            String mainUserGender=null;

            BleenkerManager bleenkerManager = new BleenkerManager(getActivity());
            // The signed-in bleenker is null when the database read failed.
            Bleenker user = bleenkerManager.getUserBleenker();
            Profile p = user != null ? user.getProfile() : null;

            //For the Match
            if(profile!=null) {
                matchingUserURL = profile.getProfilePicture();
                userGender = profile.getGender();
                userName.setText(profile.getFirstName()+ " " + getResources().getString(R.string.bleenked_you_back));
            }

            //For the Main User
            if(p!=null){

                mainUserURL=p.getProfilePicture();
                mainUserGender = p.getGender();

            }


            // A picture is loaded only when its URL is non-empty and a gender is known. Otherwise
            // the male placeholder is shown directly.
            if(matchingUserURL!=null && !matchingUserURL.isEmpty() && userGender!=null) {

                final String finalUserGender = userGender;

                // Resized to 120dp on each side. onlyScaleDown leaves a smaller picture, say 80×80
                // px, at its own size instead of enlarging it. centerInside keeps the whole image
                // within the bounds.
                picasso.load(matchingUserURL).config(Bitmap.Config.RGB_565).
                        resize(ImageUtility.dpToPx(getActivity(), 120), ImageUtility.dpToPx(getActivity(), 120))
                        .centerInside().onlyScaleDown().into(matchingUser, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {

                        // The gender is copied into a final local because the anonymous callback
                        // can only capture final variables.
                        setPlaceHolder(finalUserGender, matchingUser);

                    }
                });
            }else {

                setPlaceHolder("M", matchingUser);
            }

            if(mainUserURL!=null && !mainUserURL.isEmpty() && mainUserGender!=null) {

                final String finalMainUserGender = mainUserGender;

                picasso.load(mainUserURL).config(Bitmap.Config.RGB_565).
                        resize(ImageUtility.dpToPx(getActivity(), 120), ImageUtility.dpToPx(getActivity(), 120))
                        .centerInside().onlyScaleDown().into(mainUser, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {

                        setPlaceHolder(finalMainUserGender, mainUser);

                    }
                });





            }else {

                setPlaceHolder("M", mainUser);

            }

        }


        /**
         * "M" or null selects the male placeholder and "F" the female one. Any other value sets
         * nothing, so the view keeps its previous image. Both placeholders are sampled down to
         * 120dp.
         */
        private void setPlaceHolder(String gender, RoundedImageView user){

            if(gender!=null) {

                if (gender.equals("M")) {
                    user.setImageBitmap(ImageUtility
                            .sampleMyBitmapFromResource(getResources(), R.mipmap.man_roundsquare_xx,
                                    ImageUtility.dpToPx(getActivity(), 120), ImageUtility.dpToPx(getActivity(), 120)));
                } else if (gender.equals("F")) {
                    user.setImageBitmap(ImageUtility
                            .sampleMyBitmapFromResource(getResources(), R.mipmap.woman_roundsquare_xx,
                                    ImageUtility.dpToPx(getActivity(), 120), ImageUtility.dpToPx(getActivity(), 120)));
                }
            }else {
                user.setImageBitmap(ImageUtility
                        .sampleMyBitmapFromResource(getResources(), R.mipmap.man_roundsquare_xx,
                                ImageUtility.dpToPx(getActivity(), 120), ImageUtility.dpToPx(getActivity(), 120)));
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            try {
                // Failures from the Facebook event logger are only logged, so they cannot break
                // pausing.
                AppEventsLogger.deactivateApp(getActivity());
            } catch (Exception e) {
                Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
            }

            active = false;
            // Clears both the activity's flag and MainActivity's. onCreate set MainActivity.active
            // to true, but onResume restores only this activity's flag.
            MainActivity.active = false;
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                AppEventsLogger.activateApp(getActivity());
            } catch (Exception e) {
                Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
            }
            // Refers to the outer activity's static active flag. The fragment has no field of its
            // own with that name.
            active = true;

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            active = false;
        }
    }

}
