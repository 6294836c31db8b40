/*
 * Builds a profile screen on a pull-to-zoom scroll view: the zoom header holds a picture pager
 * with a dot indicator, and the content holds name, age, about, city, favourite location, friends,
 * shared friends, interests and common-likes sections. The profileId argument picks where name and
 * age come from: a nonzero id reads another user from the card stack or, failing that, from a
 * match, while zero reads the user's own stored profile. onCreateView leaves every list, about and
 * location section hidden, and the public set...Data methods later fill a section and show it, or
 * keep it hidden when the data is null or empty. The host activity, cast in onAttach, serves as
 * the ProfileInterface callback that onPause uses to save mCurrentPhotoPath.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.ecloud.pulltozoomview.PullToZoomBase;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.MatchManager;
import com.lanvaren.object_repository.CardModel;
import com.lanvaren.object_repository.FacebookFriend;
import com.lanvaren.object_repository.FacebookInterest;
import com.lanvaren.object_repository.GalleryPicture;
import com.lanvaren.object_repository.Location;
import com.lanvaren.object_repository.Profile;
import com.makeramen.RoundedImageView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ProfileFragment extends Fragment {

    /**
     * Read only in onPause, which hands it to the host when it is non-null.
     */
    public String mCurrentPhotoPath;
    /**
     * Recycled in onDestroy, where a null value is caught and only logged.
     */
    private Bitmap bitmap;
    private ImageView editIcon;
    /**
     * Host activity, set in onAttach and set to null in onDetach, so calls through it work only
     * while the fragment is attached.
     */
    public ProfileInterface mCallback;
    /*ProfileHeader */
    private FrameLayout slider;

    private LinearLayout galleryShowCaseToZoom;
    private CirclePageIndicator galleryPictureIndicator;
    private ViewPager galleryViewPager;
    private RoundedImageView favLocation;
    /**
     * Replaced by setSliderContent each time it receives at least one picture.
     */
    private PagerAdapter galleryAdapter;
    private TextView userNameText;

    private TextView userAgeText;
    private LinearLayout userGallery;
    private PullToZoomScrollViewEx scrollViewContainer;



    /*ProfileContent */
    private LinearLayout userLocations;
    private TextView userCityLocation;

    /* friends RecyclerView */
    private RecyclerView.Adapter friendsAdapter;

    private RecyclerView.Adapter sharedInterestAdapter;

    //------------------------------------------------------------------------------

    private RecyclerView friendsRecyclerView;
    private RecyclerView sharedFriendsRecyclerView;
    private RecyclerView.Adapter sharedFriendsAdapter;


    //interests fields
    private TextView interestsTitle;
    private ProgressWheel interestsLoading;
    private TextView interestsLikeYouTitle;
    private ProgressWheel interestsLikeYouLoading;
    private RecyclerView.Adapter interestAdapter;
    private RecyclerView interestRecyclerView;

    private ProgressWheel favLocationLoading;

    //get foreign profile to show
    private int profileId;

    /**
     * The id goes into the arguments bundle rather than a field, so it is still there when the
     * framework recreates the fragment; pass 0 for the user's own profile.
     */
    public static ProfileFragment newInstance(int id) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("profileId", id);
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() holds the bundle written by newInstance; a fragment made with the bare
        // constructor has no arguments and this line would throw a NullPointerException.
        profileId = getArguments().getInt("profileId");


    }

    /**
     * Shared slot that each setup method overwrites with its own new manager, so after
     * onCreateView it holds the one from setInterestsLikeYouRecyclerView. Each RecyclerView still
     * gets a separate instance, because a LayoutManager cannot be attached to two RecyclerViews at
     * once.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    private TextView friendsTitle;
    private ProgressWheel friendsLoading;
    private LinearLayout friendsSection;
    private TextView sharedFriendsTitle;
    private ProgressWheel sharedFriendsLoading;
    private LinearLayout sharedFriendsSection;
    private LinearLayout interestsSection;
    private LinearLayout interestsLikeYouSection;


    // fields from about
    private TextView aboutUserText;
    private ProgressWheel aboutLoading;
    private LinearLayout userAbout;

    private TextView favLocationName;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        //ProfileHeader View
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_header, null, false);
        //ProfileContent View
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_content, null, false);
        // Header and content are inflated without a parent and handed to the pull-to-zoom
        // container, which places them; every lookup below searches these two views, not rootView.
        setZoomingScrollView(rootView, headView, contentView);


        //Content items
        userNameText = (TextView) contentView.findViewById(R.id.userNameText);
        userAgeText = (TextView) contentView.findViewById(R.id.userAgeText);

        slider = (FrameLayout) headView.findViewById(R.id.slider);
        galleryViewPager = (ViewPager) headView.findViewById(R.id.galleryViewPager);
        galleryPictureIndicator = (CirclePageIndicator) headView.findViewById(R.id.galleryPictureIndicator);

        //gallery field
        galleryShowCaseToZoom = (LinearLayout) headView.findViewById(R.id.galleryShowCaseToZoom);



        //interests fields
        interestRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerInterest);
        interestsTitle = (TextView) contentView.findViewById(R.id.interestsTitle);
        interestsLoading = (ProgressWheel) contentView.findViewById(R.id.interestsLoading);
        interestsSection = (LinearLayout) contentView.findViewById(R.id.interestsSection);

        //interestsLikeYou fields
        interestsLikeYouRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerInterestLikeYou);
        interestsLikeYouTitle = (TextView) contentView.findViewById(R.id.interestsLikeYouTitle);
        interestsLikeYouLoading = (ProgressWheel) contentView.findViewById(R.id.interestsLikeYouLoading);
        interestsLikeYouSection = (LinearLayout) contentView.findViewById(R.id.interestsLikeYouSection);

        //friends fields
        friendsTitle = (TextView) contentView.findViewById(R.id.friendsTitle);
        friendsLoading = (ProgressWheel) contentView.findViewById(R.id.friendsLoading);
        friendsSection = (LinearLayout) contentView.findViewById(R.id.friendsSection);
        friendsRecyclerView = (RecyclerView) contentView.findViewById(R.id.friendsRecycleView);

        //shared friends fields
        sharedFriendsRecyclerView = (RecyclerView) contentView.findViewById(R.id.sharedFriendsRecycler);
        sharedFriendsTitle = (TextView) contentView.findViewById(R.id.sharedFriendsTitle);
        sharedFriendsLoading = (ProgressWheel) contentView.findViewById(R.id.sharedFriendsLoading);
        sharedFriendsSection = (LinearLayout) contentView.findViewById(R.id.sharedFriendsSection);

        //about fields
        aboutUserText = (TextView) contentView.findViewById(R.id.aboutUserText);
        userAbout = (LinearLayout) contentView.findViewById(R.id.userAbout);
        aboutLoading = (ProgressWheel) contentView.findViewById(R.id.aboutLoading);

        //locations fields
        userCityLocation = (TextView) contentView.findViewById(R.id.userCityLocation);
        favLocation = (RoundedImageView) contentView.findViewById(R.id.favLocation);
        userLocations = (LinearLayout) contentView.findViewById(R.id.userLocations);
        favLocationName = (TextView) contentView.findViewById(R.id.favLocationName);
        favLocationLoading = (ProgressWheel) contentView.findViewById(R.id.favLocationLoading);

        //hide  friends section per default and a non foreign view of profile
        if (profileId != 0) {
            // Other user's profile: name and age come from setForeignProfile. The setup calls that
            // follow are the same in both branches and leave every list, about and location
            // section hidden until its data setter runs.
            Log.d("ProfileFragment", profileId + "");
            setForeignProfile();
            setInterestRecyclerView();
            setFriendsRecyclerView();
            setSharedFriendsRecyclerView();
            setInterestsLikeYouRecyclerView();
            setAbout();
            setFavLocation();
            setSlider();
        } else {
            // Own profile (profileId 0): name and age come from the stored user profile.
            setMyProfilePrimaryInfos();
            setInterestRecyclerView();
            setFriendsRecyclerView();
            setSharedFriendsRecyclerView();
            setInterestsLikeYouRecyclerView();
            setAbout();
            setFavLocation();
            setSlider();
        }

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a ProfileActivity, which the assignment shows is a
            // ProfileInterface; any other activity fails the cast, and the ClassCastException is
            // rethrown with the activity's text in its message.
            mCallback = (ProfileActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProfileInterface");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is saved unless a photo path has been set; mCallback is still non-null here
        // because onDetach comes later.
        if (mCurrentPhotoPath != null) {
            mCallback.saveProfilePreferences(mCurrentPhotoPath);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host so the fragment keeps no activity reference once detached.
        mCallback = null;
    }

    private void setForeignProfile() {
        try {
            // Looks the id up among the cards of MainActivity's static card-stack adapter. A
            // missing card, or a NullPointerException such as when that adapter is null, falls
            // back to setForeignFromMatch.
            if (MainActivity.simpleCardStackAdapter.getCardWithID(profileId) != null) {
                Log.d("setForeignProfile", profileId + "");
                CardModel profile = MainActivity.simpleCardStackAdapter.getCardWithID(profileId);
                // The trailing comma and the leading space before the age render across the two
                // views as, for example, "Name, 25".
                userNameText.setText(profile.getUserName() + ",");
                userAgeText.setText(" " + profile.getUserAge());
            } else {
                setForeignFromMatch();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            setForeignFromMatch();
        }

    }

    public void setForeignFromMatch() {
        Profile profile;
        // Id 0 cannot name a match, so that case only shows the error toast.
        if (profileId != 0) {
            try {
                MatchManager matchManager = new MatchManager(getActivity());
                // A null anywhere along the match, bleenker and profile chain throws a
                // NullPointerException, which the catch below reports as a load error; a null
                // profile at the end leaves both texts as they were.
                profile = matchManager.getMatchByIdBleenker(profileId).getBleenker().getProfile();
                if (profile != null) {
                    userNameText.setText(profile.getFirstName() + ",");
                    userAgeText.setText(" " + profile.getAge());
                }
            } catch (NullPointerException e) {
                Log.e(this.getClass().getSimpleName(), "setForeignFromMatch: error loading foreign profile");
                Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_profile), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    private void setMyProfilePrimaryInfos() {
        BleenkerManager bleenkerManager = new BleenkerManager(getActivity());

        try {
            // A null user record or profile throws a NullPointerException, which is only logged,
            // leaving the name and age views as inflated.
            Profile profile = bleenkerManager.getUserBleenker().getProfile();
            //setting fields from content
            userNameText.setText(profile.getFirstName() + ",");
            // Age 0 counts as unknown: the age view is left untouched and the name is rewritten
            // without its trailing comma, so "Name," becomes "Name".
            if (profile.getAge() != 0) {
                userAgeText.setText(Integer.toString(profile.getAge()));
            } else {
                userNameText.setText(profile.getFirstName());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A null bitmap throws here; the catch logs it so that destruction continues.
            bitmap.recycle();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("onDestroy", "Bitmap not used");
        }
        try {
            finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    private void setFriendsRecyclerView() {
        // Horizontal, fixed-size list; the list, its spinner and the whole section start hidden
        // and stay so until setFriendsRecyclerViewData runs.
        friendsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLayoutManager = llm;
        friendsRecyclerView.setLayoutManager(mLayoutManager);
        friendsRecyclerView.setVisibility(View.GONE);
        friendsLoading.setVisibility(View.GONE);
        friendsSection.setVisibility(View.GONE);
    }

    private void setInterestRecyclerView() {
        // Same initial state as the friends list: horizontal, fixed size and hidden until
        // setInterestRecyclerViewData runs.
        interestRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLayoutManager = llm;
        interestRecyclerView.setLayoutManager(mLayoutManager);
        interestRecyclerView.setVisibility(View.GONE);
        interestsLoading.setVisibility(View.GONE);
        interestsSection.setVisibility(View.GONE);
    }

    public void setInterestRecyclerViewData(ArrayList<FacebookInterest> interests) {
        // The section is shown first and hidden again for null or an empty list. An empty list
        // still gets a new adapter and a "(0)" title, so its contents are replaced even though
        // they are not shown.
        interestsLoading.setVisibility(View.GONE);
        interestRecyclerView.setVisibility(View.VISIBLE);
        interestsSection.setVisibility(View.VISIBLE);
            /* reset full interest section*/
        if (interests != null) {
            if (interests.isEmpty()) {
                interestsSection.setVisibility(View.GONE);
            }
            interestAdapter = new RecyclerInterestAdapter(getActivity(), interests);
            interestRecyclerView.setAdapter(interestAdapter);
            /* reset title of interest section*/
            try {
                // The title is the my_interests string plus the count in brackets, e.g. 12
                // interests give " (12)" at the end; a NullPointerException here is logged and the
                // previous title stays.
                interestsTitle.setText(getResources().getString(R.string.my_interests) + " (" + interests.size() + ")");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            interestsSection.setVisibility(View.GONE);
        }
    }

    public void setFriendsRecyclerViewData(ArrayList<FacebookFriend> friends) {
        // Same show-then-hide flow as setInterestRecyclerViewData; the title is the
        // friends_on_lanvaren string followed by the count, e.g. " (3)".
        friendsLoading.setVisibility(View.GONE);
        friendsRecyclerView.setVisibility(View.VISIBLE);
        friendsSection.setVisibility(View.VISIBLE);
        if (friends != null) {
            if (friends.isEmpty()) {
                friendsSection.setVisibility(View.GONE);
            }
            friendsAdapter = new RecyclerFriendsAdapter(getActivity(), friends);
            friendsRecyclerView.setAdapter(friendsAdapter);
            /* reset title of friends section*/
            try {
                friendsTitle.setText(getResources().getString(R.string.friends_on_lanvaren) + " (" + friends.size() + ")");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            friendsSection.setVisibility(View.GONE);
        }

    }

    private void setSlider() {
        // Dots are white on both fill and stroke; the radius is 6 dp scaled by the display
        // density, e.g. 18 px at density 3.0.
        float density = getResources().getDisplayMetrics().density;
        galleryPictureIndicator.setFillColor(Color.WHITE);
        galleryPictureIndicator.setStrokeColor(Color.WHITE);
        galleryPictureIndicator.setStrokeWidth(1f);
        galleryPictureIndicator.setRadius(6 * density);

    }

    public void setSliderContent(ArrayList<GalleryPicture> gallery) {
        // gallery must be non-null. URLs are copied in order, with null URLs added as they are;
        // when there are none, nothing changes and the pager keeps any earlier adapter.
        ArrayList<String> urls = new ArrayList<>();
        for (GalleryPicture p : gallery) {
            urls.add(p.getUrl());
        }
        if (!urls.isEmpty()) {
            galleryAdapter = new GalleryAdapter(getActivity(), urls);
            galleryViewPager.setAdapter(galleryAdapter);
            // setViewPager needs the pager to have an adapter already, so the indicator is bound
            // only after setAdapter and then reads the new page count.
            galleryPictureIndicator.setViewPager(galleryViewPager);
        }
    }

    /**
     * Contract the host activity implements: saveProfilePreferences receives the photo path on
     * pause, and activateTopBarMainButtons receives the flag passed to
     * activateMainTopBarActionButtons.
     */
    public interface ProfileInterface {
        void saveProfilePreferences(String path);

        void activateTopBarMainButtons(boolean status);
    }

    private void setZoomingScrollView(View rootView, View headView, View contentView) {
        scrollViewContainer = (PullToZoomScrollViewEx) rootView.findViewById(R.id.scrollViewContainer);
        //Head Of Scroll View when its scrolled
        scrollViewContainer.setZoomView(headView);
        //Content Of Scroll View when its scrolled
        scrollViewContainer.setScrollContentView(contentView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // The header takes the full screen width and the screen height minus 230 dp converted to
        // pixels.
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(screenWidth, screenHeight - ImageUtility.dpToPx(getActivity(), 230));
        scrollViewContainer.setHeaderLayoutParams(headerLayoutParams);
        scrollViewContainer.setOnPullZoomListener(new PullToZoomBase.OnPullZoomListener() {
            @Override
            public void onPullZooming(int newScrollValue) {
                // The pull distance is doubled and divided by 230, and a scale is applied only
                // strictly between 1 and 2. A pull of 172 px gives 344 / 230 ≈ 1.50, which is
                // applied; 100 px gives about 0.87 and 230 px gives exactly 2.0, and neither
                // changes the scale.
                float zoomValue = (Math.abs(newScrollValue) * 2f) / 230f;
                if (zoomValue > 1f && zoomValue < 2f) {
                    galleryShowCaseToZoom.setScaleX(zoomValue);
                    galleryShowCaseToZoom.setScaleY(zoomValue);
                }
            }

            @Override
            public void onPullZoomEnd() {
                // When the pull ends, the showcase animates back to scale 1 on both axes, undoing
                // whatever onPullZooming last set.
                galleryShowCaseToZoom.animate().scaleX(1);
                galleryShowCaseToZoom.animate().scaleY(1);

            }
        });
        // Zooming is enabled only after the zoom view, content view, header size and listener are
        // all in place.
        scrollViewContainer.setZoomEnabled(true);
    }


    public void setAboutData(String about) {
        aboutLoading.setVisibility(View.GONE);
        userAbout.setVisibility(View.VISIBLE);
        // The block is hidden for null, for the literal text "null" in any letter case after
        // trimming, and for blank text; for example " NULL " and "   " are both hidden.
        if (about != null && !about.trim().toLowerCase().equals("null") && !about.trim().toLowerCase().isEmpty()) {
            aboutUserText.setText(about);
        } else {
            userAbout.setVisibility(View.GONE);
        }
    }

    private void setAbout() {
        // Initial state: spinner and about block both hidden; setAboutData may show the block
        // later.
        aboutLoading.setVisibility(View.GONE);
        userAbout.setVisibility(View.GONE);
    }

    private void setFavLocation() {
        // Initial state: the whole locations block is hidden until setFavLocationData runs.
        favLocationLoading.setVisibility(View.GONE);
        userLocations.setVisibility(View.GONE);
    }

    public void setCity(String city) {
        // null hides the city view but keeps its space (INVISIBLE); the literal "null" in any
        // letter case leaves visibility and text as they were; any other value, even an empty
        // string, is shown.
        if (city != null) {
            if (!city.toLowerCase().equals("null")) {
                userCityLocation.setVisibility(View.VISIBLE);
                userCityLocation.setText(city);
            }
        } else {
            userCityLocation.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * favouriteLocationId is compared with Location.getId(), not with the list index, and the first match
     * wins. locations must be non-null. With no match the whole locations block is hidden.
     */
    public void setFavLocationData(ArrayList<Location> locations, int favouriteLocationId) {
        userLocations.setVisibility(View.VISIBLE);
        Location location = null;
        favLocationLoading.setVisibility(View.GONE);

        for (Location l : locations) {
            if (l.getId() == favouriteLocationId) {
                location = l;
                break;
            }
        }


        // favLocation is checked as well; a missing view is handled like a missing location, by
        // hiding the block.
        if (favLocation != null && location != null) {
            // The red background stays behind the logo and is all that shows when logoDark is
            // null.
            favLocation.setBackgroundColor(getResources().getColor(R.color.flatRed));
            if (location.getLogoDark() != null) {
                // Picasso fetches the dark logo, resizes it to a 55 dp square and center-crops it
                // into the rounded view.
                Picasso.with(getActivity()).load(location.getLogoDark()).centerCrop().resize(ImageUtility.dpToPx(getActivity(), 55), ImageUtility.dpToPx(getActivity(), 55)).into(favLocation);
            }
            if (location.getName() != null) {
                favLocationName.setText(location.getName());
            }
        } else {
            userLocations.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden every time the fragment resumes.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }



    private void setSharedFriendsRecyclerView() {
        // Same horizontal, fixed-size, hidden initial state as the other lists, until
        // setSharedFriendsRecyclerViewData runs.
        sharedFriendsRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLayoutManager = llm;
        sharedFriendsRecyclerView.setLayoutManager(mLayoutManager);
        sharedFriendsRecyclerView.setVisibility(View.GONE);
        sharedFriendsLoading.setVisibility(View.GONE);
        sharedFriendsSection.setVisibility(View.GONE);
    }

    private void setInterestsLikeYouRecyclerView() {
        // Same initial state for the common-likes list, kept hidden until
        // setInterestsLikeYouRecyclerViewData runs.
        interestsLikeYouRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLayoutManager = llm;
        interestsLikeYouRecyclerView.setLayoutManager(mLayoutManager);
        interestsLikeYouRecyclerView.setVisibility(View.GONE);
        interestsLikeYouLoading.setVisibility(View.GONE);
        interestsLikeYouSection.setVisibility(View.GONE);
    }

    public void setSharedFriendsRecyclerViewData(ArrayList<FacebookFriend> friends) {
        // Same show-then-hide flow as setFriendsRecyclerViewData, but with its own adapter field,
        // so the friends and shared-friends lists are filled independently.
        sharedFriendsSection.setVisibility(View.VISIBLE);
        sharedFriendsLoading.setVisibility(View.GONE);
        sharedFriendsRecyclerView.setVisibility(View.VISIBLE);
        if (friends != null) {
            if (friends.isEmpty()) {
                sharedFriendsSection.setVisibility(View.GONE);
            }
            sharedFriendsAdapter = new RecyclerFriendsAdapter(getActivity(), friends);
            sharedFriendsRecyclerView.setAdapter(sharedFriendsAdapter);
            /* reset title of shared friends section*/
            try {
                sharedFriendsTitle.setText(getResources().getString(R.string.shared_friends) + " (" + friends.size() + ")");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            sharedFriendsSection.setVisibility(View.GONE);
        }
    }

    public void setInterestsLikeYouRecyclerViewData(ArrayList<FacebookInterest> interests) {
        // Same show-then-hide flow as setInterestRecyclerViewData, titled with the common_likes
        // string and the count, e.g. " (4)".
        interestsLikeYouLoading.setVisibility(View.GONE);
        interestsLikeYouRecyclerView.setVisibility(View.VISIBLE);
        interestsLikeYouSection.setVisibility(View.VISIBLE);

            /* reset full interest section*/
        if (interests != null) {
            if (interests.isEmpty()) {
                interestsLikeYouSection.setVisibility(View.GONE);
            }
            sharedInterestAdapter = new RecyclerInterestAdapter(getActivity(), interests);
            interestsLikeYouRecyclerView.setAdapter(sharedInterestAdapter);
            /* reset title of interest section*/
            try {
                interestsLikeYouTitle.setText(getResources().getString(R.string.common_likes) + " (" + interests.size() + ")");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            interestsLikeYouSection.setVisibility(View.GONE);
        }
    }

    private void activateMainTopBarActionButtons(boolean status) {
        // Forwards straight to the host; mCallback is null after onDetach, so this works only
        // while attached.
        mCallback.activateTopBarMainButtons(status);
    }

    /**
     * Assigned in onCreateView with the other views, before setInterestsLikeYouRecyclerView uses
     * it.
     */
    private RecyclerView interestsLikeYouRecyclerView;
}
