package com.lanvaren.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.LanvarenDialog;
import com.lanvaren.auxiliary_components.GlassView;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.CrashlyticsLanvaren;
import com.lanvaren.manager.MatchManager;
import com.lanvaren.manager.NotificationManager;
import com.lanvaren.manager.UtilsManager;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Profile;
import com.lanvaren.object_repository.UtilsDb;
import com.facebook.AppEventsLogger;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

/**
 * Activity that explains to the user that match occurred.
 */
public class FlirtConfirmedActivity extends AppCompatActivity {

    public ImageView blurBG;
    private GlassView top_glass_view;
    private FrameLayout container;
    /**
     * Kept static so the nested static FlirtConfirmedFragment can read the match id, message and
     * profile without a reference to this activity. The values outlive each activity instance;
     * onCreate clears the message and profile before it reads the new ones.
     */
    private static int matchID;
    private static String message;
    public static Profile profile;
    public Match match;
    private static int profileID;
    private boolean sound;

    /**
     * Variable that tell me if the app is in foreground or in background.
     */
    public static boolean active= false;

    /**
     * Set when this screen was opened from a notification ("match" or "flirt"). It decides where the fragment's
     * buttons navigate next, and it is reset at the start of every onCreate.
     */
    static boolean notification = false;

    /**
     * Method that create the fragment.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_flirt_confirmed);
        MainActivity.active = true;


        CrashlyticsLanvaren fabric = new CrashlyticsLanvaren();
        fabric.startFabric(getApplicationContext());

        AnalyticsLanvaren tracker = new AnalyticsLanvaren();
        tracker.trakerView(getApplication(), getResources().getString(R.string.new_flirt_analytics));

        notification = false;
        sound = false;
        // A match that is not found shows nothing of the one this screen showed before.
        message = null;
        profile = null;

        MatchManager mm = new MatchManager(getApplicationContext());
        BleenkerManager bm = new BleenkerManager(getApplicationContext());
        try {
            Bundle b = getIntent().getExtras();
            // Without a matchId extra, the lookup below runs with whatever matchID already holds.
            if((b!= null) && (b.containsKey("matchId"))) {
                matchID = b.getInt("matchId");
                profileID = bm.getUserBleenker().getProfile().getId();
                // containsKey does not guarantee a non-null string, so the literals are compared
                // with the value.
                if((b.containsKey("notification"))&&("match".equals(b.getString("notification")) || "flirt".equals(b.getString("notification")))) {
                    notification = true;
                }
                // The match sound plays unless the caller passes a sound extra. Only the key's
                // presence matters, not its value.
                if (!b.containsKey("sound")) {
                    // MediaPlayer.create returns null when the resource cannot be prepared, which
                    // surfaces as the caught NullPointerException.
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.match);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            }
            match = mm.getMatchByIdMatch(matchID);
            message = match.getMessage().getText();
            profile = match.getBleenker().getProfile();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        // The fragment reads the static fields assigned above, so they are set before it is added.
        getSupportFragmentManager().beginTransaction().add(R.id.container_flirt, new FlirtConfirmedFragment()).commit();
        blurBG = (ImageView) findViewById(R.id.blurMainFlirtBG);
        top_glass_view = (GlassView) findViewById(R.id.top_glass_view_flirt);
        container = (FrameLayout) findViewById(R.id.container_flirt);

        // The blurred background is attempted only with a profile and both background views
        // present. Otherwise the layout keeps its default look.
        if((profile !=null) && (blurBG != null) && (top_glass_view!=null)) {
            final String url = profile.getProfilePicture();
            if ((url != null) && (container!=null)) {
                // RGB_565 stores 2 bytes per pixel instead of 4, so a 1080x1920 background takes
                // about 4.1 MB rather than 8.3 MB. fit() defers the load until blurBG has been
                // measured.
                Picasso.with(getApplicationContext()).load(url).config(Bitmap.Config.RGB_565).fit().centerCrop().into(blurBG, new com.squareup.picasso.Callback() {
                    public void onSuccess() {
                        // The glass view gets its blur radius only after a successful load. On
                        // failure the translucent colour is used instead.
                        top_glass_view.setBlurRadius(16f);
                    }

                    public void onError() {
                        container.setBackgroundColor(getResources().getColor(R.color.mainTranslucentBackground));
                    }
                });
            }
            else {
                // With no picture URL, the same translucent colour as a failed load is used.
                container.setBackgroundColor(getResources().getColor(R.color.mainTranslucentBackground));
            }
        }
    }

    /**
     * Fragment that bring to the user all the choice he have after the recognition to the user that
     * match occurred.
     */
    public static class FlirtConfirmedFragment extends Fragment {
        private RoundedImageView matchingUser;
        /**
         * doneAlready limits the scale-out animation to one run per exit from the button.
         * fingerMovedOutOfBound cancels the trash action when the finger is released outside.
         */
        private boolean doneAlready = false;
        private boolean fingerMovedOutOfBound =false;
        /**
         * Holds the trash button's bounds in parent coordinates, captured on ACTION_DOWN.
         */
        private Rect rect;
        private TextView userMessage;
        private RoundedImageView buttonTrash;

