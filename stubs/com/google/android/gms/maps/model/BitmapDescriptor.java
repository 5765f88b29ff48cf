package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for play-services-maps' BitmapDescriptor (see com.google.android.gms.maps.GoogleMap):
 * the image a marker is drawn with.
 */
public final class BitmapDescriptor {

    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
