/*
 * Builds the login screen: a three-page tutorial ViewPager with a circle indicator, a title that
 * changes with each page, a Facebook login button and a privacy-policy link. LoginActivity finds
 * this fragment by the tag "LoginFragment" and calls showProgressWheelInsteadOfButton to swap the
 * button for a loading wheel while login data is fetched.
 */
package com.lanvaren.controllers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvaren.R;
import com.facebook.widget.LoginButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;

public class LoginFragment extends Fragment {
    private static final String TAG = "LoginFragment";
    private PagerAdapter adapter;
    /**
     * Parallel to titles: the page index selects the title, so both arrays need the same length (3
     * here).
     */
    private int[] tutorialImages;
    private String[] titles;
    private LoginButton authButton;
    private ViewPager viewPager;
    private CirclePageIndicator mIndicator;
    private ProgressWheel loginLoading;
    private TextView title;
    private FrameLayout privacyPolicy;
    private TextView privacyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        tutorialImages = new int[] { R.mipmap.tutorial_part_1, R.mipmap.screen_3_new, R.mipmap.screen_4_new};

        titles = new String[]{ getResources().getString(R.string.tutorial_anonymously_bleenk),
                getResources().getString(R.string.tutorial_bleenk_back),
                getResources().getString(R.string.tutorial_chat)};
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        authButton = (LoginButton) view.findViewById(R.id.authButton);
        title = (TextView) view.findViewById(R.id.title);
        adapter = new LoginTutorialAdapter(getActivity(), tutorialImages);
        viewPager.setAdapter(adapter);

        loginLoading = (ProgressWheel) view.findViewById(R.id.loginLoading);

        privacyText = (TextView) view.findViewById(R.id.privacyText);
        // OR-ing keeps the existing paint flags and only adds underlining.
        privacyText.setPaintFlags(privacyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        privacyPolicy = (FrameLayout) view.findViewById(R.id.privacyPolicy);

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PrivacyActivity.class);
                startActivity(intent);
            }
        });

        authButton.setBackgroundColor(getResources().getColor(R.color.facebookButton));
        // Clearing the compound drawables removes the button's built-in icon.
        authButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // These read permissions are requested from Facebook when the user logs in with this
        // button.
        authButton.setReadPermissions(Arrays.asList(
                "public_profile", "email", "user_birthday", "user_friends", "user_likes"));


        mIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);


        final float density = getResources().getDisplayMetrics().density;
        mIndicator.setFillColor(Color.GRAY);
        mIndicator.setStrokeColor(Color.GRAY);
        mIndicator.setStrokeWidth(1f);
        // Radius is given in dp and converted to pixels; at density 2.0 it is 12 px.
        mIndicator.setRadius(6f * density);


        // The indicator attaches itself to the pager, so page callbacks are registered on the
        // indicator below rather than on the pager.
        mIndicator.setViewPager(viewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("MAX PAGE", "" + LoginActivity.maxPage);
                // Counts page selections, not distinct pages: starting from 1, three selections
                // bring it to 4, where it stops.
                if(LoginActivity.maxPage != 4)
                    LoginActivity.maxPage++;
                // The text is changed right away, and the second startAnimation replaces this
                // fade-out, so the visible effect is a 150 ms fade-in of the new title.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(150);
                title.startAnimation(alphaAnimation);
                title.setText(titles[viewPager.getCurrentItem()]);
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation1.setDuration(150);
                title.startAnimation(alphaAnimation1);
                title.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }


    /**
     * authButton and loginLoading are set in onCreateView, so this must only be called after the
     * view exists. true shows the wheel and false shows the button.
     */
    public void showProgressWheelInsteadOfButton(boolean b){
        if(b){
            authButton.setVisibility(View.GONE);
            loginLoading.setVisibility(View.VISIBLE);
        } else{
            authButton.setVisibility(View.VISIBLE);
            loginLoading.setVisibility(View.GONE);
        }

    }


}
