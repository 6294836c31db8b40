package com.lanvaren.controllers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.object_repository.Location;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecyclerLocationsAdapter extends RecyclerView.Adapter<RecyclerLocationsAdapter.ViewHolder> {
    private ArrayList<Location> mDataset;
    private Context context;
    private int favouriteLocationId;
    public ProfileEditFragment profileEditFragment;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is a logo image with a name label
        public RoundedImageView imageView;
        public TextView  mTextView;
        public ViewHolder(View v) {
            super(v);
            imageView = (RoundedImageView)v.findViewById(R.id.friendProfilePic);
            mTextView = (TextView) v.findViewById(R.id.textBox);

        }


    }

    public interface RecyclerViewOnClick {

        void elementHasBeenClicked(int pos,int locationId);

    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public RecyclerLocationsAdapter(Context context,ProfileEditFragment fragmentProfile,ArrayList<Location> myDataset,int favouriteLocationId) {

        this.mDataset = myDataset;
        this.context = context;
        this.profileEditFragment = fragmentProfile;
        this.favouriteLocationId = favouriteLocationId;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerLocationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_horiz_friend_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final String urlDark = mDataset.get(position).getLogoDark();
        final int id = mDataset.get(position).getId();
        final String name = mDataset.get(position).getName();

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if(urlDark != null) {
            Picasso.with(context).load(urlDark).resize(ImageUtility.dpToPx(context,55), ImageUtility.dpToPx(context,55))
                    .centerCrop().into(holder.imageView);
        }
        if(name != null){
            holder.mTextView.setText(name);
        }
        if(id == favouriteLocationId){
            holder.imageView.setBackgroundColor(context.getResources().getColor(R.color.flatRed));

            holder.imageView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handledHere = false;

                    final int action = event.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            handledHere = true;
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            if(profileEditFragment!=null){
                                profileEditFragment.elementHasBeenClicked(position,id);
                            }
                            handledHere = true;
                            break;
                        }

                        default:
                            break;
                    }

                    return handledHere;
                }

            });
        }else {
            holder.imageView.setBackgroundColor(context.getResources().getColor(R.color.crop__button_text));
            holder.imageView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handledHere = false;

                    final int action = event.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            v.setBackgroundColor(context.getResources().getColor(R.color.flatRed));
                            handledHere = true;
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            v.setBackgroundColor(context.getResources().getColor(R.color.crop__button_text));
                            if (profileEditFragment != null) {
                                profileEditFragment.elementHasBeenClicked(position, id);
                            }
                            handledHere = true;

                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            v.setBackgroundColor(context.getResources().getColor(R.color.crop__button_text));
                            break;
                        }

                        default:
                            break;
                    }

                    return handledHere;
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
