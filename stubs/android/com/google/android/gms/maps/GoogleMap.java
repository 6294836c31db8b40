// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap, which no registry here serves. A plain
// stand-in for a map renderer: it draws nothing, and keeps its markers, camera, my-location flag and settings.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMarkerClickListener onMarkerClickListener;
    private CameraUpdate camera;
    private boolean myLocationEnabled;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** The markers on the map, in the order they were added (what a user would see). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** A tap on one of the map's markers, as the user would make it; true when the listener consumed it. */
    public boolean clickMarker(Marker marker) {
        return markers.contains(marker) && onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }
}
