// Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer, which no registry here serves: the
// stand-in map needs nothing loaded before use.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
