/*
 * Shows a profile screen: the user's own when no extras arrive, or another person's reached from a
 * card in MainActivity's stack or from a match. onCreate works out which case applies, builds the
 * toolbar, adds ProfileFragment under the tag "ProfileFragment" and starts RequestForProfile,
 * which fills that fragment and caches gallery URLs by position, the about text and the favourite
 * location in the "com.lanvaren" preference file through the fakeDb methods. The edit menu item
 * swaps in ProfileEditFragment under "editFragment". A picture change runs selectImage, then the
 * camera or a picker, then Crop, then SendPictureToServer, with the slot kept under "savePosition"
 * between steps. Each inner task builds its own ProfileManager and refreshes whichever fragment it
 * finds through the matching fragment manager.
 */
package com.lanvaren.controllers;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.soundcloud.android.crop.Crop;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.BroadCastManager;
import com.lanvaren.manager.ConnectionManager;
import com.lanvaren.manager.ConstantsBroadcats;
import com.lanvaren.manager.CrashlyticsLanvaren;
import com.lanvaren.manager.MatchManager;
import com.lanvaren.manager.ProfileManager;
import com.lanvaren.object_repository.GalleryPicture;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Profile_v2;
import com.facebook.AppEventsLogger;
import com.makeramen.RoundedImageView;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProfileActivity extends AppCompatActivity implements ProfileFragment.ProfileInterface, ProfileEditFragment.OnFragmentInteractionListener {

    private Bitmap bitmap;
    /**
     * Together with the next two flags, records where the picture being cropped came from.
     * onActivityResult sets exactly one of them before starting a crop, and the REQUEST_CROP
     * branch reads and clears it. selectImage resets all three first, so a cancelled earlier
     * attempt cannot leak into the next one.
     */
    private boolean selectedFromKitKat;
    private boolean selectedFromOtherVersions;
    private boolean isFromCamera;
    /**
     * Starts true and becomes false only once onCreate has resolved another person's profile.
     * setToolbar, onCreateOptionsMenu and setMenuEditIcon read it, so it has to be settled before
     * setToolbar runs.
     */
    private boolean isUserProfile;
    /**
     * Stays 0 for the user's own profile. For other profiles it comes from the extras or from the
     * match, and reportProfile sends it as a string.
     */
    private int profileId;
    private int matchId;
    private String profileUserName;

    /**
     * Absolute path of the last file made by createImageFile. The camera branch of the crop result
     * parses it back into a Uri, so a later call to createImageFile replaces the path that branch
     * would use.
     */
    private String mCurrentPhotoPath;
    /**
     * File Uri handed to the camera as EXTRA_OUTPUT. The photo is then cropped in place, because
     * this Uri is both the crop input and the crop output.
     */
    private Uri cameraShootURI;
    private SharedPreferences prefs;

    /**
     * Static flag set true in onResume and false in onPause, so other classes can read whether
     * this screen is in the foreground.
     */
    public static boolean active = false;

    /**
     * Uri of the document picked on API 19 and above. Its crop is written to a new file held in
     * uriFromKitKatOutput, not back over the document.
     */
    private Uri uriFromKitKat;
    private Uri uriFromKitKatOutput;
    /**
     * Uri picked through ACTION_GET_CONTENT below API 19. It serves as both crop input and crop
     * output.
     */
    private Uri uriFromOtherAndroidVersions;

    private Menu menu;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView userNameProfile;
    private ActionBar supportActionBar;

    /**
     * Request codes passed to startActivityForResult, which onActivityResult uses to pick a
     * branch. Crop answers with its own Crop.REQUEST_CROP.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    private static final int SELECT_PICTURE = 2;
    private static final int SELECT_KITKAT_PICTURE = 3;

    private BroadCastManager broadCastManager;

    /**
     * Top-bar yes and no buttons and their container. setToolbar assigns all three, so
     * activateTopBarMainButtons does nothing before setToolbar has run.
     */
    private RoundedImageView bleenkButtonTopBar;
    private RoundedImageView nopeButtonTopBar;

    private FrameLayout mainButtonsTopBarContainer;

    /**
     * Overlay that covers the profile until RequestForProfile hides it. onCreateOptionsMenu reads
     * its visibility to decide whether the edit item shows.
     */
    private LinearLayout profileLoadingTraslucent;

    /**
     * An empty uuid is the key used for the user's own profile. The gallery tasks call
     * ProfileManager.getOwnGallery, which asks getProfile(""), for the same reason.
     */
    public String uuid = "";

    /**
     * Listens for REPORT, POST_PICTURE, POST_PICTURE_FACEBOOK and ERROR. A REPORT intent whose
     * RESULT extra is true, or missing, since the default is true, only logs its MESSAGE. A REPORT
     * with RESULT false does nothing. Each of the other three actions, whatever its extras, shows
     * the picture-change error dialog.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getName(), "BroadCast Received");
            if (intent.getAction().equals(ConstantsBroadcats.REPORT)) {
                if (intent.getBooleanExtra(BroadCastManager.RESULT, true) == true) {
                    String result = intent.getStringExtra(BroadCastManager.MESSAGE);
                    if (result != null) {
                        Log.d("Result", result);
                    }
                }
            }

            else {
                new AlertDialog.Builder(ProfileActivity.this)
                        .setTitle(getResources().getString(R.string.change_picture))
                        .setMessage(getResources().getString(R.string.error_changing_picture))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // pictureLoadingLayOut and profileLoadingTraslucent are the same
                                // view, so dismissing the dialog also hides the profile loading
                                // overlay.
                                pictureLoadingLayOut.setVisibility(View.GONE);
                            }
                        })
                        .setIcon(R.mipmap.ic_alert)
                        .show();
            }

        }
    };

    private LinearLayout pictureLoadingLayOut;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Starts Fabric crash reporting with the application context each time this activity is
        // created.
        CrashlyticsLanvaren crashlyticsLanvaren = new CrashlyticsLanvaren();
        crashlyticsLanvaren.startFabric(getApplicationContext());

        toolbarTitle = (TextView) findViewById(R.id.centeredTitleToolbar);
        profileLoadingTraslucent = (LinearLayout) findViewById(R.id.profileLoadingTraslucent);
        // Aliases the overlay so that the receiver's dialog can hide it under the name
        // pictureLoadingLayOut.
        pictureLoadingLayOut = profileLoadingTraslucent;

        prefs = this.getSharedPreferences("com.lanvaren", Context.MODE_PRIVATE);

        // Defaults assume the user's own profile with id 0. The extras branch below overwrites
        // both once it has found another person's profile.
        Bundle extras = getIntent().getExtras();
        profileId = 0;
        isUserProfile = true;

        final ConnectionManager connectionManager = new ConnectionManager();
        // Checks connectivity only at creation time. No later network task in this class checks it
        // again.
        if (!connectionManager.isConnectingToInternet(getApplicationContext())) {
            finish();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connection),
                    Toast.LENGTH_LONG).show();
        }

        // Extras mean another person's profile. The card stack is tried first, and a
        // NullPointerException switches to the match lookup.
        if (extras != null) {
            profileId = extras.getInt("profileID");
            uuid = extras.getString("uuid");
            Log.d("ProfileActivity", "I've got this uuid from bundle: " + uuid);
            Log.d("ProfileActivity", "I've got this id from bundle: " + profileId);
            try {
                // For a profile that is not a card in the stack, this line throws a
                // NullPointerException and control moves to the match branch. Any
                // NullPointerException raised later in this block lands in the same catch, so the
                // match branch would then run after a partial setup.
                profileUserName = MainActivity.simpleCardStackAdapter.getCardWithID(profileId).getUserName();

                isUserProfile = false;

                AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                analyticsLanvaren.trakerEventLabel(getApplication(), getString(R.string.profile),
                        getString(R.string.picture_analytics), getString(R.string.open_analytics));


                // Has to follow the two assignments above, because setToolbar reads isUserProfile
                // and profileUserName for the title. It also has to come before
                // activateTopBarMainButtons, because it assigns the button container.
                setToolbar();// Do not touch please
                getSupportFragmentManager().beginTransaction().add(R.id.container,
                        ProfileFragment.newInstance(profileId), "ProfileFragment").commit();


                // Only profiles opened from a card get the top-bar yes and no buttons. Each one
                // broadcasts its choice and closes this screen.
                activateTopBarMainButtons(true);

                new RequestForProfile(getApplicationContext(), uuid).execute();
            } catch (NullPointerException e) {
                // not a card of the stack: the profile is opened from a match
                try {

                    // getInt gives 0 when "matchId" is missing. A null match then throws on the
                    // next line, and the outer catch leaves the screen without a fragment or a
                    // request.
                    matchId = extras.getInt("matchId");
                    MatchManager matchManager = new MatchManager(getApplicationContext());
                    Match match = matchManager.getMatchByIdMatch(matchId);

                    // The uuid and id from the match replace whatever came in the extras, so
                    // RequestForProfile and reporting use the matched person's values.
                    uuid = match.getBleenker().getProfile().getUuid();
                    profileId = match.getBleenker().getProfile().getId();
                    isUserProfile = false;
                    profileUserName = matchManager.getMatchByIdMatch(matchId)
                            .getBleenker().getProfile().getFirstName();

                    AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                    analyticsLanvaren.trakerEventLabel(getApplication(), getString(R.string.profile),
                            getString(R.string.picture_analytics), getString(R.string.open_analytics));

                    setToolbar();
                    // Runs after setToolbar and overrides its layout: the first name moves into
                    // the centred title and the separate name line is hidden again.
                    fixToolbarNameForMatches();
                    getSupportFragmentManager().beginTransaction().add(R.id.container,
                            ProfileFragment.newInstance(profileId), "ProfileFragment").commit();
                    activateTopBarMainButtons(false);
                    new RequestForProfile(getApplicationContext(), uuid).execute();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            // No extras means the user's own profile. The field uuid stays "", and the request
            // below passes the same "" key.
            AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
            analyticsLanvaren.trakerView(getApplication(), getResources().getString(R.string.profile_analytics));

            setToolbar();
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    ProfileFragment.newInstance(profileId), "ProfileFragment").commit();
            activateTopBarMainButtons(false);
            new RequestForProfile(getApplicationContext(), "").execute();
        }



    }

    @Override
    public void onPause(){
        super.onPause();

        //Facebook Ads
        try {
            // Pairs with activateApp in onResume. A failure in the events logger is only logged,
            // so the pause continues.
            AppEventsLogger.deactivateApp(this);
        }catch(Exception e){
            Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
        }
        active = false;

        try {
            // Pairs with registerBroadcast in onResume. IllegalArgumentException is what the
            // platform throws when this receiver is not registered, and here it is only logged.
            unregisterReceiver(broadcastReceiver);
        }
        catch(IllegalArgumentException e){
            e.printStackTrace();
            Log.e("onPause Profile", "Activity was not registered to broadcast");
        }

    }

    /**
     * Each call registers the same receiver instance for REPORT, POST_PICTURE,
     * POST_PICTURE_FACEBOOK and ERROR, so only onResume calls it, paired with onPause.
     */
    private void registerBroadcast(){
        broadCastManager = new BroadCastManager(getApplicationContext());
        IntentFilter filter = new IntentFilter(ConstantsBroadcats.REPORT);
        filter.addAction(ConstantsBroadcats.POST_PICTURE);
        filter.addAction(ConstantsBroadcats.POST_PICTURE_FACEBOOK);
        filter.addAction(ConstantsBroadcats.ERROR);
        // The permission argument means only senders that hold ConstantsBroadcats.PERMISSION can
        // deliver these actions to this receiver.
        this.registerReceiver(broadcastReceiver, filter, ConstantsBroadcats.PERMISSION, null);
    }


    //on Resume
    @Override
    public void onResume(){
        super.onResume();

        try {
            AppEventsLogger.activateApp(this);
        }catch(Exception e){
            Log.d(getClass().getName(), "ERROR FACEBOOK ADS");
        }

        active = true;
        Log.d("Resume", "MATCH");

        registerBroadcast();
    }

    @Override
    protected void onResumeFragments(){
        super.onResumeFragments();
        // Runs any pending platform fragment transactions first, so an "editFragment" replace that
        // was just committed can be found below.
        getFragmentManager().executePendingTransactions();
        try {
            // The edit fragment lives in the platform fragment manager, not the support one that
            // holds ProfileFragment. The Done icon is hidden only when that fragment exists but is
            // not both added and visible.
            ProfileEditFragment profileEditFragment = (ProfileEditFragment) getFragmentManager()
                    .findFragmentByTag("editFragment");
            if (profileEditFragment != null) {
                if (profileEditFragment.isAdded() && profileEditFragment.isVisible()) {
                    Log.d("onResumeFragments", "profileEditFragment is not added nor visibile");
                } else {checkForDoneIconDuringRestore();}
            }
            else{Log.d("onResumeFragments", "profileEditFragment is null");}
        }catch(IllegalStateException e) {
            e.printStackTrace();
        }catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    //on Destroy
    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            // Any exception from recycling, a null bitmap included, is only printed.
            bitmap.recycle();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        //key removing process:
        for (int i = 0; i <= 5; i++){
            fakeDbRemoveKey(i+"");
        }
    }


    //on Activity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results other than Crop.RESULT_ERROR, such as a cancel, do nothing here. The
        // source flags keep their values until the next selectImage clears them.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_TAKE_PHOTO){
                isFromCamera = true;
                selectedFromOtherVersions = false;
                selectedFromKitKat = false;
                // The camera photo is cropped in place to a 3:4 aspect ratio. The camera flag
                // makes the later REQUEST_CROP result upload from mCurrentPhotoPath.
                new Crop(cameraShootURI).output(cameraShootURI).withAspect(3, 4).start(this);
            }
            //generic android cases
            else if (requestCode == SELECT_PICTURE){
                uriFromOtherAndroidVersions = data.getData();
                isFromCamera = false;
                selectedFromOtherVersions = true;
                selectedFromKitKat = false;
                new Crop(uriFromOtherAndroidVersions).output(uriFromOtherAndroidVersions).withAspect(3, 4).start(this);
            }

            else if (requestCode == SELECT_KITKAT_PICTURE){

                uriFromKitKat = data.getData();
                File newPicForOutput = null;
                try {
                    // createImageFile also replaces mCurrentPhotoPath. If it fails, no crop starts
                    // and a toast asks the user to retry.
                    newPicForOutput = createImageFile(); //istanzia URI mCurrentPhotoPath !!!
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (newPicForOutput != null) {
                    uriFromKitKatOutput = Uri.fromFile(newPicForOutput);
                    isFromCamera = false;
                    selectedFromOtherVersions = false;
                    selectedFromKitKat = true;
                    new Crop(uriFromKitKat).output(uriFromKitKatOutput).withAspect(3, 4).start(this);
                }else{
                    Toast.makeText(getApplicationContext(), "Error during image cropping. Retry!", Toast.LENGTH_SHORT).show();
                }
            }

            //cropped picture: upload it
            else if (requestCode == Crop.REQUEST_CROP) {
                // Exactly one flag is true for a crop begun here. The slot comes from
                // "savePosition", which selectImage stored, and fakeDbGetInt gives -1 if that key
                // is absent. Each branch resolves a filesystem path through getPath before
                // uploading.
                if (isFromCamera){
                    Log.d("REQUEST_CROP", "I'm inside CAMERA");
                    isFromCamera = false;
                    int position = fakeDbGetInt("savePosition");
                    new SendPictureToServer(getApplicationContext(), getPath(Uri.parse(mCurrentPhotoPath)), position).execute();
                }
                else if (selectedFromKitKat){
                    Log.d("REQUEST_CROP", "I'm inside selectedFromKitKat");
                    selectedFromKitKat = false;
                    int position = fakeDbGetInt("savePosition");
                    new SendPictureToServer(getApplicationContext(), getPath(uriFromKitKatOutput), position).execute();
                }
                else if (selectedFromOtherVersions){
                    Log.d("REQUEST_CROP", "I'm inside selectedFromOtherVersions");
                    selectedFromOtherVersions = false;
                    int position = fakeDbGetInt("savePosition");
                    new SendPictureToServer(getApplicationContext(), getPath(uriFromOtherAndroidVersions), position).execute();
                }
            }

        } else if (resultCode == Crop.RESULT_ERROR) {

            // Checks the error's class by simple name. For "OutOfMemoryError" a low-memory toast
            // appears, and the generic toast with the error message follows it in every case.
            if (Crop.getError(data).getClass().getSimpleName().equals("OutOfMemoryError")){
                Toast.makeText(this, "Low memory on your phone. Try later or use a smaller image." ,
                        Toast.LENGTH_SHORT).show();
            }

            Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("Crop", Crop.getError(data).getMessage());
        }

    }

    public String getPath(Uri uri) {
        if( uri == null ) {
            return null;
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if( cursor != null ){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return uri.getPath();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        // The edit icon is drawn from a raw resource at 24dp by 24dp, converted to pixels for this
        // screen's density.
        menu.findItem(R.id.action_edit).setIcon(ImageUtility.getPictureDrawableFromResource(this, R.raw.ic_edit, ImageUtility.dpToPx(this, 24), ImageUtility.dpToPx(this, 24)));
        menu.findItem(R.id.action_done).setIcon(getResources().getDrawable(R.mipmap.crop__ic_done));
        this.menu = menu;
        // The edit item shows only on the user's own profile once it has loaded: here when the
        // load came first (its overlay is gone), else setMenuEditIcon() shows it. Report is offered
        // only on other users' profiles. Done is always hidden here.
        if(isUserProfile)
        {
            menu.findItem(R.id.action_edit).setVisible(profileLoadingTraslucent.getVisibility() == View.GONE);
            menu.findItem(R.id.action_report).setVisible(false);
            menu.findItem(R.id.action_done).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_report).setVisible(true);
            menu.findItem(R.id.action_done).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // This "report open" analytics event fires for every selected item, including edit and the
        // home arrow, before the switch looks at the id.
        AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
        analyticsLanvaren.trakerEventLabel(getApplication(),
                getString(R.string.bleenker_analytics), getString(R.string.report_analytics),
                getString(R.string.open_analytics));

        switch (item.getItemId()) {
            case R.id.action_report:
                // The report is sent only from the positive button. Both buttons log their own
                // analytics event first.
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.report))
                        .setMessage(getResources().getString(R.string.report_confirm))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                                analyticsLanvaren.trakerEventLabel(getApplication(),
                                        getString(R.string.bleenker_analytics), getString(R.string.report_analytics),
                                        getString(R.string.send_analytics));
                                reportProfile();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                                analyticsLanvaren.trakerEventLabel(getApplication(),
                                        getString(R.string.bleenker_analytics), getString(R.string.report_analytics),
                                        getString(R.string.cancel_analytics));
                                dialog.dismiss();
                            }
                        })

                        .setIcon(R.mipmap.ic_alert)
                        .show();
                break;
            case R.id.action_edit:
                // Uses the platform fragment manager and the tag "editFragment", which every
                // edit-fragment lookup in this class depends on. The edit fragment takes the place
                // of whatever the container shows.
                FragmentTransaction ft = this.getFragmentManager().beginTransaction();
                ProfileEditFragment editFragment = new ProfileEditFragment();
                ft.replace(R.id.container, editFragment, "editFragment");
                ft.commit();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

