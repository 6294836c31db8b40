/*
 * Shows coupon locations as pins on a Google Map, with a panel for the selected place's name and
 * address. onCreateView builds and resumes the MapView, then setMap either uses the static
 * ChatActivity.allCouponsContainer or asks the host activity for coupons through
 * MapFragmentInterface. onAttach checks that the host implements that interface.
 * setAllMarkersInMap adds a pin for each coupon with non-zero coordinates, then fits the camera to
 * the pins and fills the panel from the first one. Tapping a pin refills the panel, and the
 * directions icon opens a maps URL for the shown place.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.object_repository.AllCoupons;
import com.lanvaren.object_repository.Coupon;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    /**
     * The host passes the result of getCoupons back through the public setAllMarkersInMap.
     */
    public interface MapFragmentInterface {
        public void getCoupons(MapFragment fragment);
    }

    public MapFragmentInterface mCallback;

    private TextView locationName;
    private TextView locationAddress;
    private RoundedImageView indicationsIcon;
    private GoogleMap map;
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_map, container,
                false);

        locationAddress = (TextView) rootView.findViewById(R.id.locationAddress);
        locationName = (TextView) rootView.findViewById(R.id.locationName);
        mapView = (MapView) rootView.findViewById(R.id.mapview);
        // MapView needs its lifecycle forwarded by hand; it is resumed at once so the map renders
        // on first display.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        map = mapView.getMap();
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setMyLocationEnabled(true);

        setIndicationsIcon(rootView);

        setMap();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a descriptive
            // ClassCastException.
            mCallback = (MapFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MapFragmentInterface");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // onPause turns the my-location layer off.
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, which turns the my-location layer back on.
        map.setMyLocationEnabled(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        map.setMyLocationEnabled(false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private void setIndicationsIcon(View rootView) {
        indicationsIcon = (RoundedImageView) rootView.findViewById(R.id.indicationsIcon);
        // The directions icon is decoded at 25 dp square to keep the bitmap small.
        Bitmap b = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.ic_directions_white_36dp, ImageUtility.dpToPx(getActivity(), 25), ImageUtility.dpToPx(getActivity(), 25));
        indicationsIcon.setImageBitmap(b);
        indicationsIcon.setBackgroundColor(getResources().getColor(R.color.flatRed));
        indicationsIcon.setBorderWidth((float) ImageUtility.dpToPx(getActivity(), 10));
        indicationsIcon.setBorderColor(getResources().getColor(R.color.flatRed));
    }

    /**
     * All five values must be non-null or the panel is left unchanged. Each call replaces the
     * icon's click listener, so directions always target the latest shown place.
     */
    private void setLocationInfos(final String lName, String lAddress, final LatLng latLng) {

        if (locationName != null && locationAddress != null && lName != null && lAddress != null && latLng != null) {

            locationName.setText(lName);
            locationAddress.setText(lAddress);
            indicationsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A zero latitude or longitude counts as no location, and the tap does
                    // nothing.
                    if (latLng.latitude != 0 && latLng.longitude != 0) {

                        String strUri = "http://maps.google.com/maps?q=loc:" + latLng.latitude + "," + latLng.longitude + " (" + lName + ")";
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(strUri));
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void setMap() {
        try {
            // BitmapDescriptorFactory, used for the pins, needs the Maps SDK initialized first; a
            // failure here is only printed.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A null shared container means coupons are not loaded yet, so the host is asked to fetch
        // them.
        if (ChatActivity.allCouponsContainer == null) {
            mCallback.getCoupons(this);
        } else {
            setAllMarkersInMap(ChatActivity.allCouponsContainer);

        }
    }

    public void setAllMarkersInMap(AllCoupons allCoupons) {
        List<Marker> markers = new ArrayList<Marker>();
        // One 22x30 dp pin bitmap is shared by every marker.
        Bitmap b = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.map_pin, ImageUtility.dpToPx(getActivity(), 22), ImageUtility.dpToPx(getActivity(), 30));
        if (allCoupons != null && allCoupons.getDateCoupon() != null) {
            List<Coupon> coupons = allCoupons.getDateCoupon().getCoupons();
            if (coupons != null && !coupons.isEmpty()) {
                for (Coupon c : coupons) {
                    // Coupons with either coordinate equal to 0 get no marker.
                    if (map != null && c.getLatidude() != 0 && c.getLongitude() != 0) {
                        Marker m = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(b)).position(new LatLng(c.getLatidude(), c.getLongitude())).snippet(c.getAddress()).title(c.getName()));
                        markers.add(m);
                    }
                }
                // Still called when every coupon was skipped, which leads to the no-markers toast.
                setUserViewBounds(markers);
            }

        }

    }

    private void setUserViewBounds(List<Marker> markers) {
        if (map != null && markers != null && !markers.isEmpty()) {
            CameraUpdate cameraUpdate;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // A single point has no extent to fit, so one marker gets a fixed zoom of 11 instead
            // of bounds. The padding is 100 dp plus 20 px, for example 220 px at density 2.0.
            if (markers.size() > 1) {
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }

                LatLngBounds bounds = builder.build();
                int padding = ImageUtility.dpToPx(getActivity(), 100) + 20; // offset from edges of the map in pixels
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 11);
            }

            // The first marker fills the panel, so a place is shown before any tap.
            if (markers.get(0) != null) {
                setLocationInfos(markers.get(0).getTitle(), markers.get(0).getSnippet(), markers.get(0).getPosition());
            }
            map.animateCamera(cameraUpdate);

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.hideInfoWindow();
                    setLocationInfos(marker.getTitle(), marker.getSnippet(), marker.getPosition());
                    // Returning true consumes the tap, so the map's default response (info window,
                    // re-centering) does not run.
                    return true;
                }
            });

        } else {
            // Reached when the map is null or no coupon produced a marker.
            Toast.makeText(getActivity(), "Cannot set user view bounds. No Markers!", Toast.LENGTH_SHORT).show();
        }


    }
}
