/*
 * Binds a list of interest records to horizontal rows, each showing a rounded picture loaded with
 * Picasso and the interest's name. The constructor keeps the list itself, without checking it, and
 * reads it on every bind and on each getItemCount call, so the list must be non-null.
 */
package com.lanvaren.controllers;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.object_repository.FacebookInterest;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecyclerInterestAdapter extends RecyclerView.Adapter<RecyclerInterestAdapter.ViewHolder> {
    private ArrayList<FacebookInterest> mDataset;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView imageView;
        public TextView textView;

        public ViewHolder(View v) {
            super(v);
            imageView = (RoundedImageView) v.findViewById(R.id.interestId);
            textView = (TextView) v.findViewById(R.id.textBox);
        }

    }


    public RecyclerInterestAdapter(Context context, ArrayList<FacebookInterest> myDataset) {
        mDataset = myDataset;
        this.context = context;
    }


    @Override
    public RecyclerInterestAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_horiz_interest_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The record is read by position from the shared list; the position must be below
        // getItemCount.
        String url = mDataset.get(position).getUrl();
        String name = mDataset.get(position).getName();
        // The grey background shows while the picture loads and stays when there is no URL.
        holder.imageView.setBackgroundColor(Color.parseColor("#777777"));
        if (url != null) {
            if (url.contains("http://graph"))
            {
                url = url.replace("http://graph","https://graph");
            }
            // The picture is resized to a 55 dp square and center-cropped; Picasso ties the
            // request to this view, so a later bind replaces it.
            Picasso.with(this.context).load(url).resize(ImageUtility.dpToPx(this.context, 55), ImageUtility.dpToPx(this.context, 55)).centerCrop().into(holder.imageView);
        } else {
            // A recycled row shows nothing of the previous interest.
            Picasso.with(this.context).cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }
        if (name != null) {
            holder.textView.setText(name);
        } else {
            // A null name clears the text, so a recycled row does not keep the previous interest's
            // name.
            holder.textView.setText("");
        }
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
