// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings, which no registry here serves: the map's
// on-screen controls.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