//ACTIONBAR OPTIONS

    private void setToolbar(){

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        userNameProfile = (TextView)findViewById(R.id.userNameProfile);

        setSupportActionBar(toolbar);

        // Sets a software layer type on the toolbar, so it is drawn without hardware acceleration.
        toolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setDisplayHomeAsUpEnabled(true);


        // The navigation arrow closes the screen rather than going through onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On the user's own profile the fixed "my profile" title is shown and the name line is
        // hidden. For other people, profileUserName is shown and the centred title is left as the
        // layout sets it.
        if (isUserProfile){
            toolbarTitle.setText(getResources().getString(R.string.my_profile));
            userNameProfile.setVisibility(View.GONE);
        }
        else {
            userNameProfile.setVisibility(View.VISIBLE);
            userNameProfile.setText(profileUserName);
        }

        bleenkButtonTopBar = (RoundedImageView) findViewById(R.id.bleenkButtonTopBar);
        nopeButtonTopBar = (RoundedImageView) findViewById(R.id.nopeButtonTopBar);
        mainButtonsTopBarContainer = (FrameLayout) findViewById(R.id.mainButtonsTopBarContainer);

        //Sample the Bleenk Button Image and put It into the Toolbar description
        Bitmap bleenk = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.bleenk_button_no_border,
                ImageUtility.dpToPx(this, 40), ImageUtility.dpToPx(this, 40));

        // If the sampled bitmap is null, the button gets neither an image nor a click listener.
        if(bleenk != null) {
            bleenkButtonTopBar.setImageBitmap(bleenk);
            bleenkButtonTopBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lanvaren.ACTION_BLEENK_YES_EXTERNAL");
                    // The permission argument limits delivery to receivers that hold it. The
                    // screen then finishes with a slide animation whose direction differs between
                    // yes and no.
                    sendBroadcast(broadcastIntent, ConstantsBroadcats.PERMISSION);
                    ProfileActivity.this.finish();
                    ProfileActivity.this.overridePendingTransition(R.anim.nothing, R.anim.right_to_left);
                }
            });
        }

        //Sample the Nope Button Image and put It into the Toolbar description
        Bitmap nope = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.nope_button_no_border,
                ImageUtility.dpToPx(this, 40), ImageUtility.dpToPx(this, 40));

        if(nope != null) {
            nopeButtonTopBar.setImageBitmap(nope);
            nopeButtonTopBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lanvaren.ACTION_BLEENK_NO_EXTERNAL");
                    sendBroadcast(broadcastIntent, ConstantsBroadcats.PERMISSION);
                    ProfileActivity.this.finish();
                    ProfileActivity.this.overridePendingTransition(R.anim.nothing, R.anim.left_to_right);
                }
            });
        }

        // The buttons are always hidden here. activateTopBarMainButtons, called after setToolbar,
        // decides whether they appear.
        mainButtonsTopBarContainer.setVisibility(View.GONE);
    }

    @Override
    public void saveProfilePreferences(String uri) {
        Log.d("SaveProfilePreferences", uri);
        // Stored in the same "com.lanvaren" file that the fakeDb methods use, under the key
        // "UriProfilePic".
        prefs.edit().putString("UriProfilePic", uri).apply();
    }

    /**
     * Creates an empty file named JPEG_, a yyyyMMdd_HHmmss timestamp, an underscore, random digits
     * added by createTempFile, and .jpg, in the public Pictures directory. As a side effect it
     * stores the file's absolute path in mCurrentPhotoPath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void selectImage(final int position) {
        isFromCamera = false;
        selectedFromKitKat = false;
        selectedFromOtherVersions = false;
        Log.d("SavingPosition", "" + position);
        fakeDbPutInt("savePosition", position);

        final CharSequence[] items = {getResources().getString(R.string.set_take_picture),
                getResources().getString(R.string.set_from_library_picture),
                getResources().getString(R.string.set_facebook_picture)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.change_picture));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The chosen row is identified by comparing its text with the string resources,
                // not by its index.
                if (items[item].equals(getResources().getString(R.string.set_take_picture))) {
                    AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                    analyticsLanvaren.trakerEventLabel(getApplication(), getString(R.string.profile),
                            getString(R.string.picture_analytics), getString(R.string.camera_analytics));
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException e) {
                            Log.e("IOException", "error IOException");

                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                            Log.d("SelectImage", "i'm starting a request activity...");
                            cameraShootURI = Uri.fromFile(photoFile);
                            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                        }
                    }
                } else if (items[item].equals(getResources().getString(R.string.set_from_library_picture))) {
                    AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                    analyticsLanvaren.trakerEventLabel(getApplication(), getString(R.string.profile),
                            getString(R.string.picture_analytics), getString(R.string.gallery_analytics));
                    // Below API 19 a GET_CONTENT chooser returns SELECT_PICTURE. From API 19 on,
                    // ACTION_OPEN_DOCUMENT returns SELECT_KITKAT_PICTURE. Both accept only
                    // image/jpeg.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        //for older versions
                        Intent intent = new Intent();
                        intent.setType("image/jpeg");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent,
                                getResources().getString(R.string.select_picture)), SELECT_PICTURE);
                    } else {
                        //for kitkat api 19
                        Intent intent;
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/jpeg");
                        startActivityForResult(intent, SELECT_KITKAT_PICTURE);
                    }
                }
                else if(items[item].equals(getResources().getString(R.string.set_facebook_picture))){
                    AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();
                    analyticsLanvaren.trakerEventLabel(getApplication(), getString(R.string.profile_analytics),
                            getString(R.string.picture_analytics), getString(R.string.facebook_analytics));
                    // This option skips cropping and the result flow altogether. FacebookDownload
                    // asks the server directly to set the picture for this slot.
                    new FacebookDownload(getApplicationContext(), position).execute();
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void reportProfile(){
        BleenkerManager bleenkerManager = new BleenkerManager(getApplicationContext());
        // Sends the profile id as a string, so the user's own profile, where reporting is hidden,
        // would send "0".
        bleenkerManager.report(profileId + "");
    }
    @Override
    public void saveEditedProfile(String about, String favouriteLocationId) {
        // PutProfile turns null arguments into "" and reloads the profile once the update has
        // finished.
        new PutProfile(getApplicationContext(), about, favouriteLocationId).execute();
    }

    @Override
    public void getLocations() {
        new GetLocations(getApplicationContext()).execute();
    }


    /**
     * All fakeDb methods share the "com.lanvaren" preference file with prefs. apply() writes
     * asynchronously.
     */
    @Override
    public void fakeDbPutInt(String key, int value) {
        SharedPreferences sharedpreferences = this.getSharedPreferences("com.lanvaren", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(key, value).apply();

    }

    /**
     * Shares the same preference file. SharedPreferences treats a null value like remove, so
     * storing a null about text makes fakeDbGetString("about") return null.
     */
    public void fakeDbPutString(String key, String value) {
        SharedPreferences sharedpreferences = this.getSharedPreferences("com.lanvaren", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value).apply();
    }

    @Override
    public int fakeDbGetInt(String key) {
        SharedPreferences sharedpreferences = this.getSharedPreferences("com.lanvaren", Context.MODE_PRIVATE);

        // A missing key gives -1, so a stored 0 stays distinct from absence. For example, after
        // selectImage(0) the result is 0, while before any selectImage it is -1.
        if (sharedpreferences.contains(key)) return sharedpreferences.getInt(key, 0);
        else return -1;
    }

    @Override
    public String fakeDbGetString(String key) {
        SharedPreferences sharedpreferences = this.getSharedPreferences("com.lanvaren", Context.MODE_PRIVATE);
        // A missing key gives null, while a stored empty string comes back as "".
        if (sharedpreferences.contains(key)) return sharedpreferences.getString(key, "");
        else return null;
    }

    @Override
    public void fakeDbRemoveKey(String key) {
        SharedPreferences sharedpreferences = this.getSharedPreferences("com.lanvaren", Context.MODE_PRIVATE);
        // Removes the key only when it is present, so clearing an absent key writes nothing.
        if (sharedpreferences.contains(key)) sharedpreferences.edit().remove(key).apply();
    }

    @Override
    public void deletePicture(int position) {
        new DeletePicture(getApplicationContext(), position).execute();
    }

    @Override
    public void swapImages(int imgPosition, int dropContainer) {
        new SwapImages(getApplicationContext(), imgPosition, dropContainer).execute();
    }

    /**
     * menu is null until onCreateOptionsMenu has run. In that case onCreateOptionsMenu later shows
     * the edit item by itself, as long as the overlay is already gone.
     */
    private void setMenuEditIcon(){
        //onPostExecute it can be null or not initialized, so check for that
        if (menu != null) {
            if (!menu.findItem(R.id.action_edit).isVisible() && isUserProfile) {
                menu.findItem(R.id.action_edit).setVisible(true);
                Log.d("setMenuEditIcon", "isUserProfile: " + isUserProfile);
                Log.d("setMenuEditIcon", "is visible? " + menu.findItem(R.id.action_edit).isVisible());
            }
            else{
                Log.d("setMenuEditIcon", "isUserProfile: " + isUserProfile);
                Log.d("setMenuEditIcon", "is visible? " + menu.findItem(R.id.action_edit).isVisible());
            }
        }
    }

    /**
     * Hides the Done item if it is showing. A null menu means onCreateOptionsMenu has not run yet,
     * and then nothing is changed.
     */
    private void checkForDoneIconDuringRestore(){
        if(menu != null){
            if(menu.findItem(R.id.action_done).isVisible()){
                //hide it!
                menu.findItem(R.id.action_done).setVisible(false);
            }
            else {
                Log.d("ProfileActivity", "done icon is not visible during onResumeFragments");
            }
        }
        else { Log.d("ProfileActivity", "done icon check failed because menu == null!");}
    }

    @Override
    public void updateProfile() {
        // Reloads the profile with the current uuid, where "" means the user's own. The reload is
        // skipped when the extras held no "uuid".
        if(uuid != null){
            new ProfileActivity.RequestForProfile(getApplicationContext(), uuid).execute();
        }
    }

    @Override
    public void activateTopBarMainButtons(boolean status){
        // The null checks make this a no-op before setToolbar has assigned the container.
        if (status) {
            if (mainButtonsTopBarContainer != null) {
                mainButtonsTopBarContainer.setVisibility(View.VISIBLE);
            }
        } else if (!status){
            if(mainButtonsTopBarContainer != null){
                mainButtonsTopBarContainer.setVisibility(View.GONE);
            }
        }
    }

    private void fixToolbarNameForMatches(){
        // Puts the first name in the centred title and hides the separate name line, which
        // setToolbar had just made visible.
        userNameProfile.setVisibility(View.GONE);
        toolbarTitle.setText(profileUserName);
    }
    //Inner Classes


    public class SwapImages extends AsyncTask<Void, ArrayList<GalleryPicture>, ArrayList<GalleryPicture>> {
        /**
         * Swaps two gallery slots on the server by picture id, after working out those ids from
         * slot positions.
         */
        private Context context;
        private int imgPosition;
        private int dropContainer;
        private ArrayList<GalleryPicture> gallery;

        SwapImages(Context context, int imgPosition, int dropContainer) {
            this.context = context;
            this.imgPosition = imgPosition;
            this.dropContainer = dropContainer;
        }

        @Override
        protected ArrayList<GalleryPicture> doInBackground(Void... voids) {
            // The -1 values mean no picture was found at that position. If several pictures share
            // a position, the last one in the list wins. For example, imgPosition 2 holding id 17
            // and dropContainer 4 holding id 23 lead to swapImages(17, 23).
            int firstId = -1;
            int secondId = -1;

            ProfileManager profileManager = new ProfileManager(context);
            gallery = profileManager.getOwnGallery();

            if (gallery != null) {
                for (GalleryPicture p : gallery) {
                    if (p.getPosition() == imgPosition) {
                        firstId = p.getId();
                    }
                }

                Log.d("SwapImages", "firstId " + firstId);

                for (GalleryPicture p : gallery) {
                    if (p.getPosition() == dropContainer) {
                        secondId = p.getId();
                    }
                }

                Log.d("SwapImages", "secondId " + secondId);
            }

            // If either slot is empty, nothing is swapped and the gallery fetched above is
            // returned as it was.
            if (firstId != -1 && secondId != -1) {
                profileManager.swapImages(firstId, secondId);
                gallery = profileManager.getOwnGallery();
            }

            return  gallery;
        }

        protected void onPostExecute(ArrayList<GalleryPicture> gallery){
            super.onPostExecute(gallery);
            if (gallery != null) {
                // Marks the user's profile as changed for MainActivity. Only positions present in
                // the returned gallery are rewritten, so a key for a position that is now missing
                // keeps its earlier URL.
                MainActivity.isChangedUserProfile = true;
                try {
                    for (GalleryPicture p : gallery) {
                        fakeDbPutString(p.getPosition() + "", p.getUrl());
                    }

                    ProfileEditFragment profileEditFragment = (ProfileEditFragment) getFragmentManager()
                            .findFragmentByTag("editFragment");
                    // If no edit fragment is attached, this throws a NullPointerException, which
                    // is caught, so the cache is still updated even though the view is not
                    // refreshed.
                    profileEditFragment.setGalleryData();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException ex){
                    ex.printStackTrace();
                }

            }
        }


    }

    /**
     * Deletes the picture in one slot, then refetches the gallery so that the cached position keys
     * and the edit fragment match the server.
     */
    public class DeletePicture extends AsyncTask<Void, ArrayList<GalleryPicture>, ArrayList<GalleryPicture>> {
        private Context context;
        private int position;
        private ArrayList<GalleryPicture> gallery;

        DeletePicture(Context context, int position) {
            this.context = context;
            this.position = position;
        }

        @Override
        protected ArrayList<GalleryPicture> doInBackground(Void... voids) {
            ProfileManager profileManager = new ProfileManager(context);
            gallery = profileManager.getOwnGallery();

            // Position 0 is never deleted. For position 0 the task only refetches and re-caches
            // the gallery. Every picture found at the given position is deleted.
            if (gallery != null && position != 0) {
                for (GalleryPicture p : gallery) {
                    if (p.getPosition() == position) {
                        profileManager.deletePicture(p.getId());
                    }
                }
            }
            // The gallery is refetched even when nothing was deleted, so onPostExecute always
            // works on the server's current state.
            gallery = profileManager.getOwnGallery(); // to update the fakeDB position

            return gallery;
        }

        protected void onPostExecute(ArrayList<GalleryPicture> gallery){
            super.onPostExecute(gallery);
            if (gallery != null) {
                MainActivity.isChangedUserProfile = true;
                try {
                    for (GalleryPicture p : gallery) {
                        fakeDbPutString(p.getPosition() + "", p.getUrl());
                    }

                    ProfileEditFragment profileEditFragment = (ProfileEditFragment) getFragmentManager()
                            .findFragmentByTag("editFragment");
                    profileEditFragment.setGalleryData();
                } catch (IllegalStateException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }


    }


    /**
     * Uploads the cropped file for one slot and replaces the cached gallery with the server's
     * response.
     */
    public class SendPictureToServer extends AsyncTask<Void, ArrayList<GalleryPicture>, ArrayList<GalleryPicture>> {
        private Context context;
        private ArrayList<GalleryPicture> gallery;
        private int position;
        private String path;

        SendPictureToServer(Context context, String path, int position) {
            this.context = context;
            this.position = position;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the slot's loading state only when the edit fragment is attached. Without it
            // the upload still runs.
            try {
                ProfileEditFragment profileEditFragment = (ProfileEditFragment) getFragmentManager()
                        .findFragmentByTag("editFragment");
                if (profileEditFragment != null){
                    profileEditFragment.loadingPicture(position);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }catch(NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected ArrayList<GalleryPicture> doInBackground(Void... voids) {
            ProfileManager profileManager = new ProfileManager(context);
            // path can be null when getPath found nothing, and position is -1 when "savePosition"
            // was missing. Both are passed to ProfileManager as they are.
            gallery = profileManager.putPicture(path, position);
            return gallery;
        }

        protected void onPostExecute(ArrayList<GalleryPicture> gallery){
            super.onPostExecute(gallery);
            if (gallery != null) {
                MainActivity.isChangedUserProfile = true;
                try {
                    for (GalleryPicture p : gallery) {
                        fakeDbPutString(p.getPosition() + "", p.getUrl());
                    }

                    ProfileEditFragment profileEditFragment = (ProfileEditFragment) getFragmentManager()
                            .findFragmentByTag("editFragment");
                    profileEditFragment.setGalleryData();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Loads the list of locations and gives it to ProfileFragment, found through the support
     * manager, together with the favourite id that should be marked.
     */
    public class GetLocationsArray extends AsyncTask<Void, ArrayList<com.lanvaren.object_repository.Location>, ArrayList<com.lanvaren.object_repository.Location>> {
        Context context;
        int favouriteLocationId;
        ArrayList<com.lanvaren.object_repository.Location> locations;

        public GetLocationsArray(Context context, int favouriteLocationId) {
            this.context = context;
            this.favouriteLocationId = favouriteLocationId;
        }

        @Override
        protected ArrayList<com.lanvaren.object_repository.Location> doInBackground(Void... voids) {
            ProfileManager profileManager = new ProfileManager(context);

            locations = profileManager.getLocations();

            return locations;
        }

        public void onPostExecute(ArrayList<com.lanvaren.object_repository.Location> locations) {
            super.onPostExecute(locations);
            try {
                ProfileFragment profileFragment = (ProfileFragment) getSupportFragmentManager()
                        .findFragmentByTag("ProfileFragment");
                // Runs after RequestForProfile has already filled ProfileFragment. A missing
                // fragment or a null result is only logged through the catch.
                profileFragment.setFavLocationData(locations, favouriteLocationId);
            } catch (IllegalStateException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads locations for the edit screen. The list, null included, is handed to the fragment
     * found under "editFragment" in the platform manager.
     */
    public class GetLocations extends AsyncTask<Void, ArrayList<com.lanvaren.object_repository.Location>, ArrayList<com.lanvaren.object_repository.Location>> {
        Context context;
        ArrayList<com.lanvaren.object_repository.Location> locations;
        Bitmap bitmap;

        public GetLocations(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<com.lanvaren.object_repository.Location> doInBackground(Void... voids) {
            ProfileManager profileManager = new ProfileManager(context);

            locations = profileManager.getLocations();

            return locations;
        }

        public void onPostExecute(ArrayList<com.lanvaren.object_repository.Location> locations) {
            super.onPostExecute(locations);
            if (locations != null) {
                Log.d("GetLocations", "locations' size: " + locations.size());
            }
            try {
                ProfileEditFragment profileEditFragment = (ProfileEditFragment) getFragmentManager()
                        .findFragmentByTag("editFragment");
                profileEditFragment.setLocationsRecyclerViewData(locations);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Saves the about text and favourite location, then reloads the profile so that
     * ProfileFragment and the cached values show what was saved.
     */
    public class PutProfile extends AsyncTask<Void, Void, Void> {
        Context context;
        String about;
        String favouriteLocationId;

        PutProfile(Context context, String about, String favouriteLocationId) {
            this.context = context;
            this.about = about;
            this.favouriteLocationId = favouriteLocationId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ProfileManager profileManager = new ProfileManager(context);
            // Null values are sent as empty strings.
            if (about == null) about = "";
            if (favouriteLocationId == null) favouriteLocationId = "";
            profileManager.putProfile(about, favouriteLocationId);
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // updateProfile starts a new RequestForProfile, which rewrites the "about" and
            // "favouriteLocationId" keys from the server's copy.
            updateProfile();
        }
    }

    /**
     * Fetches the profile for uuid, where "" means the user's own, and is the only place that
     * fills ProfileFragment and hides the loading overlay.
     */
    public class RequestForProfile extends AsyncTask<Void, Profile_v2, Profile_v2> {
        Context context;
        String uuid;

        RequestForProfile(Context context, String uuid) {
            this.context = context;
            this.uuid = uuid;
        }

        @Override
        protected Profile_v2 doInBackground(Void... voids) {

            ProfileManager profileManager = new ProfileManager(context);
            return profileManager.getProfile(uuid);
        }

        @Override
        protected void onPostExecute(Profile_v2 profile) {
            super.onPostExecute(profile);
            // On a null profile only a log line is written. The overlay stays visible and the edit
            // item stays hidden.
            if (profile == null) {
                Log.e("ProfileActivity", "Couldn't fetch profile. Try again.");
            } else {
                if (profile.getFriends() != null) {
                    Log.d("RequestForProfile", "Profile contains " + profile.getFriends().size() + " friends");
                }

                if (profile.getGallery() != null) {
                    Log.d("RequestForProfile", "Gallery contains " + profile.getGallery().size() + " picture(s)");
                }

                if (profile.getAbout() != null) {Log.d("RequestForProfile", "Profile about " + profile.getAbout());}
                if (profile.getCity() != null) {Log.d("RequestForProfile", "Profile city " + profile.getCity());}
                if (profile.getInterests() != null) {Log.d("RequestForProfile", "Profile interests " + profile.getInterests());}
                if (profile.getSharedFriends() != null) {Log.d("RequestForProfile", "Profile shared friends " + profile.getSharedFriends());}
                if (profile.getSharedLikes() != null) {Log.d("RequestForProfile", "Profile shared likes " + profile.getSharedLikes());}
                if (profile.getFavouriteLocationId() != 0) {Log.d("RequestForProfile", "Profile favourite location id " + profile.getFavouriteLocationId());}


                try {
                    // ProfileFragment is in the support fragment manager, unlike the edit
                    // fragment. If it is not found, the catch skips all the steps below, the
                    // caching included.
                    ProfileFragment profileFragment = (ProfileFragment) getSupportFragmentManager()
                            .findFragmentByTag("ProfileFragment");

                    //setting profile data in the ProfileFragment UI
                    profileFragment.setInterestRecyclerViewData(profile.getInterests());
                    profileFragment.setFriendsRecyclerViewData(profile.getFriends());
                    profileFragment.setSliderContent(profile.getGallery());
                    profileFragment.setAboutData(profile.getAbout());
                    profileFragment.setCity(profile.getCity());
                    profileFragment.setInterestsLikeYouRecyclerViewData(profile.getSharedLikes());
                    profileFragment.setSharedFriendsRecyclerViewData(profile.getSharedFriends());

                    //setting favourite location
                    new GetLocationsArray(getApplicationContext(), profile.getFavouriteLocationId()).execute();

                    // Caches the values the edit screen starts from. Gallery URLs go under their
                    // position as the key, for example position 3 under "3".
                    fakeDbPutInt("favouriteLocationId", profile.getFavouriteLocationId());
                    for(GalleryPicture p : profile.getGallery()){fakeDbPutString(p.getPosition() + "", p.getUrl());}

                    fakeDbPutString("about", profile.getAbout());
                    // Runs before the overlay is hidden. If the menu does not exist yet,
                    // onCreateOptionsMenu will instead find the overlay gone and show the edit
                    // item.
                    setMenuEditIcon();

                    // The fade starts, but the next line hides the view at once. The GONE state is
                    // what onCreateOptionsMenu checks.
                    profileLoadingTraslucent.animate().alpha(0);
                    profileLoadingTraslucent.setVisibility(View.GONE);

                } catch (IllegalStateException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the server to set the slot's picture from the account picture and caches the returned
     * gallery the same way the upload task does.
     */
    public class FacebookDownload extends AsyncTask<Void, ArrayList<GalleryPicture>, ArrayList<GalleryPicture>> {
        Context context;
        ArrayList<GalleryPicture> gallery;
        int position;

        FacebookDownload(Context context, int position) {
            this.context = context;
            this.position = position;
        }

        @Override
        protected ArrayList<GalleryPicture> doInBackground(Void... voids) {
            ProfileManager profileManager = new ProfileManager(context);
            gallery = profileManager.setFacebookPicture(position);
            return gallery;
        }

        @Override
        protected void onPostExecute(ArrayList<GalleryPicture> gallery){
            super.onPostExecute(gallery);

            if (gallery != null) {
                // Marks the user's profile as changed, rewrites the cached URL for each returned
                // position, then refreshes the edit fragment if it is attached.
                MainActivity.isChangedUserProfile = true;
                try {
                    for (GalleryPicture p : gallery) {
                        fakeDbPutString(p.getPosition() + "", p.getUrl());
                    }

                    ProfileEditFragment profileEditFragment = (ProfileEditFragment) getFragmentManager()
                            .findFragmentByTag("editFragment");
                    profileEditFragment.setGalleryData();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }

            }
        }
    }
}
