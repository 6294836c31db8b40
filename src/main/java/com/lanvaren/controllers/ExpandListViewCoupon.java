/*
 * Adapter for an expandable list that pairs each header image URL with at most one coupon. The
 * constructor fixes the coupon order once, and group n then reads headerList[n] and couponList[n].
 * Rows are inflated only when no recycled view is passed in, images load through Picasso, and
 * empty text fields are hidden.
 */
package com.lanvaren.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.object_repository.Coupon;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Coupons of the date and drive tabs: each group is a coupon's header image and its one child the
 * coupon itself (content image, name, address, city and link).
 * The callers key the coupons by their index in the server's list and leave null entries out of
 * the headers, so [a, null, b] gives headers [a, b] and keys {0, 2}; the n-th group therefore
 * takes the coupon with the n-th smallest key.
 */
public class ExpandListViewCoupon extends BaseExpandableListAdapter {

    private Context context;
    private List<String> headerList;
    private List<Coupon> couponList;

    public ExpandListViewCoupon(Context context, List<String> headerList, HashMap<Integer, Coupon> couponHashMap) {
        this.context = context;
        this.headerList = headerList;
        // The TreeMap copy sorts the entries by ascending Integer key, and the ArrayList gives
        // index access. For example, keys {0, 2} give [coupon0, coupon2], so group 1 shows
        // coupon2.
        this.couponList = new ArrayList<>(new TreeMap<>(couponHashMap).values());
    }

    @Override
    public int getGroupCount() {
        return headerList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // When there are more headers than coupons, the extra groups report no child. This keeps
        // getChildView from indexing past the end of couponList.
        return groupPosition < couponList.size() ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headerList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return couponList.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. The parent is passed with attachToRoot false so the
        // inflated root gets layout params from the parent without being added to it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_coupon_header, parent, false);
        }
        ImageView headerImage = (ImageView) convertView.findViewById(R.id.couponHeaderImage);
        loadImage(headerList.get(groupPosition), headerImage);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_coupon_content, parent, false);
        }
        Coupon coupon = couponList.get(groupPosition);
        loadImage(coupon.getContentImage(), (ImageView) convertView.findViewById(R.id.couponContentImage));
        setText((TextView) convertView.findViewById(R.id.couponName), coupon.getName());
        setText((TextView) convertView.findViewById(R.id.couponAddress), coupon.getAddress());
        setText((TextView) convertView.findViewById(R.id.couponCity), coupon.getCity());
        setText((TextView) convertView.findViewById(R.id.couponLink), coupon.getUrl());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private void loadImage(String url, ImageView imageView) {
        if (url != null && !url.isEmpty()) {
            // RGB_565 drops alpha and halves bitmap memory. fit() waits until the ImageView has
            // been measured, then scales the image to cover it.
            Picasso.with(context).load(url).config(Bitmap.Config.RGB_565).fit().centerCrop().into(imageView);
        } else {
            // Clearing the image alone is not enough. A recycled view may still have a pending
            // load from its earlier row, which could arrive after the clear, so that load is
            // cancelled first.
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageDrawable(null);
        }
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        // A null or empty value hides the field with GONE, so it leaves no blank gap. A recycled
        // row whose field was hidden is made visible again when text is present.
        textView.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
