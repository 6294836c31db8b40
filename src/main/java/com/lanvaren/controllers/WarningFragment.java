/*
 * Shows one of four full-screen warnings, chosen by an alertId stored in the fragment's arguments.
 * That id selects both the layout and what its warningButton does. Id 1 opens location settings, 2
 * finishes the host activity, and 3 only shows its layout. Id 4 either hides the button or updates
 * the distance settings and broadcasts a refresh action under ConstantsBroadcats.PERMISSION.
 */
package com.lanvaren.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.manager.BleenkerManager;
import com.lanvaren.manager.ConstantsBroadcats;

public class WarningFragment extends Fragment {

    private TextView button;

    /**
     * The id travels in the arguments Bundle, so it is still there when the system recreates the
     * fragment.
     */
    public static WarningFragment newInstance(int alertId) {

        WarningFragment fragment = new WarningFragment();
        Bundle args = new Bundle();
        args.putInt("alertId", alertId);
        fragment.setArguments(args);
        return fragment;
    }

    private void sendBroadcastToActivity() {
        Intent refreshIntent = new Intent();
        refreshIntent.setAction("com.lanvaren.ACTION_NO_ONE_AROUND_YOU_REFRESH");
        getActivity().sendBroadcast(refreshIntent, ConstantsBroadcats.PERMISSION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A missing argument reads as 0, which matches no case in selectAlertLayout.
        int id = getArguments().getInt("alertId", 0);
        View rootView = selectAlertLayout(inflater, container, id);

        button = (TextView) rootView.findViewById(R.id.warningButton);
        setButtonListener(id);

        return rootView;
    }

    private View selectAlertLayout(LayoutInflater inflater, ViewGroup container, int id){

        View rootView;

        // Ids 1 to 4 each map to one layout; any other id yields null.
        switch (id) {

            case 1:
                rootView = inflater.inflate(R.layout.fragment_warning_gps, container, false);
                break;

            case 2:
                rootView = inflater.inflate(R.layout.fragment_warning_matches, container, false);
                break;

            case 3:
                rootView = inflater.inflate(R.layout.fragment_warning_connection, container, false);
                break;

            case 4:
                rootView = inflater.inflate(R.layout.fragment_warning_nousers, container, false);
                break;

            default:
                rootView = null;
                break;
        }
        return rootView;
    }

    private void setButtonListener(int id){

        final BleenkerManager manager = new BleenkerManager(getActivity());

        // Id 3 gets no listener here, so its button does nothing when tapped.
        switch (id){

            case 1:
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                break;

            case 2:
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
                break;

            case 4:
                // A progressDistance of exactly 7 hides the button, but INVISIBLE still keeps its
                // space in the layout.
                if ((manager.getUserBleenker().getSettings().getProgressDistance() == 7)) {
                    button.setVisibility(View.INVISIBLE);
                } else {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            manager.updateSettings();
                            // The refresh broadcast goes out after updateSettings and reaches only
                            // receivers holding ConstantsBroadcats.PERMISSION.
                            sendBroadcastToActivity();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Only changes the label text; it does not change visibility or the click listener.
     */
    public void enabledButton() {

        button.setText("Nessun Utente");

    }

}