        /**
         * Constructor of the fragment.
         */
        public FlirtConfirmedFragment(){}

        /**
         * Method that is called when the fragment is created (more or less is like onCreate of an Activity).
         * @param inflater
         * @param container
         * @param savedInstanceState
         * @return
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // set up xml
            View view = inflater.inflate(R.layout.fragment_flirt_confirmed, container, false);

            // set pointers to items on xml
            RelativeLayout startChat = (RelativeLayout) view.findViewById(R.id.startChatFlirtButton);
            RelativeLayout keepPlaying = (RelativeLayout) view.findViewById(R.id.keepPlayingFlirtButton);
            matchingUser = (RoundedImageView) view.findViewById(R.id.profileFlirtPicRound);
            userMessage = (TextView) view.findViewById(R.id.flirt_confirm_text_name);
            buttonTrash = (RoundedImageView) view.findViewById(R.id.trashButton);
            buttonTrash.setBackgroundResource(R.mipmap.lets_flirt_trash);

            startChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Traccio l'evento (start chat)
                    AnalyticsLanvaren tracker = new AnalyticsLanvaren();
                    tracker.trakerEventLabel(getActivity().getApplication(), getString(R.string.new_flirt_analytics), getString(R.string.start_chat_analytics), "");

                    NotificationManager nm = new NotificationManager(getActivity());
                    // Only the id is filled in before this Match is handed on.
                    Match onlyID = new Match();
                    onlyID.setId(matchID);
                    nm.setReadNotificationMatch(onlyID);

                    Intent intentChat = new Intent(getActivity(), ChatActivity.class);
                    Bundle mBundle = new Bundle();
                    // The chat screen is told it came from a notification only when this screen
                    // was.
                    if (notification) {
                        mBundle.putString("notification", "chat");
                    }
                    mBundle.putInt("matchId", matchID);
                    intentChat.putExtras(mBundle);
                    startActivity(intentChat);
                    getActivity().finish();
                }
            });
            keepPlaying.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Traccio l'evento (keep playing)
                    AnalyticsLanvaren tracker = new AnalyticsLanvaren();
                    tracker.trakerEventLabel(getActivity().getApplication(), getString(R.string.new_match_analytics), getString(R.string.keep_playing_analytics), "");

                    //Inserisco il match come notifica letta
                    NotificationManager nm = new NotificationManager(getActivity());
                    Match onlyID = new Match();
                    onlyID.setId(matchID);
                    nm.setReadNotificationMatch(onlyID);
                    // When opened from a notification, this screen starts MainActivity before
                    // finishing, and the static flag is cleared. Otherwise finishing returns to
                    // whatever launched it.
                    if (notification) {
                        notification = false;
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                    else{
                        getActivity().finish();
                    }
                }
            });


            buttonTrash.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //initialize the scaling animations for the trash button

                    final Animation animationScaleIn = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.scale);
                    final Animation animationScaleOut = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.scale_out);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Bounds are taken in parent coordinates to match how MOVE positions
                            // are converted below.
                            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                            if (!fingerMovedOutOfBound) {
                                buttonTrash.startAnimation(animationScaleIn);
                            }

                            break;
                        case MotionEvent.ACTION_MOVE:
                            // getX and getY are relative to the button, so adding its left and top
                            // gives parent coordinates. For example, a button at left 100, top 200
                            // touched at (10, 5) tests point (110, 205) against rect.
                            if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                // User moved outside bounds
                                if (!doneAlready) {
                                    // This runs once per exit, because doneAlready blocks repeats
                                    // while the finger stays outside.
                                    buttonTrash.startAnimation(animationScaleOut);
                                    doneAlready = true;
                                }
                                fingerMovedOutOfBound = true;

                            } else {

                                // Coming back inside re-arms both the animation and the trash
                                // action.
                                doneAlready = false;
                                fingerMovedOutOfBound = false;
                            }
                            break;
                        case MotionEvent.ACTION_UP:

                            // A release counts as a trash tap only if the last move left the
                            // finger inside the button.
                            if (!fingerMovedOutOfBound) {

                                Log.d("CardSwipeFragment", "NOW I CAN DO YOU NOPE OPERATION.");
                                buttonTrash.startAnimation(animationScaleOut);

                                NotificationManager nm = new NotificationManager(getActivity());
                                Match onlyID = new Match();
                                onlyID.setId(matchID);
                                nm.setReadNotificationMatch(onlyID);

                                UtilsManager um = new UtilsManager(getActivity());
                                // The confirmation dialog appears only the first time. The flag is
                                // saved as 1 right away, before the user answers, so later taps
                                // delete immediately even if this one is cancelled.
                                if (um.getUtils().getAlertDeleteFlirt() > 0) {
                                    MatchManager mm = new MatchManager(getActivity());
                                    Match m = new Match();
                                    m.setId(matchID);
                                    // Once the alert has been shown before, the match is deleted
                                    // and the screen closed without asking.
                                    mm.deleteMatch(m);
                                    getActivity().finish();
                                } else {
                                    deleteAlert(getActivity());
                                    UtilsDb u = um.getUtils();
                                    u.setAlertDeleteFlirt(1);
                                    um.updateDeleteFlirtAlert(u);
                                }
                            } else {
                                // A release outside resets both flags, so the next press starts
                                // fresh.
                                doneAlready = false;
                                fingerMovedOutOfBound = false;
                            }

                            break;

                    }
                    // Consuming every event keeps MOVE and UP events coming to this listener after
                    // DOWN.
                    return true;
                }
            });

            //display image or silhouette of the user and the message accompanying the request
            setRoundedViews();

            return view;

        } // end of onCreateView
        private void setRoundedViews() {
            final Picasso picasso = Picasso.with(getActivity());


            //Set the main info of the matching person
            String matchingUserURL = null;
            if (profile!= null) {
                matchingUserURL = profile.getProfilePicture();
            }
            String userGender = null;
            if (profile != null) {
                userGender = profile.getGender();
            }
            userMessage.setText(message);

            // if the matching user has a picture, attempt to load it
            if (!(matchingUserURL==null || matchingUserURL.isEmpty()) && userGender != null) {

                final String finalUserGender = userGender;
                // onlyScaleDown leaves pictures smaller than the square at their size, while
                // larger ones shrink to fit inside it. On failure the gender-matched placeholder
                // is shown.
                picasso.load(matchingUserURL).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 120), ImageUtility.dpToPx(getActivity(), 120)).centerInside().onlyScaleDown().into(matchingUser, new com.squareup.picasso.Callback() {
                    public void onSuccess() {
                    }

                    public void onError() {
                        setPlaceHolder(finalUserGender, matchingUser);
                    }
                });
            }
            // otherwise we display the default silhouette
            else {
                // A missing URL or gender falls back to the male silhouette.
                setPlaceHolder("M", matchingUser);
            }
        }
        /**
         * Method to display to the user after match the placeholder (if the image of the other
         * user is missing) following the gender of the user loaded for the moment.
         * @param gender Value that represent the gender (set if F for female or M for male).
         * @param user ImageView where I will put the placeholder.
         */
        private void setPlaceHolder(String gender, RoundedImageView user) {
            // A gender other than M or F leaves the view unchanged, and null gets the male
            // silhouette.
            if(gender != null){
                if (gender.equals("M")) {
                    user.setImageBitmap(ImageUtility.sampleMyBitmapFromResource(this.getResources(), R.mipmap.man_roundsquare_xx, ImageUtility.dpToPx(getActivity(), 120), ImageUtility.dpToPx(getActivity(), 120)));

                } else if (gender.equals("F")) {
                    user.setImageBitmap(ImageUtility.sampleMyBitmapFromResource(this.getResources(), R.mipmap.woman_roundsquare_xx, ImageUtility.dpToPx(getActivity(), 120), ImageUtility.dpToPx(getActivity(), 120)));

                }
            }
            else{
                user.setImageBitmap(ImageUtility.sampleMyBitmapFromResource(this.getResources(), R.mipmap.man_roundsquare_xx, ImageUtility.dpToPx(getActivity(), 120), ImageUtility.dpToPx(getActivity(), 120)));
            }
        }

