/*
 * Draws the splash artwork and binds to its host activity. The background bitmap is decoded
 * against the screen's pixel size and the logo against 130 by 90 dp. Both are cleared when the
 * fragment is destroyed. On attach, the host must implement SplashFragment or a ClassCastException
 * is thrown; the reference is dropped again on detach.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;

public class SplashScreenFragment extends Fragment {

  public SplashFragment mCallback;
  private FrameLayout background;
  private ImageView lanvarenLogo;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_splash_screen, container, false);

    background = (FrameLayout) rootView.findViewById(R.id.backgroundSplash);
    lanvarenLogo = (ImageView) rootView.findViewById(R.id.imageViewSplash);

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // Sized to the display in pixels, so the full-screen image is not decoded larger than the
    // screen needs.
    Bitmap backgroundBitmap = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.splash, metrics.widthPixels, metrics.heightPixels);
    Bitmap logoBitmap = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.logo_splash, ImageUtility.dpToPx(getActivity(), 130), ImageUtility.dpToPx(getActivity(), 90));

    ImageUtility.setBackground(getResources(), background, backgroundBitmap);
    lanvarenLogo.setImageBitmap(logoBitmap);


    return rootView;
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    try {

      // Clears both views' backgrounds before asking for a garbage collection; any exception while
      // doing so is only printed.
      ImageUtility.setBackground(getResources(), lanvarenLogo, null);
      ImageUtility.setBackground(getResources(), background, null);
      System.gc();


    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Fails fast with a clearer message when the host activity does not implement the callback
      // interface.
      mCallback = (SplashFragment) activity;
    } catch (ClassCastException e) {

      throw new ClassCastException(activity.toString() + " must implement SplashFragment");
    }

  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallback = null;
  }


  /**
   * Implemented by SplashScreenActivity through checkTokenStatus.
   */
  public interface SplashFragment {
    void checkTokenStatus();
  }
}
