/*
 * Binds a list of NavigationItems to drawer rows in a RecyclerView. One click listener is attached
 * per ViewHolder at creation. It reads the holder's adapter position at tap time, so it stays
 * right after the holder is reused for another row. The selection is a single index kept in the
 * adapter. selectPosition refreshes the old and new rows so onBindViewHolder repaints their
 * backgrounds.
 */
package com.lanvaren.controllers;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.object_repository.NavigationItem;

import java.util.List;

/**
 * Rows of the navigation drawer (icon and label). A tap is reported to the callbacks with the row's
 * position; selectPosition highlights that row.
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    private List<NavigationItem> mData;
    private NavigationDrawerCallbacks mNavigationDrawerCallbacks;
    /**
     * -1 means no row is selected, so no row is grey until selectPosition is first called.
     */
    private int mSelectedPosition = -1;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.item_name);
        }
    }

    public NavigationDrawerAdapter(List<NavigationItem> data) {
        mData = data;
    }

    public void setNavigationDrawerCallbacks(NavigationDrawerCallbacks navigationDrawerCallbacks) {
        mNavigationDrawerCallbacks = navigationDrawerCallbacks;
    }

    @Override
    public NavigationDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row, parent, false);
        final ViewHolder holder = new ViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION comes back while the holder is being removed or the adapter has
                // updates not yet laid out; such taps are dropped.
                int position = holder.getAdapterPosition();
                if (mNavigationDrawerCallbacks != null && position != RecyclerView.NO_POSITION) {
                    mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NavigationItem item = mData.get(position);
        holder.textView.setText(item.getText());
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(item.getDrawable(), null, null, null);
        // Each bind sets the background explicitly, so a recycled holder that last showed the
        // selected row is reset to transparent.
        holder.itemView.setBackgroundColor(position == mSelectedPosition ? Color.parseColor("#E0E0E0") : Color.TRANSPARENT);
    }

    public void selectPosition(int position) {
        int lastPosition = mSelectedPosition;
        mSelectedPosition = position;
        // With no earlier selection (-1) only the new row is refreshed. Selecting the same row
        // again repaints it twice.
        if (lastPosition >= 0) {
            notifyItemChanged(lastPosition);
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        // Null data counts as zero rows, so onBindViewHolder is never asked to read from it.
        return mData != null ? mData.size() : 0;
    }
}