        /**
         * Method that shows to the user an alert when he presses the dislike icon. Allows the
         * user to confirm the removal or cancel the dislike.
         * @param context Activity on which to show the alert.
         */
        public void deleteAlert(Context context) {
            final Context ctx = context;
            final LanvarenDialog deleteAlert = new LanvarenDialog(context, context.getResources().getString(R.string.delete_flirt), context.getResources().getString(R.string.delete_flirt_confirm), R.mipmap.ic_alert, context.getResources().getString(android.R.string.yes), context.getResources().getString(android.R.string.no), null, null);
            deleteAlert.createAlertPosNeg();
            // The buttons are fetched and styled in onShow, once the dialog is on screen.
            DialogInterface.OnShowListener deleteListener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    final Button pos = deleteAlert.getDialogYesNo().getButton(DialogInterface.BUTTON_POSITIVE);
                    pos.setTextColor(ctx.getResources().getColor(R.color.flirt_color));
                    // Setting the button's own click listener replaces AlertDialog's automatic
                    // dismissal, so both handlers call dismiss() themselves.
                    pos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Traccio l' evento di cancellazione (in seguito a pressione di tasto yes)
                            AnalyticsLanvaren tracker = new AnalyticsLanvaren();
                            tracker.trakerEventLabel(ctx, ctx.getString(R.string.match_analytics), ctx.getString(R.string.delete_analytics), "");

                            MatchManager mm = new MatchManager(getActivity());
                            Match m = new Match();
                            m.setId(matchID);
                            // Deletes by id, then leaves this screen.
                            mm.deleteMatch(m);
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    });
                    final Button neg = deleteAlert.getDialogYesNo().getButton(DialogInterface.BUTTON_NEGATIVE);
                    neg.setTextColor(ctx.getResources().getColor(R.color.keepPlayingItsAMatch));
                    neg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Traccio l' evento di cancellazione (in seguito a pressione di tasto no)
                            AnalyticsLanvaren tracker = new AnalyticsLanvaren();
                            tracker.trakerEventLabel(ctx, ctx.getString(R.string.match_analytics), ctx.getString(R.string.cancel_context_menu_analytics), "");

                            // Cancelling only closes the dialog, and the first-time alert flag
                            // stays set.
                            dialog.dismiss();
                        }
                    });
                }
            };
            deleteAlert.setShowListener(deleteListener);
            deleteAlert.showAlertPosNeg();
        }


        /**
         * Method that calls when the user puts the Activity in pause.
         */
        @Override
        public void onPause() {
            super.onPause();
            try {
                // Facebook app-event errors are logged and ignored so they cannot interrupt the
                // lifecycle call.
                AppEventsLogger.deactivateApp(getActivity());
            }
            catch(Exception e){
                Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
            }
            // This writes the outer activity's static active flag, which stays false from pause
            // until the next resume.
            active = false;
            MainActivity.active = false;
        }

        /**
         * Method that calls when the user resumes the Activity.
         */
        @Override
        public void onResume() {
            super.onResume();

            try {
                AppEventsLogger.activateApp(getActivity());
            }
            catch(Exception e) {
                Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
            }
            active = true;
        }

        /**
         * Method that occurs before the eliminate of the fragment.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            active = false;
        }
    } // end of FlirtConfirmedFragment
}
