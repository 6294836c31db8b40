/*
 * Shows the user's matches in a vertical RecyclerView. onCreateView builds the list and a
 * MatchesAdapter whose callback is the activity saved by onAttach. populate hands new matches and
 * notifications to that adapter. setTheresNoOneMatchingQuery empties the list by detaching the
 * adapter until populate attaches it again.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvaren.R;
import com.lanvaren.object_repository.Match;
import com.lanvaren.object_repository.Notification;
import com.lanvaren.object_repository.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MatchesFragment extends Fragment {

    public MatchesAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;

    public Activity mActivity;


    public MatchesFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_matches, container, false);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_matches_recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new MatchesAdapter(getActivity(), getActivity().getApplicationContext());
        // setCallback casts the activity to MatchesAdapter.MatchesUtils, so the host activity must
        // implement it. onAttach runs before onCreateView in the fragment lifecycle, so mActivity
        // is already set here.
        mAdapter.setCallback(mActivity);
        mRecyclerView.setAdapter(mAdapter);

        return rootView;

    }


    /**
     * Hands the matches and their notifications to the adapter
     *
     * @param users
     * @param notifications
     */
    public void populate(ArrayList<Match> users, List<Notification> notifications) {

        // Call this only after onCreateView, because mAdapter and mRecyclerView are created there
        // and are null before it.
        mAdapter.setMatchesAndNotice(users, notifications);
        // A search that matched no one detached the adapter.
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(mAdapter);
        }

    }

    public void setTheresNoOneMatchingQuery() {

        Log.d("TheresNoOneMatchingQuery", "i'm here");
        // With no adapter attached, the list shows no rows; the adapter keeps its old data until
        // populate replaces it.
        mRecyclerView.setAdapter(null);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }


}
