// Stand-in for Google Maps' com.google.android.gms.maps.MapView, which no registry here serves. A plain View
// (a map renderer is not stood in for): it holds the GoogleMap from onCreate until onDestroy.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
    }

    public void onResume() {
    }

    public void onDestroy() {
        map = null;
    }

    public void onLowMemory() {
    }

    public GoogleMap getMap() {
        return map;
    }
}
