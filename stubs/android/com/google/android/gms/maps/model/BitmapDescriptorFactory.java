// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory, which no registry here
// serves.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
