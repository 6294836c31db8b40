// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor, which no registry here serves:
// the picture a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
