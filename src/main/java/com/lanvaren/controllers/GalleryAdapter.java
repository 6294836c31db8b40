/*
 * Shows one full-page ImageView per URL in a ViewPager. Each page is built only when the pager
 * asks for it and is filled asynchronously by Picasso, decoded as RGB_565 and scaled to the page's
 * measured size. When the pager drops a page, its pending request is cancelled.
 */
package com.lanvaren.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pages of a profile's gallery, one picture URL each, loaded with Picasso and cropped to the page.
 */
public class GalleryAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> urls;

    public GalleryAdapter(Context context, ArrayList<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        // The list is held by reference, so the caller must call notifyDataSetChanged after
        // changing it.
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A null URL leaves the page empty.
        Picasso.with(context).load(urls.get(position)).config(Bitmap.Config.RGB_565).fit().centerCrop().into(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Cancelling first stops a late download from landing in a discarded view; the cast holds
        // because pages are only ImageViews.
        Picasso.with(context).cancelRequest((ImageView) object);
        container.removeView((View) object);
    }
}
