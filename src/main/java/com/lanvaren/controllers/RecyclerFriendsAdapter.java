/*
 * Binds a list of friend records to horizontal rows, each showing a rounded picture loaded with
 * Picasso and a first name. The constructor keeps the list itself and reads it on every bind and
 * count, so the list must be non-null, and the size log in the constructor throws on null.
 */
package com.lanvaren.controllers;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.object_repository.FacebookFriend;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecyclerFriendsAdapter extends RecyclerView.Adapter<RecyclerFriendsAdapter.ViewHolder> {
    private ArrayList<FacebookFriend> mDataset;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView imageView;
        public TextView mTextView;

        public ViewHolder(View v) {
            super(v);
            imageView = (RoundedImageView) v.findViewById(R.id.friendProfilePic);
            mTextView = (TextView) v.findViewById(R.id.textBox);
        }
    }

    public RecyclerFriendsAdapter(Context context, ArrayList<FacebookFriend> myDataset) {
        mDataset = myDataset;
        this.context = context;
        Log.d("RyclerViewSharedFriends", myDataset.size() + "");
    }

    @Override
    public RecyclerFriendsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_horiz_friend_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The record is read by position from the shared list; the position must be below
        // getItemCount.
        String url = mDataset.get(position).getUrl();
        String firstName = mDataset.get(position).getFirstName();
        // The grey background shows while the picture loads and stays visible when there is no
        // URL.
        holder.imageView.setBackgroundColor(Color.parseColor("#777777"));
        if (url != null) {
            Log.d("RecyclerViewFriends", "url " + url);

            if (url.contains("http://graph"))
            {
                url = url.replace("http://graph","https://graph");
            }
            // The picture is resized to a 55 dp square and center-cropped; Picasso ties the
            // request to this view, so a later bind replaces it.
            Picasso.with(this.context).load(url).resize(ImageUtility.dpToPx(this.context, 55), ImageUtility.dpToPx(this.context, 55)).centerCrop().into(holder.imageView);
        } else {
            // A recycled row shows nothing of the previous friend.
            Picasso.with(this.context).cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }
        if (firstName != null) {
            holder.mTextView.setText(firstName);
            Log.d("RecyclerViewFriends", "firstname " + firstName);
        } else {
            // A null name clears the text, so a recycled row does not keep the previous friend's
            // name.
            holder.mTextView.setText("");
        }

    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
