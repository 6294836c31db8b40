/*
 * Shows one full-screen ImageView per drawable resource id in a ViewPager. Each page's bitmap is
 * decoded when the pager creates the page, passing the display's pixel width and height to
 * ImageUtility as the wanted size. The page's view is removed when the pager drops it.
 */
package com.lanvaren.controllers;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvaren.auxiliary_components.ImageUtility;

/**
 * Pages of the login tutorial, one image each, decoded no larger than the screen needs.
 */
public class LoginTutorialAdapter extends PagerAdapter {

    private Context context;
    private int[] images;

    public LoginTutorialAdapter(Context context, int[] images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        // The page count follows the array length; the array is held by reference, not copied.
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // FIT_CENTER keeps the whole tutorial image visible, leaving bands where its aspect
        // differs from the page's.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The decode runs on the UI thread each time the page is created; nothing caches it, so
        // paging back decodes again.
        imageView.setImageBitmap(ImageUtility.sampleMyBitmapFromResource(context.getResources(), images[position], metrics.widthPixels, metrics.heightPixels));
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
