/*
 * Builds the navigation drawer's content: a three-entry RecyclerView menu, a top bar with the
 * user's picture and first name, and a bottom bar with a logo and an info button. onCreateView
 * inflates the layout and connects the adapter back to this fragment. After that, the host
 * Activity must call setup to attach the DrawerLayout, the toolbar toggle and the top bar. A tap
 * on a row travels from the adapter to onNavigationDrawerItemSelected and then to selectItem,
 * which launches an Activity, closes the drawer, notifies the host and highlights the row. A
 * "learned drawer" flag is kept as a string in a private preferences file that the static helpers
 * read and write.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.GlassView;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.ConnectionManager;
import com.lanvaren.object_repository.NavigationItem;
import com.lanvaren.object_repository.Profile;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment implements NavigationDrawerCallbacks {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Shared preference key tracking whether the user has opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Name of the private SharedPreferences file used by both saveSharedSetting and
     * readSharedSetting, so a value written by one is visible to the other.
     */
    private static final String PREFERENCES_FILE = "my_app_settings";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Same host Activity as mCallbacks, cast in onAttach; it is used only by the info button to
     * start the tutorial.
     */
    private TutorialInterface mActivityTutorial;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    /**
     * Assigned only in setup, so openDrawer and closeDrawer need setup to have run first.
     */
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerList;
    private View mFragmentContainerView;

    /**
     * Written by selectItem, saved in onSaveInstanceState and restored in onCreate; it stays 0 on
     * a fresh start.
     */
    private int mCurrentSelectedPosition;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    private SharedPreferences prefs;
    /**
     * Assigned in onCreateView and read by menuTopBarSetup, so setup must run after the fragment's
     * view exists.
     */
    public FrameLayout menuTopBar;
    /**
     * These four top-bar views are assigned only in menuTopBarSetup, and updateMenuTopBar loads
     * images into them, so it needs setup to have run first.
     */
    private GlassView top_glass_view;
    private ImageView topBarMainBG;
    private RoundedImageView roundedImageView;
    private TextView userName;
    /*
    * Views for BOTTOM BAR
    * */
    private ImageView logoLanvarenBottom;
    private ImageView iconInfo;
    private LinearLayout infoContainer;

    public NavigationDrawerFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerList = (RecyclerView) view.findViewById(R.id.drawerList);
        menuTopBar = (FrameLayout) view.findViewById(R.id.menuTopBar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDrawerList.setLayoutManager(layoutManager);
        // Uses a software layer so the drawable icons built by ImageUtility render in the rows.
        mDrawerList.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mDrawerList.setHasFixedSize(true);

        /*
        *  SETUP BOTTOM VIEW FUNCTIONS
        * */
        setBottomDrawer(view);

        /*
        * RECYCLER VIEW CREATION
        * */
        List<NavigationItem> result = getMenu();
        // The adapter reports taps to this fragment rather than to the Activity, so selectItem can
        // act before the host is told.
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(result);
        adapter.setNavigationDrawerCallbacks(this);
        mDrawerList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        mUserLearnedDrawer = Boolean.valueOf(readSharedSetting(getActivity(), PREF_USER_LEARNED_DRAWER, "false"));

        // Only a recreated fragment restores its position; the flag set below records that the
        // state came from a saved bundle.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts share one try block, so the host must implement NavigationDrawerCallbacks
            // and TutorialInterface; missing either one rethrows a ClassCastException.
            mCallbacks = (NavigationDrawerCallbacks) activity;
            mActivityTutorial = (TutorialInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * Must be called by the host after onCreateView. It finds the drawer's container view by
     * fragmentId, builds the toolbar toggle, registers it with the DrawerLayout and fills the top
     * bar.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is removed, when getActivity
                // would be null.
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Only the first manual open writes "true", so the next onCreate reads the drawer
                // as learned and later opens skip the write.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag.
                    mUserLearnedDrawer = true;
                    saveSharedSetting(getActivity(), PREF_USER_LEARNED_DRAWER, "true");
                }

            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mActionBarDrawerToggle.syncState();
            }
        });

        // Registers the toggle so drawer slides update the toolbar icon and reach onDrawerOpened
        // and onDrawerClosed.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

        //Setup the Top of NavDrawer
        menuTopBarSetup();


    }

    /**
     * Requires setup; before it, mDrawerLayout is null.
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback makes selectItem skip notifying an Activity that is no longer
        // attached.
        mCallbacks = null;
    }

    /**
     * The list order sets the positions that selectItem handles: 0 is the profile, 1 is
     * preferences and 2 is matches. Each icon is built at 20 by 20 dp.
     */
    public List<NavigationItem> getMenu() {
        List<NavigationItem> data = new ArrayList<>();

        data.add(new NavigationItem(getResources().getString(R.string.myprofile_drawer_item), ImageUtility.getPictureDrawableFromResource(getActivity(), R.raw.profile_dark, ImageUtility.dpToPx(getActivity(), 20), ImageUtility.dpToPx(getActivity(), 20))));
        data.add(new NavigationItem(getResources().getString(R.string.preferences), ImageUtility.getPictureDrawableFromResource(getActivity(), R.raw.settings_dark, ImageUtility.dpToPx(getActivity(), 20), ImageUtility.dpToPx(getActivity(), 20))));
        data.add(new NavigationItem(getResources().getString(R.string.matches), ImageUtility.getPictureDrawableFromResource(getActivity(), R.raw.match_dark, ImageUtility.dpToPx(getActivity(), 20), ImageUtility.dpToPx(getActivity(), 20))));
        return data;
    }

    /**
     * Handles a row tap: it starts the Activity for the position, closes the drawer if setup has
     * run, forwards the position to the host, and asks the adapter to highlight the row.
     */
    void selectItem(int position) {
        mCurrentSelectedPosition = position;
        switch (position) {
            case 0: {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                ConnectionManager connectionManager = new ConnectionManager();
                // The profile screen opens only when the connection check returns true; otherwise
                // only a toast appears, and the drawer still closes below.
                boolean connectionOn = connectionManager.isConnectingToInternet(getActivity());
                if (!connectionOn) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(intent);
                }
                break;
            }
            case 1: {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            }
            case 2: {
                Intent intent = new Intent(getActivity(), MatchesActivity.class);
                startActivity(intent);
                break;
            }


            // Any other position starts nothing, but the drawer still closes, the host is notified
            // and the row is highlighted.
            default:
                break;
        }
        // Null until setup runs, in which case the close is skipped.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {

            mCallbacks.onNavigationDrawerItemSelected(position);
        }
        ((NavigationDrawerAdapter) mDrawerList.getAdapter()).selectPosition(position);
    }

    /**
     * Returns false instead of throwing when setup has not run yet.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle exists only after setup, so a configuration change before setup would hit a
        // null toggle.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate when the fragment is recreated.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);

    }

    /**
     * Entry point used by the adapter.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        selectItem(position);
    }

    /**
     * apply writes in the background; values are strings, so booleans are stored as "true" or
     * "false".
     */
    public static void saveSharedSetting(Context ctx, String settingName, String settingValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(settingName, settingValue);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key has never been written.
     */
    public static String readSharedSetting(Context ctx, String settingName, String defaultValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(settingName, defaultValue);
    }

    /**
     * Fills the top bar from the stored user profile. If a picture string exists, it is loaded
     * twice: a 300 dp center-cropped background and an 85 dp avatar. Without a picture, a
     * placeholder avatar and a flatRed background are used. The bar also shows the first name and
     * opens the profile when tapped.
     */
    private void menuTopBarSetup() {
        top_glass_view = (GlassView) menuTopBar.findViewById(R.id.top_glass_view);
        topBarMainBG = (ImageView) menuTopBar.findViewById(R.id.menuTopMainBG);
        roundedImageView = (RoundedImageView) menuTopBar.findViewById(R.id.profileRound);
        userName = (TextView) menuTopBar.findViewById(R.id.topUserName);
        BleenkerManager bleenkerManager = new BleenkerManager(getActivity().getApplicationContext());
        Profile userProfile = bleenkerManager.getUserBleenker().getProfile();
        String picUri = null;
        if(userProfile.getProfilePicture() != null) {
            picUri = userProfile.getProfilePicture();
        }
        final Picasso picasso = Picasso.with(getActivity());
        final String gender = userProfile.getGender();
        if (picUri != null) {
            // RGB_565 uses 2 bytes per pixel instead of 4, so a 600 by 600 px bitmap takes 720,000
            // bytes rather than 1,440,000.
            picasso.load(picUri).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 300), ImageUtility.dpToPx(getActivity(), 300)).centerCrop().into(topBarMainBG, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    //Setup color if everything don't worked
                    topBarMainBG.setBackgroundColor(Color.parseColor("#616161"));
                }
            });
            // centerInside with onlyScaleDown shrinks large pictures to fit 85 dp but never
            // enlarges smaller ones.
            picasso.load(picUri).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).centerInside().onlyScaleDown().into(roundedImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    // On avatar failure, "M" gets the man placeholder, "F" gets the woman
                    // placeholder, and any other value falls back to the man placeholder.
                    if (gender.equals("M")) {

                        picasso.load(R.mipmap.man_roundsquare_xx).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).onlyScaleDown().into(roundedImageView);

                    } else if (gender.equals("F")) {

                        picasso.load(R.mipmap.woman_roundsquare_xx).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).onlyScaleDown().into(roundedImageView);

                    } else {
                        picasso.load(R.mipmap.man_roundsquare_xx).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).onlyScaleDown().into(roundedImageView);
                    }
                }
            });

        } else {
            // With no picture, every gender branch also sets the flatRed background, because there
            // is no photo to show behind the bar.
            if (gender.equals("M")) {

                picasso.load(R.mipmap.man_roundsquare_xx).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).onlyScaleDown().into(roundedImageView);
                topBarMainBG.setBackgroundColor(getResources().getColor(R.color.flatRed));

            } else if (gender.equals("F")) {

                picasso.load(R.mipmap.woman_roundsquare_xx).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).onlyScaleDown().into(roundedImageView);
                topBarMainBG.setBackgroundColor(getResources().getColor(R.color.flatRed));

            } else {
                picasso.load(R.mipmap.man_roundsquare_xx).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).onlyScaleDown().into(roundedImageView);
                topBarMainBG.setBackgroundColor(getResources().getColor(R.color.flatRed));
            }

        }

        String firstName = userProfile.getFirstName();
        // The name is shown only when present; setShadowLayer draws a black shadow with radius 2
        // and no offset behind the text.
        if (firstName != null) {
            userName.setText(firstName);
            userName.setShadowLayer(2, 0, 0, android.graphics.Color.BLACK);
        }

        // A tap on the top bar repeats the connection check from selectItem position 0, but it
        // neither closes the drawer nor notifies the host.
        menuTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                ConnectionManager connectionManager = new ConnectionManager();
                boolean connectionOn = connectionManager.isConnectingToInternet(getActivity());
                if (!connectionOn) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Reloads the top bar after the profile changes, reading the URL from getPicture. When that
     * URL is null, nothing is updated. It relies on menuTopBarSetup having assigned the target
     * views.
     */
    public void updateMenuTopBar() {
        BleenkerManager bleenkerManager = new BleenkerManager(getActivity());
        final Profile userProfile = bleenkerManager.getUserBleenker().getProfile();
        final String url = userProfile.getPicture().getUrl();
        Picasso picasso = Picasso.with(getActivity());
        final String gender = userProfile.getGender();
        if (url != null) {
            //If the picture url is not null we set the new image
            picasso.load(url).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 300), ImageUtility.dpToPx(getActivity(), 300)).centerCrop().into(topBarMainBG, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // After the background loads, the glass overlay gets blur radius 16; if the
                    // overlay was never found, the method logs instead.
                    if (top_glass_view != null) {
                        top_glass_view.setBlurRadius(16);
                    } else {
                        Log.e(getClass().getSimpleName(), "top_glass_view == null");
                    }
                }

                @Override
                public void onError() {
                    Log.e("onError", "asdasds");
                    //Setup color if everything don't worked
                    topBarMainBG.setBackgroundColor(getResources().getColor(R.color.flatRed));
                }
            });

            picasso.load(url).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).centerInside().onlyScaleDown().into(roundedImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    // Gets a Picasso instance from the current Activity inside the callback, which
                    // runs later than the surrounding method.
                    Picasso picasso = Picasso.with(getActivity());
                    if (gender.equals("M")) {

                        picasso.load(R.mipmap.man_roundsquare_xx).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).onlyScaleDown().into(roundedImageView);

                    } else if (gender.equals("F")) {

                        picasso.load(R.mipmap.woman_roundsquare_xx).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).onlyScaleDown().into(roundedImageView);

                    } else {
                        picasso.load(R.mipmap.man_roundsquare_xx).config(Bitmap.Config.RGB_565).resize(ImageUtility.dpToPx(getActivity(), 85), ImageUtility.dpToPx(getActivity(), 85)).onlyScaleDown().into(roundedImageView);
                    }
                }
            });

        }
    }

    /**
     * Builds the bottom bar: the logo is drawn at 70 by 35 dp and the info icon at 20 by 20 dp,
     * all in software layers. The info row closes the drawer and may start the tutorial.
     */
    private void setBottomDrawer(View view) {
        //Setup view
        logoLanvarenBottom = (ImageView) view.findViewById(R.id.logoLanvarenBottom);
        iconInfo = (ImageView) view.findViewById(R.id.infoIcon);
        infoContainer = (LinearLayout) view.findViewById(R.id.infoContainer);

        //Software layers for the drawn pictures
        logoLanvarenBottom.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        logoLanvarenBottom.setImageDrawable(ImageUtility.getPictureDrawableFromResource(getActivity(), R.raw.logo_lanvaren, ImageUtility.dpToPx(getActivity(), 70), ImageUtility.dpToPx(getActivity(), 35)));
        iconInfo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        iconInfo.setImageDrawable(ImageUtility.getPictureDrawableFromResource(getActivity(), R.raw.info, ImageUtility.dpToPx(getActivity(), 20), ImageUtility.dpToPx(getActivity(), 20)));
        infoContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        infoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                // The tutorial starts, with isInTab set to true, only when no WarningFragment is
                // currently added.
                if(!checkForWarningFragment()) {
                    mActivityTutorial.startTutorial(true);
                }
            }
        });
    }

    /**
     * Must be implemented by the host Activity, as enforced in onAttach; the info button calls it.
     */
    public interface TutorialInterface {
        public void startTutorial(boolean isInTab);
    }

    /**
     * Returns true only when a fragment tagged "WarningFragment" is added. If no fragment has that
     * tag, the lookup gives null and the resulting NullPointerException is caught, so the method
     * returns false. An IllegalStateException from the transaction flush also gives false.
     */
    private boolean checkForWarningFragment() {
        boolean result = false;
        try {
            // Runs pending transactions first so a WarningFragment committed just before is found
            // by its tag.
            getFragmentManager().executePendingTransactions();
            WarningFragment warningFragment = (WarningFragment) getFragmentManager().findFragmentByTag("WarningFragment");

            if (warningFragment.isAdded())
                result = true;
             }catch(IllegalStateException e) {
                 e.printStackTrace();
                 }catch(NullPointerException e) {
                 e.printStackTrace();
                 }
            return result;
            }


        }
