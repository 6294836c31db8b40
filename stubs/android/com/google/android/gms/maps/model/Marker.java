// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker, which no registry here serves: a place
// put on the map (nothing is drawn, so no info window is ever shown).
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void hideInfoWindow() {
    }
}
